/*
 * Shows a two-level tree of video-management items and their cameras for one organization, and
 * hands a camera with its preview URL to the host activity. loadData or a swipe asks
 * HikV2ExpandPresenter for the items, and ViewCallback rebuilds nodes with them as top-level
 * VmItemBean nodes. Clicking an item fetches its cameras once and inserts them under it. Clicking
 * a camera requests a signed preview URL with its parent item's key, secret and host; on success
 * the host's onGoLive receives the camera and targetIndex.
 */
package com.dravibex.iwop.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.R;
import com.dravibex.iwop.hk_go.AppBaseV4Fragment;
import com.dravibex.iwop.hk_go.entity.RootBinder;
import com.dravibex.iwop.hk_go.entity.SubEndBinder;
import com.dravibex.iwop.hk_go.entityV2.VmCameraBean;
import com.dravibex.iwop.hk_go.entityV2.VmItemBean;
import com.dravibex.iwop.widget.ProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tellh.com.recyclertreeview_lib.LayoutItemType;
import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewAdapter;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class HikV2ExpandListFragment extends AppBaseV4Fragment {

    /**
     * The orgId is stored in the arguments so initArguments can read it back, including after the
     * fragment is recreated.
     */
    public static HikV2ExpandListFragment getInstance(long orgId) {
        HikV2ExpandListFragment fragment = new HikV2ExpandListFragment();
        Bundle args = new Bundle();
        args.putLong("orgId", orgId);
        fragment.setArguments(args);
        return fragment;
    }

    private HikV2ExpandPresenter mPresenter;
    /**
     * Copied into the presenter in initVar, so initArguments must run first; it is -1 when the key
     * is absent and 0 when there are no arguments.
     */
    private long mOrgId;

    private ProgressDialog mDialog;
    private List<TreeNode> nodes;
    private TreeViewAdapter adapter;
    /**
     * Set in onAttach only when the host implements IExpandListFragmentListener; otherwise it
     * stays null.
     */
    private IExpandListFragmentListener mListener;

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
        if (getArguments() != null) {
            mOrgId = getArguments().getLong("orgId", -1L);
        }
    }

    @Override
    protected void initVar(Context context) {
        nodes = new ArrayList<>();
        mPresenter = HikV2ExpandPresenter.create(mOrgId, new ViewCallback());
        adapter = new TreeViewAdapter(nodes, Arrays.asList(new TreeViewBinder[]{new RootBinder(), new SubEndBinder()}));
        adapter.setOnTreeNodeListener(new ClickNode());
    }

    @Override
    protected void initView(Bundle savedInstance) {
        Logger.i(1, "init expand");
        RecyclerView rcMain = mView.findViewById(R.id.rc_simple);
        SwipeRefreshLayout refreshLayout = mView.findViewById(R.id.refresh_layout);
        rcMain.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        rcMain.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the items without the dialog; the callbacks stop the refresh
                // indicator.
                mPresenter.getVmItems();

            }
        });
    }

    @Override
    protected void loadData() {
        // The dialog is shown before the request and dismissed by onRootInfoGet or
        // onRootInfoGetFail.
        showPrg();
        mPresenter.getVmItems();

    }

    private void showPrg() {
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IExpandListFragmentListener) {
            mListener = (IExpandListFragmentListener) context;
        }
    }

    private void disPrg() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private class ClickNode implements TreeViewAdapter.OnTreeNodeListener {

        @Override
        public boolean onClick(TreeNode node, RecyclerView.ViewHolder holder) {
            // Expanded nodes, and nodes whose children are already loaded, return false, so each
            // item's cameras are fetched once.
            if (node.isExpand()) {
                return false;
            } else {
                if (!node.getChildList().isEmpty()) {
                    return false;
                }
                if (node.getContent() instanceof VmItemBean) {
                    showPrg();
                    // The adapter position travels through the presenter and back to onSubResGet,
                    // which inserts the cameras after this row.
                    mPresenter.getCameras(((VmItemBean) node.getContent()).mId, holder.getAdapterPosition());
                    return true;
                } else if (node.getContent() instanceof VmCameraBean) {
                    // Camera nodes hold no credentials; the key, secret and API host come from the
                    // parent item node.
                    LayoutItemType parentData = node.getParent().getContent();
                    if (parentData instanceof VmItemBean) {
                        String apiHost = ((VmItemBean) parentData).mApiHost;
                        showPrg();
                        mPresenter.getCameraURL(((VmItemBean) parentData).mAppKey,
                                ((VmItemBean) parentData).mAppSecret,
                                apiHost,
                                (VmCameraBean) node.getContent()
                        );
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // Content of any other type also returns true, without a request.
            return true;
        }

        @Override
        public void onToggle(boolean isExpand, RecyclerView.ViewHolder holder) {
            Logger.i(1, "toggle:" + isExpand);
        }

    }

    private class ViewCallback implements HikV2ExpandPresenter.ExpandViewCallback {


        @Override
        public void onRootInfoGet(List<VmItemBean> itemBeans) {
            // Each load replaces the whole tree, dropping any cameras loaded before.
            nodes.clear();
            for (VmItemBean vm : itemBeans) {
                nodes.add(new TreeNode(vm));
            }
            // After the refresh the swipe layout is looked up again by id to stop its indicator,
            // because initView kept it only in a local.
            adapter.refresh(nodes);
            ((SwipeRefreshLayout) mView.findViewById(R.id.refresh_layout)).setRefreshing(false);
            disPrg();

        }

        @Override
        public void onRootInfoGetFail() {
            ((SwipeRefreshLayout) mView.findViewById(R.id.refresh_layout)).setRefreshing(false);
            disPrg();
        }

        @Override
        public void onSubResGet(List<VmCameraBean> list, long id, int position) {
            Logger.i(1, "onSubResGet");
            // Item nodes are matched by mId; each match gets the cameras appended and inserted
            // after position, the row captured at click time. An empty list adds nothing.
            for (TreeNode vmNode : nodes) {
                if (vmNode.getContent() instanceof VmItemBean && ((VmItemBean) vmNode.getContent()).mId == id) {

                    for (VmCameraBean bean : list) {
                        TreeNode subNode = new TreeNode<>(bean);
                        vmNode.addChild(subNode);
                    }

                    adapter.add(position);
                }
            }
            // The dialog is dismissed even when no node matches id.
            disPrg();

        }

        @Override
        public void onSubResGetFail() {
            disPrg();
        }

        @Override
        public void onCameraUrlGet(VmCameraBean cameraBean) {
            // Hands the bean, which now carries mUrl, to the host together with targetIndex.
            mListener.onGoLive(cameraBean, targetIndex);
            disPrg();
        }

        @Override
        public void onCameraUrlGetFail(String msg) {
            // Skips the toast while detached but still dismisses the dialog.
            if (getActivity() != null) {
                ToastUtils.showToast(getActivity(), "获取播放地址失败:" + msg);
            }
            disPrg();
        }
    }

}
