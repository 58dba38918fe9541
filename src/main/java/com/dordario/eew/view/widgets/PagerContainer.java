/*
 * Turns off child clipping so the pager's side pages can show, finds the first ViewPager child
 * once inflation ends, and forwards its own touches to that pager.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame around a ViewPager (its child in the layout) that lets the neighbouring pages show
 * outside the pager's bounds and hands touches anywhere in the frame on to the pager, so the side
 * pages can be swiped too.
 */
public class PagerContainer extends FrameLayout {

    private ViewPager pager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only direct children are searched. If no child is a ViewPager, pager stays null and
        // getViewPager returns null.
        for (int i = 0; i < getChildCount() && pager == null; i++) {
            if (getChildAt(i) instanceof ViewPager)
                pager = (ViewPager) getChildAt(i);
        }
    }

    public ViewPager getViewPager() {
        return pager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches reach this method only when no child handled them, such as on the frame's area
        // outside the pager.
        if (pager == null)
            return super.onTouchEvent(ev);
        // Moves the touch into the pager's own coordinates.
        ev.offsetLocation(-pager.getLeft(), -pager.getTop());
        return pager.dispatchTouchEvent(ev);
    }
}
