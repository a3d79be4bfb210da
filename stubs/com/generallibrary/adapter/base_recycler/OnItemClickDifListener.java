// Stand-in for the general library's RecyclerView item click listener.
package com.generallibrary.adapter.base_recycler;

import android.view.View;

public interface OnItemClickDifListener {
    void onItemClick(View v, int position);
}
