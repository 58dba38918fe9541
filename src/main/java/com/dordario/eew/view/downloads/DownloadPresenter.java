/*
 * Turns card taps and status changes into updates of each card's ProgressViewState.
 * updateCardStatus maps a status string resource to a progress code (0 idle, 1 error, 2 checking,
 * 3 paused, 4 queued, 5 complete, 6 downloading) and to view visibilities. handleCard reads that
 * code to pause, reset or resume the card's task through the DownloadManager singleton. Resets run
 * through restartCard, which marks the card with 5486 so that updateCardStatus gives it back its
 * per-book label and code 0.
 */
package com.dordario.eew.view.downloads;

import android.content.Context;
import android.view.View;

import com.dordario.eew.R;

public class DownloadPresenter implements DownloadContract.Presenter {

    /**
     * Per-book labels are read at position minus one, so valid positions run from 1 to 6.
     */
    private int[] labelIds = new int[] {R.string.card_first_download, R.string.card_2nd_download, R.string.card_3rd_download
            , R.string.card_4th_download, R.string.card_5th_download, R.string.card_6th_download};

    private final DownloadManager manager;

    DownloadPresenter(DownloadContract.DownloadView view) {
        view.setPresenter(this);
        manager = DownloadManager.getInstance(view);
    }

    @Override
    public DownloadCard handleCard(Context context,DownloadCard card, boolean force) {

        DownloadCard updatedCard = card;
        ProgressViewState holder = card.getHolder();

        switch (holder.getProgress()) {

            case 6: // downloading
            case 2: // checking -> pause

                 // With force, the card comes back unchanged after pausing; without force, it is
                 // also reset to its label.
                 if (manager != null)  manager.pauseTask(context, card, force);

                if (!force) updatedCard = restartCard(card);

                break;
            case 5: // complete
            case 4: // in queue
            case 1: // error -> then reset

                // Complete, queued and failed cards drop any pending task for their position and
                // reset.
                if (manager != null) manager.removePendingById(card.getPosition());
                updatedCard = restartCard(card);

                break;

            case 3: // pause

                // A paused card resumes only with force; without force, the card resets.
                if (force) {
                    if (manager != null) manager.startDownload(context, card);

                }else {
                    updatedCard = restartCard(card);

                }
                break;
            case 0:
            default:

                break;

        }
        // Every branch returns the same card object, because restartCard and updateCardStatus
        // change it in place.
        return updatedCard;
    }

    @Override
    public void startDownload(Context context, DownloadCard updatedCard) {
        if (manager != null) manager.startDownload(context, updatedCard);
    }

    private DownloadCard restartCard(DownloadCard card) {

        // 5486 marks a card that goes back to its initial label
        card.setTextRes(5486);
        DownloadCard updatedCard =  updateCardStatus(card, false);
        // The manager gets 5486, not the label the card now holds.
        if (manager != null)
            manager.setStatus(updatedCard.getPosition(), 5486, true);
        return updatedCard;
    }


    @Override
    public DownloadCard updateCardStatus(final DownloadCard item, boolean force) {
        app.logging.AppLogger.logMessage("Status in Presenter in process card : %d", item.getTextRes());

        ProgressViewState holder = item.getHolder();

        // The status starts hidden each time, and only the error and 5486 cases show it again; a
        // status not listed below keeps its previous progress code.
        item.applyStatus(View.GONE);

        switch (item.getTextRes()) {

            case R.string.download_checking:

                holder.setProgressValue(2);
                holder.showLoading();

                break;

            case R.string.copy_sound_error:
            case R.string.database_error:
            case R.string.download_failed:
            case R.string.download_connection_error:
            case R.string.no_database_error:
            case R.string.no_internet_available:
            case R.string.unknown_host:
            case R.string.download_no_memory:

                holder.hideAll();
                item.applyStatus(View.VISIBLE);
                holder.setProgressValue(1);

                break;


            case R.string.download_exist:
            case R.string.download_has_errors:
            case R.string.download_complete:

                if (force) holder.hideAll();
                else holder.showContent();
                holder.setProgressValue(5);

                break;

            case R.string.download_paused:

                if (holder.isAnimating() || force) holder.hideAll();
                holder.setSecondProgressBarVisibility(View.GONE);
                holder.setProgressValue(3);

                break;

            case R.string.download_in_queue:

                holder.setProgressValue(4);
                holder.showLoading();

                break;

            case R.string.download_downloading:

                // Showing every view and clearing the animation lets bindCard switch the bar to
                // determinate, so bindProgress can fill it.
                holder.setAllVisibility(View.VISIBLE);
                holder.setAnimating(false);
                holder.setProgressValue(6);

                break;

            case 5486:
                holder.hideAll();
                item.applyStatus(View.VISIBLE);
                // Position 2 takes labelIds[1], and code 0 makes handleCard ignore the next tap.
                item.setTextRes(labelIds[item.getPosition() - 1]);
                holder.setProgressValue(0);

            break;



        }
        item.setHolder(holder);
        return item;
    }

    @Override public void start() {

    }

    @Override
    public void stop() {

    }


}
