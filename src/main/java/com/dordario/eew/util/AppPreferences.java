/*
 * Reads and writes app state through three SharedPreferences handles opened once in the
 * constructor, and most getters return a fixed default when nothing is stored. The init methods
 * write a value only when none exists yet, so they can run at every start without overwriting user
 * changes. Lists and objects are stored as Gson JSON text, and the three config strings go through
 * CipherUtil.decrypt before being parsed into string lists. The signed-in user is JSON in the
 * secret file: saveAccount stamps it with a device id, validateAccount compares that id to this
 * installation's, and signOut removes it. applyServerConfig copies several server values into
 * their keys in one call.
 */
package com.dordario.eew.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dordario.eew.network.response.AppConfig;
import com.dordario.eew.network.response.NewsItem;
import com.dordario.eew.database.BookDatabase;
import com.dordario.eew.database.DatabaseHelper;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.user.User;
import com.dordario.eew.util.crypto.CipherUtil;
import com.dordario.eew.view.settings.AlarmSettings;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.logging.AppLogger;

/**
 * Wraps three preference files: the default one for settings, flags and counters, a content file
 * for the FAQ and tutorial lists, and a secret file for the account and push token. Each value is
 * stored under its key string, so renaming a key constant loses the value already saved under it.
 */
public class AppPreferences {

    /**
     * Holds the minimum version written by setMinVersion, which isUpdateRequired compares against.
     */
    private static final String TotalUpdateKey = "jcn2ScKo4S";
    /**
     * Read by getLastVersion with default -1, so with nothing stored the app counts as behind the
     * default minimum of 1.
     */
    private static final String LastVersionKey = "mn2vS1f2vwe";
    private static final String AppUpdateStateKey = "h4Dhu1dKwsVL";
    private static final String IntroKey = "FP0OTTIhmCNI9f";
    private static final String TutorialKey = "rTL8W7DVvNmwg";
    private static final String WelcomeKey = "Lunzh2ICpK1d";
    /**
     * Both cooldown keys hold the wall-clock start time in milliseconds; the short window is five
     * minutes and the long one thirty.
     */
    private static final String ShortCooldownKey = "t0P6J8VdZlmN";
    private static final String LongCooldownKey = "vJWkPmIjLHzG";
    private static final String 	ReaderModeKey = "ZdcqukyhNlxR";
    /**
     * Written from the server's site-gateway value in applyServerConfig and read with default
     * true, so the agreement counts as accepted until the server sends a value other than 1.
     */
    private static final String RulesKey = "klnmdvcs83";//Rules
    private static final String ContactKey = "o0T2k13MlJHnIR";
    /**
     * Key of the signed-in user's JSON in the secret file; isSignedIn checks only whether it is
     * present and parses.
     */
    private static final String SITE_GATEWAY = "6tbS228Sas2w7f";
    private static final String PUSH_TOKEN = "niBbRxgzyd";

    /**
     * These three plain keys live in the content file: the FAQ message text and the two JSON lists
     * that getContentList chooses between.
     */
    private static final String FAQMessage = "faq_message";
    private static final String FAQContent = "faq_content";
    private static final String TutorialContent = "tutorial_content";

    /**
     * File names passed to getSharedPreferences for the content and secret files.
     */
    private static final String ContentPreferences = "ZcUmN5teAVzm";
    private static final String SecretPreferences = "md15V6oRefla3c";

    /**
     * Each stores a string that getStringList decrypts into a list: type 0 reads C, 1 reads B and
     * 2 reads A.
     */
    private static final String ConfigKeyC = "z6c2o71QQhOk";
    private static final String ConfigKeyB = "fZPvWfCYTC5";
    private static final String ConfigKeyA = "On2wbVJx7dpLQsf";
    /**
     * Stores the joined id text from the server config, which getIdList parses as a JSON integer
     * array.
     */
    private static final String IdsJoinedKey = "jU20Nw9cjS9c";
    private static final String BookPricesKey = "eJ596bZPpfyO";
    /**
     * Holds a JSON Boolean array of per-index setting flags; initSettingFlags seeds it with three
     * false entries.
     */
    private static final String AllowContent = "2AQbB7wszuRP";
    private static final String SettingsKey = "6mP1gHAtDTyh";
    private static final String VersionKey = "Wh1SlPzP3JZk";

