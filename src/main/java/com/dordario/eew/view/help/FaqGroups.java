/*
 * Presents a list of NewsItems in the shape an expandable list needs: each item is a group whose
 * title is the header and whose content is its single child, alongside a title string for the
 * message above the list.
 */
package com.dordario.eew.view.help;

import com.dordario.eew.network.response.NewsItem;

import java.util.ArrayList;
import java.util.List;

public class FaqGroups {

    private List<NewsItem> items = new ArrayList<>();
    private String title;
    private int mode;

     FaqGroups(int mode) {
        this.mode = mode;
    }

    public int getGroupCount() {
        return items.size();
    }

    public int getChildCount(int groupPosition) {
        return items.isEmpty() ? 0 : 1;
    }

    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).getId();
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Every child id is 1, since each group has exactly one child.
        return 1;
    }

    public FaqItem getGroupItem(int groupPosition) {
        return new FaqItem(items.get(groupPosition).getTitle());
    }

    public FaqItem getChildItem(int groupPosition, int childPosition) {
        return new FaqItem(items.get(groupPosition).getContent());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(List<NewsItem> items) {
        // The list is stored as given, not copied.
        this.items = items;
    }

    public class FaqItem {
        private String text;

        FaqItem(String message) {
            text = message;
        }

        public String getText() {
            return text;
        }


    }
}
