/*
 * Shows the notification list for one group, taken from the launching intent. It first shows
 * cached rows and then replaces them with a fresh list requested after a login handshake. The list
 * can be refreshed, paged, opened item by item, and marked read all at once. The presenter answers
 * every request through the inner callback, which fills one shared list, redraws the adapter and
 * closes the refresh or load-more animation. On load, the group and type are set as the result
 * with result code 1, so a caller that started the screen for a result gets them back.
 */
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

public class NotifyListActivity extends AppBaseActivity {
    private RecyclerView mRvList;
    private NotifyListAdapter0 mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    /**
     * The list given to the adapter in initView; refresh and the cache callback replace its
     * contents, and load-more appends to it. initVar creates it, and initView and the click
     * handlers dereference it.
     */
    private List<NotifyBean> mNotifyList;
    private NotifyPresenter mPresenter;
    /**
     * Group id from the intent, -1 when absent; sent to the presenter as an int for loading and as
     * a string for read-state calls.
     */
    private int mGroup;
    private String mGroupType;
    private String mTemplate;
    private TitleSecondary titleBar;

    /**
     * No template extra is put here, so mTemplate is null on this entry point.
     */
    public static void actionStart(Context context, int group, String groupType) {
        Intent intent = new Intent(context, NotifyListActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("groupType", groupType);
        context.startActivity(intent);
    }

    /**
     * The context is cast to Activity, so callers must pass an Activity; the template extra ends
     * up in the adapter.
     */
    public static void actionStartForResult(Context context, int group, String groupType, String template, int requestCode) {
        Intent intent = new Intent(context, NotifyListActivity.class);
        intent.putExtra("group", group);
        intent.putExtra("groupType", groupType);
        intent.putExtra("template", template);
        ((Activity)context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows on return, for example so that an item marked read (mState 0) before its
        // detail screen opened shows that state.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void initVar() {
        mPresenter = NotifyPresenter.create(mContext, new ViewCallback());
        mNotifyList = new ArrayList<>();
        mGroup = getIntent().getIntExtra("group", -1);
        mGroupType = getIntent().getStringExtra("groupType");
        mTemplate = getIntent().getStringExtra("template");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_notify_list);
        titleBar = initTitleSecondary("通知列表");
        titleBar.setItemEnable(true);
        titleBar.setItemText("全部已读");
        titleBar.setOnItemClickListener((v) -> {
            // Does nothing on an empty list. The sort must come first because the first element's
            // message id is sent to the presenter both to mark the group read and to update the
            // items' state.
            if (mNotifyList.size() > 0) {
                Collections.sort(mNotifyList);
                mPresenter.setNotifyAllRead(String.valueOf(mGroup), mNotifyList.get(0).mMsgId);
                mPresenter.checkNotifyState(mNotifyList, String.valueOf(mGroup), mNotifyList.get(0).mMsgId);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }

        });
        mRvList = initRvSimple();
        mAdapter = new NotifyListAdapter0(mContext, mNotifyList, mTemplate);
        mRvList.setAdapter(mAdapter);
        // detailCommand indexes into the item's articles. The item is marked read locally and
        // through the presenter before navigating.
        mAdapter.setOnItemClickListener((v, position, detailCommand) -> {
            NotifyBean notifyBean = mNotifyList.get(position);
            NotifyBean.ArticlesBean articlesBean = notifyBean.mArticles.get(detailCommand);
            NotifyExtraBean notifyExtraBean = new NotifyExtraBean(notifyBean.mGroup, notifyBean.mGroupName, articlesBean.mUrl, notifyBean.mMsgId, notifyBean.mTenantId);
            mNotifyList.get(position).mState = 0;
            mPresenter.setNotifyRead(String.valueOf(mGroup), mNotifyList.get(position).mMsgId);
            // An article with an empty or null URL opens the native detail screen with the article
            // index; one with a URL opens the page screen.
            if (TextUtils.isEmpty(articlesBean.mUrl)) {
                NoticeDetailsActivity.actionStart(mContext, notifyExtraBean, detailCommand);
            } else {
                PageActivity.Companion.actionStartNotify(mContext, notifyExtraBean);
            }

        });
        mRefreshLayout = findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener((refreshlayout) -> {
            loadNotifyList();
        });
        // The last item's message id is the paging cursor. An empty list has none, and a null
        // cursor asks for the newest page.
        mRefreshLayout.setOnLoadmoreListener((refreshlayout) -> {
            String lastId = mNotifyList.isEmpty() ? null : mNotifyList.get(mNotifyList.size() - 1).mMsgId;
            Logger.i(1, "lastId:" + lastId);
            mPresenter.loadMoreNotifyList(mGroup, mGroupType, lastId);
        });
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void loadData() {
        // The result is set at load time, so it holds however the screen is closed later.
        Intent intent = new Intent();
        intent.putExtra("group", mGroup);
        intent.putExtra("groupType", mGroupType);
        setResult(1, intent);
        AppSettingManager.getInstance().setNotifyDotShow(false);
        // Cached rows come first; onCachedNotifyListGet then triggers the network request.
        mPresenter.loadNotifyListFromDb(mGroup, mGroupType);
    }

    @Override
    public void handleMessage(Message msg) {
    }

    /**
     * Both a successful handshake and the offline case request the list. Only a failed session
     * skips it, asking for login and ending the refresh animation itself.
     */
    private void loadNotifyList() {
        handShakeWithLogin(new HandShakeHandler.shakeResultCallback2() {
            @Override
            protected void onSuccess() {
                mPresenter.getNotifyList(mGroup, mGroupType);
            }

            @Override
            protected void onOffLine() {
                mPresenter.getNotifyList(mGroup, mGroupType);
            }

            @Override
            protected void onSessionFailed() {
                showNeedLoginDialog();
                mRefreshLayout.finishRefresh();
            }
        });
    }

    private class ViewCallback implements NotifyPresenter.ViewCallback {

        @Override
        public void onCachedGroupGet(List<NotifyGroupBean> notifyGroups) {
        }

        @Override
        public void onCachedNotifyListGet(List<NotifyBean> notifyList) {
            // Contents are replaced in place instead of reassigning the field; no redraw happens
            // here.
            mNotifyList.clear();
            mNotifyList.addAll(notifyList);
            loadNotifyList();
        }

        @Override
        public void onCachedNotifyListUpdate(List<NotifyBean> notifyList) {
        }

        @Override
        public void onGroupGet(List<NotifyGroupBean> notifyGroups) {
        }

        @Override
        public void onNotifyListGet(List<NotifyBean> notifyList) {
            // A full refresh resets paging: setLoadmoreFinished(false) re-enables load-more after
            // an earlier empty page turned it off.
            mRefreshLayout.finishRefresh();
            mNotifyList.clear();
            mNotifyList.addAll(notifyList);
            mAdapter.notifyDataSetChanged();
            mRefreshLayout.setLoadmoreFinished(false);
        }

        @Override
        public void onLoadMoreNotifyList(List<NotifyBean> notifyList, boolean success) {
            // A null list closes load-more with the given success flag. An empty page marks the
            // end, so no further load-more is offered. Otherwise the animation closes after a 100
            // ms delay, and the page is appended after the existing rows and redrawn.
            if (notifyList == null) {
                mRefreshLayout.finishLoadmore(success);
            } else if (notifyList.size() == 0) {
                mRefreshLayout.setLoadmoreFinished(true);
                mRefreshLayout.finishLoadmore();
            } else {
                mRefreshLayout.finishLoadmore(100);
                mNotifyList.addAll(notifyList);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFinishRefresh() {
            mRefreshLayout.finishRefresh();
        }

        @Override
        public void onFinishLoadMore() {
        }

        @Override
        public void onSetLoadMoreFinish(boolean finish) {
        }
    }
}