    private static final String StartBookKey = "PKKIdE1QJczGE9T";
    private static final String TodayBookKey = "ottO2RMA23QY2Es";
    private static final String RestoredKey = "Gq4RsT0rEdk9";

    private SharedPreferences defaultPrefs;

    private SharedPreferences contentPrefs;

    private SharedPreferences secretPrefs;

    /**
     * The default file is the same one StorageUtils reads through PreferenceManager, so keys
     * written here are visible there.
     */
    public AppPreferences(Context context) {
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        contentPrefs = context.getSharedPreferences(ContentPreferences, Context.MODE_PRIVATE);
        secretPrefs = context.getSharedPreferences(SecretPreferences, Context.MODE_PRIVATE);
    }

    /**
     * Gives callers access to the default file for keys that have no wrapper here.
     */
    public SharedPreferences getDefaultPrefs() {
        return defaultPrefs;
    }

    public boolean isSignedIn() {
        return getAccount() != null;
    }

    /**
     * Parses the stored JSON on every call; edits to the returned User are not persisted unless
     * saveAccount is called.
     */
    public User getAccount() {
        String json = readSecretString(SITE_GATEWAY, null);
        if (json == null)
            return null;
        return User.fromJson(json);
    }

    public void setPushToken(String token) {
        putSecretString(PUSH_TOKEN, token);
    }

    public String getPushToken() {
        // Returns an empty string, not null, when no token was saved.
        return readSecretString(PUSH_TOKEN, "");
    }

    private String readDefaultString(String key, String defValue) {
        return defaultPrefs.getString(key, defValue);
    }

    private String readSecretString(String key, String defValue) {
        return secretPrefs.getString(key, defValue);
    }

    private boolean readDefaultBoolean(String key, boolean defValue) {
        return defaultPrefs.getBoolean(key, defValue);
    }

    /**
     * Signs out while keeping local data when the stored user's device differs from this
     * installation's id; the stored user must carry a non-null device, since equals is called on
     * it.
     */
    public void validateAccount(Context ctx) {
        User account = getAccount();
        if (account == null)
            return;
        String id = InstallationId.getInstallationId(ctx);
        if (!account.getDevice().equals(id)) {
            signOut(ctx, false);
        }
    }

    /**
     * The account is read before its key is removed so its Google flag can still be checked
     * afterwards; with forget true the method also calls backupDatabase and the two reinstalls,
     * then deletes book 0 entries and all edits.
     */
    public void signOut(Context ctx, boolean forget) {
        User account = getAccount();
        // apply() writes to disk later, but the in-memory file reflects the removal at once, so
        // isSignedIn is false right after this line.
        secretPrefs.edit().remove(SITE_GATEWAY).apply();
        if (account != null && account.getGoogle()) {
            // A failing Google sign-out is only logged; the local sign-out has already happened.
            try {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                        .requestEmail()
                        .build();
                GoogleSignIn.getClient(ctx, gso).signOut();
            } catch (Exception ex) {
                AppLogger.logError(ex);
            }
        }

        if (forget) {
            AppUtils.backupDatabase(ctx, true);
            DatabaseSetup.reinstallDatabase(ctx);
            DatabaseHelper.reinstallDatabase(ctx);
            BookDatabase.getInstance(ctx).deleteByBook(0);
            BookDatabase.getInstance(ctx).deleteAllEdits();
        }
    }

    /**
     * Returns true for every index when no array is stored or it fails to parse; otherwise index
     * must lie within the stored array, which has three entries after initSettingFlags.
     */
    public boolean isSettingEnabled(int index) {
        Boolean[] settings = readBooleanArray(AllowContent);
        if (settings == null)
            return true;
        return settings[index];
    }

    public void setStoredVersion(int ver) {
        putInt(VersionKey, ver);
    }

    public int getMode() {
        return readInt(ReaderModeKey, 0);
    }

    public void setMode(int mode) {
        putInt(ReaderModeKey, mode);
    }

    public void setSettings(AlarmSettings settings) {
        putDefaultString(SettingsKey, settings.toJsonString());
    }

    public void putDefaultString(String key, String value) {
        defaultPrefs.edit().putString(key, value).apply();
    }

    public void putSecretString(String key, String value) {
        secretPrefs.edit().putString(key, value).apply();
    }

