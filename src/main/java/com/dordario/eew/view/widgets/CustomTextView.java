/*
 * Applies the title font from a string resource through FontUtils when the view is inflated. In
 * the layout editor (isInEditMode) this step is skipped, so the default typeface shows there.
 */
package com.dordario.eew.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.FontUtils;

/**
 * A TextView in the app's title font (R.string.font_title under Fonts4000/).
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode())
            FontUtils.applyTypefaceRes(this, R.string.font_title, context);
    }
}
