// Stand-in for the general library's DifBaseActivity: onCreate runs initVar, initView, initListener, loadData; messages come through a WeakHandler.
package com.generallibrary.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.generallibrary.utils.WeakHandler;

public abstract class DifBaseActivity extends AppCompatActivity implements WeakHandler.IHandler {
    public Context mContext;
    protected WeakHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHandler = new WeakHandler(this);
        initVar();
        initView();
        initListener();
        loadData();
    }

    protected abstract void initVar();

    protected abstract void initView();

    protected abstract void initListener();

    protected abstract void loadData();
}
