package com.dordario.eew.view.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * This class will take care of notification creation whenever is called.
 * <p/>
 * Just call {@link DownloadNotification#showNotification(Notification)}, to show a notification
 * <p/>
 * To Update the notification, call: {@link DownloadNotification#updateNotification(boolean)}
 * <p/>
 * By overriding {@link DownloadNotification#onNotificationUpdate(boolean, int, boolean)} that will be called, (with appropriate items)
 * you can create a notification by this class, with the little effort...
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class DownloadNotification
{
	private String title;
	private String text;
	private int progress;
	private int total;
	private NotificationManager notificationManager;
	private int notificationId;
	//The default status, is no status.
	private int status = 0;
	//The default status, is no status.
	private int lastStatus = 0;
	
	// Holds only the application context, weakly. Once it is cleared, getNotificationManager
	// returns null, and showing or cancelling does nothing.
	protected WeakReference<Context> contextRef;
	
	
	
	public DownloadNotification(Context context, int id, String title, String text)
	{
		contextRef = new WeakReference<>(context.getApplicationContext());
		this.notificationId = id;
		this.title = title;
		this.text = text;
	}
	
	
	/**
	 * Update the status of the notification.
	 *
	 * @param updateStatusOnly The argument should be passed to {@link DownloadNotification#onNotificationUpdate(boolean, int, boolean)}
	 *                         method that should be overridden, to set the behaviour of the notification
	 */
	public void updateNotification(boolean updateStatusOnly)
	{
		
		// hasStatusChanged must run before commitStatus, which copies status into lastStatus.
		// Reversed, changed would always be false.
		onNotificationUpdate(hasStatusChanged(), commitStatus(), updateStatusOnly);
	}
	
	/**
	 * Sets a progress for the notification and updates it through {@link DownloadNotification#updateNotification(boolean)}.
	 *
	 * @param progress The progress value.
	 * @param total    The total progress value.
	 */
	public void setProgress(long progress, long total)
	{
		// Narrowing cast: values above Integer.MAX_VALUE wrap. For example, 3,000,000,000 becomes
		// -1,294,967,296.
		this.progress = (int) (progress);
		this.total = (int) (total);
		updateNotification(true);
		
	}
	
	/**
	 * Set the status of the notification message.
	 * You can call {@link DownloadNotification#updateNotification(boolean)}, after inserting a status.
	 *
	 * @param status The status to be set.
	 */
	public void setStatus(int status)
	{
		// Nothing is shown until the next updateNotification, which then reports changed as true.
		this.status = status;
	}
	
	/**
	 * Cancel the notification showing
	 */
	public void cancelNotification()
	{
		if(getNotificationManager() != null)
		{
			getNotificationManager().cancel(notificationId);
		}
	}
	
	protected NotificationManager getNotificationManager()
	{
		// Looked up lazily and cached after the first success.
		if(notificationManager == null && contextRef != null && contextRef.get() != null)
		{
			notificationManager = (NotificationManager) contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}
	
	protected void showNotification(Notification notification)
	{
		
		if(getNotificationManager() != null)
		{
			getNotificationManager().notify(getNotificationId(), notification);
		}
	}
	
	/**
	 * A callback when an update is scheduled to the notification
	 *
	 * @param changed          Whether the status on this update has changed
	 * @param status           The current status
	 * @param onlyStatusUpdate The flag passed to {@link DownloadNotification#updateNotification(boolean)}
	 */
	public abstract void onNotificationUpdate(boolean changed, int status, boolean onlyStatusUpdate);
	
	
	public int getNotificationId()
	{
		return notificationId;
	}
	
	public int getProgress()
	{
		return progress;
	}
	
	public int getTotal()
	{
		return total;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	// After this call, hasStatusChanged stays false until setStatus gives a different value.
	public int commitStatus()
	{
		lastStatus = status;
		return status;
	}
	
	public boolean hasStatusChanged()
	{
		return (lastStatus != status);
	}
	
	
	
}
