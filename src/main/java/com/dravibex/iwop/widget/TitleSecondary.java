/*
 * A title bar inflated from layout_title_secondary with a back button, a title, a right-hand text
 * item that can swap with a progress spinner, and a bottom line. Back and right-item taps go to
 * listeners and are ignored while none is set. setFit() works as in TitlePageWithNotify, using top
 * padding as the applied flag. The listener interfaces defined here are also used by
 * TitlePageWithNotify.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.DifWindowUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

public class TitleSecondary extends FrameLayout {
    private OnMenuItemClickPwListener mListener;
    private OnMenuImgClickPwListener mImgListener;
    private View mProgress, mViewBottomLine;
    private TextView mTVRight;
    private OnNavigationBtnClickListener mNavigationClickListener;
    private int mOriginHeight;
    private View mIvBack;

    public TitleSecondary(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_title_secondary, this);

        // Layout params are normally still null while the view is constructed from XML, so the
        // null branch is the usual log.
        if (getLayoutParams() != null) {
            Logger.i(1, "height:" + getLayoutParams().height);
        } else {
            Logger.i(1, "layoutParams null");
        }

        mProgress = findViewById(R.id.progress_bar);
        mViewBottomLine = findViewById(R.id.view_title_bottom_line);

        mIvBack = findViewById(R.id.f_layout_back);
        mIvBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationClickListener != null) {
                    mNavigationClickListener.onNavigationClick(v);
                }
            }
        });

        mTVRight = findViewById(R.id.tv_right);
        // setItemEnable(false) disables this view, so taps no longer reach the listener.
        mTVRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });
    }

    public void setTitle(String title) {
        if (title != null) {
            TextView tvTitle = findViewById(R.id.tv_title_bar_title);
            tvTitle.setText(title);
        }
    }

    /**
     * A null text leaves the item as it was. Non-null text also makes the item visible.
     */
    public void setItemText(String itemText) {
        if (itemText != null) {
            mTVRight.setVisibility(View.VISIBLE);
            mTVRight.setText(itemText);
        }
    }

    public void setItemImg(int res) {
    }

    public void setItemEnable(boolean isEnabled) {
        mTVRight.setEnabled(isEnabled);
    }

    public boolean isItemEnabled() {
        return mTVRight.isEnabled();
    }

    /**
     * The spinner and the right item are never visible together. Passing false shows the right
     * item even if no text was ever set.
     */
    public void setProgress(boolean isProgressing) {
        if (isProgressing) {
            mProgress.setVisibility(View.VISIBLE);
            mTVRight.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            mTVRight.setVisibility(View.VISIBLE);
        }
    }

    public void disableBottomLine() {
        mViewBottomLine.setVisibility(View.GONE);
    }

    public void disableBg() {
        findViewById(R.id.title_root).setBackgroundColor(Color.TRANSPARENT);
    }


    public void setOnItemClickListener(OnMenuItemClickPwListener listener) {
        mListener = listener;
    }

    public void setOnMenuImgClickPwListener(OnMenuImgClickPwListener listener) {
        mImgListener = listener;
    }

    public void setOnNavigationBtnClickListener(OnNavigationBtnClickListener listener) {
        mNavigationClickListener = listener;
    }

    /**
     * Nothing here shows the back button again after this call.
     */
    public void disableNavigationBackBtn() {
        mIvBack.setVisibility(GONE);
    }

    /**
     * For example, a 48 px bar with a 24 px status bar becomes 72 px with 24 px top padding, and
     * setFit(false) returns it to 48 px. Layout params must already exist, or lp.height throws.
     */
    public void setFit(boolean isFit) {
        int statusBarHeight = DifWindowUtils.getStatusBarHeight(getContext().getApplicationContext());
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (isFit) {
            if (getPaddingTop() == 0) {
                mOriginHeight = lp.height;
                lp.height += statusBarHeight;
                setLayoutParams(lp);
                setPadding(0, statusBarHeight, 0, 0);
            }
        } else {
            if (getPaddingTop() != 0) {
                lp.height = mOriginHeight;
                setLayoutParams(lp);
                setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Receives taps on the right text item.
     */
    public interface OnMenuItemClickPwListener {
        void onClick(View v);
    }

    public interface OnMenuImgClickPwListener {
        void onClick(View v);
    }

    /**
     * Receives taps on the back button area, and is also used by TitlePageWithNotify.
     */
    public interface OnNavigationBtnClickListener {
        void onNavigationClick(View v);
    }


}
