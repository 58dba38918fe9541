/*
 * A ViewPager that keeps its neighbouring pages partly visible by padding its sides and drawing
 * its children into that padding.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that shows part of the previous and next pages beside the current one: each page
 * takes two thirds of the width, centred, and the pages beside it are drawn in the side padding.
 */
public class MultiViewPager extends ViewPager {

    public MultiViewPager(Context context) {
        this(context, null);
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // With w = 720 the padding is 120 on each side, which leaves pages 480 wide. The padding
        // is set before super so the pager lays out with it.
        setPadding(w / 6, getPaddingTop(), w / 6, getPaddingBottom());
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
