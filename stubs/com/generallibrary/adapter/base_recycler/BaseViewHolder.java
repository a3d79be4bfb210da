// Stand-in for the general library's BaseViewHolder: holds the bound item and reports item clicks.
package com.generallibrary.adapter.base_recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    protected T mData;

    public BaseViewHolder(Context context, OnItemClickDifListener clickListener, View itemView) {
        super(itemView);
        if (clickListener != null) {
            itemView.setOnClickListener(v -> clickListener.onItemClick(v, getAdapterPosition()));
        }
    }

    /** Shows mData in the item views. */
    public abstract void refreshView();
}
