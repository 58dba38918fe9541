/*
 * Holds the visibility, click and animation state of a download progress panel as plain values, so
 * it can be kept and then applied to views later. The show and hide methods change several fields
 * at once through setAllVisibility, then override single fields after that call.
 */
package com.dordario.eew.view.downloads;

import android.view.View;

class ProgressViewState {
	private boolean clickable = false;
	private int backButtonVisibility = View.GONE;
	private int buttonsVisibility = View.VISIBLE;

	private int progressTextVisibility = View.INVISIBLE;
	private int totalSizeVisibility = View.INVISIBLE;
	private int remainSizeVisibility = View.INVISIBLE;
	private int progressBarVisibility = View.INVISIBLE;
	private int secondProgressBarVisibility = View.GONE;

	private boolean animating = false;

	private int progress = 0;

	/**
	 * Only the progress views change; buttonsVisibility and backButtonVisibility are left alone.
	 */
	void setAllVisibility(int visibility) {
		progressTextVisibility = visibility;
		progressBarVisibility = visibility;
		secondProgressBarVisibility = visibility;
		remainSizeVisibility = visibility;
		totalSizeVisibility = visibility;
	}

	void hideAll() {
		setAllVisibility(View.INVISIBLE);
		// Overrides the INVISIBLE just set, so the second bar takes no layout space.
		secondProgressBarVisibility = View.GONE;
	}

	void showContent() {
		setAllVisibility(View.VISIBLE);
		// Showing content ends any loading animation.
		animating = false;
		secondProgressBarVisibility = View.GONE;
		// The total size stays INVISIBLE so the layout keeps its space when progress returns.
		totalSizeVisibility = View.INVISIBLE;
	}

	void showLoading() {
		setAllVisibility(View.INVISIBLE);
		// Only the main progress bar shows, with animating on, while the texts and sizes stay
		// hidden.
		progressBarVisibility = View.VISIBLE;
		// Here the second progress bar stays INVISIBLE, unlike hideAll and showContent, where it is
		// GONE.
		animating = true;
	}

	void setButtonsVisibility(int visibility) {
		this.buttonsVisibility = visibility;
		// clickable is the inverse of button visibility: VISIBLE gives false, while GONE or
		// INVISIBLE gives true.
		this.clickable = visibility != View.VISIBLE;
	}

	int getProgress() {
		return progress;
	}

	boolean isClickable() {
		return clickable;
	}

	int getProgressTextVisibility() {
		return progressTextVisibility;
	}

	void setBackButtonVisibility(int visibility) {
		this.backButtonVisibility = visibility;
	}

	int getTotalSizeVisibility() {
		return totalSizeVisibility;
	}

	int getButtonsVisibility() {
		return buttonsVisibility;
	}

	int getRemainSizeVisibility() {
		return remainSizeVisibility;
	}

	int getBackButtonVisibility() {
		return backButtonVisibility;
	}

	int getProgressBarVisibility() {
		return progressBarVisibility;
	}

	void setAnimating(boolean animating) {
		this.animating = animating;
	}

	boolean isAnimating() {
		return animating;
	}

	int getSecondProgressBarVisibility() {
		return secondProgressBarVisibility;
	}

	void setSecondProgressBarVisibility(int visibility) {
		this.secondProgressBarVisibility = visibility;
	}

	void setProgressValue(int progress) {
		// The value is stored as given, with no range check.
		this.progress = progress;
	}
}
