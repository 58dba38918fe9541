/*
 * Collects actions in the order of addAction, and on each show builds a fresh popup below the
 * anchor with one row per action, icon text first when set.
 */
package com.dordario.eew.libraries.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's action popup (kept under the app's package in the first commit): a
 * PopupWindow under the anchor listing the actions, each with its icon text in the app's icon
 * font; a tap closes it and hands the action to the listener.
 */
public class ActionPopup {

    public interface ActionListener {
        void onActionSelected(ActionItem item);
    }

    private static final String ICON_FONT = "Fonts4000/4000-e-e-w.otf";

    private final Context context;
    private final List<ActionItem> items = new ArrayList<>();
    private ActionListener listener;

    public ActionPopup(Context context) {
        this.context = context;
    }

    public void setOnActionListener(ActionListener listener) {
        this.listener = listener;
    }

    public ActionItem addAction(int actionId, int titleResId) {
        ActionItem item = new ActionItem(actionId, context.getText(titleResId));
        items.add(item);
        return item;
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        final PopupWindow popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A font asset that fails to load leaves the icons in the default typeface instead of
        // stopping the popup.
        Typeface iconFont = null;
        try {
            iconFont = Typeface.createFromAsset(context.getAssets(), ICON_FONT);
        } catch (RuntimeException e) {
            iconFont = null;
        }
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        for (final ActionItem item : items) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad * 2, pad);
            if (item.iconText != null) {
                TextView icon = new TextView(context);
                icon.setText(item.iconText);
                icon.setTextColor(Color.DKGRAY);
                icon.setPadding(0, 0, pad, 0);
                if (iconFont != null) {
                    icon.setTypeface(iconFont);
                }
                row.addView(icon);
            }
            TextView title = new TextView(context);
            if (item.textAppearance != 0) {
                title.setTextAppearance(context, item.textAppearance);
            }
            title.setText(item.title);
            title.setTextColor(Color.BLACK);
            row.addView(title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (listener != null) {
                        listener.onActionSelected(item);
                    }
                }
            });
            list.addView(row);
        }
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.showAsDropDown(anchor);
    }
}
