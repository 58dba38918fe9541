/*
 * Shows a title-less confirmation dialog for leaving the app, with a transparent window
 * background, a message in a custom font, and yes and no buttons that the dialog handles itself.
 * No only dismisses the dialog; yes dismisses it, finishes the owning activity and applies a
 * closing animation.
 */
package com.dordario.eew.view.main;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.FontUtils;

public class ExitDialog extends Dialog implements View.OnClickListener {

    private AppCompatActivity activity;
    View decorView;

    public ExitDialog(AppCompatActivity context, int themeResID) {
        super(context, themeResID);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);
        activity = context;
        decorView = getWindow().getDecorView();
        // Makes the decor view transparent, so nothing is painted behind the inflated layout.
        decorView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
        findViewById(R.id.dialog_btn_no).setOnClickListener(this);
        findViewById(R.id.dialog_btn_yes).setOnClickListener(this);
        TextView textView = findViewById(R.id.dialog_txt);
        FontUtils.applyTypeface(textView, "Fonts4000/calibri_b.otf", context);
        textView.setText(R.string.exit_dialog);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_no: {
                dismiss();
                break;
            }
            case R.id.dialog_btn_yes: {
                // The dialog is dismissed first so it does not outlive the finishing activity, and
                // the transition override comes after finish so it applies to that exit.
                dismiss();
                activity.finish();
                activity.overridePendingTransition(R.anim.fade_in, R.anim.close_app);
                break;
            }
        }
    }
}
