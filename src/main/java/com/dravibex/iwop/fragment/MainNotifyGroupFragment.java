/*
 * Shows the notification groups in a pull-to-refresh RecyclerView and opens NotifyListActivity for
 * the group that is tapped. loadData turns on the spinner and runs a login handshake; on success
 * the presenter refreshes the groups, offline it loads them with getNotifyGroup, and on session
 * failure the spinner just stops. The presenter returns data through the inner ViewCallback, which
 * refills mGroupList in place. The adapter holds that same list object, so the list must be
 * cleared and refilled rather than replaced, and initVar has to run before initView builds the
 * adapter. onResume asks for unread counts of the current groups and refreshes them again.
 */
package com.dravibex.iwop.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.generallibrary.adapter.base_recycler.OnItemClickDifListener;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NotifyListActivity;
import com.dravibex.iwop.adapter.NotifyGroupListAdapter;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.presenter.HandShakeHandler;
import com.dravibex.iwop.presenter.NotifyPresenter;

import java.util.ArrayList;
import java.util.List;

public class MainNotifyGroupFragment extends Fragment {

    /**
     * Request code passed to NotifyListActivity so that the result of a group screen can be told
     * apart in the host activity.
     */
    public static final int REQUEST_CODE_NOTIFY = 2011;
    private View mView;
    private NotifyPresenter mPresenter;
    private List<NotifyGroupBean> mGroupList;
    private NotifyGroupListAdapter mAdapter;
    private RecyclerView mRvList;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Set only when the hosting context implements NotifyFragmentListener; otherwise it stays
     * null.
     */
    public NotifyFragmentListener mListener;

    public MainNotifyGroupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotifyFragmentListener) {
            mListener = (NotifyFragmentListener) context;
        }
    }

    public static Fragment newInstance(boolean navBack) {
        Fragment fragment = new MainNotifyGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("navBack", navBack);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_notify_group, container, false);
        initVar();
        initView(mView);
        loadData();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(1, "onNotifyFragmentResume");
        if (mGroupList != null)
            mPresenter.checkGroupUnreadCount(mGroupList);
        mPresenter.refreshNotifyGroup();
    }

    private void initVar() {
        // Both the presenter and the list must exist before initView, because the adapter is given
        // mGroupList itself.
        mPresenter = NotifyPresenter.create(mView.getContext(), new ViewCallback());
        mGroupList = new ArrayList<>();
    }

    private void initView(View view) {
        mRefreshLayout = mView.findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });

        mRvList = mView.findViewById(R.id.rv_simple);
        mRvList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mAdapter = new NotifyGroupListAdapter(mView.getContext(), mGroupList);
        mRvList.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new OnItemClickDifListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes mGroupList, which is the adapter's own list, so the clicked
                // row and the bean stay in step as long as every change is followed by
                // notifyDataSetChanged.
                NotifyListActivity.actionStartForResult(getActivity(), mGroupList.get(position).mGroup,
                        mGroupList.get(position).mGroupType,
                        mGroupList.get(position).mTemplate, REQUEST_CODE_NOTIFY);
            }
        });
    }

    private void loadData() {
        mRefreshLayout.setRefreshing(true);
        HandShakeHandler.getInstance().handShakeWithLogin(new HandShakeHandler.shakeResultCallback2() {
            @Override
            protected void onSuccess() {
                mPresenter.refreshNotifyGroup();
            }

            @Override
            protected void onOffLine() {
                mPresenter.getNotifyGroup();
            }

            @Override
            protected void onSessionFailed() {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    private class ViewCallback implements NotifyPresenter.ViewCallback {

        @Override
        public void onGroupGet(List<NotifyGroupBean> data) {
            mRefreshLayout.setRefreshing(false);
            // A null result from the server clears the list, whereas a null cached result in
            // onCachedGroupGet keeps the rows that are already shown.
            mGroupList.clear();
            if (data != null)
                mGroupList.addAll(data);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * The spinner is left running here so that cached rows can show while the network result
         * is still on its way.
         */
        @Override
        public void onCachedGroupGet(List<NotifyGroupBean> data) {
            if (data != null) {
                mGroupList.clear();
                mGroupList.addAll(data);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCachedNotifyListGet(List<NotifyBean> data) {

        }

        @Override
        public void onNotifyListGet(List<NotifyBean> data) {
            //do nothing
        }

        @Override
        public void onFinishLoadMore() {
            //do nothing
        }

        @Override
        public void onSetLoadMoreFinish(boolean isFinish) {
            //do nothing
        }

        @Override
        public void onLoadMoreNotifyList(List<NotifyBean> data, boolean isSuccess) {
            //do nothing
        }

        @Override
        public void onCachedNotifyListUpdate(List<NotifyBean> data) {
            //do nothing
        }

        @Override
        public void onFinishRefresh() {
            mRefreshLayout.setRefreshing(false);
        }
    }
}
