/*
 * Fills the name of each V1 resource row from its wrapped bean.
 */
package com.dravibex.iwop.hk_go.entity;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

/**
 * Binds the resource rows (SubResNode) of the V1 tree.
 */
public class SubResBinder extends TreeViewBinder<SubResBinder.ViewHolder> {

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        Object content = node.getContent();
        // SubEndNode is also a SubResNode and would pass this check, but camera rows carry a
        // different layout id and so go to SubEndBinder.
        if (content instanceof SubResNode) {
            holder.mTvName.setText(((SubResNode) content).getBean().getName());
        }
    }

    @Override
    public int getLayoutId() {
        // This is the id SubResNode returns, which is how its rows are matched to this binder.
        return R.layout.item_hik_sub_res;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTvName;

        public ViewHolder(View itemView) {
            super(itemView);
            mTvName = itemView.findViewById(R.id.tv_hik_name);
        }
    }
}
