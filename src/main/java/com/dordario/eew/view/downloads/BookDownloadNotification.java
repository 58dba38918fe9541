/*
 * Builds and refreshes one book download's notification through a RemoteViews layout. The
 * constructor sets up the builder and a tap intent that opens DownloadsActivity. Each
 * onNotificationUpdate switches the look between downloading (status 3) and any other status,
 * writes this book's status, progress and total into static arrays shared by every book, and posts
 * the notification again. Because all books use one PendingIntent, a tap always carries every
 * book's latest state.
 */
package com.dordario.eew.view.downloads;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import app.logging.AppLogger;
import com.dordario.eew.R;
import com.dordario.eew.util.AppUtils;
import com.dordario.eew.util.NotificationHelper;

import java.util.Locale;

/**
 * Custom progress notification of a book download
 */
public class BookDownloadNotification extends DownloadNotification {
	/**
	 * Reused across updates. Each update changes its texts, bar and visibility before the
	 * notification is built again.
	 */
	private final RemoteViews remoteViews;
	/**
	 * Per-book state indexed by book ID - 1, shared by every book's notification, since they all
	 * hand on one PendingIntent. Each instance fills its own slot.
	 */
	private static final int statuses[] = {0, 0, 0, 0, 0, 0};
	/**
	 * soFar and totals use the same slots as statuses, so only notification IDs 1 to 6 have a
	 * slot.
	 */
	private static final int soFar[] = {0, 0, 0, 0, 0, 0};
	private static final int totals[] = {0, 0, 0, 0, 0, 0};

	/**
	 * Kept so that later updates only change flags, icon and priority rather than rebuilding the
	 * notification.
	 */
	private NotificationCompat.Builder builder;

	/**
	 * Kept and sent again on every update, so its extras always hold the latest arrays.
	 */
	private final Intent intent;


	BookDownloadNotification(Context context, int id, String title, String desc) {
		super(context, id, title, desc);
		intent = new Intent(context, DownloadsActivity.class);
		intent.putExtra("notification", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 21 with FLAG_UPDATE_CURRENT means every book's notification shares one
		// PendingIntent, so the latest extras win.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 21, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
		remoteViews.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);

		// From Android O a channel is required. Below it the ID string is only passed along.
		String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
				NotificationHelper.createDownloadChannel(context) : "4000_words";

		builder = new NotificationCompat.Builder(context, channelId);
		builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContent(remoteViews)
				.setContentIntent(contentIntent);
	}

	@Override
	public void onNotificationUpdate(boolean changed, int status, boolean onlyStatusUpdate) {
		// It becomes View.VISIBLE only while downloading.
		int visibility = View.GONE;
		// Status 3 is set while the files are downloading
		if (status != 3) {
			// A finished or paused notification can be swiped away, and its status resource is
			// shown as text.
			builder.setOngoing(false).setAutoCancel(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(R.drawable.notification_small_icon);
			} else {
				builder.setSmallIcon(R.drawable.ic_launcher);
			}
			builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			if (contextRef.get() != null) {
				// In this branch status is a string resource ID, shown as the notification text.
				remoteViews.setTextViewText(R.id.notification_text, contextRef.get().getString(status));
			}
		} else {
			// For example, 150 of 600 files shows "25%".
			remoteViews.setTextViewText(R.id.notification_text, String.format(Locale.ENGLISH, "%d%%", getProgress() * 100 / getTotal()));
			remoteViews.setProgressBar(R.id.notification_bar, getTotal(), getProgress(), false);
			visibility = View.VISIBLE;
			// From here on status holds the downloading string, and that is the value stored in
			// statuses for this book.
			status = R.string.download_downloading;

			builder.setSmallIcon(android.R.drawable.stat_sys_download);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setOngoing(true).setAutoCancel(false);
		}
		AppLogger.logMessage("The ID in notification show method : %d and status = %d", getNotificationId(), status);
		// Stored after the branch, so the slot holds a string resource ID in both cases.
		statuses[getNotificationId() - 1] = status;
		totals[getNotificationId() - 1] = getTotal();
		soFar[getNotificationId() - 1] = getProgress();

		// The arrays go to DownloadsActivity when the notification is tapped.
		intent.putExtra("download_status", statuses);
		intent.putExtra("download_so_Far", soFar);
		intent.putExtra("download_total", totals);

		remoteViews.setTextViewText(R.id.notification_title, getTitle());
		remoteViews.setViewVisibility(R.id.notification_bar, visibility);
		if (contextRef.get() != null) {
			// Rebuilt with the same request code and FLAG_UPDATE_CURRENT, so the existing
			// PendingIntent takes on the new extras.
			PendingIntent contentIntent = PendingIntent.getActivity(contextRef.get(), 21, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
		}
		try {
			if (status == R.string.download_downloading) {
				builder.setOngoing(true).setAutoCancel(false);
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			}
			showNotification(builder.build());
		} catch (Exception e) {
			AppUtils.logException(e);
			// A notification that cannot be built or shown is removed.
			cancelNotification();
		}
	}

	@Override
	public boolean equals(Object object) {

		if (this == object) return true;
		// Two notifications are equal when their IDs match, whatever their title or progress;
		// hashCode returns the ID to stay consistent with this.
		if (!(object instanceof BookDownloadNotification)) return false;

		BookDownloadNotification notification = (BookDownloadNotification) object;

		if (getNotificationId() != notification.getNotificationId()) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return getNotificationId();
	}
}
