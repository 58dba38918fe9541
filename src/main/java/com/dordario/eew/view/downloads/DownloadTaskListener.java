package com.dordario.eew.view.downloads;

import android.os.Build;

import app.logging.AppLogger;
import com.dordario.eew.R;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listener class to performing the download callback actions
 */
public class DownloadTaskListener extends com.liulishuo.okdownload.core.listener.DownloadListener3 {

	/**
	 * Set only on the final failed try; finish then reports errors instead of complete.
	 */
	private boolean hasError = false;

	private boolean cancelled = false;

	private com.liulishuo.okdownload.DownloadContext retryTask;

	private String[] statusTexts = new String[3];

	/**
	 * Not reset by bind, so only the first final failure over the listener's lifetime is logged.
	 */
	private boolean firstError = true;

	private DownloadNotifier notifier;
	private DownloadProgress progress;
	private int taskId = 0;
	private ArrayList<com.liulishuo.okdownload.DownloadTask> retryTasks;
	private int failureStatus;
	private int retryCount;
	private DownloadManager manager;
	private String statusText;
	private com.liulishuo.okdownload.DownloadContext originalTask;
	private boolean started = false;
	/**
	 * Class constructor
	 * @param notifier : Notifier instance
	 * @param originalTask : Original task which contains download contents
	 * @param manager : Download manager instance
	 * @param texts : Array of texts to be used in notification status bar
	 */
	DownloadTaskListener(DownloadNotifier notifier, com.liulishuo.okdownload.DownloadContext originalTask, DownloadManager manager, String[] texts) {
		this.retryTasks = new ArrayList<>();
		this.progress = new DownloadProgress();
		this.originalTask = originalTask;

		this.notifier = notifier;
		this.manager = manager;
		this.statusTexts = texts;
	}

	/**
	 * Bind all necessary data for download
	 * @param id : Book ID
	 * @param status : Download status description
	 * @param downloadProgress : Download progress info
	 */
	void bind(int id, String status, DownloadProgress downloadProgress) {
		taskId = id;
		statusText = status;

		if (notifier != null) {
			notifier.create(taskId, statusText);
		}

		this.progress = downloadProgress;

		cancelled = false;
		hasError = false;
		retryCount = 0;
		retryTasks.clear();
		started = false;
	}

	/**
	 * Cancel the current download task
	 */
	void pause() {
		cancelled = true;

		if (notifier != null) {
			notifier.setTitle(taskId, statusTexts[0]);
		}

		updateNotification(taskId, R.string.download_paused);
	}

