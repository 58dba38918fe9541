/*
 * Finds its text field with a depth-first search of its children, taking the first EditText it
 * meets, and acts on that field. expand makes the field visible and focused, and setFieldIcon sets
 * a start compound drawable. Both do nothing when there is no EditText inside.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A frame around one text field (an EditText among its children in the layout). expand() opens
 * the field and gives it focus, and setFieldIcon shows an icon at the field's start.
 */
public class MaterialTextField extends FrameLayout {

    public MaterialTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void expand() {
        EditText field = findField(this);
        if (field != null) {
            field.setVisibility(View.VISIBLE);
            field.requestFocus();
        }
    }

    public void setFieldIcon(Drawable icon) {
        EditText field = findField(this);
        if (field != null) {
            // setCompoundDrawables, unlike its WithIntrinsicBounds variant, does not size the
            // drawable, so bounds are set here first; icon must not be null. A 24 px wide icon
            // gets 12 px of padding.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            field.setCompoundDrawables(icon, null, null, null);
            field.setCompoundDrawablePadding(icon.getIntrinsicWidth() / 2);
        }
    }

    private static EditText findField(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A nested EditText wins over later siblings, because the search returns at the first
            // hit in child order.
            if (child instanceof EditText)
                return (EditText) child;
            if (child instanceof ViewGroup) {
                EditText field = findField((ViewGroup) child);
                if (field != null)
                    return field;
            }
        }
        return null;
    }
}
