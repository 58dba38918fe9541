/*
 * Builds and shows a dialog fragment whose whole state travels in its arguments Bundle.
 * SimpleDialogBuilder collects the title, message, button texts, font path, extras and request
 * code there, and show() attaches the Bundle to a new fragment, sets whether it can be cancelled,
 * and shows it under the tag. build(Builder) reads the Bundle back and adds only the buttons whose
 * text was set. A click or a cancel goes to the target fragment if it implements the listener
 * type, otherwise to the activity. A click passes a copy of the extras plus "request_code" (-1
 * when unset), then dismisses the dialog.
 */
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Stand-in for the styled-dialogs fork's SimpleDialogFragment (not served): a dialog with a title,
 * a message and up to three buttons, made and shown by SimpleDialogBuilder. A button press goes to
 * ISimpleDialogListener and a cancel to ISimpleDialogCancelListener, on the target fragment
 * if it implements them, else on the host activity; the Bundle they get holds the builder's
 * extras and "request_code". Subclasses describe their own content in build(Builder).
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        builder.setTitle(getTitle());
        builder.setMessage(args.getCharSequence("message"));
        if (args.getString("font") != null) {
            builder.setFontPath(args.getString("font"));
        }
        if (args.getString("positive_button") != null) {
            builder.setPositiveButton(args.getString("positive_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogListener listener = listener(ISimpleDialogListener.class);
                    if (listener != null) {
                        listener.onPositiveButtonClicked(result());
                    }
                    dismiss();
                }
            });
        }
        if (args.getString("negative_button") != null) {
            builder.setNegativeButton(args.getString("negative_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogListener listener = listener(ISimpleDialogListener.class);
                    if (listener != null) {
                        listener.onNegativeButtonClicked(result());
                    }
                    dismiss();
                }
            });
        }
        if (args.getString("neutral_button") != null) {
            builder.setNeutralButton(args.getString("neutral_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogListener listener = listener(ISimpleDialogListener.class);
                    if (listener != null) {
                        listener.onNeutralButtonClicked(result());
                    }
                    dismiss();
                }
            });
        }
        return builder;
    }

    /** The title. */
    protected String getTitle() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ISimpleDialogCancelListener listener = listener(ISimpleDialogCancelListener.class);
        if (listener != null) {
            listener.onCancelled(requestCode());
        }
    }

    private int requestCode() {
        return getArguments() != null ? getArguments().getInt("request_code", -1) : -1;
    }

    private Bundle result() {
        Bundle extras = getArguments() != null ? getArguments().getBundle("extras") : null;
        Bundle result = extras != null ? new Bundle(extras) : new Bundle();
        result.putInt("request_code", requestCode());
        return result;
    }

    private <T> T listener(Class<T> type) {
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return type.cast(target);
        }
        return type.isInstance(getActivity()) ? type.cast(getActivity()) : null;
    }

    /** Makes and shows a SimpleDialogFragment; show() shows it. */
    public static class SimpleDialogBuilder {

        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();
        private boolean cancelable = true;
        private String tag = "simple_dialog";

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        /** Title. */
        public SimpleDialogBuilder setTitle(int titleResId) {
            args.putString("title", context.getString(titleResId));
            return this;
        }

        /** Message. */
        public SimpleDialogBuilder setMessage(int messageResId) {
            return setMessage(context.getText(messageResId));
        }

        /** Message. */
        public SimpleDialogBuilder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        /** Positive button. */
        public SimpleDialogBuilder setPositiveButtonText(int textResId) {
            args.putString("positive_button", context.getString(textResId));
            return this;
        }

        /** Negative button. */
        public SimpleDialogBuilder setNegativeButtonText(int textResId) {
            return setNegativeButtonText(context.getString(textResId));
        }

        /** Negative button. */
        public SimpleDialogBuilder setNegativeButtonText(String text) {
            args.putString("negative_button", text);
            return this;
        }

        /** Neutral button. */
        public SimpleDialogBuilder setNeutralButtonText(int textResId) {
            args.putString("neutral_button", context.getString(textResId));
            return this;
        }

        /** Asset path of the font of the dialog's texts. */
        public SimpleDialogBuilder setFontPath(String fontPath) {
            args.putString("font", fontPath);
            return this;
        }

        /** Whether back or a touch outside may cancel the dialog. */
        public SimpleDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a touch outside cancels the dialog. */
        public SimpleDialogBuilder setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
            args.putBoolean("cancelable_oto", cancelableOnTouchOutside);
            return this;
        }

        /** Extras that the listener gets back. */
        public SimpleDialogBuilder setExtras(Bundle extras) {
            args.putBundle("extras", extras);
            return this;
        }

        /** Request code that the listener gets back under "request_code". */
        public SimpleDialogBuilder setRequestCode(int requestCode) {
            args.putInt("request_code", requestCode);
            return this;
        }

        /** Fragment tag. */
        public SimpleDialogBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Shows the dialog. */
        public DialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
