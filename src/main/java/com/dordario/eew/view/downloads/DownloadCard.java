/*
 * Holds the display data of one download card (label and color resources, description, chosen
 * action and 1-based position) together with its ProgressViewState, which applyStatus drives.
 */
package com.dordario.eew.view.downloads;

import android.view.View;

import com.dordario.eew.R;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
class DownloadCard
{
	private String description = "";
	private int colorRes = R.color.card1;
	private int textRes = R.string.card_first_download;
	private ProgressViewState holder;
	// -1 means no action is chosen. DownloadsFragment sets 0 for sounds and 1 for images, and a
	// frame tap passes state != -1 to the presenter.
	private int state = -1;
	// 1-based, so DownloadsFragment stores this card at index position - 1.
	private Integer position = 1;
	
	// holder must be set first. View.VISIBLE shows the buttons, resets state to -1 and hides the
	// back button; any other visibility keeps state.
	void applyStatus(int visibility)
	{
		holder.setButtonsVisibility(visibility);
		state = (visibility == View.VISIBLE) ? -1 : state;
		holder.setBackButtonVisibility((visibility == View.VISIBLE) ? View.GONE : View.VISIBLE);
	}
	
	int getState()
	{
		return state;
	}
	
	int getColorRes()
	{
		return colorRes;
	}
	
	int getTextRes()
	{
		return textRes;
	}
	
	String getDescription()
	{
		return description;
	}
	
	void setState(int state)
	{
		this.state = state;
	}
	
	Integer getPosition()
	{
		return position;
	}
	
	void setColorRes(int colorRes)
	{
		this.colorRes = colorRes;
	}
	
	void setDescription(String description)
	{
		this.description = description;
	}
	
	void setTextRes(int textRes)
	{
		this.textRes = textRes;
	}
	
	ProgressViewState getHolder()
	{
		return holder;
	}
	
	void setPosition(int position)
	{
		this.position = position;
	}
	
	void setHolder(ProgressViewState holder)
	{
		this.holder = holder;
	}
}
