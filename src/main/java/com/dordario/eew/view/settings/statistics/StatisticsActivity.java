/*
 * Shows the statistics screen without the navigation drawer and keeps one StatisticsFragment under
 * the tag "status" in R.id.fragment, creating it on first launch and reattaching it when it
 * already exists. Book clicks from that fragment replace it with a StatisticsDetailsFragment on
 * the back stack. For statistic position 2, a popup first picks the sort order, which is passed on
 * as the details mode. A confirmed dialog with request code 10 deletes one book's records and
 * refreshes the summary fragment.
 */
package com.dordario.eew.view.settings.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.libraries.popup.ActionItem;
import com.dordario.eew.libraries.popup.ActionPopup;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.search.SearchActivity;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

/**
 * The statistics activity.
 */
public class StatisticsActivity extends BaseActivity implements
		StatisticsFragment.StatisticsCallback, ISimpleDialogListener {

	private StatisticsFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.blank_activity);
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		drawerEnabled = false;

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		assert actionBar != null;
		actionBar.setTitle(R.string.app_statistics);

		// After recreation the fragment manager restores the fragment under "status". A new one is
		// only created when none is found, so two summaries are never stacked.
		fragment = (StatisticsFragment) getSupportFragmentManager().findFragmentByTag("status");
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if (fragment == null) {
			fragment = new StatisticsFragment();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(R.id.fragment, fragment, "status");
		} else {
			transaction.attach(fragment);
		}
		transaction.commit();
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("view", true);
		startActivity(intent);
		overridePendingTransition(R.anim.open_next, R.anim.close_main);
		// Search is handled by starting SearchActivity with the "view" extra, and false is
		// returned.
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Crouton.clearCroutonsForActivity(this);
	}

	@Override
	public void onPositiveButtonClicked(Bundle arguments) {
		int requestCode = arguments.getInt("request_code");
		// Request code 10 is the reset-statistics confirmation. The book number defaults to 0 when
		// the dialog arguments lack it.
		if (requestCode == 10) { // reset statistics
			int bookNum = arguments.getInt("book_num", 0);
			BookDatabase bookDatabase = BookDatabase.getInstance(this);
			bookDatabase.deleteByBook(bookNum);

			// The field can be null, for example when the dialog result arrives before onCreate
			// has set it, so the fragment is looked up again by its tag.
			if (fragment == null) {
				fragment = (StatisticsFragment) getSupportFragmentManager().findFragmentByTag("status");
			}

			if (fragment != null) {
				// Re-selecting the same book makes the summary show its state after the delete.
				fragment.selectBook(bookNum);
			}
			Crouton.clearCroutonsForActivity(this);
			Crouton.makeText(this, R.string.reset_db_success, CroutonStyle.INFO, R.id.crouton_viewg).setConfiguration(CroutonAnimation.SLIDE_IN).show();
		}
	}

	@Override
	public void onNegativeButtonClicked(Bundle arguments) {

	}

	@Override
	public void onNeutralButtonClicked(Bundle arguments) {

	}

	@Override
	public void onBookClick(final int statisticPosition, final int bookNum, View view) {
		// Only position 2 asks for an order. The chosen action id, 0 for unit order or 1 for date
		// order, becomes the details mode; every other position uses mode 0.
		if (statisticPosition == 2) {
			ActionPopup actionPopup = new ActionPopup(this);
			actionPopup.setOnActionListener(new ActionPopup.ActionListener() {

				@Override
				public void onActionSelected(ActionItem item) {
					StatisticsDetailsFragment fragment = StatisticsDetailsFragment.newInstance(
							statisticPosition, bookNum, item.getActionId());
					FragmentTransaction transaction = getSupportFragmentManager()
							.beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);
					transaction.replace(R.id.fragment, fragment, "detail_fragment");
					// Putting the transaction on the back stack lets Back return to the summary
					// with the reverse slide animations.
					transaction.addToBackStack(null);
					transaction.commit();
				}

			});

			actionPopup.addAction(0, R.string.order_by_unit).setIconText("C").textAppearance = android.R.style.TextAppearance_Small;
			actionPopup.addAction(1, R.string.order_by_date).setIconText("B").textAppearance = android.R.style.TextAppearance_Small;
			actionPopup.show(view);

		} else {
			StatisticsDetailsFragment fragment = StatisticsDetailsFragment.newInstance(
					statisticPosition, bookNum, 0);
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
					R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(R.id.fragment, fragment, "detail_fragment");
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
}
