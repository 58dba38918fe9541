package com.dordario.eew.view.downloads;

import android.content.Context;
import android.util.SparseArray;

import com.dordario.eew.R;
import com.dordario.eew.database.DatabaseSetup;
import com.dordario.eew.network.NetworkClient;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.util.StorageUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import net.sqlcipher.database.SQLiteException;

/**
 * Provides a singleton download manager which queues and runs the book content downloads
 */
class DownloadManager {

	/**
	 * The single shared instance; created on the first getInstance call and never replaced.
	 */
	private static DownloadManager instance = null;
	private WeakReference<DownloadContract.DownloadView> contextProvider;
	private WeakReference<Context> appContext;
	private volatile boolean paused = false;

	/**
	 * Per-book starting totals for sound downloads, indexed by book ID - 1. buildDownloadTask
	 * copies one into the progress total size.
	 */
	private int[] soundSizes = {
			38214698, 36141158, 36696104, 41485981, 43194015, 41789330
	};

	/**
	 * Per-book starting totals for image downloads, indexed the same way as soundSizes.
	 */
	private int[] imageSizes = {
			24848352, 15104171, 17200105, 16939956, 17516019, 17565913
	};
	/**
	 * Last status resource per book, indexed by book ID - 1, so IDs must be 1 to 6. A 0 means no
	 * status has been set yet.
	 */
	private int[] statuses = {
			0, 0, 0, 0, 0, 0
	};

	/**
	 * Filled by loadStatusTexts and handed by reference to each new DownloadTaskListener, so a
	 * later reload is seen by existing listeners.
	 */
	private String[] statusTexts = new String[3];

	private SparseArray<DownloadEntry> pendingTasks;
	private SparseArray<DownloadTaskListener> activeTasks;

	/**
	 * Complete observer for running the download tasks
	 */
	private io.reactivex.SingleObserver<DownloadEntry> downloadObserver = new io.reactivex.SingleObserver<DownloadEntry>() {
		@Override
		public void onSubscribe(io.reactivex.disposables.Disposable d) {

		}

		@Override
		public void onSuccess(DownloadEntry e) {
			// A null entry is emitted when a build was stopped by a pause.
			if (e == null) {
				return;
			}
			DownloadCard card = e.card;

			// An empty array takes the all-files-present branch below.
			if (e.task.getTasks().length > 0) {
				// Check whether there is any task running
				if (pendingTasks.size() != 0 && pendingTasks.indexOfKey(card.getPosition()) != 0) {
					// Put the download in queue
					setStatus(card.getPosition(), R.string.download_in_queue, true);
				}// Else, launch the task
				else {
					// Files already on disk count as done. For example, 600 blocks with 450 queued
					// start at 150 done.
					e.progress.setDoneCount(e.progress.getBlockCount() - e.task.getTasks().length);

					DownloadTaskListener taskListener = null;
					// Try to get from active task list
					if (activeTasks.size() > 0) {
						// A listener is reused for the same book, and bind resets its counters and
						// retry list.
						taskListener = activeTasks.get(card.getPosition());
					}
					if (taskListener == null) {
						// Else, build it
						taskListener = new DownloadTaskListener(DownloadNotifier.getInstance(null), e.task, instance, statusTexts);
						// Cache it
						activeTasks.put(card.getPosition(), taskListener);
					}
					// Bind the task and objects
					taskListener.bind(card.getPosition(), card.getDescription(), e.progress);

					// Finally, start the task
					e.task.startOnParallel(taskListener);
				}
				// Keep the task to pending task list
				addPending(e);
			} else {
				// Else, all files already exist
				// Broadcast all files exist event
				e.progress.setErrorCount(0);
				// Full progress makes listeners show the book as complete without any download.
				e.progress.setDoneCount(e.progress.getBlockCount());
				setStatus(card.getPosition(), R.string.download_exist, true);
				org.greenrobot.eventbus.EventBus.getDefault().post(e.progress);
			}

		}

		@Override
		public void onError(Throwable e) {

		}
	};

