/*
 * Creates the app's notification channels and posts push notifications. Each channel method
 * registers its channel with the system and returns the id for a builder. showNotification picks
 * the push channel, downloads an optional image to show as a big picture, and otherwise shows the
 * message as expandable text.
 */
package com.dordario.eew.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import com.dordario.eew.R;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.logging.AppLogger;

public class NotificationHelper {

    private static String TAG = "i";

    private NotificationHelper() {
    }

    /**
     * Parses in the device's default time zone; a string not in yyyy-MM-dd HH:mm:ss form yields 0.
     */
    public static long parseTimeMillis(String publishDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            return simpleDateFormat.parse(publishDate).getTime();
        } catch (ParseException e) {
            AppLogger.logError(e);
            return 0;
        }
    }

    /**
     * Requires API 26, which showNotification checks before calling; re-creating an existing
     * channel keeps the user's changes to it, so this can run before every notification.
     */
    public static String createEewChannel(Context ctx) {
        String channelId = "4000_EEW";
        String channelName = "4000 Words";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.MAGENTA);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Silent and without vibration, and shown in full on the lock screen.
     */
    public static String createPronunciationChannel(Context ctx) {
        String channelId = "4000_Pronunciation";
        String channelName = "Pronunciation";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.MAGENTA);
        notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Silent and without vibration, with default importance.
     */
    public static String createDownloadChannel(Context ctx) {
        String channelId = "4000_Downloads";
        String channelName = "Download Files";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.MAGENTA);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Nothing is posted for an empty message. Every call uses notification id 100, so each new
     * notification replaces the one before it.
     */
    public static void showNotification(Context ctx, String title, String message, String pushDate, PendingIntent intent, String img) {

        if (TextUtils.isEmpty(message))
            return;

        // Below API 26 the channel id is not used by the system, so a fixed string is passed
        // without creating a channel.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createEewChannel(ctx) : "4000_words";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId);

        Bitmap bm = null;
        // The image is fetched only for a string longer than four characters that matches a web
        // URL, and the download blocks the calling thread.
        if (img != null && !TextUtils.isEmpty(img) && img.length() > 4 && Patterns.WEB_URL.matcher(img).matches())
            bm = loadBitmap(img);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (bm != null) {
            NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle();
            bpStyle.setBigContentTitle(title);
            // The summary is the message with HTML markup removed, while the big-text style below
            // shows it unchanged.
            bpStyle.setSummaryText(Html.fromHtml(message).toString());
            bpStyle.bigPicture(bm);
            builder.setStyle(bpStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
        }

        // Tapping runs the given intent and dismisses the notification; the shown time comes from
        // pushDate and is 0 when it cannot be parsed.
        builder.setTicker(title)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(intent)
                .setWhen(parseTimeMillis(pushDate))
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(alarmSound)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher))
                .setContentText(message);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(100, builder.build());
        }
    }

    /**
     * Opens the connection through Firebase Performance instrumentation and decodes the body; an
     * I/O error is logged and gives null, and data that is not a decodable image also gives null.
     */
    private static Bitmap loadBitmap(String src) {
        HttpURLConnection conn;
        Bitmap bm = null;
        try {
            URL url = new URL(src);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bm = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            AppLogger.logError(e);
        }
        return bm;
    }
}
