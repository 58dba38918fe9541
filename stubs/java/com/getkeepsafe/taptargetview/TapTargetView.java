package com.getkeepsafe.taptargetview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for TapTargetView (its served versions are AndroidX): an overlay over the whole
 * activity that dims the screen, rings the target view with an outer circle holding the title and
 * description, and calls the listener when the target is tapped.
 */
@SuppressLint("ViewConstructor")
public class TapTargetView extends View {

    /** Hears the overlay; onTargetClick(..) is called when the target is tapped and, unless overridden, closes it. */
    public static class Listener {

        public void onTargetClick(TapTargetView view) {
            view.dismiss();
        }
    }

    private final TapTarget target;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private float centerX, centerY, targetRadius, outerRadius;

    private TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        // TapTargetView uses a default Listener when given null; this stub keeps null, so a tap on
        // the target then fails.
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        int textColor = context.getResources().getColor(target.textColorRes);
        titlePaint.setTypeface(target.typeface);
        titlePaint.setTextSize(20 * density);
        titlePaint.setColor(textColor);
        titlePaint.setFakeBoldText(true);
        descriptionPaint.setTypeface(target.typeface);
        descriptionPaint.setTextSize(16 * density);
        descriptionPaint.setColor(textColor);
        descriptionPaint.setAlpha((int) (255 * target.descriptionTextAlpha));
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /** Shows the overlay for the target over the activity's window. */
    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * TapTargetView animates the circles in and out and pulses the target; this stub draws them
     * still and removes itself at once.
     */
    void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textWidth = Math.max(1, getWidth() * 3 / 4);
        StaticLayout title = new StaticLayout(target.title, titlePaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StaticLayout description = new StaticLayout(target.description, descriptionPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);

        getLocationInWindow(location);
        int ownX = location[0], ownY = location[1];
        target.view.getLocationInWindow(location);
        centerX = location[0] - ownX + target.view.getWidth() / 2f;
        centerY = location[1] - ownY + target.view.getHeight() / 2f;
        targetRadius = Math.max(target.view.getWidth(), target.view.getHeight()) / 2f + 8;
        targetRadius = Math.min(targetRadius, getWidth() / 4f + 1);

        float margin = titlePaint.getTextSize();
        boolean below = centerY < getHeight() / 2f;
        float textLeft = Math.max(margin, Math.min(centerX - textWidth / 2f, getWidth() - textWidth - margin));
        float textHeight = title.getHeight() + margin / 2 + description.getHeight();
        float textTop = below ? centerY + targetRadius + margin : centerY - targetRadius - margin - textHeight;
        outerRadius = (float) Math.max(Math.hypot(Math.max(centerX - textLeft, textLeft + textWidth - centerX),
                Math.max(Math.abs(textTop - centerY), Math.abs(textTop + textHeight - centerY))) + margin, targetRadius * 2);

        int dim = getResources().getColor(target.dimColorRes);
        canvas.drawColor(Color.argb(0x99, Color.red(dim), Color.green(dim), Color.blue(dim)));
        paint.setColor(getResources().getColor(target.outerCircleColorRes));
        paint.setAlpha((int) (255 * target.outerCircleAlpha));
        if (target.drawShadow) {
            paint.setShadowLayer(margin / 2, 0, margin / 4, Color.argb(0x66, 0, 0, 0));
        }
        canvas.drawCircle(centerX, centerY, outerRadius, paint);
        paint.clearShadowLayer();
        paint.setColor(getResources().getColor(target.targetCircleColorRes));
        canvas.drawCircle(centerX, centerY, targetRadius, paint);

        canvas.save();
        canvas.translate(textLeft, textTop);
        title.draw(canvas);
        canvas.translate(0, title.getHeight() + margin / 2);
        description.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            double distance = Math.hypot(event.getX() - centerX, event.getY() - centerY);
            if (distance <= targetRadius) {
                listener.onTargetClick(this);
            } else if (distance > outerRadius && target.cancelable) {
                // In TapTargetView a tap outside a cancelable overlay goes to the listener's
                // onTargetCancel, which dismisses by default; this stub dismisses without telling
                // the listener.
                dismiss();
            }
        }
        return true;
    }
}
