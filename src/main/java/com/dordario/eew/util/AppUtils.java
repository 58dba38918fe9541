/*
 * Static helpers shared across the app's screens: platform and screen checks, dialog and keyboard
 * handling, Gson conversion limited to @Expose fields, image loading and bitmap shaping, help and
 * custom-tab launching, the home-screen widget badge and a file copy of the cards database. The
 * class holds no state of its own; persisted values go through AppPreferences and DatabaseSetup.
 * Most methods catch their own exceptions, log them through AppLogger or logException, and return
 * a neutral value (empty string, null or false) instead of throwing. The JSON helpers chain:
 * encryptObject serialises with toJson before encrypting, and hasActivePurchase parses stored data
 * with fromJsonType.
 */
package com.dordario.eew.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;

import com.dordario.eew.BuildConfig;
import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.libraries.customTabs.BrowserFallback;
import com.dordario.eew.libraries.customTabs.CustomTabsLauncher;
import com.dordario.eew.libraries.letterdrawable.LetterColors;
import com.dordario.eew.libraries.letterdrawable.LetterDrawable;
import com.dordario.eew.util.crypto.CipherUtil;
import com.dordario.eew.view.base.ResultCallback;
import com.dordario.eew.view.base.dialogs.ProgressDialog;
import com.dordario.eew.view.billing.BillingConstants;
import com.dordario.eew.view.billing.PurchaseItem;
import com.dordario.eew.view.help.HelpActivity;
import com.dordario.eew.view.todayCards.TodayCardsActivity;
import com.dordario.eew.view.todayCards.TodayCardsWidgetProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

import app.logging.AppLogger;

