/*
 * A FrameLayout that places square child boxes by their margins. In grid mode boxes sit two per
 * row in half-screen cells; in line mode each box is a full screen wide and they run side by side.
 * addItem() only adds a box at the current type's size, sort() then resizes and positions every
 * box in list order, and sort(int) switches the type first. mViews keeps the insertion order used
 * for both positions and selection.
 */
package com.dravibex.iwop.hk_go.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.generallibrary.utils.DifWindowUtils;

import java.util.ArrayList;
import java.util.List;

public class SnappingBoxLayout extends FrameLayout {
    List<View> mViews;
    private Context mContext;
    private int mScreenWidth;
    private int mCellSize = 0;
    /**
     * Stays 0 with the XML constructor; that matches neither type, so sizing and sorting take the
     * line branch until sort(int) sets a type.
     */
    private int mType;
    public static final int TYPE_GRID = 1;
    public static final int TYPE_LINE = 2;

    public SnappingBoxLayout(@NonNull Context context,int type) {
        super(context);
        mContext = context;
        mViews = new ArrayList<>();
        mScreenWidth = DifWindowUtils.getScreenWidth(mContext);
        // The grid cell is half the screen width: on a 1080-pixel screen each grid box is 540
        // pixels square.
        mCellSize = mScreenWidth / 2;
        mType = type;
    }

    public SnappingBoxLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mViews = new ArrayList<>();
        mScreenWidth = DifWindowUtils.getScreenWidth(mContext);
        mCellSize = mScreenWidth / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The new child is sized for the current type with zero margins, so it overlaps the others
     * until sort() is called. A null listener leaves the box's clicks as they are.
     */
    public void addItem(View box, OnClickListener  onClickListener){
        int size = getSizeByType();
        mViews.add(box);
        if (onClickListener != null) box.setOnClickListener(onClickListener);
        FrameLayout.LayoutParams lp = new LayoutParams(size,size);
        addView(box,lp);
    }

    public void setSelectedIndex(int index){
        for(int i = 0;i < mViews.size();i++){
            View view = mViews.get(i);
            // When index is in range exactly one box is selected; an out-of-range index clears the
            // selection on all boxes.
            view.setSelected(i == index);
        }
    }

    public void sort(){
        for(int i = 0 ;i < mViews.size();i++){
            setChildSize(mViews.get(i));
            if(mType == TYPE_GRID){
                sortAsGrid(i);
            }else{
                sortAsLine(i);
            }

        }
    }

    public void sort(int type){
        mType = type;
        sort();
    }

    private void setChildSize(View child){
        int size = getSizeByType();
        // The cast holds for boxes added by addItem(), which gives them FrameLayout params.
        LayoutParams lp = (LayoutParams)child.getLayoutParams();
        lp.width = size;
        lp.height = size;
        child.setLayoutParams(lp);
    }

    private void sortAsLine(int i){
        View v = mViews.get(i);
        LayoutParams lp = (LayoutParams) v.getLayoutParams();
        lp.topMargin = 0;
        // Each box sits one screen width to the right of the previous one: the box at i = 2 starts
        // at twice the screen width.
        lp.leftMargin = mScreenWidth * i;
        v.setLayoutParams(lp);
    }

    private void sortAsGrid(int i){
        View v = mViews.get(i);
        LayoutParams lp = (LayoutParams)v.getLayoutParams();
        if(i == 0){
            // The first box goes to the top-left corner.
            lp.leftMargin = 0;
            lp.topMargin = 0;
            return;
        }
        // Even indexes go in the left column and odd ones in the right: with a 540 cell, i = 3
        // gets left 540 and top 540.
        boolean isLeft = i % 2 == 0;
        if(!isLeft){
            lp.leftMargin = mCellSize;
        }else{
            lp.leftMargin = 0;
        }
        // Only indexes above 1 get a top margin, and it is always one cell, so the grid spans two
        // rows and i = 4 lands where i = 2 does.
        if(i > 1){
            lp.topMargin = mCellSize;
        }
        v.setLayoutParams(lp);
    }


    private int getSizeByType(){
        if(mType == TYPE_GRID){
            return mCellSize;
        }else{
            return mScreenWidth;
        }
    }

}
