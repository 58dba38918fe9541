/*
 * Swaps the touch axes so that a vertical drag reaches ViewPager as a horizontal one. Its page
 * transformer then cancels the horizontal slide and turns it into a vertical one.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages lie one below the other and change with an upward or downward swipe.
 * Touches reach the pager with x and y exchanged, and each page is moved from its horizontal
 * place to the matching vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Position -1 is the page before. It is moved right by one width to cancel the
                // pager's own offset, and up by one height.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    /**
     * Maps the event's position onto the other axis, scaled to the view's size. Applied twice, it
     * gives back the original position.
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // For example, on a 400 by 800 view the point (200, 100) becomes (50, 400).
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // The children see the event as it came.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
