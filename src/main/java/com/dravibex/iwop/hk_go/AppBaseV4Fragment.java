/*
 * Gives subclasses a fixed setup order for their view and routes handler messages and hide/show
 * changes into abstract hooks. Every time the view is rebuilt, all four setup hooks run again, so
 * they must cope with repeated calls on the same fragment instance.
 */
package com.dravibex.iwop.hk_go;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the support fragments. onCreateView inflates getLayoutId() into mView and then runs
 * initArguments, initVar, initView and loadData in that order. mHandler delivers to handleMessage.
 */
public abstract class AppBaseV4Fragment extends Fragment {

    protected View mView;
    protected Context mContext;
    /**
     * The handler is created with the fragment, on the thread that constructs it, and that thread
     * needs a Looper. Every message is consumed and passed to handleMessage.
     */
    protected Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            AppBaseV4Fragment.this.handleMessage(msg);
            return true;
        }
    });

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutId(), container, false);
        initArguments(savedInstanceState);
        // mContext is set in onAttach, which the framework runs before onCreateView, so it is
        // non-null here.
        initVar(mContext);
        initView(savedInstanceState);
        loadData();
        return mView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only show and hide done through a FragmentTransaction arrive here. hidden = true becomes
        // isVisible = false.
        onVisibilityChange(!hidden);
    }

    protected abstract int getLayoutId();

    protected abstract void onVisibilityChange(boolean isVisible);

    protected abstract void initArguments(Bundle savedInstanceState);

    protected abstract void initVar(Context context);

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void loadData();

    public abstract void handleMessage(Message msg);
}