public class AppUtils {
    public static boolean isBelowLollipop() {
        return getSdkInt() < Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Exact string match, so a release string such as 4.1.2 or 4.1 returns false.
     */
    public static boolean isAndroid411() {
        return getReleaseVersion().equals("4.1.1");
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Masks the size bucket out of screenLayout; large and xlarge both pass because xlarge has the
     * higher constant.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Scales by display density and truncates toward zero; at density 1.5, 3 dp gives 4.5 and
     * returns 4.
     */
    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Returns whatever token is already stored. The first call returns an empty string and only
     * starts the asynchronous Firebase request, so the token shows up on a later call after the
     * listener has saved it. The listener is bound to the activity, so it is dropped if the
     * activity stops before the request completes.
     */
    public static String getPushToken(AppCompatActivity activity) {
        try {
            final AppPreferences appPreferences = new AppPreferences(activity);
            String storedToken = appPreferences.getPushToken();
            // No token stored yet: request one and store it once it arrives
            if (storedToken.isEmpty()) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(activity,
                        new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                InstanceIdResult result = task.getResult();
                                if (result != null) {
                                    appPreferences.setPushToken(result.getToken());
                                }
                            }
                        } catch (Exception e) {
                            logException(e);
                        }
                    }
                });
            }
            return storedToken;
        } catch (Exception e) {
            AppLogger.logError(e);
            return "";
        }
    }

    /**
     * Always logs locally first; any exception thrown by the Crashlytics call is swallowed.
     */
    public static void logException(Throwable e) {
        AppLogger.logError(e);

        try {
            Crashlytics.logException(e);
        } catch (Exception e1) {
        }
    }

    /**
     * Tries a normal dismiss, then one that tolerates state loss, and as a last resort only makes
     * the dialog cancelable. Always returns null so callers can clear their field in one line:
     * dialog = dismissDialog(dialog).
     */
    public static ProgressDialog dismissDialog(ProgressDialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                try {
                    dialog.dismissAllowingStateLoss();
                } catch (Exception ec) {
                    dialog.setCancelable(true);
                }
            }
        }
        return null;
    }

    /**
     * Returns false when the dialog was shown, either directly or through the fallback transaction
     * committed with state loss allowed, and true only when both attempts threw.
     * executePendingTransactions makes the fallback run immediately.
     */
    public static boolean showDialogFragment(FragmentActivity frm, SimpleDialogFragment fragment, String tag) {
        boolean error;
        error = false;
        try {
            fragment.show(frm.getSupportFragmentManager(), tag);
        } catch (Exception e) {
            error = true;
            AppLogger.logError(e);
            try {
                FragmentTransaction transaction = frm.getSupportFragmentManager().beginTransaction();
                transaction.add(fragment, tag);
                transaction.commitAllowingStateLoss();
                frm.getSupportFragmentManager().executePendingTransactions();
                return false;
            } catch (Exception exc) {

            }
        }
        return error;
    }

    public static void hideKeyboard(Context ctx, View view) {
        try {
            InputMethodManager inputManager = (InputMethodManager) ctx
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
    }

    public static Intent createFilePickerIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Draws only the first character of name, or "?" for an empty name. The size is cast to int,
     * so 48.9f gives a 48 by 48 drawable, and -1 leaves width and height to the builder's
     * defaults.
     */
    public static Drawable createTextDrawable(String name, float size) {
        int s = (int) size;
        LetterColors generator = LetterColors.DEFAULT;
        String symbol = name.isEmpty() ? "?" : name;

        symbol = String.valueOf(symbol.charAt(0));

        if (s != -1) {
            return LetterDrawable.builder().beginConfig().width(s).height(s).endConfig()
                    .build(symbol, generator.getColor(symbol));
        }
        return LetterDrawable.builder().build(symbol, generator.getColor(symbol));
    }

    /**
     * Draws codes 32 to 127 and retries the same position (i-- then i++) whenever the character is
     * not a letter or digit. The result is therefore always exactly 10 ASCII alphanumerics.
     */
    public static String generateRandomString() {
        Random random = new Random();

        String s = "";

        int i = 0;
        while (i < 10) {
            char c = (char) (random.nextInt(96) + 32);
            // Retry this position when the character is not alphanumeric
            if (String.valueOf(c).replaceAll("[^a-zA-Z0-9]", "").isEmpty()) {
                i--;
            } else {
                s += c;
            }

            i++;
        }

        return s.replaceAll("[^a-zA-Z0-9]", "");
    }

    public static <T> T fromJson(String json, Class<T> type) {
        T data = null;

        try {
            if (type != null) {
                Type typeItem = com.google.gson.reflect.TypeToken.get(type).getType();
                data = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, typeItem);
            } else {
                com.google.gson.reflect.TypeToken<T> reference =
                        new com.google.gson.reflect.TypeToken<T>() {
                        };
                data = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, reference.getType());
            }
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        return data;
    }

    /**
     * Returns null when encryption throws. If toJson fails, its empty string is still passed to
     * CipherUtil.
     */
    public static <T> String encryptObject(T item) {
        String jsonObj = toJson(item);
        String encrypted = null;

        try {
            encrypted = CipherUtil.encrypt(jsonObj);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        return encrypted;
    }

    public static <T> String toJson(T item) {
        String json = "";
        try {
            json = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(item);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        return json;
    }

    /**
     * A button id of -1 leaves that button out, while title and message are always set. resultId
     * becomes the request code the dialog reports back with, and the text uses the bundled koodak
     * font.
     */
    public static void showSimpleDialog(AppCompatActivity activity, int title, int message, int positive, int negative, int neutral, int resultId, String tag, boolean cancelable) {

        SimpleDialogFragment.SimpleDialogBuilder builder =
                SimpleDialogFragment.createBuilder(activity, activity.getSupportFragmentManager());
        builder.setTitle(title).setMessage(message);

        if (positive != -1) {
            builder.setPositiveButtonText(positive);
        }
        if (negative != -1) {
            builder.setNegativeButtonText(negative);
        }
        if (neutral != -1) {
            builder.setNeutralButtonText(neutral);
        }
        builder.setRequestCode(resultId).setCancelable(cancelable).setTag(tag).setFontPath("Fonts4000/koodak.otf").show();
    }

    /**
     * Parses the stored purchase JSON as a list of PurchaseItem and returns true on the first item
     * whose product id is in BillingConstants.PRODUCT_IDS. Missing, empty or unparsable data, or
     * any exception, gives false.
     */
    public static boolean hasActivePurchase(Context context, int typeId) {
        try {
            String storedData = DatabaseSetup.getStoredValueA(context);
            if (storedData != null && !storedData.isEmpty()) {
                List<PurchaseItem> items = AppUtils.fromJsonType(storedData,
                        new com.google.gson.reflect.TypeToken<List<PurchaseItem>>() {
                        }.getType());
                if (items != null) {
                    for (PurchaseItem item : items) {
                        if (BillingConstants.PRODUCT_IDS.contains(item.getProductId())) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return false;
    }

    /**
     * Takes a full Type so generic targets keep their element type, as with the TypeToken for
     * List<PurchaseItem> above.
     */
    public static <T> T fromJsonType(String json, Type type) {
        T data = null;

        try {
            data = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, type);
        } catch (Exception e) {
            AppLogger.logError(e);
        }
        return data;
    }

    /**
     * Loads synchronously on the RxJava io scheduler and delivers the result on the main thread; a
     * failed load calls back with null. Each call re-enables network downloads and slow-network
     * handling on the shared ImageLoader, which also affects every later load.
     */
    public static void loadImage(final String path, final ResultCallback<Bitmap> callback) {
        io.reactivex.Single.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {

                ImageLoader.getInstance().denyNetworkDownloads(false);
                ImageLoader.getInstance().handleSlowNetwork(true);

                return ImageLoader.getInstance().loadImageSync(path);
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.SingleObserver<Bitmap>() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                callback.onResult(bitmap);
            }

            @Override
            public void onError(Throwable throwable) {
                AppLogger.logError(throwable);
                callback.onResult(null);
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {

            }
        });
    }

    /**
     * Scales the input to a square of side diametre without filtering if needed, paints an opaque
     * disc on a transparent ARGB_8888 canvas, then draws the bitmap over it. For diametre 100 the
     * disc is centred at 50.7, 50.7 with radius 50.1. The input bitmap is left as it is.
     */
    public static Bitmap cropToCircle(Bitmap bIn, int diametre) {
        Bitmap squBit = bIn;
        if ((squBit.getWidth() != diametre) || (squBit.getHeight() != diametre)) {
            squBit = Bitmap.createScaledBitmap(squBit, diametre, diametre, false);
        }
        Bitmap DstBit = Bitmap.createBitmap(squBit.getWidth(), squBit.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(DstBit);
        Paint paint = new Paint();
        Rect areaRct = new Rect(0, 0, squBit.getWidth(), squBit.getHeight());
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle((squBit.getWidth() / 2) + 0.7f, (squBit.getHeight() / 2) + 0.7f,
                (squBit.getWidth() / 2) + 0.1f, paint);
        // SRC_IN keeps source pixels only where the destination already has alpha, so only the
        // part inside the disc survives and the disc colour never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(squBit, areaRct, areaRct, paint);
        return DstBit;
    }

    /**
     * Scales each axis on its own, so the aspect ratio follows the requested size: 200x100 to
     * 100x100 uses factors 0.5 and 1.0. The input is recycled whenever a new bitmap is returned,
     * so callers must use only the result afterwards.
     */
    public static Bitmap scaleBitmap(Bitmap resource, float realWidth, float realHeight) {
        int width = resource.getWidth();
        int height = resource.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(realWidth / width, realHeight / height);
        Bitmap result = Bitmap.createBitmap(resource, 0, 0, width, height, matrix, false);
        // The same bitmap comes back when the size doesn't change.
        if (result != resource)
            resource.recycle();
        return result;
    }

    public static void openHelpScreen(final AppCompatActivity activity) {
        // The help URL comes from AppPreferences; the fallback opens HelpActivity with the "type"
        // extra set to 3 and the forward transition animation.
        String url = (new AppPreferences(activity.getApplicationContext())).getHelpUrl();
        // Falls back to the in-app help screen when the custom tab could not be opened
        if (openCustomTab(activity, url)) {
            Bundle args = new Bundle();
            args.putInt("type", 3);

            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtras(args);

            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.open_next, R.anim.close_main);
        }
    }

    /**
     * Returns true on failure and false once launch has been called. Only a missing colour
     * resource is caught; any other exception reaches the caller.
     */
    public static boolean openCustomTab(AppCompatActivity activity, String url) {
        boolean isError = true;
        try {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().addDefaultShareMenuItem()
                    .setToolbarColor(activity.getResources().getColor(R.color.color_primary))
                    .setShowTitle(true)
                    .build();

            CustomTabsLauncher.bindService(activity, customTabsIntent.intent);

            CustomTabsLauncher.launch(activity, customTabsIntent, Uri.parse(url),
                    new BrowserFallback());
            isError = false;
        } catch (Resources.NotFoundException e) {
            logException(e);
        }
        return isError;
    }

    /**
     * Rebuilds the whole widget view on each call: the icon always opens TodayCardsActivity, and
     * the badge shows total when it is positive and is hidden for zero or below. The update
     * applies to every instance of TodayCardsWidgetProvider.
     */
    public static void updateWidgetBadge(Context context, int total) {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName =
                    new ComponentName(context.getApplicationContext(), TodayCardsWidgetProvider.class);

            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.today_card_widget_icon);

            Intent notifIntentView = new Intent(context, TodayCardsActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notifIntentView, 0);
            remoteView.setViewVisibility(R.id.widget_badge, View.VISIBLE);
            remoteView.setOnClickPendingIntent(R.id.widget_image, pendingIntent);

            if (total > 0) {
                remoteView.setTextViewText(R.id.widget_badge, String.valueOf(total));
            } else {
                remoteView.setViewVisibility(R.id.widget_badge, View.GONE);
            }

            if (appWidgetManager != null) {
                appWidgetManager.updateAppWidget(componentName, remoteView);
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Copies the cards_db database file into the backup directory, creating the directory if
     * needed. Files are named backup-<date>-Update-<version name> or backup-<date>-logout-<local
     * timestamp>, where the date is the date-only RFC 3339 form. Because an existing file is never
     * overwritten, update backups happen at most once per day per version.
     */
    public static void backupDatabase(Context baseContext, boolean isLogout) {
        try {
            File directory = new File(StorageUtils.loadBackupDirectory(baseContext));
            if (!directory.exists() || !directory.isDirectory()) {
                directory.mkdirs();
            }
            Time now = new Time();

            now.setToNow();
            String backupDate = now.format3339(true);
            String action = String.format(Locale.ENGLISH, "Update-%s", BuildConfig.VERSION_NAME);
            if (isLogout) {
                action = String.format(Locale.ENGLISH, "logout-%s", now.format3339(false));
            }
            String backupPath = StorageUtils.loadBackupDirectory(baseContext)
                    + String.format(Locale.ENGLISH, "backup-%s-%s", backupDate, action);

            File file = new File(backupPath);
            // Use the default backup directory when the configured one is not writable
            boolean notWritable = !new File(backupPath).getParentFile().canWrite();
            if (notWritable) {
                backupPath = StorageUtils.DEFAULT_BACKUP_DIR
                        + String.format(Locale.ENGLISH, "backup-%s-%s",
                        backupDate, action);

                file = new File(backupPath);
                if (!file.exists() || !file.isDirectory()) {
                    file.getParentFile().mkdirs();
                }
            }

            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                InputStream myInput;
                OutputStream myOutput;
                myInput = new FileInputStream(baseContext.getDatabasePath("cards_db"));

                myOutput = new FileOutputStream(file);

                // Copies in 1 KB chunks until read returns no more bytes.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
                myOutput.close();
                myInput.close();
            }
        } catch (Exception e) {
            logException(e);
        }
    }
}
