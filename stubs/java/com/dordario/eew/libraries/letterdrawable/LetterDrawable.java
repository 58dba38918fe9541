/*
 * Fills its bounds with the given colour and centres the text in white over it; beginConfig and
 * endConfig change nothing in the builder.
 */
package com.dordario.eew.libraries.letterdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the app's letter-tile drawable (kept under the app's package in the first commit):
 * a tile of one colour with a white letter in its middle; builder().beginConfig() sets its
 * intrinsic width and height (-1, the default, follows the bounds).
 */
public class LetterDrawable extends Drawable {

    private final String text;
    private final Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width, height;

    private LetterDrawable(String text, int color, int width, int height) {
        this.text = text;
        this.width = width;
        this.height = height;
        tilePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        canvas.drawRect(r, tilePaint);
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // Ascent is negative, so this lowers the baseline from the centre until the glyphs sit
        // centred; the text size is half the shorter side.
        float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        tilePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        tilePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {

        private int width = -1, height = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public LetterDrawable build(String text, int color) {
            return new LetterDrawable(text, color, width, height);
        }
    }
}
