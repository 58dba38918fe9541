/*
 * Draws a bold white label on a red rounded background. The target constructor also rebuilds the
 * view tree: the target's parent gets a FrameLayout at the target's old index with its old layout
 * params. The target and the badge then become that frame's children, with the badge added last so
 * it draws over the target. Placement inside the frame comes from badgePosition and badgeMargin
 * through applyPlacement, and each setter calls it again.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.support.v4.view.ViewCompat;

import com.dordario.eew.util.AppUtils;

/**
 * A small rounded label, such as a count, shown over a corner of another view. Built with a
 * target, it wraps the target in a frame that takes the target's place in its parent and draws
 * itself on top; declared in a layout, it sits where the layout puts it. It stays hidden until
 * show() is called.
 */
public class BadgeView extends TextView {
    /**
     * Positions 1 to 5: top left, top right, bottom left, bottom right, centre.
     */
    private static final int[] GRAVITIES = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};

    /**
     * A 1-based index into GRAVITIES, so 2 gives top right. A value outside 1 to 5 makes
     * applyPlacement throw once the badge sits in a frame.
     */
    private int badgePosition = 2;
    /**
     * Held in pixels, already converted from dp by setBadgeMargin.
     */
    private int badgeMargin = 0;
    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        init();
        setVisibility(View.GONE);
        // The target must already have a ViewGroup parent. Its index and params are read before it
        // is removed, so the frame takes exactly the target's slot.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        FrameLayout container = new FrameLayout(context);
        parent.removeView(target);
        parent.addView(container, index, params);
        // The target fills the frame, so the frame keeps the size the target's old params gave it.
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only now are the badge's params FrameLayout ones, so this first call applies the default
        // top right placement.
        applyPlacement();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = AppUtils.dpToPx(getContext(), 5);
        setPadding(padding, 0, padding, 0);
        background.setCornerRadius(AppUtils.dpToPx(getContext(), 8));
        background.setColor(Color.RED);
        setBackground(background);
        // above a raised target (a Button's elevation would otherwise draw it over the badge)
        ViewCompat.setElevation(this, AppUtils.dpToPx(getContext(), 12));
    }

    public void setBadgePosition(int position) {
        badgePosition = position;
        applyPlacement();
    }

    /**
     * @param margin distance from the target's edges, in dp
     */
    public void setBadgeMargin(int margin) {
        badgeMargin = AppUtils.dpToPx(getContext(), margin);
        applyPlacement();
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        invalidate();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Only a badge laid over a target (in its frame) is placed here.
     */
    private void applyPlacement() {
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            // For example, position 4 reads GRAVITIES[3], which is bottom right.
            params.gravity = GRAVITIES[badgePosition - 1];
            params.setMargins(badgeMargin, badgeMargin, badgeMargin, badgeMargin);
            setLayoutParams(params);
        }
    }
}
