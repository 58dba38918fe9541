package com.dordario.eew.libraries.popup;

/**
 * Stand-in for an item of the app's action popup (kept under the app's package in the first
 * commit): an id, a title, an icon text (a glyph of the app's icon font) and the text appearance
 * of the title (0 keeps the default).
 */
public class ActionItem {

    public int textAppearance;
    final int actionId;
    final CharSequence title;
    String iconText;

    ActionItem(int actionId, CharSequence title) {
        this.actionId = actionId;
        this.title = title;
    }

    public ActionItem setIconText(String iconText) {
        this.iconText = iconText;
        return this;
    }

    public int getActionId() {
        return actionId;
    }
}
