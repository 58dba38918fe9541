/*
 * Runs the app's home screen. On creation it counts due cards for the Today badge and starts a
 * background database load and a server update check. It also registers the device, writes
 * first-run defaults, and shows at most one startup dialog: required update, welcome, changelog,
 * or storage permission followed by an intro showcase. The background work sets the flags
 * databaseReady, databaseFailed, soundsReady, booksReady and updateRequired, which onBtnClick
 * checks before opening the start, today or download screens. Dialog buttons are routed by request
 * code (18 update, 37 welcome, 75 permission), and onStart reschedules a daily reminder broadcast.
 */
package com.dordario.eew.view.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.dordario.eew.R;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseManager;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.database.SoundData;
import com.dordario.eew.libraries.crouton.Crouton;
import com.dordario.eew.libraries.crouton.CroutonAnimation;
import com.dordario.eew.libraries.crouton.CroutonStyle;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.network.ResponseCallback;
import com.dordario.eew.network.request.DeviceRequest;
import com.dordario.eew.network.response.AppConfig;
import com.dordario.eew.user.User;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.AudioFiles;
import com.dordario.eew.util.DeviceIdUtils;
import com.dordario.eew.util.FontUtils;
import com.dordario.eew.util.InstallationId;
import com.dordario.eew.util.RateThisApp;
import com.dordario.eew.util.StorageUtils;
import com.dordario.eew.view.about.AboutActivity;
import com.dordario.eew.view.about.ChangeLog;
import com.dordario.eew.view.about.ChangeLogDialog;
import com.dordario.eew.view.base.BaseActivity;
import com.dordario.eew.view.base.dialogs.ListDialog;
import com.dordario.eew.view.base.dialogs.ProgressDialog;
import com.dordario.eew.view.books.BooksActivity;
import com.dordario.eew.view.downloads.DownloadsActivity;
import com.dordario.eew.view.search.SearchActivity;
import com.dordario.eew.view.settings.PreferencesActivity;
import com.dordario.eew.view.todayCards.TodayCardsActivity;
import com.dordario.eew.view.units.UnitsActivity;
import com.dordario.eew.view.widgets.BadgeView;
import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;
import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import me.leolin.shortcutbadger.ShortcutBadger;
import net.sqlcipher.database.SQLiteException;

/**
 * Main App Activity!
 */
public class MainActivity extends BaseActivity implements View.OnLongClickListener, ChangeLogDialog.ChangeLogListener, ListDialog.OnChoiceListener, ISimpleDialogListener {

    /**
     * True until the end of the first onResume, so that onResume does not recount the due cards
     * that onCreate has just counted.
     */
    private boolean firstResume = true;
    /**
     * Set from verifyBookSounds, by the background load and again by onResume; the Today button
     * needs it to be true.
     */
    private boolean soundsReady = false;
    /**
     * Number of rows returned by the due-cards query. It stays at its previous value, 0 at the
     * start, when the query throws, and a value of 0 makes the Today button show the no-cards
     * message.
     */
    private int cardCount;
    private BadgeView todayBadge;
    private ChangeLog versionHistory;
    /**
     * Set when the background load reports an SQLite failure, an invalid prepare result, or an
     * error. The start and download buttons check it before databaseReady.
     */
    private boolean databaseFailed = false;
    /**
     * Set to true whenever the background load returns without throwing, even after an SQLite
     * failure. For that reason onBtnClick tests databaseFailed first on the start and download
     * paths.
     */
    private boolean databaseReady;
    /**
     * Starts as true and is narrowed by verifyBookSounds. It becomes false when a book table that
     * has unlearned cards lacks enough rows.
     */
    private boolean booksReady = true;
    private AppPreferences settings;
    private SharedPreferences prefs;
    private BookDatabase bookDatabase;
    private NetworkClient networkManager;
    private ExitDialog exitDialog;
    /**
     * Blocks the start, today and download buttons. It is set either from the stored state in
     * onCreate or from the server's update state 1.
     */
    private boolean updateRequired = false;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. Its start value of 0
     * means the first press never exits.
     */
    private long lastBackPress = 0;

    /**
     * Repeat interval for the reminder alarm, passed to setRepeating.
     */
    private static int getDailyIntervalMillis() {
        return 86400000; //<-- 24h time
    }

    /**
     * Schedules a daily repeating alarm for the reminder receiver.
     *
     * @param mContext The Context
     */
    public static void scheduleReminder(Context mContext) {
        // The hour and minute are read from the same keys that initSettingsDefaults seeds with 10
        // and 30.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        AlarmManager am = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(mContext, MainReceiver.class);
        // A broadcast PendingIntent built for the same receiver and request code 0 matches the
        // earlier one, so setRepeating replaces the previous alarm instead of stacking a new one
        // each time onStart runs.
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);
        Calendar calendar = Calendar.getInstance();
        // With nothing stored, the first alarm time is 10:30:00 today.
        calendar.set(Calendar.HOUR_OF_DAY, prefs.getInt("xyM79dIdEJhbkNEssaQ5", 10));
        calendar.set(Calendar.MINUTE, prefs.getInt("6BtFbtiin0c3", 30));
        calendar.set(Calendar.SECOND, 0);

