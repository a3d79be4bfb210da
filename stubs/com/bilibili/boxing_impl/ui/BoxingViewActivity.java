// Stand-in for the Boxing image viewer UI: pages through the given images; closing answers RESULT_OK with the caller's extras.
package com.bilibili.boxing_impl.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.BoxingMediaLoader;
import com.bilibili.boxing.loader.IBoxingCallback;
import com.bilibili.boxing.model.entity.BaseMedia;

import java.util.ArrayList;

public class BoxingViewActivity extends Activity {
    private ArrayList<BaseMedia> mMedias;
    private TextView mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        mMedias = getIntent().getParcelableArrayListExtra(Boxing.EXTRA_SELECTED_MEDIA);
        if (mMedias == null) mMedias = new ArrayList<>();

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new ImagePager());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        mIndex = new TextView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        root.addView(mIndex, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        int pos = getIntent().getIntExtra(Boxing.EXTRA_START_POS, 0);
        pager.setCurrentItem(pos);
        showIndex(pager.getCurrentItem());
    }

    private void showIndex(int position) {
        mIndex.setText(mMedias.isEmpty() ? "" : (position + 1) + "/" + mMedias.size());
    }

    private class ImagePager extends PagerAdapter {
        private final IBoxingCallback mCallback = new IBoxingCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(Throwable t) {
                mIndex.setText("图片加载失败");
            }
        };

        @Override
        public int getCount() {
            return mMedias.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView iv = new ImageView(container.getContext());
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setOnClickListener(v -> finish());
            container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int w = getResources().getDisplayMetrics().widthPixels;
            int h = getResources().getDisplayMetrics().heightPixels;
            BoxingMediaLoader.getInstance().displayRaw(iv, mMedias.get(position).getPath(), w, h, mCallback);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
