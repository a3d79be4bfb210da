// Stand-in for SmartRefreshLayout 1.0.x on SwipeRefreshLayout: pull to refresh, and load-more when its RecyclerView is scrolled to the end.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;

public class SmartRefreshLayout extends SwipeRefreshLayout implements RefreshLayout {
    private OnLoadmoreListener mLoadmoreListener;
    private boolean mLoadmoreFinished;
    private boolean mLoading;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child instanceof RecyclerView) {
            ((RecyclerView) child).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView rv, int dx, int dy) {
                    if (dy > 0 && !rv.canScrollVertically(1)) loadmore();
                }
            });
        }
    }

    private void loadmore() {
        if (mLoadmoreListener == null || mLoadmoreFinished || mLoading || isRefreshing()) return;
        mLoading = true;
        mLoadmoreListener.onLoadmore(this);
    }

    /** Fully qualified: SwipeRefreshLayout has a nested type of the same name. */
    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        super.setOnRefreshListener(() -> listener.onRefresh(this));
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
    }

    @Override
    public void finishRefresh() {
        setRefreshing(false);
    }

    @Override
    public void finishLoadmore() {
        mLoading = false;
    }

    @Override
    public void finishLoadmore(boolean success) {
        // The success flag is ignored in this stub. SmartRefreshLayout uses it to show a failed
        // load on its footer when it is false.
        mLoading = false;
    }

    @Override
    public void finishLoadmore(int delayed) {
        postDelayed(() -> mLoading = false, delayed);
    }

    /** True when there is nothing more to load: load-more stops firing. */
    @Override
    public void setLoadmoreFinished(boolean finished) {
        mLoadmoreFinished = finished;
    }
}
