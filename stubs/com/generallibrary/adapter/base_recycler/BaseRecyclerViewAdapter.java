// Stand-in for the general library's BaseRecyclerViewAdapter: binds the caller's live list through BaseViewHolder.refreshView.
package com.generallibrary.adapter.base_recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    private final Context mContext;
    private final List<T> mData;
    private OnItemClickDifListener mListener;

    public BaseRecyclerViewAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
    }

    public abstract BaseViewHolder getItemHolder(Context context, OnItemClickDifListener clickListener, ViewGroup parent);

    /** May be set before or after the holders are made; clicks read the listener of the moment. */
    public void setOnItemClickListener(OnItemClickDifListener listener) {
        mListener = listener;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getItemHolder(mContext, (v, position) -> {
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(v, position);
            }
        }, parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.mData = mData.get(position);
        holder.refreshView();
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
