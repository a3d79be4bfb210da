/*
 * Binds to a guide-bar layout, finding the dot container and two sort-toggle frames by id, and
 * forwards toggle clicks to a GuidBoxCallback. setSelectIndex highlights one dot, and setSortState
 * swaps the toggle icons and hides the dots in grid mode. The callback can be set after
 * construction because the listeners read the field at click time.
 */
package com.dravibex.iwop.handler;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravibex.iwop.R;

/**
 * 引导栏交互对象
 */
public class GuidBoxHandler {
	// 容器
	private LinearLayout mGuidBar;
	// 引导点容器
	private LinearLayout mDotBox;
	// 窗口切换图标
	private FrameLayout mFLayoutSortGrid;
	private FrameLayout mFLayoutSortLine;

	public static GuidBoxHandler create(LinearLayout box) {
		return new GuidBoxHandler(box);
	}

	public GuidBoxHandler(LinearLayout guidBar) {
		mGuidBar = guidBar;
		// The bar must contain these three ids, since the toggle frames are used right away to
		// attach listeners.
		mDotBox = (LinearLayout) guidBar.findViewById(R.id.l_layout_guid_box);
		mFLayoutSortGrid = (FrameLayout) guidBar.findViewById(R.id.f_layout_sort_grid);
		mFLayoutSortGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A click before setGuidBoxCallback is ignored.
				if (mGuidBoxCallback != null) {
					mGuidBoxCallback.onSortGridClick(v);
				}
			}
		});
		mFLayoutSortLine = (FrameLayout) guidBar.findViewById(R.id.f_layout_sort_line);
		mFLayoutSortLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mGuidBoxCallback != null) {
					mGuidBoxCallback.onSortLineClick(v);
				}
			}
		});
	}

	// 引导栏回调
	private GuidBoxCallback mGuidBoxCallback;

	public void setGuidBoxCallback(GuidBoxCallback callback) {
		mGuidBoxCallback = callback;
	}

	public interface GuidBoxCallback {
		void onSortGridClick(View v);

		void onSortLineClick(View v);

	}
	public void setSelectIndex(int index) {
		if(mDotBox ==null ){
			return;
		}
		// Every dot is reset; an index outside the child range, e.g. -1, leaves all dots normal.
		for (int i = 0; i < mDotBox.getChildCount(); i++) {
			if (i == index)
				mDotBox.getChildAt(i).setBackgroundResource(R.drawable.shape_guid_dot_selected);
			else
				mDotBox.getChildAt(i).setBackgroundResource(R.drawable.shape_guid_dot_normal);
		}
	}

	/**
	 * 显示
	 */
	private void show() {
		mDotBox.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏
	 */
	private void hide() {
		// INVISIBLE keeps the dots' space in the layout, so the bar does not shift.
		mDotBox.setVisibility(View.INVISIBLE);
	}

	/**
	 * 设置 排序状态
	 *
	 * @param type 0 默认 1 grid
	 */
	public void setSortState(int type) {
		// Any type other than 1 counts as the default; each frame's first child must be an
		// ImageView for the casts.
		if (type == 1) {
			//显示排列图标
			hide();
			((ImageView) mFLayoutSortGrid.getChildAt(0)).setImageResource(R.drawable.ic_window_sort_grid_on);
			((ImageView) mFLayoutSortLine.getChildAt(0)).setImageResource(R.drawable.ic_window_sort_line);
		} else {
			//显示指示点
			show();
			((ImageView) mFLayoutSortGrid.getChildAt(0)).setImageResource(R.drawable.ic_window_sort_grid);
			((ImageView) mFLayoutSortLine.getChildAt(0)).setImageResource(R.drawable.ic_window_sort_line_on);
		}
	}
}
