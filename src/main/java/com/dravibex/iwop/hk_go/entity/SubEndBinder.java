/*
 * Fills the camera rows of both tree versions. A V1 camera gets darker text when online and
 * lighter text otherwise; a V2 camera always gets the darker text.
 */
package com.dravibex.iwop.hk_go.entity;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravibex.iwop.hk_go.R;
import com.dravibex.iwop.hk_go.entityV2.VmCameraBean;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * Binds the camera rows: SubEndNode (V1, offline cameras greyed) and VmCameraBean (V2). Binding
 * clears the selection highlight.
 */
public class SubEndBinder extends TreeViewBinder<SubEndBinder.ViewHolder> {

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        // Reset on every bind so that a recycled row does not keep another camera's highlight.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        Object content = node.getContent();
        if (content instanceof SubEndNode) {
            SubEndNode endNode = (SubEndNode) content;
            holder.mTvName.setText(endNode.getBean().getName());
            // Only an isOnline value of exactly 1 counts as online; 0 or any other value greys the
            // name.
            holder.mTvName.setTextColor(endNode.getBean().getIsOnline() == 1 ? Color.DKGRAY : Color.GRAY);
        } else if (content instanceof VmCameraBean) {
            holder.mTvName.setText(((VmCameraBean) content).mName);
            // Set explicitly because a recycled holder may still carry the grey of an offline V1
            // camera.
            holder.mTvName.setTextColor(Color.DKGRAY);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_hik_sub_end;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;

        public ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_hik_name);
        }
    }
}
