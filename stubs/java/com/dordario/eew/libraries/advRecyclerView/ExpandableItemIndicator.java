package com.dordario.eew.libraries.advRecyclerView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the app's expand/collapse arrow of an expandable list group (kept under the app's
 * package in the first commit): a chevron that points down when collapsed and up when expanded,
 * turning there when asked to animate.
 */
public class ExpandableItemIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevron = new Path();

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    public void setExpandedState(boolean expanded, boolean animate) {
        float rotation = expanded ? 180f : 0f;
        if (animate) {
            animate().rotation(rotation).setDuration(200).start();
        } else {
            setRotation(rotation);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        chevron.reset();
        chevron.moveTo(w * 0.25f, h * 0.4f);
        chevron.lineTo(w * 0.5f, h * 0.6f);
        chevron.lineTo(w * 0.75f, h * 0.4f);
        canvas.drawPath(chevron, paint);
    }
}
