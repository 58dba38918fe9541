/*
 * Shows six download cards in a RecyclerView, one per book position, each with its own background
 * colour and a shared pressed-state drawable. Every position is its own view type, so each
 * CardViewHolder is built for one fixed position, and its single click listener reports that
 * position and the tapped view id to the CardClickListener. bindCard fills the title, status and
 * view visibilities from the card's ProgressViewState, then applies once any progress queued
 * through addProgress for that row. updateCard swaps in a card by its 1-based position and asks
 * for a rebind; bindProgress can also be called directly with a holder to refresh bars and texts.
 */
package com.dordario.eew.view.downloads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.StorageUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.CardViewHolder> {

    private CardClickListener listener;
    private ArrayList<Drawable> drawables = new ArrayList<>();
    private final ArrayList<DownloadCard> cards;
    /**
     * Filled in arrival order by addProgress; bindCard sets a slot to null once it has applied it.
     */
    private ArrayList<DownloadProgress> progressList;

    DownloadAdapter(Context context, CardClickListener cardClickListener, ArrayList<DownloadCard> downloadCards) {
        listener = cardClickListener;
        cards = downloadCards;
        progressList = new ArrayList<>();

            // Card colours fill indices 0 to n-1, so the pressed drawable lands at index n;
            // bindCard reads it at index 6, which expects six cards here.
            for (DownloadCard card : downloadCards) {
                drawables.add(ContextCompat.getDrawable(context, card.getColorRes()));
            }

            // the last drawable is used for the pressed state of every card
            drawables.add(ContextCompat.getDrawable(context, R.drawable.light_black_shape));

    }

    /**
     * Using the position as view type stops RecyclerView from reusing a holder at another
     * position, which keeps each holder's captured click position correct.
     */
    @Override public int getItemViewType(int position) {
        return position;
    }

    @Override public CardViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createCardViewHolder(parent, position);
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int position) {
        return new CardViewHolder(position, LayoutInflater.from(parent.getContext())
                .inflate(R.layout.download_card, parent, false));
    }

    @Override public void onBindViewHolder(CardViewHolder holder, int position) {
        bindCard(holder, position);
    }

    public void bindCard(CardViewHolder holder, int position) {

        final DownloadCard card = cards.get(position);
        final String title;

        // State 0 titles sound files, 1 titles images, and any other value titles generic files;
        // card.getPosition() fills in the book number, so state 1 at position 3 gives "Book 3
        // Images".
        switch (card.getState()) {
            case 0:
                title = "Book %d Sound Files";
                break;
            case 1:
                title = "Book %d Images";
                break;
            default:
                title = "Book %d Files";
                break;
        }

        holder.title.setText(String.format(Locale.ENGLISH, title, card.getPosition()));
        holder.status.setText(card.getTextRes());


        try {
            final StateListDrawable stateListDrawable = new StateListDrawable();
            final int pressed = android.R.attr.state_pressed;

            // The pressed entry goes first because StateListDrawable picks the first matching
            // entry, and the empty state set matches every state; in the other order the pressed
            // look would never show.
            stateListDrawable.addState(new int[]{pressed}, drawables.get(6));
            stateListDrawable.addState(new int[]{}, drawables.get(position));

            holder.cardFrame.setBackgroundDrawable(stateListDrawable);
        } catch (Exception e) {
            // A failure here, such as an index past the drawable list, is logged and the rest of
            // the binding still runs.
            app.logging.AppLogger.logException(e);
        }

        ProgressViewState state = card.getHolder();

        // The card's ProgressViewState decides clickability, each view's visibility and whether
        // the main bar spins indeterminately.
        holder.cardFrame.setClickable(state.isClickable());

        holder.progressText.setVisibility(state.getProgressTextVisibility());
        holder.totalSize.setVisibility(state.getTotalSizeVisibility());
        holder.buttons.setVisibility(state.getButtonsVisibility());
        holder.backButton.setVisibility(state.getBackButtonVisibility());
        holder.remainSize.setVisibility(state.getRemainSizeVisibility());
        holder.progressBar.setVisibility(state.getProgressBarVisibility());
        holder.secondProgressBar.setVisibility(state.getSecondProgressBarVisibility());
        holder.progressBar.setIndeterminate(state.isAnimating());

        try{
            // Entries are matched by index, but addProgress only appends, so an entry applies only
            // when its 1-based task id minus one equals this row: task id 3 at index 2 binds the
            // third card. Setting the slot to null keeps later indices in place and stops a rebind
            // from applying the same progress again.
            if (!progressList.isEmpty() && progressList.size() > position) {
                DownloadProgress progress = progressList.get(position);
                if (progress != null && progress.getTaskId() - 1 == position) {
                    bindProgress(holder, progress, true);
                    progressList.set(position, null);
                }
            }
        }catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }


    }

    /**
     * Returns at once on a null holder, and without force writes only while the main bar is on
     * screen. Loaded counts done plus failed blocks: done 40, errors 5 and blocks 90 give primary
     * 40, secondary 45, "45/90" and "50 %". The block count must be non-zero, since the percentage
     * divides by it.
     */
    void bindProgress(CardViewHolder holder, DownloadProgress progress, boolean force) {

        if (holder == null) return;

        app.logging.AppLogger.logMessage("Subscriber called with pos : %d event : %s", holder.getAdapterPosition(), progress.toString());

        if (holder.progressBar.isShown() || force) {

            int loaded = progress.getDoneCount() + progress.getErrorCount();
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setMax(progress.getBlockCount());
            holder.progressBar.setProgress(progress.getDoneCount());
            holder.progressBar.setSecondaryProgress(loaded);
            holder.secondProgressBar.setProgress(progress.getPendingCount());


            holder.remainSize.setText(String.format(Locale.ENGLISH, "%d/%d", loaded, progress.getBlockCount()));
            holder.totalSize.setText(StorageUtils.formatSize(progress.getTotalSize()));
            holder.progressText.setText(String.format(Locale.ENGLISH, "%d %%", (loaded * 100) / progress.getBlockCount()));

        }

    }

    /**
     * Card positions are 1-based, so position 1 replaces index 0; notifyItemChanged then rebinds
     * that row through bindCard.
     */
    void updateCard(DownloadCard event) {
        cards.set(event.getPosition() - 1, event);
        notifyItemChanged(event.getPosition() - 1);

    }


    void addProgress(DownloadProgress progress) {
        progressList.add(progress);
    }


    @Override public int getItemCount() {
        return 6;
    }

    class CardViewHolder extends RecyclerView.ViewHolder {
        private final TextView title, status, backButton;
        private final TextView remainSize, progressText, totalSize;
        private final TextView downloadSounds, downloadImages;
        private final ProgressBar progressBar, secondProgressBar;
        private View cardFrame, buttons;

        CardViewHolder(final int position, View view) {
            super(view);

            cardFrame = view.findViewById(R.id.card_frame);
            title = (TextView) view.findViewById(R.id.card_title);
            status = (TextView) view.findViewById(R.id.card_status);
            backButton = (TextView) view.findViewById(R.id.card_back_button);
            totalSize = (TextView) view.findViewById(R.id.card_total_size);
            progressText = (TextView) view.findViewById(R.id.card_progress_text);
            remainSize = (TextView) view.findViewById(R.id.card_remain_size);
            progressBar = (ProgressBar) view.findViewById(R.id.card_progressBar);
            buttons = view.findViewById(R.id.card_buttons_layout);
            downloadImages = (TextView) view.findViewById(R.id.card_download_images);
            downloadSounds = (TextView) view.findViewById(R.id.card_download_sounds);
            secondProgressBar = (ProgressBar) view.findViewById(R.id.card_second_progressBar);

            progressText.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            remainSize.setVisibility(View.INVISIBLE);
            totalSize.setVisibility(View.INVISIBLE);
            secondProgressBar.setVisibility(View.GONE);

            // One listener serves the frame, both download buttons and the back button; the
            // receiver tells them apart by view id, and the position is the view type captured
            // when the holder was made.
            final View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    listener.onCardAction(position, v.getId());
                }
            };


            cardFrame.setOnClickListener(clickListener);
            downloadImages.setOnClickListener(clickListener);
            downloadSounds.setOnClickListener(clickListener);
            backButton.setOnClickListener(clickListener);

        }

    }

    public interface CardClickListener {
        void onCardAction(int position, int viewId);
    }

}
