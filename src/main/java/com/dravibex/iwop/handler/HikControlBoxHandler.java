/*
 * Manages a row of control buttons: the zoom button is tagged TAG_ZOOM and its clicks go to a
 * HikControllerBoxCallback when one is set. setBtnDisable, setBtnEnabled and setBtnSelected act on
 * one view found by tag, or on every direct child of the box when given TAG_ALL. Enabling and
 * disabling also recolour Button text, primary when enabled and secondary when disabled.
 */
package com.dravibex.iwop.handler;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

/**
 * 海康客户端窗口控制按钮对象
 */
public class HikControlBoxHandler {
	// 容器
	private LinearLayout mBox;
	/**
	 * Tags are matched by findViewWithTag using equals, so the Integer boxed from TAG_ZOOM in
	 * setTag matches a later lookup with 1.
	 */
	public static int TAG_ALL = 100;
	public static int TAG_ZOOM = 1;
	public static int TAG_SHARP = 0;

	public static HikControlBoxHandler create(LinearLayout box) {
		return new HikControlBoxHandler(box);
	}

	public HikControlBoxHandler(LinearLayout controlBox) {
		mBox = controlBox;
		View v = mBox.findViewById(R.id.btn_zoom);
		v.setTag(TAG_ZOOM);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is read at click time, so the callback may be set after construction.
				if (mHikControllerBoxCallback != null) {
					mHikControllerBoxCallback.onZoomClick(v);
				}
			}
		});
	}

	/**
	 * 设置button 禁用状态
	 *
	 * @param disableTag buttontag
	 */
	public void setBtnDisable(int disableTag) {
		if (disableTag == TAG_ALL) {
			// TAG_ALL covers direct children only, not views nested inside them.
			for (int i = 0; i < mBox.getChildCount(); i++) {
				View v = mBox.getChildAt(i);
				v.setEnabled(false);
				if (v instanceof Button) {
					((Button) v).setTextColor(ContextCompat.getColor(v.getContext(), R.color.text_secondary));
				}
			}
		} else {
			// The tag must belong to a view in the box, as the result is used without a check.
			View v = mBox.findViewWithTag(disableTag);
			v.setEnabled(false);
			if (v instanceof Button) {
				((Button) v).setTextColor(ContextCompat.getColor(v.getContext(), R.color.text_secondary));
			}
		}

	}

	/**
	 * 设置 button 可用状态
	 */
	public void setBtnEnabled(boolean enable, int tag) {
		// The colour is chosen once and applied to each affected Button.
		int color;
		if (enable) {
			color = ContextCompat.getColor(mBox.getContext(),
					R.color.textPrimary);
		} else {
			color = ContextCompat.getColor(mBox.getContext(),
					R.color.text_secondary);
		}
		if (tag == TAG_ALL) {
			for (int i = 0; i < mBox.getChildCount(); i++) {
				View v = mBox.getChildAt(i);
				v.setEnabled(enable);
				if (v instanceof Button) {
					((Button) v).setTextColor(color);
				}
			}
		} else {
			View v = mBox.findViewWithTag(tag);
			v.setEnabled(enable);
			if (v instanceof Button) {
				((Button) v).setTextColor(color);
			}
		}
	}

	/**
	 * 设置button选中状态
	 *
	 * @param selected 是否选中
	 * @param tag      tag
	 */
	public void setBtnSelected(boolean selected, int tag) {
		if (tag == TAG_ALL) {
			for (int i = 0; i < mBox.getChildCount(); i++) {
				View v = mBox.getChildAt(i);
				v.setSelected(selected);
			}
		} else {
			View v = mBox.findViewWithTag(tag);
			// An unknown tag is ignored here.
			if (v == null) {
				return;
			}
			Logger.i(1, "selected:" + v.isSelected());
			v.setSelected(selected);
			Logger.i(1, "selected:" + v.isSelected());

		}
	}

	// 海康控制栏回调
	private HikControllerBoxCallback mHikControllerBoxCallback;

	public void setHikControllerBoxCallback(HikControllerBoxCallback callback) {
		mHikControllerBoxCallback = callback;
	}

	public interface HikControllerBoxCallback {
		void onZoomClick(View v);

	}
}
