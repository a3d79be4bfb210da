/*
 * Fills the name of a top tree row from either content type. Any other content leaves the text of
 * the recycled row unchanged. The background is reset on every bind so that a highlight set on a
 * recycled row does not carry over.
 */
package com.dravibex.iwop.hk_go.entity;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravibex.iwop.hk_go.R;
import com.dravibex.iwop.hk_go.entityV2.VmItemBean;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * Binds the top rows: RootCtrlCenterNode (V1) and VmItemBean (V2).
 */
public class RootBinder extends TreeViewBinder<RootBinder.ViewHolder> {

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        Object content = node.getContent();
        // The content type is checked because the V1 and V2 trees share this binder and layout.
        if (content instanceof RootCtrlCenterNode) {
            holder.mTvName.setText(((RootCtrlCenterNode) content).getBean().getName());
        } else if (content instanceof VmItemBean) {
            holder.mTvName.setText(((VmItemBean) content).mName);
        }
    }

    @Override
    public int getLayoutId() {
        // This must equal the layout id returned by RootCtrlCenterNode and VmItemBean so that
        // their rows are matched to this binder.
        return R.layout.item_hik_root;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;

        public ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_hik_name);
        }
    }
}
