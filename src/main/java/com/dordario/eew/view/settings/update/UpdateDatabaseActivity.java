/*
 * Lists six books with their update state and downloads a book's data on request. Per-book flags
 * in AppPreferences, keyed 1..6, decide the text in bookStatuses, which backs UpdateAdapter's
 * rows; refreshBookStatus rewrites one entry from its flag. checkUpdateBtn fetches the app config
 * and raises the flag for each book whose config value passes isUnderLimit. Tapping a row goes
 * through startUpdate, checkPurchaseAndUpdate and startBillingPurchase, and the last one clears
 * the flag once the download reports success. Results are shown as croutons through
 * showCroutonMessage, which also dismisses the progress dialog.
 */
package com.dordario.eew.view.settings.update;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.ResponseCallback;
import com.dordario.eew.network.response.AppConfig;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.base.dialogs.ProgressDialog;
import com.dordario.eew.view.billing.BillingPresenter;
import com.dordario.eew.view.user.LoginActivity;

import es.dmoral.toasty.Toasty;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists six books with their update status, checks the server for updates, downloads one book on
 * tap, and handles the "update again" dialog result in onPositiveButtonClicked(Bundle).
 */
public class UpdateDatabaseActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        ISimpleDialogListener {

    private AppPreferences prefs;
    /**
     * Index 0..5 holds the status of books 1..6. ArrayAdapter wraps this array, so entries
     * rewritten in place appear after notifyDataSetChanged.
     */
    final private String bookStatuses[] = new String[] { "", "", "", "", "", "" };
    UpdateAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are set before super.onCreate, so the base class's onCreate sees the layout and the
        // disabled drawer.
        setContentView(R.layout.update);
        drawerEnabled = false;
        super.onCreate(savedInstanceState);

        prefs = new AppPreferences(getApplicationContext());

        Button btn = (Button) findViewById(R.id.update_btn);
        FontUtils.applyTypefaceRes(btn, R.string.font_title_bold, this);