    /**
     * The key is repeated as a local in isFirstRun and setFirstRunDone, so the two strings must
     * stay equal.
     */
    public boolean isFirstRun() {
        final String firstRunKey = "wC7xlij01xZw";
        return readDefaultBoolean(firstRunKey, true);
    }

    public void setFirstRunDone() {
        final String firstRunKey = "wC7xlij01xZw";
        putBoolean(firstRunKey, false);
    }

    /**
     * Writes a default AlarmSettings only when none is stored, so calling it at every start keeps
     * the user's settings.
     */
    public void initSettings() {
        String st = readDefaultString(SettingsKey, null);
        if (st == null) {
            AlarmSettings settings = new AlarmSettings();
            putDefaultString(SettingsKey, settings.toJsonString());
        }
    }

    public void initSettingFlags() {
        String st = readDefaultString(AllowContent, null);
        if (st == null) {
            writeBooleanArray(new Boolean[]{false, false, false}, AllowContent);
        }
    }

    /**
     * Uses -1 as the marker for an absent value and replaces it with 0; a stored -1 would be
     * replaced the same way.
     */
    public void initMode() {
        int last = readInt(ReaderModeKey, -1);
        if (last == -1)
            putInt(ReaderModeKey, 0);
    }

    /**
     * Returns null when the key is absent or the text is not a valid JSON Boolean array; parse
     * errors are logged.
     */
    public Boolean[] readBooleanArray(String key) {
        try {
            String json = readDefaultString(key, null);
            if (json != null) {
                return new Gson().fromJson(json, Boolean[].class);
            }
        } catch (JsonSyntaxException ex) {
            AppLogger.logError(ex);
        }
        return null;
    }

