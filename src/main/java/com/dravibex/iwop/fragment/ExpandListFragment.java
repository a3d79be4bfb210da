/*
 * Shows the control-center resource tree in a RecyclerView and starts live view for an online
 * camera. loadData or a swipe asks ExpandPresenter for the root. ViewCallback then replaces the
 * shared nodes list with one root node, asks for its children, and refreshes the adapter once they
 * arrive. Deeper levels load lazily on click through ClickNode, which adds the results under the
 * clicked node and inserts them after its row. A camera click posts a HikEvent on EventBus
 * carrying targetIndex.
 */
package com.dravibex.iwop.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.hikvision.sdk.net.bean.RootCtrlCenter;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.dravibex.iwop.R;
import com.dravibex.iwop.hk_go.AppBaseV4Fragment;
import com.dravibex.iwop.hk_go.entity.RootBinder;
import com.dravibex.iwop.hk_go.entity.RootCtrlCenterNode;
import com.dravibex.iwop.hk_go.entity.SubEndBinder;
import com.dravibex.iwop.hk_go.entity.SubEndNode;
import com.dravibex.iwop.hk_go.entity.SubResBinder;
import com.dravibex.iwop.hk_go.entity.SubResNode;
import com.dravibex.iwop.hk_go.helper.HikEvent;
import com.dravibex.iwop.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class ExpandListFragment extends AppBaseV4Fragment {


    private ExpandPresenter mPresenter;

    private RecyclerView mRcMain;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mBtnClear;
    private ProgressDialog mDialog;
    /**
     * Backing list handed to the adapter in initVar; ViewCallback clears it and refills it with
     * the single root node.
     */
    private List<TreeNode> nodes;
    private TreeViewAdapter adapter;
    /**
     * Root of the tree; onSubResGet adds the first level under it, so onRootInfoGet must have set
     * it before that callback runs.
     */
    private TreeNode<RootCtrlCenterNode> mRootNode;

    /**
     * Passed unchanged in each HikEvent; stays -1 until setTargetIndex is called.
     */
    private int targetIndex = -1;

    public void setTargetIndex(int targetIndex) {
        this.targetIndex = targetIndex;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_expand_list;
    }

    @Override
    protected void onVisibilityChange(boolean isVisibleToUser) {

    }

    @Override
    protected void initArguments(Bundle savedInstance) {

    }

    @Override
    protected void initVar(Context context) {
        nodes = new ArrayList<>();
        mPresenter = ExpandPresenter.create(new ViewCallback());
        // The adapter draws rows from nodes, the same list that ViewCallback later refills, with
        // one binder each for the root, intermediate and end node contents.
        adapter = new TreeViewAdapter(nodes, Arrays.asList(new TreeViewBinder[]{new RootBinder(), new SubResBinder(), new SubEndBinder()}));
        adapter.setOnTreeNodeListener(new ClickNode());
    }

    @Override
    protected void initView(Bundle savedInstance) {
        Logger.i(1, "init expand");
        mRcMain = mView.findViewById(R.id.rc_simple);
        mRefreshLayout = mView.findViewById(R.id.refresh_layout);
        mRcMain.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRcMain.setAdapter(adapter);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads from the root without the dialog; onRootInfoGet or onRootInfoGetFail
                // stops the swipe indicator.
                mPresenter.getRootCtrlCenterInfo();

            }
        });
    }

    @Override
    protected void loadData() {
        // The dialog shown next stays up until a sub-resource callback or a failure calls disPrg,
        // because onRootInfoGet itself does not dismiss it.
        mPresenter.getRootCtrlCenterInfo();
        showPrg();

    }

    private void showPrg() {
        // Skips showing while detached; the dialog is built once and reused on later calls.
        if (getContext() == null)
            return;
        if (mDialog == null) {
            mDialog = new ProgressDialog(getContext(), "加载中");
            mDialog.setMsg("加载节点中");
        }
        mDialog.show();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void disPrg() {
        // Only a showing dialog is dismissed, so a second call in a row does nothing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Handles row clicks: root rows are ignored, type 3 rows are selected and opened, and other
     * rows fetch their children when they have none.
     */
    private class ClickNode implements TreeViewAdapter.OnTreeNodeListener {
        private SubResourceNodeBean bean;
        /**
         * Adapter position of the highlighted camera row, -1 before the first camera click.
         */
        int mSelectedPosition = -1;

        @Override
        public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {
            Logger.i(1, "toggle:" + isExpand);
        }

        @Override
        public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
            if (node.getContent() instanceof RootCtrlCenterNode) {
                return false;
            }
            bean = ((SubResNode) node.getContent()).getBean();

            // node type 3 is an end (camera) node
            if (node.getContent() instanceof SubResNode &&
                    3 == ((SubResNode) node.getContent()).getBean().getNodeType()) {
                holder.itemView.setBackgroundColor(Color.LTGRAY);
                // Asks the adapter to rebind the previously selected row, passing this row's first
                // child view as the payload, before the new position is stored.
                if (mSelectedPosition > -1) {
                    adapter.notifyItemChanged(mSelectedPosition,((ViewGroup) holder.itemView).getChildAt(0));
                }

                mSelectedPosition = holder.getAdapterPosition();

                SubResourceNodeBean cameraData = bean;
                final int isOnline = cameraData.getIsOnline();
                // Only isOnline 1 opens live view; any other value shows a toast instead.
                if (isOnline == 1) {
                    goLive(cameraData);
                } else {
                    ToastUtils.showToast(getContext(), "监控未上线");
                }
                return false;
            }

            int parentNodeType = bean.getNodeType();
            int pId = bean.getId();
            // Expanded nodes, and collapsed nodes that already have children, return false without
            // a request, so a node is fetched again only while its child list is empty.
            if (node.isExpand()) {
                return false;
            } else {
                if (!node.getChildList().isEmpty()) {
                    return false;
                }
                showPrg();
                // The listener adds one child per bean (type 3 as SubEndNode, others as
                // SubResNode), then inserts them after the clicked row's layout position.
                mPresenter.getSubResourceList(parentNodeType, pId, new OnSubResGetListener() {
                    @Override
                    public void onSuccess(List nodeList) {
                        disPrg();
                        // A null or empty list leaves the node childless, so the next click on it
                        // requests the list again.
                        if (nodeList == null || nodeList.size() <= 0)
                            return;
                        for (Object bean : nodeList) {
                            TreeNode subNode;
                            if (bean instanceof SubResourceNodeBean) {
                                if (((SubResourceNodeBean) bean).getNodeType() == 3) {
                                    subNode = new TreeNode<>(new SubEndNode((SubResourceNodeBean) bean));
                                } else {
                                    subNode = new TreeNode<>(new SubResNode((SubResourceNodeBean) bean));
                                }
                            } else {
                                subNode = new TreeNode<>(new SubResNode((SubResourceNodeBean) bean));
                            }
                            node.addChild(subNode);
                        }
                        Logger.i(1, "addNew");
                        adapter.add(holder.getLayoutPosition());
                    }

                    @Override
                    public void onFailed() {
                        disPrg();
                    }
                });
            }

            // True is returned only when a child request was started.
            return true;
        }
    }

    private class ViewCallback implements ExpandPresenter.ExpandViewCallback {
        @Override
        public void onRootInfoGet(RootCtrlCenter rootCtrlCenter) {
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(false);
            }
            // The node type arrives as a string; a non-numeric value makes parseInt throw
            // NumberFormatException.
            final int nodeType = Integer.parseInt(rootCtrlCenter.getNodeType());
            final int id = rootCtrlCenter.getId();
            mRootNode = new TreeNode<>(new RootCtrlCenterNode(rootCtrlCenter));
            // The old tree is dropped here, but the adapter is refreshed only in onSubResGet,
            // after the children are attached.
            nodes.clear();
            nodes.add(mRootNode);
            // This call has no listener; the result comes back through onSubResGet or
            // onSubResGetFail.
            mPresenter.getSubResourceList(nodeType, id);

        }

        @Override
        public void onRootInfoGetFail() {
            mRefreshLayout.setRefreshing(false);
            disPrg();
        }

        @Override
        public void onSubResGet(List<SubResourceNodeBean> subResourceNodeBeanList) {
            Logger.i(1, "onSubResGet");
            disPrg();
            // A null or empty list returns before expand and refresh, so the adapter is not
            // refreshed with the new root.
            if (subResourceNodeBeanList == null || subResourceNodeBeanList.size() <= 0)
                return;
            for (SubResourceNodeBean bean : subResourceNodeBeanList) {
                TreeNode subNode = new TreeNode<>(new SubResNode(bean));
                if (bean.getNodeType() == 3) {
                    subNode = new TreeNode<>(new SubEndNode(bean));
                }
                mRootNode.addChild(subNode);
            }
            // Expanding the root before refresh makes the first level visible at once.
            mRootNode.expand();
            adapter.refresh(nodes);
        }

        @Override
        public void onSubResGetFail() {
            disPrg();
        }
    }

    public interface OnSubResGetListener {
        /**
         * Receives the sub-resource list for one clicked node; the raw List's items are handled as
         * SubResourceNodeBean.
         */
        void onSuccess(List nodeList);

        void onFailed();
    }

    private void goLive(SubResourceNodeBean bean) {
        // A null bean shows a toast instead of posting.
        if (bean != null) {
            // Posts to the default EventBus, so any subscriber receives the camera bean together
            // with targetIndex.
            EventBus.getDefault().post(new HikEvent(0, bean, targetIndex));
        } else {
            ToastUtils.showToast(getActivity(), "空");
        }
    }
}
