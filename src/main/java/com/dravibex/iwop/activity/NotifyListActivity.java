package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.adapter.NotifyListAdapter0;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyPresenter;
import com.dravibex.iwop.widget.TitleSecondary;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the notifications of one group. The list is filled from the local cache first, then
 * refreshed from the server, and pull-up loads older items after the last one shown.
 */
public class NotifyListActivity extends AppBaseActivity {
    private RecyclerView mRvList;
    private NotifyListAdapter0 mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private List<NotifyBean> mNotifyList;
    private NotifyPresenter mPresenter;
    private int mGroup;
    private String mGroupType;
    private String mTemplate;
    private TitleSecondary titleBar;

    public NotifyListActivity() {
    }

    /**
     * getIntExtra falls back to -1 when "group" is missing, so callers should always pass it.
     */
    public static void actionStart(Context context, int group, String groupType) {
        Intent intent = new Intent(context, NotifyListActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("groupType", groupType);
        context.startActivity(intent);
    }

    /**
     * context is cast to Activity, so a non-Activity context throws ClassCastException. The
     * "template" extra is handed to the adapter.
     */
    public static void actionStartForResult(Context context, int group, String groupType, String template, int requestCode) {
        Intent intent = new Intent(context, NotifyListActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("groupType", groupType);
        intent.putExtra("template", template);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    /**
     * Redraws on return so that items marked read by the item click (mState = 0) show their new
     * state.
     */
    protected void onResume() {
        super.onResume();
        if (this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        }

    }

    protected void initVar() {
        this.mPresenter = NotifyPresenter.create(this.mContext, new ViewCallback());
        this.mNotifyList = new ArrayList<>();
        this.mGroup = this.getIntent().getIntExtra("group", -1);
        this.mGroupType = this.getIntent().getStringExtra("groupType");
        this.mTemplate = this.getIntent().getStringExtra("template");
    }

    protected void initView() {
        this.setContentView(R.layout.activity_notify_list);
        this.titleBar = this.initTitleSecondary("通知列表");
        this.titleBar.setItemEnable(true);
        this.titleBar.setItemText("全部已读");
        this.titleBar.setOnItemClickListener((v) -> {
            // Sorts the shared list in place by NotifyBean's natural order, so index 0 supplies
            // the id sent as the all-read marker. The adapter then shows the sorted order.
            if (this.mNotifyList.size() > 0) {
                Collections.sort(this.mNotifyList);
                this.mPresenter.setNotifyAllRead(String.valueOf(this.mGroup), this.mNotifyList.get(0).mMsgId);
                this.mPresenter.checkNotifyState(this.mNotifyList, String.valueOf(this.mGroup), this.mNotifyList.get(0).mMsgId);
                if (this.mAdapter != null) {
                    this.mAdapter.notifyDataSetChanged();
                }
            }

        });
        this.mRvList = this.initRvSimple();
        this.mAdapter = new NotifyListAdapter0(this.mContext, this.mNotifyList, this.mTemplate);
        this.mRvList.setAdapter(this.mAdapter);
        // detailCommand selects the entry in the item's mArticles and is passed on to the detail
        // screen.
        this.mAdapter.setOnItemClickListener((v, position, detailCommand) -> {
            NotifyBean notifyBean = this.mNotifyList.get(position);
            NotifyBean.ArticlesBean articlesBean = notifyBean.mArticles.get(detailCommand);
            NotifyExtraBean notifyExtraBean = new NotifyExtraBean(notifyBean.mGroup, notifyBean.mGroupName, articlesBean.mUrl, notifyBean.mMsgId, notifyBean.mTenantId);
            // Marked read locally as well as on the server, so the row looks read without a
            // reload.
            this.mNotifyList.get(position).mState = 0;
            this.mPresenter.setNotifyRead(String.valueOf(this.mGroup), this.mNotifyList.get(position).mMsgId);
            // An article with an empty URL opens the native detail screen. Any other URL opens in
            // PageActivity.
            if (TextUtils.isEmpty(articlesBean.mUrl)) {
                NoticeDetailsActivity.actionStart(this.mContext, notifyExtraBean, detailCommand);
            } else {
                PageActivity.Companion.actionStartNotify(this.mContext, notifyExtraBean);
            }

        });
        this.mRefreshLayout = (SmartRefreshLayout)this.findViewById(R.id.refresh_layout);
        this.mRefreshLayout.setOnRefreshListener((refreshlayout) -> {
            this.loadNotifyList();
        });
        // The last item's message id is the paging cursor. An empty list has none, and a null
        // cursor asks for the newest page.
        this.mRefreshLayout.setOnLoadmoreListener((refreshlayout) -> {
            String lastId = this.mNotifyList.isEmpty() ? null : this.mNotifyList.get(this.mNotifyList.size() - 1).mMsgId;
            Logger.i(1, "lastId:" + lastId);
            this.mPresenter.loadMoreNotifyList(this.mGroup, this.mGroupType, lastId);
        });
    }

    protected void initListener() {
    }

    /**
     * The result (code 1, group and groupType) is set before loading, so the caller gets it
     * however this screen closes.
     */
    protected void loadData() {
        Intent intent = new Intent();
        intent.putExtra("group", this.mGroup);
        intent.putExtra("groupType", this.mGroupType);
        this.setResult(1, intent);
        AppSettingManager.getInstance().setNotifyDotShow(false);
        // Cached items arrive in onCachedNotifyListGet, which then starts the network refresh.
        this.mPresenter.loadNotifyListFromDb(this.mGroup, this.mGroupType);
    }

    public void handleMessage(Message msg) {
    }

    /**
     * Offline falls back to the same fetch as success. Only a session failure skips it, so that
     * branch must stop the refresh spinner itself.
     */
    private void loadNotifyList() {
        this.handShakeWithLogin(new HandShakeHandler.shakeResultCallback2() {
            protected void onSuccess() {
                NotifyListActivity.this.mPresenter.getNotifyList(NotifyListActivity.this.mGroup, NotifyListActivity.this.mGroupType);
            }

            protected void onOffLine() {
                NotifyListActivity.this.mPresenter.getNotifyList(NotifyListActivity.this.mGroup, NotifyListActivity.this.mGroupType);
            }

            protected void onSessionFailed() {
                NotifyListActivity.this.showNeedLoginDialog();
                NotifyListActivity.this.mRefreshLayout.finishRefresh();
            }
        });
    }

    private class ViewCallback implements NotifyPresenter.ViewCallback {
        private ViewCallback() {
        }

        public void onCachedGroupGet(List<NotifyGroupBean> notifyGroups) {
        }

        /**
         * Fills the list from the cache without notifying the adapter. loadNotifyList then
         * replaces the items and notifies in onNotifyListGet.
         */
        public void onCachedNotifyListGet(List<NotifyBean> notifyList) {
            NotifyListActivity.this.mNotifyList.clear();
            NotifyListActivity.this.mNotifyList.addAll(notifyList);
            NotifyListActivity.this.loadNotifyList();
        }

        public void onCachedNotifyListUpdate(List<NotifyBean> mNotifyListLoadMore) {
        }

        public void onGroupGet(List<NotifyGroupBean> notifyGroups) {
        }

        /**
         * A full refresh replaces the items and turns load-more back on, in case an earlier empty
         * page turned it off.
         */
        public void onNotifyListGet(List<NotifyBean> notifyList) {
            NotifyListActivity.this.mRefreshLayout.finishRefresh();
            NotifyListActivity.this.mNotifyList.clear();
            NotifyListActivity.this.mNotifyList.addAll(notifyList);
            NotifyListActivity.this.mAdapter.notifyDataSetChanged();
            NotifyListActivity.this.mRefreshLayout.setLoadmoreFinished(false);
        }

        /**
         * null means the request ended without data, and success is passed through. An empty list
         * means no older pages, so load-more is disabled. Otherwise the page is appended.
         */
        public void onLoadMoreNotifyList(List<NotifyBean> notifyList, boolean success) {
            if (notifyList == null) {
                NotifyListActivity.this.mRefreshLayout.finishLoadmore(success);
            } else if (notifyList.size() == 0) {
                NotifyListActivity.this.mRefreshLayout.setLoadmoreFinished(true);
                NotifyListActivity.this.mRefreshLayout.finishLoadmore();
            } else {
                NotifyListActivity.this.mRefreshLayout.finishLoadmore(100);
                NotifyListActivity.this.mNotifyList.addAll(notifyList);
                NotifyListActivity.this.mAdapter.notifyDataSetChanged();
            }
        }

        public void onFinishRefresh() {
            NotifyListActivity.this.mRefreshLayout.finishRefresh();
        }

        public void onFinishLoadMore() {
        }

        public void onSetLoadMoreFinish(boolean finish) {
        }
    }
}
