/*
 * Shows a list of NotifyGroupBean items through the library's BaseRecyclerViewAdapter.
 * getItemHolder inflates one item_notify_group row per holder. Each NotifyGroupViewHolder looks up
 * its child views once, then fills them from the bound bean in refreshView. A row shows the group
 * name, a letter that PinyinUtils derives from that name, a formatted last time, the last title
 * and an unread badge.
 */
package com.dravibex.iwop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.generallibrary.adapter.base_recycler.BaseRecyclerViewAdapter;
import com.generallibrary.adapter.base_recycler.BaseViewHolder;
import com.generallibrary.adapter.base_recycler.OnItemClickDifListener;
import com.dravibex.iwop.R;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.utils.DateUtils;
import com.dravibex.iwop.utils.PinyinUtils;

import java.util.List;

public class NotifyGroupListAdapter extends BaseRecyclerViewAdapter<NotifyGroupBean> {

    public NotifyGroupListAdapter(Context mContext, List<NotifyGroupBean> data) {
        super(mContext, data);
    }

    @Override
    public BaseViewHolder getItemHolder(Context context, OnItemClickDifListener clickListener, ViewGroup parent) {
        // The row is inflated against parent so it gets that parent's layout params, but with
        // attachToRoot false because the RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_notify_group, parent, false);

        return new NotifyGroupViewHolder(context, clickListener, itemView);
    }

    private class NotifyGroupViewHolder extends BaseViewHolder<NotifyGroupBean> {

        private final TextView tvName;
        private final ImageView mIvIcon;
        private final TextView mTvTime;
        private final TextView mTvLastTitle;
        private final TextView mTvIcon;
        /**
         * This is a TextView rather than a plain view because the badge shows the unread number.
         */
        private final TextView mViewDot;

        public NotifyGroupViewHolder(Context context, OnItemClickDifListener clickListener, View itemView) {
            super(context, clickListener, itemView);
            tvName = itemView.findViewById(R.id.tv_group_name);
            mIvIcon = itemView.findViewById(R.id.iv_group_icon);
            mTvTime = itemView.findViewById(R.id.tv_time);
            mTvLastTitle = itemView.findViewById(R.id.tv_last_title);
            mTvIcon = itemView.findViewById(R.id.tv_ic_char);
            mViewDot = itemView.findViewById(R.id.view_notify_dot);
        }

        @Override
        public void refreshView() {
            tvName.setText(mData.mGroupName);

            // The icon text is derived from the group name, so it changes whenever the name
            // changes and needs no field of its own in the bean.
            String icString = PinyinUtils.getPingYinFirstLetter(mData.mGroupName);
            mTvIcon.setText(icString);

            mTvTime.setText(DateUtils.getTimeFormatText(mData.mLastTime));
            mTvLastTitle.setText(mData.mLastTitle);

            // Any positive count shows the badge with its number, so 3 shows "3". Zero or a
            // negative count hides it with GONE, so the row keeps no space for it. Both branches
            // set the visibility, so a recycled row never keeps a badge from an earlier group.
            if (mData.mUnreadCount > 0) {
                mViewDot.setVisibility(View.VISIBLE);
                mViewDot.setText(String.valueOf(mData.mUnreadCount));
            } else {
                mViewDot.setVisibility(View.GONE);
            }
        }
    }
}
