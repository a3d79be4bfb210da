/*
 * Lists the available tenants and lets the user switch to one of them. initView builds the
 * presenter with a ViewCallback, sets up a plain RecyclerView and asks the presenter for the list.
 * The presenter answers through the callback, which fills the view with a TenantListAdapter.
 * Tapping a row shows a progress dialog and asks the presenter to change tenant. Success posts the
 * new tenant as a sticky EventBus event and finishes the screen; failure closes the dialog and
 * shows a toast asking the user to retry.
 */
package com.dravibex.iwop.activity.main;

import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.generallibrary.adapter.base_recycler.OnItemClickDifListener;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.adapter.TenantListAdapter;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.presenter.TenantSelectPresenter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TenantSelectActivity extends AppBaseActivity {

    TenantSelectPresenter mPresenter;
    private RecyclerView mRvList;

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sections_main_tenant_select);
        mPresenter = TenantSelectPresenter.create(new ViewCallback());
        initTitleSecondary("租户选择");
        // mRvList is assigned before the request on the next line, so the callback has a view to
        // attach the adapter to even if the presenter answers at once.
        mRvList = initRvSimple();
        mPresenter.getTenantsList(mContext);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    private class ViewCallback implements TenantSelectPresenter.TenantViewCallback {
        @Override
        public void onTenantListGet(final List<TenantBean> list) {
            Logger.i(1, "list:" + list.toString());

            TenantListAdapter adapter = new TenantListAdapter(mContext, list);
            // The click listener indexes the same final list the adapter was built from, so
            // position maps straight to the chosen TenantBean.
            adapter.setOnItemClickListener(new OnItemClickDifListener() {

                @Override
                public void onItemClick(View v, int position) {
                    showProgressDialog("切换租户中");
                    mPresenter.changeTenant(list.get(position));
                }
            });
            mRvList.setAdapter(adapter);
        }

        @Override
        public void onTenantListGetFailed(String msg) {

        }

        @Override
        public void onTenantChanged(String tenant) {
            closeProgressDialog();
            // 5: tenant-changed event type
            EventBus.getDefault().postSticky(new EventMsgSimple(5, tenant));
            finish();
        }

        @Override
        public void onTenantChangeFailed(int status, String msg) {
            closeProgressDialog();
            toastGo("切换租户失败,请重试");
        }
    }
}