	/**
	 * Singleton constructor
	 * @param provider : Contract view instance
	 * @return : DownloadManager instance
	 */
	static synchronized DownloadManager getInstance(DownloadContract.DownloadView provider) {
		if (instance == null) {
			instance = new DownloadManager();
			// Only the first caller's provider is kept; providers passed on later calls are
			// ignored.
			instance.contextProvider = new WeakReference<>(provider);
		}
		return instance;
	}

	/**
	 * Class constructor
	 */
	private DownloadManager() {
		pendingTasks = new SparseArray<>();
		activeTasks = new SparseArray<>();
	}

	/**
	 * Return the cached or reference application context
	 */
	private Context getContext() {
		// Prefers the cached context, then falls back to the provider's view context. Both are
		// weak, so either may be gone.
		if (appContext != null && appContext.get() != null) {
			return appContext.get();
		}
		if (contextProvider != null && contextProvider.get() != null) {
			appContext = new WeakReference<>(contextProvider.get().getAppContext());
			return appContext.get();
		}
		// Both references are gone
		return null;
	}

	/**
	 * Load the download status texts to be used in notification status bar
	 * @param context : Application context
	 */
	private void loadStatusTexts(Context context) {
		statusTexts[0] = context.getString(R.string.Download_notify_paused);
		statusTexts[1] = context.getString(R.string.Download_notify_complete);
		statusTexts[2] = context.getString(R.string.Download_notify_failed);
	}

	/**
	 * Pause the cached task
	 * @param context : Application content
	 * @param card : Download card
	 * @param broadcast : Broadcast or not
	 */
	void pauseTask(Context context, DownloadCard card, boolean broadcast) {
		if (pendingTasks.size() > 0) {
			DownloadEntry entry = pendingTasks.get(card.getPosition());
			// A book still building or not queued has no entry.
			if (entry != null)
				pauseEntry(context, entry, broadcast);
		}
	}

	/**
	 * Pause the pending entry
	 * @param context : Application context
	 * @param entry : Entry to pause
	 * @param broadcast : Whether to broadcast or not
	 */
	void pauseEntry(Context context, DownloadEntry entry, boolean broadcast) {
		DownloadCard card = entry.card;
		// When one side is still 0, the result is the other side's status.
		int status = card.getTextRes() | statuses[card.getPosition() - 1];
		if (status == R.string.download_paused) {
			return;
		}
		// Also stops any build loop that is still running, which then emits null.
		paused = true;
		DownloadTaskListener taskListener = null;

		if (activeTasks.size() > 0) {
			taskListener = activeTasks.get(card.getPosition());
			if (taskListener != null) {
				// The task is stopped before the listener is marked cancelled, and the book is
				// dropped from pending before resumeNext so it is not picked again.
				entry.task.stop();
				taskListener.pause();

				// Remove from active task list
				removeActive(card.getPosition());
			}
		}
		// Set download status
		setStatus(card.getPosition(), R.string.download_paused, broadcast);
		// Remove it from cache
		removePending(entry);
		// Resume the next cached task
		resumeNext(context);
	}

	/**
	 * Start the new download task
	 * @param context : Application context
	 * @param card : Download card
	 */
	void startDownload(Context context, DownloadCard card) {
		// Same combination as in pauseEntry; a book that is already downloading is not started
		// twice.
		int status = card.getTextRes() | statuses[card.getPosition() - 1];
		// There is download task running
		if (status == R.string.download_downloading) {
			return;
		}

		// Get the application context object
		if (context == null) {
			// resumeNext and cancel pass null, so the context comes from the cached references.
			context = getContext();
		}
		// If null, break
		if (context == null) {
			return;
		}
		// Load download status texts
		instance.loadStatusTexts(context);

		// Check database, storage and network status
		status = checkStatus(context, card.getPosition());

		// Launch the task
		if (status == R.string.download_checking) {
			String downloadText = context.getString(R.string.notify_downloading);
			card.setDescription(
					card.getState() == 1 ?
							downloadText + " " + card.getPosition() + " Images ..." :
							downloadText + " " + card.getPosition() + " Sounds ..."
			);

			// Must be cleared before the build starts, otherwise a pause left over from an earlier
			// run aborts the loop at once.
			paused = false;
			final Context ctx = context;
			io.reactivex.Single.create(new io.reactivex.SingleOnSubscribe<DownloadEntry>() {
				@Override
				public void subscribe(io.reactivex.SingleEmitter<DownloadEntry> emitter) {
					buildDownloadTask(ctx, card, emitter);
				}
			})
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(downloadObserver);
		}

		// Broadcast the resulting status
		setStatus(card.getPosition(), status, true);
	}

