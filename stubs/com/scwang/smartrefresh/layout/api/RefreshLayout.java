// Stand-in for SmartRefreshLayout 1.0.x: the layout as its listeners see it.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
    void finishRefresh();

    void finishLoadmore();

    void finishLoadmore(boolean success);

    void finishLoadmore(int delayed);

    void setLoadmoreFinished(boolean finished);
}
