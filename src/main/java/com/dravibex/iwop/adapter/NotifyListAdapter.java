/*
 * Shows NotifyBean items in rows inflated from item_notify, and each row's children are rebuilt on
 * every refresh. The holder empties the row, then inflates one item_notify_article view for each
 * article of the bound bean.
 */
package com.dravibex.iwop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.generallibrary.adapter.base_recycler.BaseRecyclerViewAdapter;
import com.generallibrary.adapter.base_recycler.BaseViewHolder;
import com.generallibrary.adapter.base_recycler.OnItemClickDifListener;
import com.dravibex.iwop.R;
import com.dravibex.iwop.models.NotifyBean;

import java.util.List;

public class NotifyListAdapter extends BaseRecyclerViewAdapter<NotifyBean> {

    public NotifyListAdapter(Context mContext, List<NotifyBean> data) {
        super(mContext, data);
    }

    @Override
    public BaseViewHolder getItemHolder(Context context, OnItemClickDifListener clickListener, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_notify, parent, false);

        return new NotifyGroupViewHolder(context, clickListener, itemView);
    }

    private class NotifyGroupViewHolder extends BaseViewHolder<NotifyBean> {

        private ViewGroup mView;

        public NotifyGroupViewHolder(Context context, OnItemClickDifListener clickListener, View itemView) {
            super(context, clickListener, itemView);
            // The row root is kept as a ViewGroup, so item_notify's root must be a ViewGroup or
            // this cast throws ClassCastException.
            mView = (ViewGroup) itemView;
        }

        @Override
        public void refreshView() {
            // Rows are recycled, so any children left from a previous bean are removed before this
            // bean's articles are handled.
            mView.removeAllViews();

            // A null or empty article list leaves the row with no children.
            if (mData.mArticles != null && mData.mArticles.size() > 0) {
                for (NotifyBean.ArticlesBean articlesBean : mData.mArticles) {
                    // Inflating against mView gives the article view matching layout params, while
                    // attachToRoot false leaves it unattached.
                    View viewArticle = LayoutInflater.from(mView.getContext()).inflate(R.layout.item_notify_article, mView, false);

                    TextView mText = viewArticle.findViewById(R.id.tv_title);
                }
            }
        }
    }
}
