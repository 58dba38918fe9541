/*
 * Shows a non-cancelable dialog with six rows, each a status text and a progress bar, which
 * callers update through updateItem by 1-based row number. Each update is first stored in
 * bookStates, so calls made before build() inflates the views are replayed onto the new rows. Once
 * the views exist, an update is also applied at once. Only the close button dismisses the dialog.
 */
package com.dordario.eew.view.books;

import android.graphics.PorterDuff;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;

import app.logging.AppLogger;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "IndexOutOfBoundsException"})
public class BuyingBooksDialog extends SimpleDialogFragment
{
	public static String DIALOG_TAG = "buying_books";
	private ArrayList<TextView> textViews;
	private ArrayList<ProgressBar> progressBars;
	// Last known state per item, keyed by the 1-based item number. It is filled even before the
	// views exist, so build() can replay it when it builds the content.
	private SparseArray<BookState> bookStates = new SparseArray<>();
	
	// Creates and shows the dialog, and setCancelable(false) keeps back presses and outside taps
	// from closing it. When AppUtils.showDialogFragment returns true, null is returned instead of
	// the dialog, so callers must check for null before calling updateItem.
	public static BuyingBooksDialog show(FragmentActivity activity)
	{
		BuyingBooksDialog dialog = new BuyingBooksDialog();
		dialog.setCancelable(false);
		if(AppUtils.showDialogFragment(activity, dialog, DIALOG_TAG))
		{
			return null;
		}
		else
		{
			try
			{
				// Runs the queued show transaction right away instead of later. If that throws,
				// the error is only logged and the dialog is still returned.
				activity.getSupportFragmentManager().executePendingTransactions();
				
			}
			catch(Exception e)
			{
				AppLogger.logException(e);
			}
		}
		
		return dialog;
		
	}
	
	/**
	 * Builds the dialog content when the dialog is shown.
	 *
	 * @param builder The builder to customize
	 * @return The customized builder object
	 */
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder)
	{
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.buying_books, null);
		// Both lists are filled before the loop below because updateItem indexes them. Row n sits
		// at index n-1 in each list.
		textViews = new ArrayList<>();
		textViews.add((TextView)view.findViewById(R.id.buying_books_text_1));
		textViews.add((TextView)view.findViewById(R.id.buying_books_text_2));
		textViews.add((TextView)view.findViewById(R.id.buying_books_text_3));
		textViews.add((TextView)view.findViewById(R.id.buying_books_text_4));
		textViews.add((TextView)view.findViewById(R.id.buying_books_text_5));
		textViews.add((TextView)view.findViewById(R.id.buying_books_text_6));
		progressBars = new ArrayList<>();
		progressBars.add((ProgressBar)view.findViewById(R.id.buying_books_pb_1));
		progressBars.add((ProgressBar)view.findViewById(R.id.buying_books_pb_2));
		progressBars.add((ProgressBar)view.findViewById(R.id.buying_books_pb_3));
		progressBars.add((ProgressBar)view.findViewById(R.id.buying_books_pb_4));
		progressBars.add((ProgressBar)view.findViewById(R.id.buying_books_pb_5));
		progressBars.add((ProgressBar)view.findViewById(R.id.buying_books_pb_6));
		// Six matches the six rows added above. Each bar starts visible and tinted, and any stored
		// state for that row then overrides its visibility and text.
		for(int i = 0; i < 6; i++)
		{
			progressBars.get(i).setVisibility(View.VISIBLE);
			if(getActivity() != null)
			{
				try
				{
					// Tinting is skipped when there is no activity, and a failure here is only
					// logged, so one bar cannot stop the dialog from building.
					progressBars
							.get(i)
							.getIndeterminateDrawable()
							.setColorFilter(ContextCompat.getColor(getActivity(), R.color.app_base_red), PorterDuff.Mode.MULTIPLY);
				}
				catch(Exception e)
				{
					AppLogger.logException(e);
				}
			}
			if(bookStates != null && bookStates.size() > 0)
			{
				// Item numbers are 1-based
				BookState state = bookStates.get(i + 1);
				if(state != null)
				{
					// Replaying through updateItem writes the same state back into bookStates,
					// which leaves it unchanged.
					updateItem(i + 1, state.status, state.inProgress, state.color);
				}
			}
		}
		
		builder.setTitle(R.string.download_books);
		builder.setFontPath("Fonts4000/koodak.otf");
		builder.setView(view);
		
		// The close button is the only way out, because the dialog was made non-cancelable.
		builder.setPositiveButton(R.string.pr_close, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				BuyingBooksDialog.this.dismiss();
			}
		});
		return builder;
	}
	
	// status is passed to TextView.setText(int), so it is a string resource id. color goes to
	// setTextColor, so it is a resolved color value, not a resource id.
	public void updateItem(int itemNumber, int status, boolean inProgress, int color)
	{
		// Stored before the view checks, so the update survives while the views are not built yet
		// and build() replays it later. Example: updateItem(7, ...) is stored but shown nowhere,
		// since 7 exceeds the six rows and the method returns.
		bookStates.put(itemNumber, new BookState(status, color, inProgress));
		try
		{
			if(textViews != null)
			{
				if(itemNumber > textViews.size())
				{
					return;
				}
				// An itemNumber of 0 or less makes get() throw. The catch below logs it, and the
				// state stays stored.
				textViews.get(itemNumber - 1).setText(status);
				textViews.get(itemNumber - 1).setTextColor(color);
			}
			if(progressBars != null)
			{
				if(itemNumber > progressBars.size())
				{
					return;
				}
				// inProgress true shows the bar; false removes it from layout.
				progressBars.get(itemNumber - 1).setVisibility(inProgress ? View.VISIBLE : View.GONE);
			}
		}
		catch(Exception e)
		{
			AppLogger.logException(e);
		}
		
	}
	
	// Holder for the last values given to updateItem, kept so that build() can reapply them.
	private static class BookState
	{
		private int status;
		private int color;
		private boolean inProgress;
		
		BookState(int status, int color, boolean inProgress)
		{
			this.status = status;
			this.color = color;
			this.inProgress = inProgress;
		}
	}
}