	/**
	 * Callback for download task error
	 * @param task : Download task
	 * @param e : Type of error
	 */
	@Override
	protected void error(com.liulishuo.okdownload.DownloadTask task, Exception e) {
		String url = task.getUrl();
		failureStatus = R.string.download_failed;
		// After three retry rounds the file is counted as a final error rather than queued again.
		if (retryCount == 3) {
			// Cancel here after 3 tries
			if (firstError) {
				AppLogger.logError(e);
				firstError = false;
			}
			hasError = true;
			progress.incrementErrors();
			// IOException must be tested last because the other exception types extend it.
			if (e instanceof UnknownHostException || e instanceof SocketException) {
				failureStatus = R.string.unknown_host;
			} else if (e instanceof SocketTimeoutException) {
				failureStatus = R.string.download_connection_error;
			} else if (e instanceof IOException) {
				failureStatus = R.string.copy_sound_error;
			}
			updateProgress(task);
			finish(failureStatus);
			return;
		}
		// On later tries, switch the file to the other server
		if (retryCount != 0) {
			List<String> urls = notifier.getUrls();
			if (url.contains("dl.fil")) {
				url = url.replace("http://dl.files.example", (urls == null ? "http://dl2.files.example" : urls.get(1)));
			} else {
				if (urls != null) {
					url = url.replace(urls.get(1), urls.get(0));
				}
			}
		}
		progress.setPendingCount(2);
		progress.incrementErrors();

		// Add a retry task for the failed file
		com.liulishuo.okdownload.DownloadTask.Builder newTask = new com.liulishuo.okdownload.DownloadTask.Builder(url, task.getParentFile());
		newTask.addHeader("Referer", "Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL);
		com.liulishuo.okdownload.DownloadTask newTaskItem = newTask.build();
		retryTasks.add(newTaskItem);

		// Does nothing until every block is counted as done or failed.
		finish(failureStatus);
	}

	/**
	 * Called when a task connects; marks the download as started
	 * @param task : Download task
	 */
	@Override
	public void connected(com.liulishuo.okdownload.DownloadTask task, int blockCount, long currentOffset, long totalLength) {
		progress.setPendingCount(0);
		// The downloading status is sent once per bind, on the first connected file.
		if (!started) {
			updateManager(R.string.download_downloading);

			updateNotification(taskId, R.string.download_downloading);

			started = true;
		}
		if (!cancelled) {
			postProgress();
		}
	}

	/**
	 * Implements the download progress method of downloader interface
	 * @param task : Download task
	 * @param currentOffset : Current offset
	 * @param totalLength : Total length
	 */
	@Override
	public void progress(com.liulishuo.okdownload.DownloadTask task, long currentOffset, long totalLength) {
		// The offset is stored under 155 so updateProgress can read it back.
		task.addTag(155, currentOffset);
		if (!cancelled) {
			notifier.setProgress(taskId, progress.getDoneCount(), progress.getBlockCount());
		}
	}

	/**
	 * Unused callback
	 * @param task : Download task
	 * @param cause : Cause
	 */
	@Override
	public void retry(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.cause.ResumeFailedCause cause) {

	}

	/**
	 * Counts the task as done
	 * @param task : Download task
	 */
	@Override
	protected void completed(com.liulishuo.okdownload.DownloadTask task) {
		// A retried file that succeeds is taken out of the retry list.
		retryTasks.remove(task);
		progress.incrementDone();
		progress.setPendingCount(5);
		updateProgress(task);
		finish(R.string.download_complete);
	}

	/**
	 * Unused callback
	 * @param task : Download task
	 */
	@Override
	protected void started(com.liulishuo.okdownload.DownloadTask task) {
	}

	/**
	 * Unused callback
	 * @param task : Download task
	 */
	@Override
	protected void canceled(com.liulishuo.okdownload.DownloadTask task) {
	}

	/**
	 * Counts the task as an error
	 * @param task : Download task
	 */
	@Override
	protected void warn(com.liulishuo.okdownload.DownloadTask task) {
		progress.incrementErrors();
		updateProgress(task);
		finish(R.string.download_complete);
	}

	/**
	 * Update download progress
	 * @param task : Download task
	 */
	private void updateProgress(com.liulishuo.okdownload.DownloadTask task) {
		if (!cancelled) {
			long done = 0;
			try {
				// Throws when no offset was stored; then nothing is subtracted.
				done = (Long) task.getTag(155);
			} catch (Exception ex) {
				AppLogger.logError(ex);
			}
			progress.subtractSize((int) done);

			if (!cancelled) {
				notifier.setProgress(taskId, progress.getDoneCount(), progress.getBlockCount());
			}
			postProgress();
		}
	}

	/**
	 * End of download actions
	 */
	private void finish(int status) {
		// For example, 590 done plus 10 errors of 600 blocks counts as finished.
		boolean finished = progress.getDoneCount() + progress.getErrorCount() >= progress.getBlockCount();
		if (finished) {
			// At most three rounds. Errors are reset so the next round counts only retried files
			// against the blocks already done.
			if (!retryTasks.isEmpty() && retryCount < 3 && !cancelled) {
				retryCount += 1;
				progress.setErrorCount(0);
				AppLogger.logMessage("Download retried with size : %d", retryTasks.size());
				try {
					com.liulishuo.okdownload.DownloadContext.Builder builder = new com.liulishuo.okdownload.DownloadContext.QueueSet()
							.setParentPathFile(retryTasks.get(0).getParentFile())
							.setMinIntervalMillisCallbackProcess(300)
							.commit();
					for (com.liulishuo.okdownload.DownloadTask t : retryTasks) {
						builder.bind(t.toBuilder());
					}
					retryTask = builder.setListener(null).build();
					retryTask.startOnParallel(this);

					progress.setErrorCount(0);
					retryTasks.clear();
				} catch (Exception e) {
					AppLogger.logError(e);
				}
				// Returns even if the rebuild failed, so no final status is sent in that case.
				return;
			}
			String text = statusTexts[1];
			if (cancelled) {
				text = statusTexts[0];
				status = R.string.download_paused;
			} else if (hasError) {
				// Below 30 failed files the book ends as "has errors" and not as failed.
				if (progress.getErrorCount() >= 30) {
					status = failureStatus;
					text = statusTexts[2];
				} else {
					status = R.string.download_has_errors;
				}
			}
			notifier.setTitle(taskId, text);
			updateNotification(taskId, status);
			updateManager(status);
			postProgress();
			if (manager != null) {
				// Drops this book from the pending and active lists and starts the next pending
				// one.
				manager.cancel(taskId);
				manager.resumeNext(null);
			}
		}
	}

	/**
	 * Update the notification bar status
	 * @param id : Book ID
	 * @param state : Current download status
	 */
	private void updateNotification(int id, int state) {
		notifier.setStatus(id, state);
	}

	/**
	 * Broadcast the download progress
	 */
	private void postProgress() {
		org.greenrobot.eventbus.EventBus.getDefault().postSticky(progress);
	}

	/**
	 * Update the download status
	 * @param state : Current download status
	 */
	private void updateManager(int state) {
		if (manager != null) {
			manager.setStatus(taskId, state, true);
		}
	}
}
