// Stand-in for RecyclerTreeView (app's fork): a tree row's content, naming its row layout.
package tellh.com.recyclertreeview_lib;

public interface LayoutItemType {
    int getLayoutId();
}
