/*
 * A title bar inflated from layout_title_notify with a back button, a clickable item area, a
 * numeric badge and a bottom line. Taps on the back button and item area go to listeners typed by
 * TitleSecondary's interfaces, and are ignored while none is set. setFit() grows the bar by the
 * status bar height and pads its top, so its contents sit below the status bar; setFit(false)
 * undoes this.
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

public class TitlePageWithNotify extends FrameLayout {
    private TitleSecondary.OnMenuItemClickPwListener mListener;
    private View mViewBottomLine;
    private TextView mTvBadge;
    private FrameLayout mFlayoutItem;
    private TitleSecondary.OnNavigationBtnClickListener mNavigationClickListener;
    /**
     * Holds the height saved before setFit(true) enlarged the bar, so setFit(false) can restore
     * it.
     */
    private int mOriginHeight;

    public TitlePageWithNotify(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_title_notify, this);

        // During construction from XML the parent has not yet assigned layout params, so this
        // normally logs the null branch.
        if (getLayoutParams() != null) {
            Logger.i(1, "height:" + getLayoutParams().height);
        } else {
            Logger.i(1, "layoutParams null");
        }

        mViewBottomLine = findViewById(R.id.view_title_bottom_line);

        findViewById(R.id.f_layout_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNavigationClickListener != null) {
                    mNavigationClickListener.onNavigationClick(v);
                }
            }
        });

        mFlayoutItem = findViewById(R.id.f_layout_title_item);
        mFlayoutItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick(v);
                }
            }
        });

        mTvBadge = findViewById(R.id.tv_notify_badge);

    }

    public void setTitle(String title) {
        if (title != null) {
            TextView tvTitle = findViewById(R.id.tv_title_bar_title);
            tvTitle.setText(title);
        }
    }

    /**
     * The text is set even when hidden. 0 or a negative count hides the badge, and for example 3
     * shows "3".
     */
    public void setBadge(int badge) {
        mTvBadge.setText(String.valueOf(badge));

        if (badge <= 0) {
            mTvBadge.setVisibility(GONE);
        } else {
            mTvBadge.setVisibility(VISIBLE);
        }
    }

    public void disableBottomLine() {
        mViewBottomLine.setVisibility(View.GONE);
    }

    public void disableBg() {
        findViewById(R.id.title_root).setBackgroundColor(Color.TRANSPARENT);
    }


    public void setOnItemClickListener(TitleSecondary.OnMenuItemClickPwListener listener) {
        mListener = listener;
    }

    public void setOnNavigationBtnClickListener(TitleSecondary.OnNavigationBtnClickListener listener) {
        mNavigationClickListener = listener;
    }

    /**
     * A non-zero top padding marks the fit as applied, so repeated calls in the same direction
     * change nothing. For example, a 48 px bar with a 24 px status bar becomes 72 px with 24 px
     * top padding, and setFit(false) restores 48 px with no padding. Layout params must exist
     * before the call, or lp.height throws.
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
            // Restores the height saved by setFit(true). A top padding set elsewhere would also
            // take this branch.
            if (getPaddingTop() != 0) {
                lp.height = mOriginHeight;
                setLayoutParams(lp);
                setPadding(0, 0, 0, 0);
            }
        }
    }
}
