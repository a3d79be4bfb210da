/*
 * Lays video boxes out as a grid or as a snapping line and keeps one of them selected. setAdapter
 * gives each IVideoBox a BoxGesture that knows the box's index, so a tap goes through selectPage.
 * In line mode, a lifted touch or a fling goes through snapTo, which clamps the page, scrolls to
 * it and selects it. mPage and mType are shared by all of these paths, and sort changes mType
 * before the listener hears of it.
 */
package com.dravibex.iwop.hk_go.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.net.bean.CustomRect;
import com.dravibex.iwop.hk_go.surface.OnHikZoomListener;

import java.util.List;

/**
 * Horizontal pager of video boxes. Boxes sit in a SnappingBoxLayout, as a 2x2 grid (type 1) or as a
 * line of full-width pages (type 2) that snaps to one page. The selected page is highlighted and
 * reported with onPageChange; every box's gestures are reported through OnScChangeListener.
 */
public class SnappingScrollView extends HorizontalScrollView {

    private SnappingBoxLayout mBox;
    private OnScChangeListener mListener;
    private int mType = SnappingBoxLayout.TYPE_GRID;
    private int mPage;
    /**
     * Set by fling, which HorizontalScrollView calls from inside super.onTouchEvent on a fast
     * ACTION_UP. onTouchEvent clears it first, so its round-to-nearest snap runs only when no
     * fling has already snapped.
     */
    private boolean mFlung;

    public SnappingScrollView(Context context) {
        this(context, null);
    }

    public SnappingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mBox = new SnappingBoxLayout(context, mType);
        // The width is WRAP_CONTENT so the layout can be wider than this view, which gives it room
        // to scroll horizontally.
        addView(mBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds all boxes at once, so they exist when this returns.
     */
    public void setAdapter(HorizontalScrollViewAdapter adapter) {
        // The child views and the mViews list are both emptied before rebuilding, so calling
        // setAdapter again starts from no boxes.
        mBox.removeAllViews();
        mBox.mViews.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getViewAtPosition(i);
            // Only IVideoBox views get a BoxGesture, so other views never select themselves on a
            // tap.
            if (view instanceof IVideoBox) {
                ((IVideoBox) view).setOnZoomListener(new BoxGesture(view, i));
            }
            mBox.addItem(view, null);
        }
        // The page is reset directly rather than through selectPage, so setting an adapter
        // highlights box 0 without calling onPageChange.
        mPage = 0;
        mBox.sort(mType);
        mBox.setSelectedIndex(mPage);
    }

    public void setScChangeListener(OnScChangeListener listener) {
        mListener = listener;
    }

    public void sortToLine() {
        sort(SnappingBoxLayout.TYPE_LINE);
        // The scroll is posted so that it runs after the re-sorted layout is measured. Otherwise
        // scrollTo would clamp against the old content width. For example, page 2 in a 1080 px
        // wide view scrolls to x 2160.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(mPage * getWidth(), 0);
            }
        });
    }

    public void sortToGrid() {
        sort(SnappingBoxLayout.TYPE_GRID);
        scrollTo(0, 0);
    }

    private void sort(int type) {
        mType = type;
        mBox.sort(type);
        if (mListener != null) {
            mListener.onSorted(mBox.mViews, type);
        }
    }

    private void selectPage(int page) {
        // Tapping or snapping to the page that is already selected neither re-highlights it nor
        // reports it again.
        if (page == mPage) return;
        mPage = page;
        mBox.setSelectedIndex(page);
        Logger.i(1, "page:" + page);
        if (mListener != null) {
            mListener.onPageChange(page);
        }
    }

    private void snapTo(int page) {
        // For example, with 4 boxes page 5 becomes 3 and page -1 becomes 0. With no boxes the
        // result is 0.
        page = Math.max(0, Math.min(mBox.mViews.size() - 1, page));
        smoothScrollTo(page * getWidth(), 0);
        selectPage(page);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mFlung = false;
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // Checking getWidth() > 0 keeps the division below from dividing by zero before layout.
        if (mType == SnappingBoxLayout.TYPE_LINE && !mFlung && getWidth() > 0
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // Rounds to the nearest page. For example, scrollX 1700 at width 1080 is 1.57, so it
            // snaps to page 2.
            snapTo(Math.round((float) getScrollX() / getWidth()));
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        if (mType != SnappingBoxLayout.TYPE_LINE) {
            super.fling(velocityX);
            return;
        }
        mFlung = true;
        // A line-mode fling always moves exactly one page from mPage, whatever its speed. A
        // positive velocity moves to the next page.
        snapTo(mPage + (velocityX > 0 ? 1 : -1));
    }

    /**
     * Gestures of one box: a tap selects it.
     */
    private class BoxGesture implements OnHikZoomListener {
        private final View mView;
        private final int mIndex;

        BoxGesture(View view, int index) {
            mView = view;
            mIndex = index;
        }

        @Override
        public void onZoomChange(CustomRect oRect, CustomRect curRect) {
            if (mListener != null) {
                // The cast holds because BoxGesture is only attached to views that are IVideoBox.
                mListener.onZoomChange((IVideoBox) mView, oRect, curRect);
            }
        }

        @Override
        public void onClick(View view) {
            // In grid mode this only highlights the box. It scrolls nothing, because only snapTo
            // scrolls.
            selectPage(mIndex);
            if (mListener != null) {
                mListener.onPageClick(mView, mIndex);
            }
        }

        @Override
        public void onDoubleClick(View view) {
            if (mListener != null) {
                mListener.onPageDoubleClick(mView, mIndex);
            }
        }
    }

    public interface HorizontalScrollViewAdapter {
        int getCount();

        View getViewAtPosition(int position);
    }

    public interface OnScChangeListener {
        void onSorted(List<View> views, int type);

        void onPageClick(View v, int position);

        void onPageDoubleClick(View v, int position);

        void onPageChange(int position);

        void onZoomChange(IVideoBox box, CustomRect oRect, CustomRect curRect);
    }
}
