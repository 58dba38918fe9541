/*
 * Posts a reminder notification that opens TodayCardsActivity when tapped. Each start intent
 * reaches onHandleIntent on the IntentService worker thread. That method builds a pending activity
 * intent, picks a notification channel, fills a custom RemoteViews layout with the app name and
 * reminder text, and posts the result under a fixed id. The incoming intent's contents are not
 * read, so every start produces the same notification.
 */
package com.dordario.eew.view.todayCards;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dordario.eew.R;
import com.dordario.eew.util.NotificationHelper;

public class ReviewCardsReminderService extends IntentService {

	public ReviewCardsReminderService() {
        // The string passed to the superclass only names the worker thread.
        super("AlarmService");
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
 		// NEW_TASK together with CLEAR_TASK starts the activity in a fresh task and discards
 		// whatever activities that task held before.
 		Intent reminderIntent = new Intent(this, TodayCardsActivity.class);
 		reminderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated reminders reuse one PendingIntent
        // rather than creating new ones.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android O a notification must name a registered channel, so the helper supplies its
        // id. Older versions ignore the channel, so a fixed string is enough there.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationHelper.createEewChannel(getApplicationContext()) : "4000_words";

        Resources res = getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.custom_notification);
        views.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);
        views.setTextViewText(R.id.notification_title, res.getString(R.string.app_name));
        views.setTextViewText(R.id.notification_text, res.getString(R.string.repeat_notification_msg));
        // The bar view of the shared custom layout is hidden for this notification.
        views.setViewVisibility(R.id.notification_bar , View.GONE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notification_small_icon);
			builder.setCategory(Notification.CATEGORY_ALARM);
		} else {
            builder.setSmallIcon(R.drawable.ic_launcher);
		}
        builder.setContentIntent(pIntent)
		.setTicker(res.getString(R.string.repeat_notification_msg))
		.setSound(notificationSound)
		.setVibrate(new long[]{0, 800, 1000})
		.setLights(Color.BLUE, 500, 4000)
        .setAutoCancel(true)
        .setContent(views);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Reusing id 1 replaces any reminder still showing instead of adding a second one.
            mNotificationManager.notify(1, builder.build());
        }
    }
}
