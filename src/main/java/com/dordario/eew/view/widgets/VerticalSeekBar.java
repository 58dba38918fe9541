/*
 * Swaps the measure specs, the measured size and the size passed to super, so the SeekBar lays
 * itself out as a horizontal bar as long as the view is tall. onDraw then rotates the canvas to
 * match. Touches are handled here instead of by SeekBar: the code maps y to progress and calls the
 * kept listener itself.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its minimum at the bottom. It is measured and drawn as a horizontal
 * bar turned a quarter left, and a drag along its height sets the progress, reported to the
 * listener as coming from the user.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because SeekBar has no getter for its listener, and onTouchEvent reports to it
     * directly.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // Rotating by -90 degrees alone would put the bar above the view. Moving it back by the
        // height places x = 0, the minimum, at the bottom edge.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Places the thumb again for the turned bar.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // falls through: the press itself sets the progress
            case MotionEvent.ACTION_MOVE:
                // For example, with max 100 and height 400, a touch at y = 100 gives 100 - 25 =
                // 75. Touches above or below the view are clamped to the range 0 to max.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                if (listener != null)
                    listener.onProgressChanged(this, getProgress(), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while the bar is enabled, so the whole gesture comes to this
        // method.
        return true;
    }
}
