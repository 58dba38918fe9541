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
 * the listener c (a/b/c for positive/negative/neutral) and a cancel to b_2, on the target fragment
 * if it implements them, else on the host activity; the Bundle they get holds the builder's
 * extras and "request_code". Subclasses describe their own content in a(a_2).
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    public static SimpleDialogBuilder a(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    protected a_2 a(a_2 builder) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        builder.a((CharSequence) a());
        builder.setMessage(args.getCharSequence("message"));
        if (args.getString("font") != null) {
            builder.a(args.getString("font"));
        }
        if (args.getString("positive_button") != null) {
            builder.a(args.getString("positive_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c listener = listener(c.class);
                    if (listener != null) {
                        listener.a(result());
                    }
                    dismiss();
                }
            });
        }
        if (args.getString("negative_button") != null) {
            builder.b(args.getString("negative_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c listener = listener(c.class);
                    if (listener != null) {
                        listener.b(result());
                    }
                    dismiss();
                }
            });
        }
        if (args.getString("neutral_button") != null) {
            builder.c(args.getString("neutral_button"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c listener = listener(c.class);
                    if (listener != null) {
                        listener.c(result());
                    }
                    dismiss();
                }
            });
        }
        return builder;
    }

    /** The title. */
    protected String a() {
        return getArguments() != null ? getArguments().getString("title") : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        b_2 listener = listener(b_2.class);
        if (listener != null) {
            listener.c(requestCode());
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

    /** Makes and shows a SimpleDialogFragment; c() shows it. */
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
        public SimpleDialogBuilder b(int titleResId) {
            args.putString("title", context.getString(titleResId));
            return this;
        }

        /** Message. */
        public SimpleDialogBuilder c(int messageResId) {
            return a(context.getText(messageResId));
        }

        /** Message. */
        public SimpleDialogBuilder a(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        /** Positive button. */
        public SimpleDialogBuilder d(int textResId) {
            args.putString("positive_button", context.getString(textResId));
            return this;
        }

        /** Negative button. */
        public SimpleDialogBuilder e(int textResId) {
            return c(context.getString(textResId));
        }

        /** Negative button. */
        public SimpleDialogBuilder c(String text) {
            args.putString("negative_button", text);
            return this;
        }

        /** Neutral button. */
        public SimpleDialogBuilder f(int textResId) {
            args.putString("neutral_button", context.getString(textResId));
            return this;
        }

        /** Asset path of the font of the dialog's texts. */
        public SimpleDialogBuilder b(String fontPath) {
            args.putString("font", fontPath);
            return this;
        }

        /** Whether back or a touch outside may cancel the dialog. */
        public SimpleDialogBuilder b(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Whether a touch outside cancels the dialog. */
        public SimpleDialogBuilder a(boolean cancelableOnTouchOutside) {
            args.putBoolean("cancelable_oto", cancelableOnTouchOutside);
            return this;
        }

        /** Extras that the listener gets back. */
        public SimpleDialogBuilder a(Bundle extras) {
            args.putBundle("extras", extras);
            return this;
        }

        /** Request code that the listener gets back under "request_code". */
        public SimpleDialogBuilder a(int requestCode) {
            args.putInt("request_code", requestCode);
            return this;
        }

        /** Fragment tag. */
        public SimpleDialogBuilder a(String tag) {
            this.tag = tag;
            return this;
        }

        /** Shows the dialog. */
        public DialogFragment c() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            fragment.show(fragmentManager, tag);
            return fragment;
        }
    }
}
