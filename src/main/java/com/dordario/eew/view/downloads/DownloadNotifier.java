package com.dordario.eew.view.downloads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import com.dordario.eew.util.AppPreferences;

import java.util.List;

/**
 * The notification handler
 */
@SuppressLint("StaticFieldLeak")
public class DownloadNotifier {
	// Notification instances cached by book ID
	private SparseArray<BookDownloadNotification> notifications;
	private Context context;
	private static DownloadNotifier instance = null;
	private List<String> urls = null;

	/**
	 * Class constructor
	 * @param context : Context object
	 */
	private DownloadNotifier(Context context) {
		// Kept from the first getInstance call. A null there makes create do nothing for the
		// instance's lifetime.
		this.context = context;
		notifications = new SparseArray<>();
	}

	/**
	 * Singleton constructor
	 * @param context : Context object
	 * @return : DownloadNotifier instance
	 */
	synchronized public static DownloadNotifier getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadNotifier(context);
			if (context != null) {
				// URLs are read once; getUrls returns null when the first call had no context.
				AppPreferences prefs = new AppPreferences(context);
				instance.urls = prefs.getStringList(2);
			}
		}
		return instance;
	}

	/**
	 * Create a new notification
	 * @param id : Book ID
	 * @param desc : Description of notification status
	 */
	void create(int id, String desc) {
		if (context == null) {
			return;
		}
		BookDownloadNotification notification = new BookDownloadNotification(context, id, desc, "");
		// Replaces any earlier notification for the same book.
		notifications.put(id, notification);
	}

	/**
	 * Set the title of a notification
	 * @param id : Book ID
	 * @param desc : Description of notification status
	 */
	void setTitle(int id, String desc) {
		BookDownloadNotification notification = notifications.get(id);
		if (notification != null) {
			notification.setTitle(desc);
		}
	}

	/**
	 * Set the status of download
	 * @param id : Book ID
	 * @param status : Download status
	 */
	void setStatus(int id, int status) {
		BookDownloadNotification notification = notifications.get(id);
		if (notification != null) {
			notification.setStatus(status);
			notification.updateNotification(false);
		}
	}

	/**
	 * Update the download progress of a book into notification bar
	 * @param id : Book ID
	 * @param progress : Number of downloaded files
	 * @param total : Total number of files
	 */
	void setProgress(int id, long progress, long total) {
		BookDownloadNotification notification = notifications.get(id);
		if (notification == null) {
			return;
		}
		// 3 marks a running download
		notification.setStatus(3);
		// Status 3 makes BookDownloadNotification draw the progress bar instead of status text.
		notification.setProgress(progress, total);
	}

	public List<String> getUrls() {
		return urls;
	}
}
