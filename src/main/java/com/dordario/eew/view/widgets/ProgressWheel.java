/*
 * On every onDraw, draws a square ring centred in the padded area and sized from the shorter side.
 * It draws a full rim, a bar arc of progress degrees starting at the top, and the percentage as
 * text. The setters change a paint or the progress and call invalidate, so the next draw uses the
 * new values.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * A ring that shows progress as an arc drawn clockwise from the top over a full rim, with the
 * share of the ring that is filled written in its centre. Progress runs from 0 to 360 degrees.
 */
public class ProgressWheel extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Degrees of the bar's sweep. setProgress does not clamp it, so keeping it between 0 and 360
     * is up to the caller.
     */
    private int progress;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.DKGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.GREEN);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    /**
     * The width the layout gives the wheel, known before it is measured when the layout sets it
     * as a fixed size.
     */
    public int getLayoutWidth() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // A MATCH_PARENT or WRAP_CONTENT width is negative, so it falls back to getWidth, which is
        // 0 before layout.
        return params != null && params.width > 0 ? params.width : getWidth();
    }

    public int getLayoutHeight() {
        ViewGroup.LayoutParams params = getLayoutParams();
        return params != null && params.height > 0 ? params.height : getHeight();
    }

    public void setRimShader(Shader shader) {
        rimPaint.setShader(shader);
        invalidate();
    }

    public void setBarShader(Shader shader) {
        barPaint.setShader(shader);
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 300 by 200 view with 10 px padding all round gives size 180 and stroke
        // 18. Then left is 10 + (280 - 180) / 2 = 60 and top is 10.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0)
            return;
        float stroke = size / 10f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        // Inset by half the stroke, because a stroke is centred on its path; this keeps the whole
        // ring inside the square.
        bounds.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // -90 starts the arc at the top, and a positive sweep goes clockwise.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        textPaint.setTextSize(size / 5f);
        // Moves the baseline by half of ascent plus descent, so the text is centred vertically on
        // the ring's centre.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        // Integer division: 180 degrees prints 50% and 359 prints 99%.
        canvas.drawText(String.format(Locale.ENGLISH, "%d%%", progress * 100 / 360), bounds.centerX(), baseline, textPaint);
    }
}
