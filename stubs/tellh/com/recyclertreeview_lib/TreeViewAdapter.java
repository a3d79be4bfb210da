// Stand-in for RecyclerTreeView (app's fork with add(int)): shows the expanded part of a tree; a row click expands or collapses it.
package tellh.com.recyclertreeview_lib;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<TreeNode> mDisplayNodes = new ArrayList<>();
    private final List<? extends TreeViewBinder> mBinders;
    private OnTreeNodeListener mListener;

    public interface OnTreeNodeListener {
        /** True when handled; false lets the adapter expand or collapse the node. */
        boolean onClick(TreeNode node, RecyclerView.ViewHolder holder);

        void onToggle(boolean isExpand, RecyclerView.ViewHolder holder);
    }

    public TreeViewAdapter(List<TreeNode> nodes, List<? extends TreeViewBinder> binders) {
        mBinders = binders;
        if (nodes != null) collectVisible(mDisplayNodes, nodes);
    }

    public void setOnTreeNodeListener(OnTreeNodeListener listener) {
        mListener = listener;
    }

    private static void collectVisible(List<TreeNode> out, List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            out.add(node);
            if (node.isExpand()) collectVisible(out, node.getChildList());
        }
    }

    /** Shows these top-level nodes anew. */
    public void refresh(List<TreeNode> nodes) {
        mDisplayNodes.clear();
        collectVisible(mDisplayNodes, nodes);
        notifyDataSetChanged();
    }

    /** Expands the node at this row and shows its (newly added) children under it. */
    public void add(int position) {
        if (position < 0 || position >= mDisplayNodes.size()) return;
        if (mDisplayNodes.get(position).isExpand()) collapseAt(position);
        expandAt(position);
    }

    private void expandAt(int position) {
        TreeNode node = mDisplayNodes.get(position);
        node.expand();
        List<TreeNode> shown = new ArrayList<>();
        collectVisible(shown, node.getChildList());
        mDisplayNodes.addAll(position + 1, shown);
        notifyItemRangeInserted(position + 1, shown.size());
    }

    private void collapseAt(int position) {
        TreeNode node = mDisplayNodes.get(position);
        List<TreeNode> shown = new ArrayList<>();
        collectVisible(shown, node.getChildList());
        node.collapse();
        mDisplayNodes.subList(position + 1, position + 1 + shown.size()).clear();
        notifyItemRangeRemoved(position + 1, shown.size());
    }

    private void onRowClick(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        TreeNode node = mDisplayNodes.get(position);
        if (mListener != null && mListener.onClick(node, holder)) return;
        if (node.isLeaf()) return;
        boolean expand = !node.isExpand();
        if (expand) expandAt(position);
        else collapseAt(position);
        if (mListener != null) mListener.onToggle(expand, holder);
    }

    private TreeViewBinder binderFor(int layoutId) {
        for (TreeViewBinder binder : mBinders) {
            if (binder.getLayoutId() == layoutId) return binder;
        }
        throw new IllegalStateException("no TreeViewBinder for layout " + layoutId);
    }

    @Override
    public int getItemViewType(int position) {
        return mDisplayNodes.get(position).getContent().getLayoutId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        RecyclerView.ViewHolder holder = binderFor(viewType).provideViewHolder(itemView);
        itemView.setOnClickListener(v -> onRowClick(holder));
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        binderFor(holder.getItemViewType()).bindView(holder, position, mDisplayNodes.get(position));
    }

    @Override
    public int getItemCount() {
        return mDisplayNodes.size();
    }
}