        // If today's time has already passed, the first alarm moves to tomorrow. For example, at
        // 11:00 with the default time, the first alarm fires at 10:30 the next day and then every
        // 24 hours.
        if (Calendar.getInstance().after(calendar)) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        if (am != null) {
            // An RTC alarm does not wake the device; it is delivered at the next wake after its
            // time.
            am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(),
                    getDailyIntervalMillis(), pi);
        }
    }

    @Override
    public BaseActivity getSelf() {
        return this;
    }

    @Override
    public int getDefaultDrawerId() {
        return R.id.drawer_home;
    }

    /**
     * The Android Activity lifecycle starts!
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.main);
        super.onCreate(savedInstanceState);
        networkManager = NetworkClient.getInstance(this);
        try {
            // The due cards are counted on the main thread here so the badge has a value before
            // the background load finishes. If getInstance throws, bookDatabase stays null, and
            // refreshBadge and onResume have to deal with that.
            bookDatabase = BookDatabase.getInstance(getApplicationContext());
            Cursor cursor = bookDatabase.queryDueCards(this);
            cardCount = cursor.getCount();
            cursor.close();
        } catch (net.sqlcipher.database.SQLiteException e) {
            Crouton.clearCroutonsForActivity(MainActivity.this);
            Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
        }

        final View todayBtn = findViewById(R.id.main_today);
        final View startBtn = findViewById(R.id.main_start);

        // The Exit extra only pushes the current count to the home widget and the launcher icon
        // and then closes. It returns before settings, prefs and the dialogs are set up.
        if (getIntent().getBooleanExtra("Exit", false)) {
            try {
                AppUtils.updateWidgetBadge(this, cardCount);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            ShortcutBadger.applyCount(getApplicationContext(), cardCount);
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        // Stays false until onSuccess of the background load sets it. Until then the buttons show
        // the loading message.
        databaseReady = false;

        // load preferences and contextual vars
        settings = new AppPreferences(getApplicationContext());
        prefs = settings.getDefaultPrefs();
        // A stored value of 34 or less is copied to a second key. When the key is absent, the
        // first read gives 0, so the branch runs and the second read's default 712 is what gets
        // written.
        if (prefs.getInt("sdIdEJPEJ2wUJz", 0) <= 34) {
            prefs.edit().putInt("54QrW6yqN1O6", prefs.getInt("sdIdEJPEJ2wUJz", 712)).apply();
        }

        // The two calls return at once. The database load runs on an RxJava IO thread, and the
        // config request runs in the network client, with both results delivered later on the main
        // thread.
        loadDatabaseAsync();
        checkAppUpdate();

        // init main buttons long click listeners
        startBtn.setOnLongClickListener(this);
        todayBtn.setOnLongClickListener(this);


        //<editor-fold desc="Device Register">
        try {
            // The flag defaults to true and is cleared only when the server callback returns 1.
            // Registration is therefore tried again on every online launch until it succeeds, and
            // an offline launch skips it.
            if (prefs.getBoolean("4a2c65gi1", true)) {
                if (NetworkClient.isConnected(this)) {
                    final DeviceRequest deviceRequest = new DeviceRequest(getApplicationContext(), DeviceIdUtils.generateDeviceFingerprint(), getString(R.string.market), AppUtils.getPushToken(this));
                    // The request is sent with request id 0 and the device JSON in encrypted form.
                    // A null result or any value other than 1 leaves the flag set.
                    networkManager.sendRequest(0, deviceRequest.toEncryptedJson(), integer -> {
                        if (integer != null && integer == 1)
                            prefs.edit().putBoolean("4a2c65gi1", false).apply();
                    });
                }
            }
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }
        //</editor-fold>

        //<editor-fold desc="init settings - mode, version">
        if (prefs.getBoolean("sb2dx449w1hS", true)) {
            initSettingsDefaults();
            try {
                long maxMemory = Runtime.getRuntime().maxMemory();
                // maxMemory returns the VM heap limit in bytes. Devices at or below this limit get
                // stored version 0, which overrides the 1 that initSettingsDefaults may have just
                // set.
                if (maxMemory <= 33654432) {
                    settings.setStoredVersion(0);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        //</editor-fold>

        //<editor-fold desc="Crashlytics & Firebase analytics - user_ids">
        try {
            String pushToken = AppUtils.getPushToken(this);
            if (pushToken != null)
                Crashlytics.setString("FCM_id", pushToken);

            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.market));
            // The crash report user id falls back to the installation id. It is replaced by the
            // account uid when an account is stored, and a failure to read the account keeps the
            // fallback.
            String userId = InstallationId.getInstallationId(this);
            try {
                User user = settings.getAccount();
                if (user != null)
                    userId = user.getUid();
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            // Crashlytics is registered only once per process, so recreating the activity does not
            // initialize it a second time.
            if (!Fabric.isInitialized()) {
                Fabric.with(getApplicationContext(), new Crashlytics());
            }
            Crashlytics.setUserIdentifier(userId);

        } catch (Exception e) {
            AppUtils.logException(e);
        }

        // This rebuilds the badge from a fresh query. If the earlier query failed and bookDatabase
        // is null, the exception is caught and logged there and no badge is created.
        refreshBadge();
        ShortcutBadger.applyCount(getApplicationContext(), cardCount);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        final Bundle analyticsParams = new Bundle();
        analyticsParams.putString("AcraID", InstallationId.getInstallationId(getApplicationContext()));
        // loggedIn and account are not declared in this class; they come from the base class.
        if (loggedIn && account != null) {
            analyticsParams.putString("UserID", account.getUid());
        }

        // The market of the first launch is recorded once and never overwritten here.
        if (prefs.getString("previous_market", null) == null) {
            prefs.edit().putString("previous_market", getString(R.string.market)).apply();
        }
        //</editor-fold>

        //<editor-fold desc="Reset scheduling flags">
        if (prefs.getBoolean("0remQBx8xb", true)) {
            // The two scheduling flags are forced to true once, guarded by a third flag that
            // defaults to true and is then cleared.
            prefs.edit().putBoolean("nS2hJdByyx", true).apply();
            prefs.edit().putBoolean("k71MfHeW5y", true).apply();
            prefs.edit().putBoolean("0remQBx8xb", false).apply();
        }
        //</editor-fold>

        // check app versions & start rate dialog
        firstResume = true;

        RateThisApp.onStart(getApplicationContext());
        versionHistory = new ChangeLog(getApplicationContext());

        // Set Main Dialog based on:
        // => Required update, or New install, or New version, or no Permission!
        if (settings.isAppUpdateRequired()) {
            updateRequired = true;
            showUpdateDialog();
        } else if (!prefs.getBoolean("9f1AVczcQBM79dIpZj", false)) {
            //Show Install dialog
            StringBuilder shortInfo = new StringBuilder();
            Resources resources = getResources();
            shortInfo.append(resources.getString(R.string.welcome_msg)).append("\n\n")
                    .append(resources.getString(R.string.welcome_msg1)).append("\n")
                    .append(resources.getString(R.string.welcome_msg2)).append("\n")
                    .append(resources.getString(R.string.welcome_msg3)).append("\n")
                    .append(resources.getString(R.string.welcome_msg4)).append("\n")
                    .append(resources.getString(R.string.welcome_msg5)).append("\n")
                    .append(resources.getString(R.string.welcome_msg6)).append("\n")
                    .append(resources.getString(R.string.welcome_msg7)).append("\n\n")
                    .append(resources.getString(R.string.good_luck));
            // show install dialog!
            SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setTitle(R.string.welcome)
                    .setMessage(shortInfo)
                    .setCancelable(false)
                    .setNeutralButtonText(R.string.pr_close)
                    .setNegativeButtonText(R.string.pr_help)
                    .setExtras(new Bundle())
                    .setRequestCode(37)
                    .setFontPath("Fonts4000/koodak.otf")
                    .setTag("welcome")
                    .show();
            // The version is saved on install as well as after the changelog, because this launch
            // has just shown the welcome.
            versionHistory.saveCurrentVersion();
            // Marks the welcome as seen, so the later branches run on the next launches.
            prefs.edit().putBoolean("9f1AVczcQBM79dIpZj", true).apply();
            firebaseAnalytics.logEvent("AppInstall", analyticsParams);
        } else if (versionHistory.hasNewVersion()) {
            // If a changelog fragment survives from before, for example after rotation, it is
            // reattached instead of a second one being shown.
            DialogFragment existing = (DialogFragment) getSupportFragmentManager().findFragmentByTag("change_log");
            if (existing != null) {
                getSupportFragmentManager().beginTransaction().attach(existing).commit();
            } else {
                // After the changelog is closed, onSelected continues with the permission dialog
                // or the showcase.
                ChangeLogDialog.showChangeLog(this, versionHistory.getLog(versionHistory.isFullLogNeeded()), versionHistory.isFullLogNeeded());
            }
            firebaseAnalytics.logEvent("AppUpdate", analyticsParams);
            //Backup!
            AppUtils.backupDatabase(getApplicationContext(), false);
        } else {
            // The showcase waits when the permission dialog is shown. In that case it follows from
            // onRequestPermissionsResult once the user answers.
            if (!showPermissionDialogIfNeeded()) {
                showMainShowcase();
            }
        }

        // Firebase Remote config.
        fetchRemoteConfig();
        // The returned token is not used here.
        AppUtils.getPushToken(this);

        // The learning extra waits 1.5 s and then calls performClick on the start button, which
        // runs that button's click handler as if tapped. If the background load is still running,
        // that handler takes its not-ready path.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().getBoolean("learning")) {
                final ProgressDialog progressDialog = ProgressDialog.newInstance(this, R.string.please_wait);
                startBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startBtn.performClick();
                        // The progress dialog is dismissed only after the delayed click.
                        AppUtils.dismissDialog(progressDialog);
                    }
                }, 1500);
            }
        }
    }

    /**
     * Schedules the reminder alarm manager!
     */
    @Override
    protected void onStart() {
        // This runs on every start, and the matching PendingIntent makes each call replace the
        // previous alarm.
        super.onStart();
        // don't forget the reminder
        MainActivity.scheduleReminder(getApplicationContext());
    }

    /**
     * We have the options menu here!
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * On Back Pressed => Exit?
     * If Drawer is open => Exit from drawer
     */
    @Override
    public void onBackPressed() {
        if ((drawer != null) && (drawer.isDrawerOpen())) {
            drawer.closeDrawer();
        } else {
            // Two presses within 2000 ms exit. For example, a press at t=0 shows the toast and
            // records 0, a press at 1500 passes 0+2000 > 1500 and exits, and a press at 2500 fails
            // the test and shows the toast again.
            if (lastBackPress + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(this, R.string.exit_toast, Toast.LENGTH_SHORT).show();
                this.lastBackPress = System.currentTimeMillis();
            }
        }
    }

    /**
     * On Search button pressed!
     */
    @Override
    public boolean onSearchRequested() {
        // Opens the app's own search screen with the view extra set, rather than the system search
        // UI.
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("view", true);
        startActivity(i);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
        return false;
    }

    /**
     * Loads and verifies the database, sounds, dirs, prefs, ...
     */
    private void loadDatabaseAsync() {
        // The callable runs on an IO thread and onSuccess or onError runs on the main thread, so
        // the flags and croutons are updated only from the main thread.
        Single.fromCallable(new Callable<boolean[]>() {
            @Override
            public boolean[] call() {
                return loadDatabase();
            }

            public boolean[] loadDatabase() {
                // Slot meanings as read in onSuccess: [0] sounds ready, [1] database failed, [2]
                // load finished, [3] result of prepareDatabase.
                boolean[] success = {false, false, false, false};
                try {
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
                    // The steps run in order: upgrade the schema, open the shared database,
                    // prepare the data, and only then check the books and sounds against it.
                    databaseHelper.upgradeDatabase(getApplicationContext());
                    DatabaseManager.getInstance(getApplicationContext()).openDatabase();
                    success[3] = DatabaseSetup.prepareDatabase(getApplicationContext());
                    success[1] = false;
                    // verifyBookSounds also sets booksReady, and it does so from this background
                    // thread.
                    success[0] = verifyBookSounds();
                } catch (net.sqlcipher.database.SQLiteException e) {
                    // Failure counter, starting at 1. Each failure while it is 3 or less is logged
                    // through AppUtils and the counter goes up, so the first three failures store
                    // 2, 3 and 4, and later ones go to AppLogger without changing the counter.
                    int retry = prefs.getInt("GVzObOZa9qqD", 1);
                    if (retry <= 3) {
                        AppUtils.logException(e);
                        prefs.edit().putInt("GVzObOZa9qqD", ++retry).apply();
                    } else {
                        app.logging.AppLogger.logException(e);
                    }
                    // An SQLite failure leaves [3] false. onSuccess therefore takes its first
                    // branch and shows the invalid-database message, not the generic error
                    // message.
                    success[1] = true;
                }
                // Failures in the directory and account steps are logged and change no flag.
                try {
                    StorageUtils.ensureDirectories(getApplicationContext());
                } catch (Exception e) {
                    app.logging.AppLogger.logException(e);
                }
                try {
                    settings.validateAccount(getApplicationContext());
                } catch (Exception e) {
                    app.logging.AppLogger.logException(e);
                }
                // These two calls are not wrapped in try. An exception from them ends the callable
                // and goes to onError, which marks the database as failed.
                AudioFiles.copyBundledSounds(getApplicationContext());
                AudioFiles.deleteBootAnimations(getApplicationContext());
                // Set whenever the callable reaches this point, even after an SQLite failure.
                success[2] = true;
                return success;
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<boolean[]>() {
            @Override
            public void onSuccess(boolean[] results) {
                soundsReady = results[0];
                databaseFailed = results[1];
                databaseReady = results[2];
                // A false prepare result takes priority, and it also forces databaseFailed, so any
                // path that checks databaseFailed is blocked.
                if (!results[3]) {
                    databaseFailed = true;
                    Crouton.clearCroutonsForActivity(MainActivity.this);
                    Crouton.makeText(MainActivity.this, R.string.install_database_invalid, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                } else if (databaseFailed) {
                    Crouton.clearCroutonsForActivity(MainActivity.this);
                    Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                }
            }

            // Reached only by an exception that escapes the callable. The load is treated as both
            // failed and not ready.
            @Override
            public void onError(Throwable th) {
                databaseFailed = true;
                databaseReady = false;
                Crouton.clearCroutonsForActivity(MainActivity.this);
                Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
            }

            // The Disposable is not kept.
            @Override
            public void onSubscribe(Disposable disposable) {

            }
        });
    }

    /**
     * Checks the server for a required app update
     */
    private void checkAppUpdate() {
        // When offline, no check is made, and only the stored update state from earlier runs
        // applies.
        if (!NetworkClient.isConnected(this)) {
            return;
        }

        // Request id 0; the callback is handled by handleConfig.
        networkManager.fetchAppConfig(0, new ResponseCallback<AppConfig>() {
            @Override
            public void onResponse(AppConfig appConfig) {
                handleConfig(appConfig);
            }

            public void handleConfig(AppConfig appConfig) {
                // A missing config changes nothing. Only update state 1 marks the update as
                // required, and that blocks the start, today and download buttons and the drawer's
                // items. The state is stored for the next start and the other screens.
                if (appConfig == null) {
                    return;
                }
                int updateState = appConfig.getUpdateState();
                // Any state the server returns is stored, including states other than 1, so the
                // isAppUpdateRequired check in the next onCreate sees it.
                settings.setAppUpdateState(updateState);
                if (updateState == 1) {
                    updateRequired = true;
                    // appUpdateRequired is the base-class flag, while updateRequired is this
                    // screen's flag for the buttons.
                    appUpdateRequired = true;
                    showUpdateDialog();
                }
            }
        });

    }

    /**
     * Initializes the default settings for the app!
     */
    private void initSettingsDefaults() {
        Resources res = getResources();
        // A single editor is reused. Each apply writes all edits pending on it so far.
        final SharedPreferences.Editor editor = prefs.edit();
        // Each default is written only when its key is missing: 0 is the missing marker for the
        // font key and -1 for the others.
        if (prefs.getInt("NVi7yElzIVjAZdO6PKKx", 0) == 0) {
            editor.putInt("NVi7yElzIVjAZdO6PKKx", res.getInteger(R.integer.font_default)).apply();
        }

        if (prefs.getInt("NEzrh4wLh3tZ", -1) == -1) {
            editor.putInt("NEzrh4wLh3tZ", 0).apply();
        }

        // The start-button and today-button choice keys, which onLongClick and onChoiceSelected
        // use, start at 0.
        if (prefs.getInt("PKKIdE1QJczGE9T", -1) == -1) {
            editor.putInt("PKKIdE1QJczGE9T", 0).apply();
        }

        if (prefs.getInt("ottO2RMA23QY2Es", -1) == -1) {
            editor.putInt("ottO2RMA23QY2Es", 0).apply();
        }

        // When this key is missing, stored version 1 is set through AppPreferences. The heap check
        // in onCreate may lower it to 0 afterward.
        if (prefs.getInt("Wh1SlPzP3JZk", -1) == -1) {
            settings.setStoredVersion(1);
        }

        if (prefs.getInt("85v6E0xiQqmS", -1) == -1) {
            editor.putInt("85v6E0xiQqmS", 0).apply();
        }

        // Hour and minute are seeded together when the hour is missing. These are the 10 and 30
        // that scheduleReminder falls back to.
        if (prefs.getInt("xyM79dIdEJhbkNEssaQ5", -1) == -1) {
            prefs.edit().putInt("xyM79dIdEJhbkNEssaQ5", 10).apply();
            prefs.edit().putInt("6BtFbtiin0c3", 30).apply();
        }

        // The two config strings are set only when absent. A successful fetchRemoteConfig
        // overwrites ConfigC later.
        if(settings.getConfigC() == null) {
            settings.setConfigC("b3603bf57bf0480850e87ae521da79e19a33a85ee2145c45b11a9ce8020ea5758a3b07dd6944012c89be43124f991aa32db4ec16d1af213c35417dfd08805d997ebe5dd6d38fd31b9667c6579dd1e5b1207ebcf3731e71d7e1471c98637353f3aba79ef2bfad76571cc3ea61929f367b90671129644823d2e57c13b242ac59b5");
        }
        if(settings.getConfigB() == null) {
            settings.setConfigB("b3603bf57bf0480850e87ae521da79e16da8ce76e855d0240940d7034ab441db72ac7aa526c4edbebdb42cb1223033092d65a8dcaff03fd648811780f0dcf9ac1d42a69e936fc1217e0f6ce9b9c937bac7edf6602fdadc8bfd750a910be750999651ddf41ad08b20581ed172ccb30ad289feced00871b0ec78a95a460d0911584d9d98f2066b735db3c5f5559f429e65655069d042e02d85f99f33a8b67513fd6ef27f7832f066aec2c3cdff534412fe");
        }
        // The three init calls run after the raw keys above have been seeded.
        settings.initMode();
        settings.initSettings();
        settings.initSettingFlags();

        // Saved directory paths are applied to StorageUtils only when present, so absent keys
        // leave its current directories unchanged.
        String storage = prefs.getString("z4qwxyM79U62FcQBbB8c", null);
        if (storage != null) {
            StorageUtils.setAppDirectory(storage);
        }

        String backup = prefs.getString("rs9RyM79U62FccQB", null);
        if (backup != null) {
            StorageUtils.setBackupDirectory(backup);
        }

        // A value of 10 or less, including a missing key read as 10, is raised to 80.
        if (prefs.getInt("8XNljcFcfeY", 10) <= 10) {
            editor.putInt("8XNljcFcfeY", 80).apply();
        }
        editor.putBoolean("8dONqfgvNF0s", false).apply();
        // Clearing this flag keeps the first-run block in onCreate from running on later launches.
        editor.putBoolean("sb2dx449w1hS", false).apply();
    }

    /**
     * Recounts the due cards and shows the count on a badge that is built once and reused. It also
     * updates the widget and returns the count. On failure the previous count is kept and
     * returned.
     */
    private int refreshBadge() {
        //Refresh Today Badge! => Due Cards!
        try {
            // A null bookDatabase throws here. The exception is caught by the generic handler
            // below and logged, and no badge is built.
            Cursor cursor = bookDatabase.queryDueCards(MainActivity.this);
            cardCount = cursor.getCount();
            cursor.close();
            String countText = String.valueOf(cardCount);

            // The badge is built only on the first successful call. Later calls only change its
            // text.
            if (todayBadge == null) {
                todayBadge = new BadgeView(getApplicationContext(), (View) findViewById(R.id.main_today));
                todayBadge.setBadgePosition(2);
                if (AppUtils.isTablet(getApplicationContext())) {
                    todayBadge.setTextAppearance(this, android.R.style.TextAppearance_Large);
                }
                todayBadge.setBadgeMargin(5);
                todayBadge.setBadgeBackgroundColor(getResources().getColor(R.color.app_base_red));
            }
            todayBadge.setText(countText);
            todayBadge.show();

            // We have to notify the widget
            AppUtils.updateWidgetBadge(MainActivity.this, cardCount);
        } catch (net.sqlcipher.database.SQLiteException e) {
            Crouton.clearCroutonsForActivity(MainActivity.this);
            Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        // Returns the fresh count, or the last known one when the query failed.
        return cardCount;
    }

    /**
     * Shows a dialog to ask the user to update the app.
     */
    private void showUpdateDialog() {
        // Request code 18 routes the button presses to onPositiveButtonClicked() and
        // onNeutralButtonClicked(), which open the market page.
        SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                .setTitle(R.string.new_update)
                .setMessage(R.string.update_app)
                .setCancelable(false)
                .setPositiveButtonText(R.string.pr_update)
                .setNeutralButtonText(R.string.open_site)
                .setNegativeButtonText(R.string.pr_close)
                .setExtras(new Bundle())
                .setRequestCode(18)
                .setFontPath("Fonts4000/koodak.otf")
                .setTag("new_update")
                .show();
    }

    /**
     * Shows a dialog asking the user to grant the STORAGE permission.
     *
     * @return true if it will show the permission dialog!
     */
    private boolean showPermissionDialogIfNeeded() {
        try {
            // An existing permission fragment is only reattached, and the method then returns
            // false. Callers therefore go on to showMainShowcase while that dialog is on screen.
            DialogFragment existing = (DialogFragment) getSupportFragmentManager().findFragmentByTag("permission");
            if (existing != null) {
                getSupportFragmentManager().beginTransaction().attach(existing).commit();
            } else {
                // Checks the storage write permission for this app's own process and uid.
                int permissionCheck = checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    StringBuilder shortInfo = new StringBuilder();
                    Resources resources = getResources();
                    shortInfo.append(resources.getString(R.string.permission_request_msg)).append("\n")
                            .append(resources.getString(R.string.permission_request_msg1)).append("\n")
                            .append(resources.getString(R.string.permission_request_msg2));
                    // show permission dialog!
                    SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                            .setTitle(R.string.permission_request)
                            .setMessage(shortInfo)
                            .setCancelable(false)
                            .setPositiveButtonText(R.string.pr_ok)
                            .setExtras(new Bundle())
                            .setRequestCode(75)
                            .setFontPath("Fonts4000/koodak.otf")
                            .setTag("permission")
                            .show();
                    // True tells callers to hold the showcase, which onRequestPermissionsResult
                    // then shows after the user answers.
                    return true;
                }
            }
        } catch (Exception e) {
            app.logging.AppLogger.logException(e);
        }
        // Also reached when the permission is already granted or an exception is logged, so the
        // caller shows the showcase.
        return false;
    }

    /**
     * Shows the Introduction Showcase using the TapTargetView!
     */
    public void showMainShowcase() {
        // Once marked seen, the intro never shows again.
        if (settings.isIntroSeen()) {
            return;
        }

        // Falls back to the default typeface when the font cannot be loaded.
        final Typeface myTypeface = FontUtils.getTypeface("Fonts4000/koodak.otf", getApplicationContext());

        // The toolbar used here is not declared in this class. The target cannot be dismissed by
        // tapping outside, so the intro ends only through onTargetClick.
        TapTargetView.showFor(this, TapTarget.forView(toolbar, getString(R.string.main_showcase_title), getString(R.string.main_showcase_desc))
                .textTypeface(myTypeface != null ? myTypeface : Typeface.DEFAULT)
                .dimColor(R.color.black)
                .targetCircleColor(R.color.white)
                .descriptionTextAlpha(1.0f)
                .drawShadow(true)
                .outerCircleAlpha(0.85f)
                .textColor(R.color.white)
                .cancelable(false)
                .outerCircleColor(R.color.main_showcase_color), new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView target) {
                super.onTargetClick(target);
                // The intro is marked as seen only on a target tap. An intro that was left without
                // a tap shows again on the next launch.
                settings.markIntroSeen();
                if (drawer!=null)
                    drawer.openDrawer();
            }
        });
    }

    /**
     * Fetches the app firebase remote config
     */
    private void fetchRemoteConfig() {
        try {
            // The Single is used only to run fetchConfig off the main thread. The real result
            // arrives later in the Task listener.
            Single.fromCallable(new Callable() {
                @Override
                public Object call() {
                    return fetchConfig();
                }

                public String fetchConfig() {
                    final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                    // Developer mode is turned off here, so the fetch below always uses the
                    // 3600-second cache limit.
                    config.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build());
                    // With defaults in place, getString returns these values when the server has
                    // none for a key.
                    final Map<String, Object> rcDefaults = new HashMap<>();
                    rcDefaults.put("api_servers_v2", "b3603bf57bf0480850e87ae521da79e19a33a85ee2145c45b11a9ce8020ea5758a3b07dd6944012c89be43124f991aa32db4ec16d1af213c35417dfd08805d997ebe5dd6d38fd31b9667c6579dd1e5b1207ebcf3731e71d7e1471c98637353f3aba79ef2bfad76571cc3ea61929f367b90671129644823d2e57c13b242ac59b5");
                    rcDefaults.put("app_versions_cata", new AppConfig().toJson());
                    config.setDefaults(rcDefaults);

                    // A fetch within 3600 seconds of the last successful one is served from the
                    // cache. Registering the listener with the activity removes it when the
                    // activity stops, so the result may go unhandled then.
                    config.fetch(config.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600).addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                app.logging.AppLogger.logMessage("remote config data is fetched.");
                                // The fetched values are activated before they are read, so
                                // getString sees the new data and not the previous set.
                                config.activateFetched();
                                // The servers string goes to ConfigC, replacing the seed from
                                // initSettingsDefaults.
                                settings.setConfigC(config.getString("api_servers_v2"));
                                String appVersionConfig = config.getString("app_versions_cata");
                                // The versions JSON is parsed back into AppConfig and applied
                                // through settings with false as the second argument.
                                AppConfig appConfig = AppConfig.fromJson(appVersionConfig);
                                settings.applyServerConfig(appConfig, false);
                            } else {
                                if (task.getException() != null) {
                                    app.logging.AppLogger.logMessage(task.getException().getMessage(), "fetching remote config data was unsuccessful!");
                                } else {
                                    app.logging.AppLogger.logMessage("fetching remote config data was unsuccessful!");
                                }
                            }
                        }
                    });
                    // An empty string is returned because an RxJava Single cannot emit null.
                    return "";
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe();
        } catch (Exception ex) {
            app.logging.AppLogger.logException(ex);
        }
    }

    /**
     * Check whether the sounds of the books are downloaded and present on the device!
     * And also verify whether the database needs update or not!
     *
     * @return true if the audios are downloaded, ready!
     */
    private boolean verifyBookSounds() {
        // The unlearned-card counts are indexed by book. Only indexes 1 to 5 are read here, so the
        // array must have at least 6 entries and the sound flags at least 7.
        int[] localCardsCountArray = bookDatabase.countUnlearnedPerBook();
        String[] sounds = SoundData.getInstance(getApplicationContext()).gab();
        // Book1 is always checked. The loop then checks Book2 to Book6 only for books that have
        // unlearned cards.
        booksReady = DatabaseHelper.hasEnoughRows(getApplicationContext(), "Book1");
        boolean allBooksDownloaded = true;
        // Index i pairs count slot i with sound flag i+1 and table Book(i+1). For example, counts
        // [?, 0, 12, 0, 0, 0] check only sounds[3] and table Book3.
        for (int i = 1; i < 6; i++) {
            int localCardsCount = localCardsCountArray[i];
            if (localCardsCount != 0) {
                // A book counts as downloaded only when its flag string equals 1. The
                // non-short-circuit & checks every book.
                boolean isDownloaded = sounds[i + 1].equals("1");
                allBooksDownloaded = allBooksDownloaded & isDownloaded;
                boolean hasEnoughRows = DatabaseHelper.hasEnoughRows(getApplicationContext(), "Book" + (i + 1));
                booksReady = booksReady & hasEnoughRows;
            }
        }

        // True when no book with cards has a missing download, including when every count is 0.
        return allBooksDownloaded;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending alert banners are removed so they do not carry over to the next screen.
        Crouton.clearCroutonsForActivity(this);
    }

    @Override
    protected void onResume() {
        // The first resume is skipped because onCreate has already counted the cards and built the
        // badge.
        if (!firstResume) {
            //Update today badge
            try {
                // update the badge cardCount
                if (bookDatabase == null) {
                    // This re-obtains the database when onCreate's getInstance failed.
                    bookDatabase = BookDatabase.getInstance(getApplicationContext());
                }
                Cursor cursor = bookDatabase.queryDueCards(this);
                cardCount = cursor.getCount();
                cursor.close();
                String countText = String.valueOf(cardCount);
                // The badge is missing when onCreate's query failed; refreshBadge builds it.
                if (todayBadge != null) todayBadge.setText(countText);
                else refreshBadge();

                // Sounds are checked again only when cards are due. soundsReady is needed only by
                // the Today button, which already stops when the count is 0.
                if (cardCount != 0) {
                    soundsReady = verifyBookSounds();
                }

                //Need to update it
                AppUtils.updateWidgetBadge(this, cardCount);
            } catch (net.sqlcipher.database.SQLiteException e) {
                Crouton.clearCroutonsForActivity(MainActivity.this);
                Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
            }

            ShortcutBadger.applyCount(getApplicationContext(), cardCount);
        }
        // The flag is cleared before super.onResume, so every later resume recounts.
        firstResume = false;
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 101 matches the request made in onPositiveButtonClicked() for dialog 75. The showcase follows whether or
            // not the permission was granted.
            case 101: {
                Crouton.clearCroutonsForActivity(this);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Crouton.makeText(this, R.string.permission_request_success, CroutonStyle.CONFIRM).setConfiguration(CroutonAnimation.STANDARD).show();
                } else {
                    Crouton.makeText(this, R.string.permission_request_failed, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                }
                showMainShowcase();
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The exit dialog is dismissed so its window does not outlive the activity.
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
            this.exitDialog = null;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Bundle bundle = new Bundle();
        // Returning true consumes the long press so it does not also act as a click. Views other
        // than the two buttons return false.
        boolean ret = false;
        switch (v.getId()) {
            case R.id.main_start:
                ret = true;
                bundle.putStringArray("entries", getResources().getStringArray(R.array.start_btn));
                bundle.putString("title", getString(R.string.setting_start_title));
                // Both buttons offer the same choice list but save to different keys, which
                // onChoiceSelected tells apart.
                bundle.putString("key", "PKKIdE1QJczGE9T");
                ListDialog.newInstance(this, bundle);
                break;
            case R.id.main_today:
                ret = true;
                bundle.putStringArray("entries", getResources().getStringArray(R.array.start_btn));
                bundle.putString("title", getString(R.string.setting_today_title));
                bundle.putString("key", "ottO2RMA23QY2Es");
                ListDialog.newInstance(this, bundle);
                break;
        }
        return ret;
    }

    @Override
    public void onChoiceSelected(int choice, String key) {
        // For the two button keys, a nonzero choice must be a valid unit before it is saved. An
        // invalid choice or a database error leaves the old value in place.
        if (key.equals("PKKIdE1QJczGE9T") || key.equals("ottO2RMA23QY2Es")) {
            try {
                if (choice != 0)
                    if(!DatabaseSetup.isUnitValid(this, choice)) {
                        Crouton.clearCroutonsForActivity(this);
                        Crouton.makeText(this, R.string.no_book_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.BRIEF).show();
                        return;
                    }
            } catch (net.sqlcipher.database.SQLiteException e) {
                Crouton.clearCroutonsForActivity(this);
                Crouton.makeText(this, R.string.database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                return;
            }
            // The today key is saved and the badge is recounted right away. Other keys are only
            // saved.
            if (key.equals("ottO2RMA23QY2Es")) {
                prefs.edit().putInt(key, choice).apply();
                refreshBadge();
                return;
            }
        }
        // Keys other than the two button keys are saved without any check.
        prefs.edit().putInt(key, choice).apply();
    }

    @Override
    public void onPositiveButtonClicked(Bundle args) {
        int requestCode = args.getInt("request_code");
        switch (requestCode) {
            case 75: {
                // Request 101 is answered in onRequestPermissionsResult, which then shows the
                // showcase.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                break;
            }
            // Closing the welcome dialog with this button continues the startup sequence.
            case 37: {
                if (!showPermissionDialogIfNeeded()) {
                    showMainShowcase();
                }
                break;
            }
            case 18: {
                try {
                    // If the market link cannot be opened, the web address is opened instead. That
                    // second start is not wrapped in try.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.market_link))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_address))));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onNegativeButtonClicked(Bundle args) {
        int requestCode = args.getInt("request_code");
        switch (requestCode) {
            case 37: {
                // The help button also opens the help screen before continuing the startup
                // sequence.
                AppUtils.openHelpScreen(this);
                if (!showPermissionDialogIfNeeded()) {
                    showMainShowcase();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onNeutralButtonClicked(Bundle args) {
        // Request code 18 has no negative case, so its close button only dismisses the dialog.
        int requestCode = args.getInt("request_code");
        switch (requestCode) {
            case 37: {
                if (!showPermissionDialogIfNeeded()) {
                    showMainShowcase();
                }
                break;
            }
            case 18: {
                try {
                    // The web address is opened directly. A failure is only logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_market_address))));
                } catch (Exception e) {
                    app.logging.AppLogger.logException(e);
                }
                break;
            }
        }
    }

    @Override
    public void onSelected(boolean more) {
        // The more option shows the full log again. The version is saved only when the user leaves
        // with the other option, so the changelog reappears on the next launch until then.
        if (more) {
            ChangeLogDialog.showChangeLog(this, versionHistory.getLog(true), true);
        } else {
            versionHistory.saveCurrentVersion();
            if (!showPermissionDialogIfNeeded()) {
                showMainShowcase();
            }
        }
    }

    /**
     * Handles clicks on the main screen buttons.
     *
     * @param v The view
     */
    public void onBtnClick(View v) {
        // Every button first checks updateRequired, except settings and about, which always open.
        switch (v.getId()) {
            case R.id.main_start:
                if (!updateRequired) {
                    // databaseFailed is tested before databaseReady because a failed load still
                    // sets databaseReady to true.
                    if (databaseFailed) {
                        Crouton.clearCroutonsForActivity(MainActivity.this);
                        Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                    } else if (databaseReady) {
                        // A valid start choice opens that unit. An invalid one shows only a
                        // message, though the transition below still runs.
                        int bookNum = settings.getStartBook();
                        // A start book of 0 opens the book list. Any other value must be a
                        // valid unit before UnitsActivity opens.
                        if (bookNum != 0) {
                            if (DatabaseSetup.isUnitValid(this, bookNum)) {
                                Intent unitsIntent = new Intent();
                                unitsIntent.setClass(this, UnitsActivity.class);
                                unitsIntent.putExtra("book_num", bookNum);
                                startActivity(unitsIntent);
                            } else {
                                Crouton.clearCroutonsForActivity(this);
                                Crouton.makeText(this, R.string.no_database_error, CroutonStyle.INFO).show();
                            }
                        } else {
                            startActivity(new Intent(this, BooksActivity.class));
                        }
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    } else {
                        Crouton.clearCroutonsForActivity(MainActivity.this);
                        Crouton.makeText(MainActivity.this, R.string.loading_db, CroutonStyle.INFO).show();
                    }
                } else {
                    Crouton.clearCroutonsForActivity(MainActivity.this);
                    Crouton.makeText(MainActivity.this, R.string.update_app_to_run, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                }
                break;
            case R.id.main_today:
                if (!updateRequired) {
                    // The Today button checks in this order: due cards, database loaded, sounds,
                    // book tables. A count of 0 gives the no-cards message even when the database
                    // failed.
                    if (cardCount != 0) {
                        if (databaseReady) {
                            if (soundsReady) {
                                if (booksReady) {
                                    startActivity(new Intent(this, TodayCardsActivity.class));
                                    overridePendingTransition(R.anim.open_next, R.anim.close_main);
                                } else {
                                    Crouton.clearCroutonsForActivity(MainActivity.this);
                                    Crouton.makeText(MainActivity.this, R.string.database_needs_update, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                                }
                            } else {
                                // With the sounds not ready, a failed load shows the database
                                // error. Otherwise the message asks for the missing downloads.
                                if (databaseFailed) {
                                    Crouton.clearCroutonsForActivity(MainActivity.this);
                                    Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                                } else {
                                    Crouton.clearCroutonsForActivity(MainActivity.this);
                                    Crouton.makeText(MainActivity.this, getResources().getString(R.string.no_db_for_today), CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                                }
                            }
                        } else {
                            Crouton.clearCroutonsForActivity(MainActivity.this);
                            Crouton.makeText(MainActivity.this, R.string.loading_db, CroutonStyle.INFO).show();
                        }
                    } else {
                        Crouton.clearCroutonsForActivity(this);
                        Crouton.makeText(this, getResources().getString(R.string.no_card_today), CroutonStyle.INFO).show();
                    }
                } else {
                    Crouton.clearCroutonsForActivity(MainActivity.this);
                    Crouton.makeText(MainActivity.this, R.string.update_app_to_run, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                }
                break;
            case R.id.main_setting:
                startActivity(new Intent(this, PreferencesActivity.class));
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                break;
            case R.id.main_download:
                // Downloads follow the same gating as the start button.
                if (!updateRequired) {
                    if (databaseFailed) {
                        Crouton.clearCroutonsForActivity(MainActivity.this);
                        Crouton.makeText(MainActivity.this, R.string.install_database_error, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                    } else if (databaseReady) {
                        startActivity(new Intent(this, DownloadsActivity.class));
                        overridePendingTransition(R.anim.open_next, R.anim.close_main);
                    } else {
                        Crouton.clearCroutonsForActivity(MainActivity.this);
                        Crouton.makeText(MainActivity.this, R.string.loading_db, CroutonStyle.INFO).show();
                    }
                } else {
                    Crouton.clearCroutonsForActivity(MainActivity.this);
                    Crouton.makeText(MainActivity.this, R.string.update_app_to_run, CroutonStyle.ALERT).setConfiguration(CroutonAnimation.STANDARD).show();
                }
                break;
            case R.id.main_about:
                startActivity(new Intent(this, AboutActivity.class));
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
                break;

        }
    }

    /**
     * Shows the exit dialog.
     */
    public void mainExit(View view) {
        // A new dialog is made on every call, and the field keeps it so onDestroy can dismiss it.
        exitDialog = new ExitDialog(this, R.style.CustomDialogTheme);
        exitDialog.show();
    }
}
