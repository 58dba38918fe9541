/*
 * Shows six download cards in a RecyclerView and keeps them in step with status and progress
 * arriving on EventBus while the fragment is started. Status arrays come from the download
 * service, from a notification's IdTable, or from the sticky array read when the view is built.
 * They are matched by index to cards, and changed cards go through the presenter and back into the
 * list and adapter. Card taps run presenter work on an IO thread and show a retry message on
 * failure.
 */
package com.dordario.eew.view.downloads;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordario.eew.R;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;

import app.logging.AppLogger;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment representing a list of Items.
 * <p/>
 * <p/>
 */
@SuppressWarnings({"WeakerAccess", "unused", "Convert2Lambda", "Guava"})
public class DownloadsFragment extends Fragment implements DownloadAdapter.CardClickListener, DownloadContract.DownloadView
{
	private ArrayList<DownloadCard> cards;
	private DownloadAdapter adapter;
	private RecyclerView recyclerView;
	private DownloadContract.Presenter presenter;
	
	@Override
	public void setPresenter(DownloadContract.Presenter presenter)
	{
		this.presenter = presenter;
	}
	
	public DownloadsFragment()
	{
	}
	
	public static DownloadsFragment newInstance()
	{
		return new DownloadsFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.download_fragment, container, false);
		
		// Both arrays have one entry per card in the same order, so card i+1 gets label
		// stringIds[i] and color colorIds[i].
		final int[] stringIds = {
				R.string.card_first_download, R.string.card_2nd_download, R.string.card_3rd_download,
				R.string.card_4th_download, R.string.card_5th_download, R.string.card_6th_download};

		final int[] colorIds = {//
				R.color.card1, R.color.card2, R.color.card3, //
				R.color.card4, R.color.card5, R.color.card6};
		
		//Init the recyclerView Cards.
		cards = new ArrayList<>();
		
		for(int i = 0; i < stringIds.length; i++)
		{
			DownloadCard card = new DownloadCard();
			card.setColorRes(colorIds[i]);
			card.setTextRes(stringIds[i]);
			card.setPosition(i + 1);
			card.setHolder(new ProgressViewState());
			cards.add(card);
		}
		
		recyclerView = (RecyclerView) view.findViewById(R.id.downloads_recyclerview);
		// The adapter is made once per fragment instance and reused when the view is rebuilt.
		if(adapter == null)
		{
			adapter = new DownloadAdapter(getActivity(), this, cards);
		}
		recyclerView.setAdapter(adapter);
		//Restore last download service status
		int[] tmpStatus = EventBus.getDefault().getStickyEvent(int[].class);
		if(tmpStatus!=null){
			// The sticky status is removed once applied, so a later view build does not replay it.
			// This is the only path that passes updateNetworkCounter as true.
			EventBus.getDefault().removeStickyEvent(tmpStatus);
			updateStatuses(tmpStatus, null, true);
		}
		return view;
	}
	
	// Sticky, so the last posted progress is delivered as soon as onStart registers. Task ids are
	// 1-based, hence the - 1 for the adapter position.
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onProgressUpdate(DownloadProgress event)
	{
		if(recyclerView != null && adapter != null)
		{
			DownloadAdapter.CardViewHolder holder = (DownloadAdapter.CardViewHolder) recyclerView
					.findViewHolderForAdapterPosition(event.getTaskId() - 1);
			adapter.bindProgress(holder, event, false);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDownloadServiceUpdate(int[] status)
	{
		updateStatuses(status, null, false);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNotificationEvent(IdTable event)
	{
		updateStatuses(event.getStatuses(), event, false);
	}
	
	// Entry i belongs to card i+1, and i advances on every entry, so zero entries (no status) keep
	// the rest aligned. Nonzero values are string resource ids compared with each card's label.
	// Example: {0, s} leaves card 1 alone and, if card 2's label is not s, sets it to s and hands
	// the card to the presenter.
	private void updateStatuses(int[] status, IdTable event, boolean updateNetworkCounter)
	{
		if(status != null)
		{
			int i = 0;
			for(int stat : status)
			{
				AppLogger.logMessage("Status list in fragment received : %d", stat);
				if(stat != 0)
				{
					DownloadCard card = cards.get(i);
					if(event != null)
					{
						// With a notification event, the block and done counts at the same index
						// are handed to the adapter as a progress entry.
						DownloadProgress progress = new DownloadProgress();
						progress.setBlockCount(event.getBlockCounts()[i]);
						progress.setDoneCount(event.getDoneCounts()[i]);
						if(adapter != null)
						{
							adapter.addProgress(progress);
						}
					}
					if(card.getTextRes() != stat)
					{
						card.setTextRes(stat);
						DownloadCard updatedCard = presenter.updateCardStatus(card, updateNetworkCounter);
						updateCard(updatedCard);
					}
				}
				i++;
			}
		}
	}
	
	public void updateCard(DownloadCard card)
	{
		AppLogger.logMessage("Update Status called with status : %s", getString(card.getTextRes()));
		// getPosition() is 1-based, so the card replaces its own slot.
		cards.set(card.getPosition() - 1, card);
		if(adapter != null)
		{
			adapter.updateCard(card);
		}
	}
		
		@Override
		public void onStart()
		{
			super.onStart();
			//Register to receive messages.
			presenter.start();
			EventBus.getDefault().register(this);
		}
		
		@Override
		public void onStop()
		{
			super.onStop();
			//Unregister for events we don't need it anymore...
			presenter.stop();
			// Once unregistered, no updates reach the cards while the fragment is stopped. The
			// next onStart delivers the sticky progress again.
			EventBus.getDefault().unregister(this);
		}
	
	@Override
	public Context getAppContext()
	{
		if(getActivity() != null)
		{
			return getActivity().getApplicationContext();
		}
		// Null when the fragment is not attached to an activity.
		return null;
	}
	
	@Override
	public void onCardAction(final int position, final int viewId)
	{
		//On card clicked
		final DownloadCard card = cards.get(position);
		// The callable runs on an IO thread. onSuccess ignores the result, so only failures reach
		// the user, as a try-again crouton.
		Single.fromCallable(new Callable<DownloadCard>()
		{
			@Override
			public DownloadCard call()
			{
				switch(viewId)
				{
					case R.id.card_back_button:
						return presenter.handleCard(getContext(), card, false);
					case R.id.card_frame:
							// The frame tap passes true once a sounds or images action has been
							// chosen, that is, when the state is not -1.
							return presenter.handleCard(getContext(), card, card.getState() != -1);
					case R.id.card_download_sounds:
							card.setState(0);
							cards.set(position, card);
							presenter.startDownload(getContext(), card);
							return card;
					case R.id.card_download_images:
						card.setState(1);
						cards.set(position, card);
						presenter.startDownload(getContext(), card);
						return card;
				}
				// An unmatched view id returns null, which RxJava 2's fromCallable turns into an
				// error, so the try-again message is shown.
				return null;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<DownloadCard>()
		{
			@Override
			public void onSubscribe(Disposable d)
			{
			
			}
			
			@Override
			public void onSuccess(DownloadCard downloadCard)
			{
			
			
			}
			
			@Override
			public void onError(Throwable e)
			{
				try
				{
					// Any earlier crouton is cleared first. A failure here, such as having no
					// activity, is only logged.
					Crouton.clearCroutonsForActivity(getActivity());
					Crouton.makeText(getActivity(), R.string.close_try_again, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.DEFAULT).show();
				}
				catch(Exception e1)
				{
					AppLogger.logException(e1);

				}
			}
		});
	}
	
	
	
}