	/**
	 * Build the download tasks for the missing files of a book
	 * @param context : Application context
	 * @param card : Download card
	 * @param emitter : Generate the status for next observer operator
	 */
	private void buildDownloadTask(Context context, DownloadCard card, io.reactivex.SingleEmitter<DownloadEntry> emitter) {
		// Cached for the queued starts that come with no context, when the screen may be gone.
		appContext = new WeakReference<>(context.getApplicationContext());
		AppPreferences prefs = new AppPreferences(context.getApplicationContext());
		// May be null. Then the fixed fallback hosts are used, otherwise at least two entries are
		// read.
		List<String> urls = prefs.getStringList(2);
		DownloadProgress downloadProgress = new DownloadProgress();

		Integer bookId = card.getPosition();

		String directory;
		String remoteDir;
		String extension;
		int numberOfFiles;
		int totalSize;

		if (card.getState() == 1) {
			remoteDir = "/app-4000/Images/all/";
			directory = StorageUtils.getFilesDir(context);
			extension = ".jpg";
			// Images have 600 files and sounds have 630; numbers above 600 use the single-number
			// naming below.
			numberOfFiles = 600;
			totalSize = imageSizes[bookId - 1];
		} else {
			remoteDir = StorageUtils.getRemoteSoundsPath(bookId);
			directory = StorageUtils.getBookSoundsDir(context, bookId);
			extension = ".ogg";
			numberOfFiles = 630;
			totalSize = soundSizes[bookId - 1];
		}

		com.liulishuo.okdownload.DownloadContext.Builder builder = new com.liulishuo.okdownload.DownloadContext.QueueSet()
				.setParentPath(directory)
				.setMinIntervalMillisCallbackProcess(300)
				.commit();

		// Counts only missing files, starting at 1.
		int index = 1;
		downloadProgress.reset(bookId);
		downloadProgress.setBlockCount(numberOfFiles);
		downloadProgress.setTotalSize(totalSize);

		int offset = 0;
		int urlIndex = 0;
		int part;

		String fileName;
		// Every request starts on the first host.
		String destFolder = String.format("%s%s", urls == null ? "http://dl.files.example" : urls.get(urlIndex), remoteDir);
		for (int i = 1; i <= numberOfFiles; i++) {
			if (paused) {
				emitter.onSuccess(null);
				return;
			}
			// Files up to 600 are grouped by 20 per part, the rest are numbered on their own
			if (i > 600) {
				// For example, i = 605 for book 2 gives "2_5.ogg".
				part = i - 600;
				fileName = bookId + "_" + (part) + extension;
			} else {
				// Groups of 20. For example, i = 45 gives part 3 and offset 40, so book 2 gets
				// "2_3_5" plus the extension.
				part = ((i - 1) / 20) + 1;
				offset = (part - 1) * 20;
				fileName = bookId + "_" + (part) + "_" + (i - offset) + extension;
				if (card.getState() == 1) {
					fileName = StorageUtils.getRemoteImagesUrl(bookId) + fileName;
					// Image files are named by the decimal hash of their full remote URL, which
					// may be negative, both on disk and remotely.
					fileName = String.valueOf(fileName.hashCode());
				}
			}
			File file = new File(directory + fileName);
			if (!file.exists()) {
				// Switch between the two servers every few files
				if (index % 6 == 0) {
					if (urlIndex == 0) {
						urlIndex = 1;
						destFolder = String.format("%s%s", urls == null ? "http://dl2.files.example" : urls.get(urlIndex), remoteDir);
					} else {
						urlIndex = 0;
						destFolder = String.format("%s%s", urls == null ? "http://dl.files.example" : urls.get(urlIndex), remoteDir);
					}

				}
				String downloadUrl = destFolder + fileName;
				// The file number i is attached to each request under key 154.
				builder.bind(downloadUrl).addTag(154, i);
				index += 1;

			} else {
				// Bytes already on disk are taken off the total, so it reflects only what is left
				// to fetch.
				downloadProgress.subtractSize((int) file.length());
			}
		}

		final com.liulishuo.okdownload.DownloadContext task = builder.setListener(null).build();
		emitter.onSuccess(new DownloadEntry(card, task, downloadProgress));
	}