        // Statuses are filled before the adapter is created, so the first layout already shows
        // them.
        for (int i = 0; i < 6; ++i) {
            refreshBookStatus(i);
        }
        ListView list = (ListView) findViewById(R.id.update_list);
        list.setSelector(R.drawable.preference_list_selector);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new UpdateAdapter(this, android.R.layout.simple_list_item_1,
                R.id.stats_title, bookStatuses);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // Only on the first visit does the check run by itself; marking it afterwards stops later
        // visits from repeating it.
        if (!prefs.isWelcomeShown()) {
            checkUpdateBtn(findViewById(R.id.update_btn));
            prefs.markWelcomeShown();
        }
    }

    private void refreshBookStatus(int index) {
        // Flags are keyed from 1, so index 0 reads flag 1.
        if (prefs.getFlagAt(index + 1)) {
            bookStatuses[index] = getResources().getString(R.string.update_available);
        } else {
            bookStatuses[index] = getResources().getString(R.string.book_updated);
        }
    }

    /**
     * Without a network it shows an alert and stops. Otherwise a progress dialog stays up while
     * the config is fetched, and every branch of onResponse dismisses it through
     * showCroutonMessage.
     */
    public void checkUpdateBtn(View v) {
        if (!NetworkClient.isNetworkAvailable(this)) {
            Crouton.clearCroutonsForActivity(this);
            Crouton.makeText(this, R.string.no_internet_available, CroutonStyle.ALERT,
                    R.id.crouton_viewg).setConfiguration(CroutonAnimation.STANDARD).show();
            return;
        }

        final ProgressDialog progressDialog = ProgressDialog.newInstance(this,
                R.string.checking_db);
        NetworkClient client = NetworkClient.getInstance(this);
        client.fetchAppConfig(0, new ResponseCallback<AppConfig>() {

            @Override
            public void onResponse(AppConfig config) {
                if (config != null) {
                    if (config.isMaintenance()) {
                        showCroutonMessage(R.string.server_maintenance, CroutonStyle.ALERT,
                                progressDialog);
                    } else {
                        final List<Integer> configBooks = config.getBooks();
                        // configBooks needs at least six entries; entry i belongs to book i + 1.
                        // Flags are only raised here, so a book already flagged stays flagged when
                        // isUnderLimit returns false, until a download clears it.
                        for (int i = 0; i < 6; ++i) {
                            boolean bookUpdateRequested = prefs.isUnderLimit(i + 1,
                                    configBooks.get(i));

                            if (bookUpdateRequested) {
                                prefs.setFlagAt(i + 1, true);
                                refreshBookStatus(i);
                            }
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        showCroutonMessage(R.string.database_list_updated,
                                CroutonStyle.CONFIRM, progressDialog);
                    }
                } else {
                    showCroutonMessage(R.string.no_response_from_server,
                            CroutonStyle.ALERT, progressDialog);

                }
            }
        });
    }

    /**
     * Clearing first keeps a single crouton on screen, and dismissing the dialog in the same step
     * closes it on every result path that passes it in.
     */
    private void showCroutonMessage(int message, CroutonStyle style,
            ProgressDialog progressDialog) {

        Crouton.clearCroutonsForActivity(this);
        Crouton.makeText(this, message, style, R.id.crouton_viewg)
                .setConfiguration(CroutonAnimation.STANDARD).show();
        AppUtils.dismissDialog(progressDialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 32 is the literal matched in onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 32, Menu.NONE,
                R.string.menu_help);
        item.setIcon(R.drawable.ic_menu_help);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case 32:
            String message = getResources().getString(R.string.setting_update_help)
                    + "\n" + getResources().getString(R.string.setting_update_help2);

            // Request code 33 has only a neutral button, and onNeutralButtonClicked does nothing,
            // so closing the help has no other effect in this activity.
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle(R.string.help).setMessage(message).setNeutralButtonText(R.string.pr_close)
                    .setExtras(new Bundle()).setRequestCode(33).setTag("update-help")
                    .setFontPath("Fonts4000/koodak.otf").show();

            break;
        default:
            // Other items, such as home navigation, are left to the base class.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private static class UpdateAdapter extends ArrayAdapter<String> {
        private static class UpdateViewHolder {
            TextView titleView;
            TextView valueView;
        }

        private Context context;

        public UpdateAdapter(Context context, int resource, int textViewResourceId,
                String[] objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The status is the bookStatuses entry, and the title comes from books_update at the
            // same position, so both arrays must list the books in the same order.
            String status = getItem(position);
            UpdateViewHolder holder;
            if (convertView == null) {
                holder = new UpdateViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.status_row, parent, false);
                holder.titleView = (TextView) convertView.findViewById(R.id.stats_title);
                holder.valueView = (TextView) convertView.findViewById(R.id.stats_value);
                convertView.setTag(holder);
            } else {
                holder = (UpdateViewHolder) convertView.getTag();
            }

            final Resources resources = context.getResources();
            String[] books = resources.getStringArray(R.array.books_update);

            FontUtils.applyTypefaceRes(holder.titleView, R.string.font_title, context);
            FontUtils.applyTypefaceRes(holder.valueView, R.string.font_title, context);

            holder.titleView.setText(books[position]);
            // Entries hold the localized text itself, so the color is chosen by comparing with
            // that resource string: a flagged book shows yellow and an updated one green.
            if (status != null && status.equals(resources.getString(R.string.update_available))) {
                holder.valueView.setTextColor(resources.getColor(R.color.yellow));
            } else {
                holder.valueView.setTextColor(resources.getColor(R.color.green));
            }
            holder.valueView.setText(status);
            return convertView;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing on pause keeps croutons from staying queued for this activity after it leaves
        // the foreground.
        Crouton.clearCroutonsForActivity(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are 0-based and books and flags 1-based; row 2 is book 3.
        final int book = position + 1;
        // The local data check and the network check run before the flag decides between the
        // confirm dialog and a direct update.
        if (!DatabaseSetup.isUnitValid(this, book)) {
            showCroutonMessage(R.string.no_database_error, CroutonStyle.ALERT, null);
            return;
        }

        if (!NetworkClient.isNetworkAvailable(this)) {
            showCroutonMessage(R.string.no_internet_available, CroutonStyle.ALERT, null);
            return;
        }

        // A clear flag means the book is already up to date, so confirmation is asked first. The
        // position travels under "position" with 81, which onPositiveButtonClicked(Bundle) matches to call startUpdate.
        if (!prefs.getFlagAt(book)) {
            String message = getResources().getString(R.string.update_again) + "\n"
                    + getResources().getString(R.string.update_again2);

            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager()).setTitle(R.string.setting_update)
                    .setMessage(message).setPositiveButtonText(R.string.pr_yes).setNegativeButtonText(R.string.pr_no)
                    .setExtras(bundle).setRequestCode(81)
                    .setTag("update-again").setFontPath("Fonts4000/koodak.otf").show();

            // This info crouton appears together with the confirmation dialog.
            showCroutonMessage(R.string.database_is_updated, CroutonStyle.INFO, null);

        } else {
            startUpdate(position);
        }
    }

    /**
     * Fetches the config again so no download starts during maintenance; position is still 0-based
     * and becomes the 1-based book when passed on.
     */
    private void startUpdate(final int position) {
        final ProgressDialog progressDialog = ProgressDialog.newInstance(this, R.string.updating_db);
        NetworkClient client = NetworkClient.getInstance(this);
        client.fetchAppConfig(0, new ResponseCallback<AppConfig>() {

            @Override
            public void onResponse(AppConfig config) {
                if (config == null) {
                    showCroutonMessage(R.string.no_response_from_server, CroutonStyle.ALERT,
                            progressDialog);
                    return;
                }
                if (config.isMaintenance()) {
                    showCroutonMessage(R.string.server_maintenance, CroutonStyle.ALERT,
                            progressDialog);
                } else {
                    checkPurchaseAndUpdate(position + 1, progressDialog);
                }
            }
        });
    }

    /**
     * Takes the 1-based book. Without an account the login screen opens. Without an active
     * purchase the purchase page opens to restore it. Both cases dismiss the dialog here.
     */
    public void checkPurchaseAndUpdate(final int book, final ProgressDialog progressDialog) {
        if (prefs.getAccount() == null) {
            Toasty.error(this, getString(R.string.login_first), Toast.LENGTH_LONG).show();
            openActivity(LoginActivity.class);
            AppUtils.dismissDialog(progressDialog);
            return;
        }

        // startBillingPurchase takes a 0-based index and adds 1 back, so book 3 is passed as 2.
        if (AppUtils.hasActivePurchase(this, book)) {
            startBillingPurchase(book - 1, progressDialog);
        } else {
            Toasty.info(this, getString(R.string.restore_purchase_first),
                    Toast.LENGTH_LONG).show();
            openPurchase();
            AppUtils.dismissDialog(progressDialog);
        }
    }

    /**
     * postion is 0-based; the list carries a single 1-based book. Example: postion 2 sends [3],
     * and success clears flag 3 and rewrites bookStatuses[2].
     */
    private void startBillingPurchase(final int postion, final ProgressDialog progressDialog) {
        final List<Integer> list = new ArrayList<Integer>();
        list.add(postion + 1);

        BillingPresenter.downloadBooks(this, list, new BillingPresenter.DownloadCallback() {

            @Override
            public void onResult(int result, int item) {
                // Each result code maps to one message, and every branch passes the progress
                // dialog so it is dismissed.
                switch (result) {

                case 9:
                    showCroutonMessage(R.string.close_try_again, CroutonStyle.ALERT,
                            progressDialog);
                    break;
                case 4:
                    showCroutonMessage(R.string.server_maintenance, CroutonStyle.ALERT,
                            progressDialog);
                    break;

                case 7:
                    showCroutonMessage(R.string.no_internet_available, CroutonStyle.ALERT,
                            progressDialog);
                    break;

                case 2:
                    showCroutonMessage(R.string.database_install_error, CroutonStyle.ALERT,
                            progressDialog);
                    break;

                case 1:
                    showCroutonMessage(R.string.database_connection_error, CroutonStyle.ALERT,
                            progressDialog);
                    break;

                // Success clears the flag, so refreshBookStatus sets the row to the updated text
                // before the list refreshes.
                case 0:
                    prefs.setFlagAt(postion + 1, false);
                    refreshBookStatus(postion);
                    showCroutonMessage(R.string.database_updated, CroutonStyle.CONFIRM,
                            progressDialog);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    showCroutonMessage(R.string.no_response_from_server,
                            CroutonStyle.CONFIRM, progressDialog);
                }

            }
        });
    }

    @Override
    public void onPositiveButtonClicked(Bundle result) {
        // Only request code 81, the "update again" dialog, is acted on here.
        if (result.getInt("request_code") == 81) {
            // When the key is missing, position 1 is used.
            int position = result.getInt("position", 1);
            startUpdate(position);
        }
    }

    /**
     * Declining leaves the flag and the status as they were.
     */
    @Override
    public void onNegativeButtonClicked(Bundle result) {
    }

    @Override
    public void onNeutralButtonClicked(Bundle result) {
    }
}
