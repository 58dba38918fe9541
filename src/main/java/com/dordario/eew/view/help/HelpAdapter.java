/*
 * Feeds an expandable help list from a FaqGroups source. Group rows show a numbered HTML title
 * with an expand indicator, and child rows show HTML answer text. Counts and stable IDs come
 * straight from the source, so the adapter keeps no copy of the data. Header binding reads the
 * holder's expand-state flags from the expandable-list library and redraws the activated
 * background and indicator only when those flags mark the holder as updated. Expanding or
 * collapsing is allowed only while the header view is enabled and clickable.
 */
package com.dordario.eew.view.help;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.libraries.advRecyclerView.ExpandableItemIndicator;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;

import java.util.Locale;

public class HelpAdapter extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter<HelpAdapter.HeaderViewHolder, HelpAdapter.ContentViewHolder> {

    /**
     * Both row types look up a title text and a container view by the same IDs, so each row layout
     * must provide them; the container is what header binding marks as activated.
     */
    abstract class BaseViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {
        TextView titleView;
        ViewGroup container;

        BaseViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            container = v.findViewById(R.id.container);
        }
    }

    class HeaderViewHolder extends BaseViewHolder {
        ExpandableItemIndicator indicator;
        TextView indexView;

        HeaderViewHolder(View v) {
            super(v);
            indicator = v.findViewById(R.id.indicator);
            indexView = v.findViewById(R.id.index);
        }
    }

    class ContentViewHolder extends BaseViewHolder {
        ContentViewHolder(View v) {
            super(v);
        }
    }

    private FaqGroups source;

    HelpAdapter(FaqGroups contents) {

        // This runs in the constructor because RecyclerView refuses to change stable-ID mode once
        // observers are registered; the IDs returned below come from the source and must stay
        // unique and fixed for each item.
        setHasStableIds(true); // need to provide stable IDs

        source = contents;
    }

    @Override
    public int getGroupCount() {
        return source.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return source.getChildCount(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return source.getGroupId(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return source.getChildId(groupPosition, childPosition);
    }

    @Override
    public HeaderViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new HeaderViewHolder(inflater.inflate(R.layout.help_list_header_row, parent, false));
    }

    @Override
    public ContentViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new ContentViewHolder(inflater.inflate(R.layout.help_list_content_row, parent, false));
    }

    @Override
    public void onBindGroupViewHolder(HeaderViewHolder holder, int groupPosition, int viewType) {
        final FaqGroups.FaqItem item = source.getGroupItem(groupPosition);

        holder.titleView.setText(Html.fromHtml(item.getText()));
        // Groups are numbered from one, so group position 0 shows "1:".
        holder.indexView.setText(String.format(Locale.getDefault(), "%d:", groupPosition + 1));
        // expand state flags of the group (updated = 0x80000000, expanded = 4, expanded state changed = 8)
        final int expandState = holder.getExpandStateFlags();

        // Headers are made clickable on every bind, which is the second condition the expand check
        // below relies on.
        holder.itemView.setClickable(true);

        if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
            boolean isExpanded;
            // Only a real change in expanded state animates the indicator, so a fresh bind of an
            // already-expanded group sets it without animation.
            boolean animateIndicator = ((expandState & ExpandableItemConstants.STATE_FLAG_HAS_EXPANDED_STATE_CHANGED) != 0);

            if ((expandState & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0) {
                isExpanded = true;
            } else {
                isExpanded = false;
            }

            holder.container.setActivated(isExpanded);

            holder.indicator.setExpandedState(isExpanded, animateIndicator);
        }

    }

    @Override
    public void onBindChildViewHolder(ContentViewHolder holder, int groupPosition, int childPosition, int viewType) {
        final FaqGroups.FaqItem item = source.getChildItem(groupPosition, childPosition);

        holder.titleView.setText(Html.fromHtml(item.getText()));
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(HeaderViewHolder holder, int groupPosition, int x, int y, boolean expand) {
        return (holder.itemView.isEnabled() && holder.itemView.isClickable());
    }
}
