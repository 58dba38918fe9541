/*
 * Vertical list for the download cards that adds even spacing between items and turns off change
 * animations.
 */
package com.dordario.eew.view.downloads;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.View;

import com.dordario.eew.util.AppUtils;

@SuppressWarnings({"WeakerAccess", "UnnecessaryLocalVariable"})
public class DownloadRecyclerView extends RecyclerView
{
	public DownloadRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}
	
	private void setup(Context context)
	{
		setLayoutManager(new LinearLayoutManager(context));
		// 5dp is converted to pixels once here and used for every item offset.
		addItemDecoration(new SpacingDecoration(AppUtils.dpToPx(context, 5)));
		// The cast holds for RecyclerView's default animator. With change animations off, a card
		// is not cross-faded each time it is notified as changed.
		SimpleItemAnimator itemAnimator = (SimpleItemAnimator) getItemAnimator();
		itemAnimator.setSupportsChangeAnimations(false);
	}
	
	private class SpacingDecoration extends ItemDecoration
	{
		private int spacing;
		
		public SpacingDecoration(int spacing)
		{
			this.spacing = spacing;
		}
		
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state)
		{
			int itemPosition = parent.getChildLayoutPosition(view);
			outRect.right = 0;
			outRect.bottom = spacing;
			// Only the first item gets top spacing, so each gap between two items is one spacing,
			// not two.
			if(itemPosition == 0)
			{
				outRect.top = spacing;
			}
			outRect.left = 0;
		}
	}
}