    public void writeBooleanArray(Boolean[] array, String key) {
        try {
            Gson gson = new Gson();
            String st = gson.toJson(array);
            putDefaultString(key, st);
        } catch (Exception ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * Returns a new default AlarmSettings when nothing is stored, without saving it.
     */
    public AlarmSettings getSettings() {
        String json = readDefaultString(SettingsKey, null);
        if (json != null)
            return AlarmSettings.fromJson(json);
        else
            return new AlarmSettings();
    }

    /**
     * Needs a signed-in account; it passes the user's own device id back so saveAccount leaves the
     * device unchanged.
     */
    public void setAccountEnabled(boolean enabled) {
        User account = getAccount();
        account.setVerified(enabled);
        saveAccount(account.getDevice(), account);
    }

    /**
     * Sets the device on the account before serializing it, so validateAccount later compares
     * against this value.
     */
    public void saveAccount(String device, User account) {
        account.setDevice(device);
        putSecretString(SITE_GATEWAY, account.toJson());
    }

    /**
     * E.g. last version 5 and minimum 7 gives true, equal values give false, and with nothing
     * stored -1 < 1 gives true.
     */
    public boolean isUpdateRequired() {
        int curr = getLastVersion();
        int newV = readInt(TotalUpdateKey, 1);
        return curr < newV;
    }

    /**
     * Reads its key as a literal instead of a constant, with default false.
     */
    public boolean isOnboardingShown() {
        return defaultPrefs.getBoolean("atZlsmrs9RqD", false);
    }

    public int getLastVersion() {
        return readInt(LastVersionKey, -1);
    }

    public int readInt(String key, int defaultValue) {
        return defaultPrefs.getInt(key, defaultValue);
    }

    public int getStartBook() {
        return readInt(StartBookKey, 0);
    }

    public int getTodayBook() {
        return readInt(TodayBookKey, 0);
    }

    public void setLastVersion(int version) {
        putInt(LastVersionKey, version);
    }

    private void putInt(String key, int value) {
        defaultPrefs.edit().putInt(key, value).apply();
    }

    public void setMinVersion(int ver) {
        putInt(TotalUpdateKey, ver);
    }

    public void setAppUpdateState(int state) {
        putInt(AppUpdateStateKey, state);
    }

    /**
     * The app update counts as required only when the state is exactly 1.
     */
    public Boolean isAppUpdateRequired() {
        return readInt(AppUpdateStateKey, 0) == 1;
    }

    public Boolean isIntroSeen() {
        return readDefaultBoolean(IntroKey, false);
    }

    public void markIntroSeen() {
        putBoolean(IntroKey, true);
    }

    public Boolean isTutorialSeen() {
        return readDefaultBoolean(TutorialKey, false);
    }

    public void markTutorialSeen() {
        putBoolean(TutorialKey, true);
    }

    /**
     * Stores the server's text as is; getIdList expects a JSON integer array.
     */
    private void writeIdList(String idList) {
        putDefaultString(IdsJoinedKey, idList);
    }

    private void writeHashList(String hashList) {
        putDefaultString(BookPricesKey, hashList);
    }

    public void setConfigA(String configA) {
        putDefaultString(ConfigKeyA, configA);
    }

    public String getConfigA() {
        return readDefaultString(ConfigKeyA, null);
    }

    public void setConfigB(String configB) {
        putDefaultString(ConfigKeyB, configB);
    }

    public String getConfigB() {
        // Falls back to a built-in string that getStringList passes to CipherUtil.decrypt, whereas
        // getConfigA returns null when unset.
        return readDefaultString(ConfigKeyB, "b3603bf57bf0480850e87ae521da79e16da8ce76e855d0240940d7034ab441db72ac7aa526c4edbebdb42cb1223033092d65a8dcaff03fd648811780f0dcf9ac1d42a69e936fc1217e0f6ce9b9c937bac7edf6602fdadc8bfd750a910be750999651ddf41ad08b20581ed172ccb30ad289feced00871b0ec78a95a460d0911584d9d98f2066b735db3c5f5559f429e65655069d042e02d85f99f33a8b67513fd6ef27f7832f066aec2c3cdff534412fe");
    }

    public void setCounter(int count) {
        // The counter key is a literal shared with isCounterBelow; an unset counter reads as 0, so
        // isCounterBelow(1) is true until a count is stored.
        putInt("ciqwaKzGCNr4", count);
    }

    public boolean isCounterBelow(int max) {
        return readInt("ciqwaKzGCNr4", 0) < max;
    }

    public boolean isUnderLimit(int index, int limit) {
        // An unset limit reads as 8, so isUnderLimit(i, 10) is true and isUnderLimit(i, 8) false
        // until setLimit stores a value; index must be valid for PreferenceKeys.limitKeys.
        int current = readInt(PreferenceKeys.limitKeys[index], 8);
        return current < limit;
    }

    public void setFlagAt(int index, boolean value) {
        // index selects a key from PreferenceKeys.flagKeys and must lie within that array;
        // getFlagAt reads the same key with default false.
        putBoolean(PreferenceKeys.flagKeys[index], value);
    }

    public boolean getFlagAt(int index) {
        return readDefaultBoolean(PreferenceKeys.flagKeys[index], false);
    }

    public void markWelcomeShown() {
        putBoolean(WelcomeKey, true);
    }

    public boolean isWelcomeShown() {
        return readDefaultBoolean(WelcomeKey, false);
    }

    public void setConfigC(String configC) {
        putDefaultString(ConfigKeyC, configC);
    }

    public String getConfigC() {
        // Falls back to a built-in string that getStringList decrypts for type 0.
        return readDefaultString(ConfigKeyC, "b3603bf57bf0480850e87ae521da79e19a33a85ee2145c45b11a9ce8020ea5758a3b07dd6944012c89be43124f991aa32db4ec16d1af213c35417dfd08805d997ebe5dd6d38fd31b9667c6579dd1e5b1207ebcf3731e71d7e1471c98637353f3aba79ef2bfad76571cc3ea61929f367b90671129644823d2e57c13b242ac59b5");
    }

    public void recordShortCooldownStart() {
        putLong(ShortCooldownKey, new Date().getTime());
    }

    private void putLong(String key, long value) {
        defaultPrefs.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        defaultPrefs.edit().putBoolean(key, value).apply();
    }

    public void recordLongCooldownStart() {
        putLong(LongCooldownKey, new Date().getTime());
    }

    /**
     * True once more than 300000 ms passed since the start; with nothing stored the start is 0, so
     * it is true. E.g. start 1000000 and now 1300001 gives true, now 1300000 gives false.
     */
    public boolean isShortCooldownExpired() {
        long now = new Date().getTime();
        long last = readLong(ShortCooldownKey, 0);
        if (last + 5 * 60 * 1000 < now) {
            return true;
        }
        return false;
    }

    private long readLong(String key, long defaultValue) {
        return defaultPrefs.getLong(key, defaultValue);
    }

    /**
     * Active for 1800000 ms after the start, boundary included; with nothing stored the start is
     * 0, so it is inactive.
     */
    public boolean isLongCooldownActive() {
        long now = new Date().getTime();
        long last = readLong(LongCooldownKey, 0);
        if (last + 30 * 60 * 1000 >= now) {
            return true;
        }
        return false;
    }

    /**
     * Type 2 selects the FAQ list and any other value the tutorial list; returns null when nothing
     * is cached for that type.
     */
    public List<NewsItem> getContentList(int type) {
        String key;
        if (type == 2)
            key = FAQContent;
        else
            key = TutorialContent;
        String json = contentPrefs.getString(key, null);
        if (json == null)
            return null;
        java.lang.reflect.Type listType = new TypeToken<List<NewsItem>>(){}.getType();
        return AppUtils.fromJsonType(json, listType);
    }

    /**
     * Uses the same type mapping as getContentList, so a list saved with type 2 is read back with
     * type 2.
     */
    public void saveContentList(int type, List<NewsItem> list) {
        String key;
        if (type == 2)
            key = FAQContent;
        else
            key = TutorialContent;
        contentPrefs.edit().putString(key, new Gson().toJson(list)).apply();
    }

    public void saveFaqMessage(String text) {
        contentPrefs.edit().putString(FAQMessage, text).apply();
    }

    public String getFaqMessage() {
        return contentPrefs.getString(FAQMessage, "");
    }

    /**
     * The FAQ message is overwritten only when applyAsFlags is true, and then holds the text form
     * of getApp(); the other values are always overwritten, with getHelp becoming the minimum
     * version and the agreement flag true only when getSiteGateway() is 1.
     */
    public void applyServerConfig(AppConfig config, boolean applyAsFlags) {
        if (applyAsFlags)
            saveFaqMessage(String.valueOf(config.getApp()));
        setMinVersion(config.getHelp());
        writeIdList(config.getBooksJoined());
        writeHashList(config.getPricesJoined());
        setHelpUrl(config.getHelpUrl());
        setAgreementAccepted(config.getSiteGateway() == 1);
    }

    /**
     * Stored purchases are restored once; until then every visit of the purchase screen restores.
     */
    public void setRestored() {
        putBoolean(RestoredKey, true);
    }

    /**
     * The inverse of the stored flag, so it is true until setRestored has run.
     */
    public boolean isRestoreNeeded() {
        return !readDefaultBoolean(RestoredKey, false);
    }

    public void setHelpUrl(String url) {
        putDefaultString(ContactKey, url);
    }

    public void setAgreementAccepted(boolean value) {
        putBoolean(RulesKey, value);
    }

    public boolean isAgreementAccepted() {
        return readDefaultBoolean(RulesKey, true);
    }

    public String getHelpUrl() {
        // Returns a built-in help address until setHelpUrl stores one from the server config.
        return readDefaultString(ContactKey, "https://publisher.example/4000-words-app/help/");
    }

    public void setLimit(int index, int limit) {
        putInt(PreferenceKeys.limitKeys[index], limit);
    }

    public List<Integer> getIdList() {
        return readIntegerList(IdsJoinedKey);
    }

    /**
     * Returns a fixed-size list backed by the parsed array, so callers cannot add or remove items;
     * any parse failure is logged and gives null.
     */
    private List<Integer> readIntegerList(String key) {
        try {
            String st = readDefaultString(key, null);
            if (st != null) {
                Integer[] ids = AppUtils.fromJson(st, Integer[].class);
                return Arrays.asList(ids);
            }
        } catch (Exception ex) {
            AppLogger.logError(ex);
        }
        return null;
    }

    /**
     * Types other than 0, 1 and 2, or an unset config A, return null; a decrypt or parse failure
     * is logged and also returns null.
     */
    public List<String> getStringList(int type) {
        List<String> list;
        String config = null;
        switch (type) {
            case 0:
                config = getConfigC();
                break;
            case 1:
                config = getConfigB();
                break;
            case 2:
                config = getConfigA();
                break;
        }
        if (config == null)
            return null;
        try {
            String json = CipherUtil.decrypt(config);
            java.lang.reflect.Type listType = new TypeToken<List<String>>(){}.getType();
            list = AppUtils.fromJsonType(json, listType);
        } catch (Exception ex) {
            list = null;
            AppLogger.logError(ex);
        }
        return list;
    }
}
