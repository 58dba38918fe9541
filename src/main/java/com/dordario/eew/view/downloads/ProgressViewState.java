package com.dordario.eew.view.downloads;

import android.view.View;

class ProgressViewState {
	private boolean visible = false;
	private int emptyVisibility = View.GONE;
	private int visibility = View.VISIBLE;

	private int textVisibility = View.INVISIBLE;
	private int barVisibility = View.INVISIBLE;
	private int iconVisibility = View.INVISIBLE;
	private int imageVisibility = View.INVISIBLE;
	private int buttonVisibility = View.GONE;

	private boolean animating = false;

	private int progress = 0;

	/**
	 * Only the child views change; visibility and emptyVisibility are left alone.
	 */
	void setAllVisibility(int visibility) {
		textVisibility = visibility;
		imageVisibility = visibility;
		buttonVisibility = visibility;
		iconVisibility = visibility;
		barVisibility = visibility;
	}

	void hideAll() {
		setAllVisibility(View.INVISIBLE);
		// GONE takes no layout space, whereas INVISIBLE still reserves it.
		buttonVisibility = View.GONE;
	}

	void showContent() {
		setAllVisibility(View.VISIBLE);
		animating = false;
		buttonVisibility = View.GONE;
		// The bar stays INVISIBLE so the layout keeps its space when progress returns.
		barVisibility = View.INVISIBLE;
	}

	void showLoading() {
		setAllVisibility(View.INVISIBLE);
		imageVisibility = View.VISIBLE;
		// Here the button stays INVISIBLE, unlike hideAll and showContent, where it is GONE.
		animating = true;
	}

	void setVisibility(int visibility) {
		this.visibility = visibility;
		this.visible = visibility != View.VISIBLE;
	}

	int getProgress() {
		return progress;
	}

	boolean isVisible() {
		return visible;
	}

	int getTextVisibility() {
		return textVisibility;
	}

	void setEmptyVisibility(int emptyVisibility) {
		this.emptyVisibility = emptyVisibility;
	}

	int getBarVisibility() {
		return barVisibility;
	}

	int getVisibility() {
		return visibility;
	}

	int getIconVisibility() {
		return iconVisibility;
	}

	int getEmptyVisibility() {
		return emptyVisibility;
	}

	int getImageVisibility() {
		return imageVisibility;
	}

	void setAnimating(boolean animating) {
		this.animating = animating;
	}

	boolean isAnimating() {
		return animating;
	}

	int getButtonVisibility() {
		return buttonVisibility;
	}

	void setButtonVisibility(int visibility) {
		this.buttonVisibility = visibility;
	}

	void setProgressValue(int progress) {
		this.progress = progress;
	}
}