	/**
	 * Returns the status of the environment and network
	 * @param context : Application context
	 * @param bookId : Book ID
	 * @return : Internal environment status
	 */
	private int checkStatus(Context context, int bookId) {
		try {
			// Checked in order: database, storage, network. The first failure is the status
			// returned.
			if (DatabaseSetup.isUnitValid(context, bookId)) {
				if (!StorageUtils.isExternalMounted()) {
					return R.string.download_no_memory;
				} else if (!NetworkClient.isConnected(context)) {
					return R.string.no_internet_available;
				}
			} else {
				return R.string.no_database_error;
			}
		} catch (SQLiteException e) {
			return R.string.database_error;
		}
		return R.string.download_checking;
	}

	/**
	 * Set the download status of a book and notify the broadcast
	 *
	 * @param id : Book ID
	 * @param status : New status of download
	 * @param broadcast : True to broadcast, otherwise cache the status
	 */
	void setStatus(int id, int status, boolean broadcast) {
		// With broadcast false the status is only cached. pauseTask uses this to pause without a
		// broadcast.
		statuses[id - 1] = status;
		if (broadcast) {
			// The same array instance is posted each time, so subscribers see later changes to it.
			org.greenrobot.eventbus.EventBus.getDefault().postSticky(statuses);
		}
	}

	/**
	 * Remove the specified download task from active task list
	 * @param bookId : Book ID
	 */
	private void removeActive(int bookId) {
		activeTasks.remove(bookId);
	}

	/**
	 * Cancel the download of a book
	 * @param bookId : Book ID
	 */
	void cancel(int bookId) {
		// Removing the book first keeps resumeNext from restarting it.
		removePendingById(bookId);
		removeActive(bookId);
		resumeNext(null);
	}

	/**
	 * Resume the download of first cached book
	 * @param context : Application context
	 */
	void resumeNext(Context context) {
		if (pendingTasks.size() > 0) {
			// Resumes the lowest pending book ID.
			final DownloadCard card = pendingTasks.get(pendingTasks.keyAt(0)).card;
			startDownload(context, card);
		}
	}

	/**
	 * Remove the cached book from pending list
	 * @param entry : Download meta data
	 */
	void removePending(DownloadEntry entry) {
		// Remove from cache
		pendingTasks.remove(entry.card.getPosition());
	}

	/**
	 * Remove the cached book from pending list
	 * @param id : Book ID
	 */
	void removePendingById(int id) {
		// Remove from cache
		pendingTasks.remove(id);
	}

	/**
	 * Add the download task to cache
	 * @param entry : Download meta data
	 */
	private void addPending(DownloadEntry entry) {
		pendingTasks.put(entry.card.getPosition(), entry);
	}

	private static class DownloadEntry {
		private DownloadCard card;
		private com.liulishuo.okdownload.DownloadContext task;
		private DownloadProgress progress;

		DownloadEntry(DownloadCard card , com.liulishuo.okdownload.DownloadContext task, DownloadProgress progress) {
			this.card = card;
			this.task = task;
			this.progress = progress;
		}
	}
}
