/*
 * Shows a non-cancelable dialog listing app releases, each as a version heading over a bulleted
 * list of its changes. showChangeLog stores the releases and the full-log flag in static fields,
 * then shows a new instance; build later reads those fields to fill the list and pick the title
 * and buttons. The hosting activity must implement ChangeLogListener, which is told whether the
 * user closed the dialog (false) or asked for the full log (true).
 */
package com.dordario.eew.view.about;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.view.about.ChangeLog.ChangeLogRelease;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ChangeLogDialog extends SimpleDialogFragment {
    /**
     * Tag under which AppUtils.showDialogFragment shows the dialog.
     */
    private static final String CHANGE_LOG_DIALOG = "change_log";

    private ChangeLogListener listener;
    /**
     * Static because showChangeLog sets the data before the instance exists and build reads it
     * afterwards, so every instance reads whatever the most recent showChangeLog call stored.
     */
    private static List<ChangeLogRelease> changeLogs;
    private static boolean showFullLog = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so listener is never null once the buttons can be clicked.
        if(!(context instanceof ChangeLogListener)) {
            throw new ClassCastException(context.toString() + " must implemenet ChangeLogDialogListener");
        }

        this.listener = (ChangeLogListener) context;
    }

    public interface ChangeLogListener {
        void onSelected(boolean fullLog);
    }

    /**
     * Returns null when AppUtils.showDialogFragment returns true, and the new dialog otherwise.
     */
    public static ChangeLogDialog showChangeLog(FragmentActivity activity, List<ChangeLog.ChangeLogRelease> releases, boolean fullLog) {
        changeLogs = releases;
        showFullLog = fullLog;
        ChangeLogDialog dialog = new ChangeLogDialog();
        dialog.setCancelable(false);

        if (AppUtils.showDialogFragment(activity, dialog, CHANGE_LOG_DIALOG)) {
            return null;
        } else {
            return dialog;
        }

    }

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        final Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.purchase_dialog, null);

        final ListView listView = (ListView) view.findViewById(R.id.purchase_dialog_list);

        // The ArrayAdapter only needs these strings to know the row count, since getView reads the
        // full release by position. When changeLogs is null the list stays empty and no rows are
        // drawn.
        final List<String> versionNames = new ArrayList<>();
        if (changeLogs != null) {
            for (ChangeLogRelease release : changeLogs) {
                versionNames.add(release.version);
            }
        }

        View headerView = LayoutInflater.from(context).inflate(R.layout.custom_textview, null);
        headerView.setPadding(0,5,0,0);
        TextView mainText = (TextView)headerView.findViewById(R.id.custom_text);
        mainText.setText(R.string.changelog_message);
        // Passing false for isSelectable keeps the intro text from reacting to taps.
        listView.addHeaderView(headerView, null, false);

        ChangeLogAdapter changeLogAdapter =
                new ChangeLogAdapter(context, R.layout.change_log_row, R.id.change_log_version, versionNames, changeLogs);
        listView.setAdapter(changeLogAdapter);
        listView.setDivider(null);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        builder.setTitle(context.getResources().getString(showFullLog? R.string.changelog_full_title : R.string.whats_new))
                .setView(view)
                .setFontPath("Fonts4000/koodak.otf")
                .setPositiveButton(context.getResources().getString(R.string.pr_close), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses before notifying, so the listener can show another dialog
                        // without this one still on screen.
                        dismiss();
                        listener.onSelected(false);
                    }
                }).setNeutralButton(R.string.app_telegram_channel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://telegram.me/example_channel"));
                            // open in the Telegram app when it is installed
                            try
                            {
                                // getPackageInfo throws NameNotFoundException when the messenger
                                // app is absent. The intent is then left without a package, and
                                // any app that can view the link may handle it.
                                context.getPackageManager().getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES);
                                i.setPackage("org.telegram.messenger");
                            }
                            catch (PackageManager.NameNotFoundException e) {

                            }
                            // The outer catch swallows start failures, such as when no activity
                            // can handle the intent, so the dialog stays open instead of crashing.
                            startActivity(i);
                        } catch (Exception e) {

                        }
                    }
                });


        // In short mode the negative button offers the full log, and the dialog stays
        // non-cancelable so it can only be left through a button. In full mode there is no such
        // button, and the dialog becomes cancelable.
        if (!showFullLog) {
            builder.setNegativeButton(R.string.changelog_show_full, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    listener.onSelected(true);
                }
            });
        } else {
            setCancelable(true);
        }

        return builder;
    }


    /**
     * Uses a view holder, so each recycled row looks up its two TextViews only once.
     */
    private static class ChangeLogAdapter extends ArrayAdapter<String> {
        private static class ViewHolder {
            TextView versionText;
            TextView changesText;
        }

        private Context context;
        private List<ChangeLogRelease> releases;

        public ChangeLogAdapter(Context context, int resource, int textViewResourceId, List<String> objects, List<ChangeLogRelease> releases) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
            this.releases = releases;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.change_log_row, parent, false);

                viewHolder.versionText = (TextView) convertView.findViewById(R.id.change_log_version);
                viewHolder.changesText = (TextView) convertView.findViewById(R.id.change_log_changes);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            String versionFormat = context.getResources().getString(R.string.changelog_version_format);
            // The ListView wraps the adapter to place the header, so position 0 here is the first
            // release and not the header.
            ChangeLogRelease release = releases.get(position);

            viewHolder.versionText.setText(String.format(versionFormat, release.version));

            String changes = "";
            // For changes ["A", "B"] this builds "• A\n• B\n", leaving a trailing newline after
            // the last item.
            for (String change : release.changes) {
                changes += "\u2022 "+ change + "\n";
            }
            viewHolder.changesText.setText(changes);


            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is disabled, so the list is read-only and shows no click highlight.
            return false;
        }
    }
}
