package com.dravibex.iwop.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravibex.iwop.R;

/**
 * Main title bar: a centred title and nothing else. The host changes its height through the
 * layout params.
 */
public class TitlePrimary extends FrameLayout {
    private TextView mTvTitle;

    public TitlePrimary(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_title_primary, this);
        mTvTitle = findViewById(R.id.tv_title_bar_title);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTvTitle.setText(resId);
    }
}
