/*
 * Lists TenantBean items by name through the library's BaseRecyclerViewAdapter. getItemHolder
 * inflates one item_tenant row per holder, and TenantViewHolder writes the tenant name on each
 * refresh.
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
import com.dravibex.iwop.models.TenantBean;

import java.util.List;

public class TenantListAdapter extends BaseRecyclerViewAdapter<TenantBean> {

    public TenantListAdapter(Context mContext, List<TenantBean> data) {
        super(mContext, data);
    }

    @Override
    public BaseViewHolder getItemHolder(Context context, OnItemClickDifListener clickListener, ViewGroup parent) {
        // attachToRoot is false so the RecyclerView, not the inflater, attaches the row, while
        // parent still supplies its layout params.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_tenant, parent, false);

        return new TenantViewHolder(context, clickListener, itemView);
    }

    private class TenantViewHolder extends BaseViewHolder<TenantBean> {

        private final TextView tvName;

        public TenantViewHolder(Context context, OnItemClickDifListener clickListener, View itemView) {
            super(context, clickListener, itemView);
            // The name view is looked up once here, so no refreshView call repeats findViewById.
            tvName = itemView.findViewById(R.id.tv_tenant_name);
        }

        @Override
        public void refreshView() {
            // The name is the only field bound, so setting it alone fully rebinds a recycled row.
            tvName.setText(mData.name);
        }
    }
}
