// Stand-in for RecyclerTreeView (app's fork): a tree node holding one row's content and its children.
package tellh.com.recyclertreeview_lib;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T extends LayoutItemType> {
    private final T mContent;
    private TreeNode mParent;
    private final List<TreeNode> mChildList = new ArrayList<>();
    private boolean mIsExpand;

    public TreeNode(T content) {
        mContent = content;
    }

    public T getContent() {
        return mContent;
    }

    public TreeNode getParent() {
        return mParent;
    }

    public List<TreeNode> getChildList() {
        return mChildList;
    }

    public TreeNode addChild(TreeNode node) {
        mChildList.add(node);
        node.mParent = this;
        return this;
    }

    public boolean isExpand() {
        return mIsExpand;
    }

    public void expand() {
        mIsExpand = true;
    }

    public void collapse() {
        mIsExpand = false;
    }

    public boolean isLeaf() {
        return mChildList.isEmpty();
    }
}
