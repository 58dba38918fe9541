/*
 * Holds the running counts for one book download: how many files it has, how many are done, failed
 * or pending, and how many bytes remain. The byte total starts from a set value and is lowered for
 * each file that is found or fetched.
 */
package com.dordario.eew.view.downloads;

class DownloadProgress {
	private Integer taskId = 1;
	private int blockCount = 630;
	private int totalSize = 0;
	private int errorCount = 0;
	private int pendingCount = 0;
	private int doneCount = 0;

	DownloadProgress() {
	}

	/**
	 * Clears the counts and the byte total for a new book but keeps blockCount, so callers must
	 * set it again after this.
	 */
	void reset(int id) {
		this.taskId = id;
		this.totalSize = 0;
		this.errorCount = 0;
		this.pendingCount = 0;
		this.doneCount = 0;
	}

	int getBlockCount() {
		return blockCount;
	}

	int getTotalSize() {
		return totalSize;
	}

	void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	int getErrorCount() {
		return errorCount;
	}

	void incrementErrors() {
		errorCount += 1;
	}

	void setErrorCount(int count) {
		errorCount = count;
	}

	int getPendingCount() {
		return pendingCount;
	}

	void setPendingCount(int count) {
		pendingCount = count;
	}

	Integer getTaskId() {
		return taskId;
	}

	int getDoneCount() {
		return doneCount;
	}

	void setDoneCount(int count) {
		doneCount = count;
	}

	void incrementDone() {
		doneCount += 1;
	}

	void subtractSize(int size) {
		totalSize -= size;
	}

	void setTotalSize(int size) {
		totalSize = size;
	}

	@Override
	public String toString() {
		return "Downloaded : " + doneCount + " | Error : " + errorCount + " | Total size : " + totalSize;
	}
}
