/*
 * onCreateDialog builds a plain untitled Dialog and fills it with the view that the subclass's
 * Builder creates; the positive button can be reached only after that.
 */
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.ButtonBarLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

/**
 * Stand-in for the styled-dialogs fork (eu.inmite.android.lib.dialogs, not served): a
 * DialogFragment of the support library whose subclass describes the content through the builder
 * Builder (title, message, custom view or list, up to three buttons, a font asset path for its texts).
 * The arguments' "cancelable_oto" lets a touch outside cancel the dialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    private Button positiveButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The subclass fills a fresh Builder on each call, so the content is described anew for
        // every dialog created.
        Builder builder = build(new Builder(getActivity()));
        dialog.setContentView(builder.create());
        positiveButton = builder.positiveButton;
        Bundle args = getArguments();
        // Without arguments, or without the flag, a touch outside does not cancel the dialog.
        dialog.setCanceledOnTouchOutside(args != null && args.getBoolean("cancelable_oto"));
        return dialog;
    }

    /** Describes the dialog's content on the builder and returns it. */
    protected abstract Builder build(Builder builder);

    /** The positive button, once the dialog is built; null before. */
    protected Button getPositiveButton() {
        return positiveButton;
    }

    /** The content of a dialog; create() makes its view. */
    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private String fontPath;
        private View view;
        private int[] viewSpacing;
        private ListAdapter listAdapter;
        private int listCheckedItem = -1;
        private AdapterView.OnItemClickListener listListener;
        private CharSequence positiveText, negativeText, neutralText;
        private View.OnClickListener positiveListener, negativeListener, neutralListener;
        Button positiveButton;

        Builder(Context context) {
            this.context = context;
        }

        /** Title. */
        public Builder setTitle(int titleResId) {
            return setTitle(context.getText(titleResId));
        }

        /** Title. */
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** Asset path of the font of the title, message and buttons. */
        public Builder setFontPath(String fontPath) {
            this.fontPath = fontPath;
            return this;
        }

        /** Custom content view. */
        public Builder setView(View view) {
            this.view = view;
            this.viewSpacing = null;
            return this;
        }

        /** Custom content view with the given padding (left, top, right, bottom, pixels). */
        public Builder setView(View view, int left, int top, int right, int bottom) {
            this.view = view;
            this.viewSpacing = new int[]{left, top, right, bottom};
            return this;
        }

        /** A list as content; checkedItem -1 checks none. */
        public Builder setItems(ListAdapter adapter, int checkedItem, AdapterView.OnItemClickListener listener) {
            this.listAdapter = adapter;
            this.listCheckedItem = checkedItem;
            this.listListener = listener;
            return this;
        }

        /** Positive button. */
        public Builder setPositiveButton(int textResId, View.OnClickListener listener) {
            return setPositiveButton(context.getText(textResId), listener);
        }

        /** Positive button. */
        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public Builder setNegativeButton(int textResId, View.OnClickListener listener) {
            return setNegativeButton(context.getText(textResId), listener);
        }

        /** Negative button. */
        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /** Neutral button. */
        public Builder setNeutralButton(int textResId, View.OnClickListener listener) {
            return setNeutralButton(context.getText(textResId), listener);
        }

        /** Neutral button. */
        public Builder setNeutralButton(CharSequence text, View.OnClickListener listener) {
            neutralText = text;
            neutralListener = listener;
            return this;
        }

        void setMessage(CharSequence message) {
            this.message = message;
        }

        View create() {
            Typeface typeface = null;
            if (fontPath != null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
                } catch (RuntimeException e) {
                    typeface = null;
                }
            }
            int pad = dp(16);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            if (title != null) {
                TextView titleView = text(title, typeface, 20);
                titleView.setPadding(pad, pad, pad, pad / 2);
                root.addView(titleView, matchWrap(0));
            }
            if (message != null) {
                ScrollView scroll = new ScrollView(context);
                TextView messageView = text(message, typeface, 16);
                messageView.setPadding(pad, pad / 2, pad, pad / 2);
                scroll.addView(messageView);
                root.addView(scroll, matchWrap(1));
            }
            if (view != null) {
                // A view already inside a parent must leave it first, since addView throws for a
                // child that has a parent.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                if (viewSpacing != null) {
                    view.setPadding(viewSpacing[0], viewSpacing[1], viewSpacing[2], viewSpacing[3]);
                }
                root.addView(view, matchWrap(1));
            }
            if (listAdapter != null) {
                ListView list = new ListView(context);
                list.setAdapter(listAdapter);
                // Only a checked item of 0 or more turns on single choice; -1 leaves the list
                // without a choice mode.
                if (listCheckedItem >= 0) {
                    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    list.setItemChecked(listCheckedItem, true);
                }
                list.setOnItemClickListener(listListener);
                root.addView(list, matchWrap(1));
            }
            if (positiveText != null || negativeText != null || neutralText != null) {
                // A row that stacks its buttons, positive on top, when their words don't fit side by side.
                LinearLayout buttons = new ButtonBarLayout(context, null);
                buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                buttons.setPadding(pad / 2, 0, pad / 2, pad / 4);
                addButton(buttons, neutralText, neutralListener, typeface);
                View space = new Space(context);
                // ButtonBarLayout looks up this id to hide the spacer when it stacks the buttons;
                // in a row, the weighted spacer pushes the neutral button to the start and the
                // others to the end.
                space.setId(android.support.v7.appcompat.R.id.spacer);
                buttons.addView(space, new LinearLayout.LayoutParams(0, 1, 1));
                addButton(buttons, negativeText, negativeListener, typeface);
                positiveButton = addButton(buttons, positiveText, positiveListener, typeface);
                root.addView(buttons, matchWrap(0));
            }
            return root;
        }

        private Button addButton(LinearLayout row, CharSequence text, View.OnClickListener listener, Typeface typeface) {
            if (text == null) {
                return null;
            }
            Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
            button.setText(text);
            if (typeface != null) {
                button.setTypeface(typeface);
            }
            button.setOnClickListener(listener);
            row.addView(button);
            return button;
        }

        private TextView text(CharSequence text, Typeface typeface, int sizeSp) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            if (typeface != null) {
                view.setTypeface(typeface);
            }
            return view;
        }

        /**
         * Title and buttons get weight 0 and keep their height; the message, custom view and list
         * get weight 1 and share the height that is left.
         */
        private static LinearLayout.LayoutParams matchWrap(float weight) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        }

        private int dp(int value) {
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
