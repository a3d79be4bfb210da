/*
 * Shows live camera video in four texture boxes held by a snapping scroll view, with a camera list
 * fragment, a sharpness picker, and control and guide bars around them. The adapter creates each
 * box and appends it to mBoxList. mSelectIndex, set by page changes, picks the box that the
 * sharpness button, zoom button and camera list act on. Picking a camera in the list calls
 * onGoLive, which plays it in the target box using that box's sharpness and a per-box live number
 * from getLiveCount. onPause stops every box and onResume resumes every one.
 */
package com.dravibex.iwop.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.net.bean.CustomRect;
import com.dravibex.iwop.R;
import com.dravibex.iwop.fragment.HikV2ExpandListFragment;
import com.dravibex.iwop.fragment.IExpandListFragmentListener;
import com.dravibex.iwop.fragment.SharpnessSelectFragment;
import com.dravibex.iwop.handler.GuidBoxHandler;
import com.dravibex.iwop.handler.HikControlBoxHandler;
import com.dravibex.iwop.hk_go.entityV2.VmCameraBean;
import com.dravibex.iwop.hk_go.view.IVideoBox;
import com.dravibex.iwop.hk_go.view.SnappingScrollView;
import com.dravibex.iwop.hk_go.view.VideoBoxTexture;
import com.dravibex.iwop.hk_go.view.VideoConfig;
import com.dravibex.iwop.widget.TitleSecondary;

import java.util.ArrayList;
import java.util.List;

public class HikPlayV2Activity extends AppBaseActivity implements IExpandListFragmentListener, SharpnessSelectFragment.OnSharpnessFragmentCallback {

    /**
     * Organization id read from the launch intent, -1 when absent, and passed to the camera list
     * fragment.
     */
    private long mOrgId;
    /**
     * Boxes in creation order; each box's index equals its position in this list, not the adapter
     * position it was made for.
     */
    private List<VideoBoxTexture> mBoxList;
    private SnappingScrollView mSnapSc;
    /**
     * Index into mBoxList of the box the controls act on; a negative value means none is selected,
     * which disables the control bar.
     */
    private int mSelectIndex;
    private TextView mViewSdLevel;
    private View mViewCamList;
    private LinearLayout mLLayoutGuid;
    private GuidBoxHandler mGuidBoxHandler;
    private HikControlBoxHandler mControlBoxHandler;
    private FrameLayout mFLayoutSortGrid, mFLayoutSortLine;
    private ImageView mIvCamArrow;
    /**
     * Rotates the camera-list arrow from 90 to -450 degrees; start runs when the list opens and
     * reverse when it closes, so the arrow follows the list's visibility.
     */
    private ObjectAnimator mAnimArrow;

    public static void actionStart(Context context, long orgId) {
        Intent intent = new Intent(context, HikPlayV2Activity.class);
        intent.putExtra("orgId", orgId);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check skips the loop when the list was never created; otherwise every box built
        // so far is stopped.
        if (mBoxList != null) {
            for (VideoBoxTexture item : mBoxList) {
                item.stop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBoxList != null) {
            for (VideoBoxTexture item : mBoxList) {
                item.resumePlay();
            }
        }
    }

    @Override
    protected void initVar() {
        mBoxList = new ArrayList<>();
        mSelectIndex = 0;
        mOrgId = getIntent().getLongExtra("orgId", -1);
        Logger.i(1, "orgId:" + mOrgId);
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_hik_play_v2);
        mSnapSc = findViewById(R.id.snap_sc);
        TitleSecondary titleSecondary = initTitleSecondary("监控");
        titleSecondary.setOnNavigationBtnClickListener(new OnTitleClick());

        // The scroll view asks for four pages; each page view is a new box whose index is the list
        // size after appending, so the first box built gets 0.
        SnappingScrollView.HorizontalScrollViewAdapter adapter = new SnappingScrollView.HorizontalScrollViewAdapter() {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public View getViewAtPosition(final int position) {
                VideoBoxTexture box = createView(position);
                mBoxList.add(box);
                box.setIndex(mBoxList.size() - 1);
                box.setCallback(new PlayerListCallback());
                return box;
            }
        };
        mSnapSc.setAdapter(adapter);
        // Each listener registration gets its own PlayerListCallback, but the instances keep no
        // state of their own and all act on this activity's fields.
        mSnapSc.setScChangeListener(new PlayerListCallback());

        mViewSdLevel = findViewById(R.id.btn_clear_level);
        mViewSdLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharpFragment();
            }
        });

        mViewCamList = findViewById(R.id.l_layout_came_select);
        mViewCamList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandListFragment(-1);
            }
        });

        mLLayoutGuid = findViewById(R.id.l_layout_guid_bar);
        mGuidBoxHandler = GuidBoxHandler.create(mLLayoutGuid);
        mGuidBoxHandler.setGuidBoxCallback(new PlayerListCallback());
        mGuidBoxHandler.setSortState(1);

        LinearLayout layoutControlBox = findViewById(R.id.l_layout_control_box);
        mControlBoxHandler = HikControlBoxHandler.create(layoutControlBox);
        mControlBoxHandler.setHikControllerBoxCallback(new PlayerListCallback());

        mFLayoutSortGrid = findViewById(R.id.f_layout_sort_grid);
        mFLayoutSortLine = findViewById(R.id.f_layout_sort_line);

        mIvCamArrow = findViewById(R.id.iv_cam_arrow);
        mAnimArrow = ObjectAnimator.ofFloat(mIvCamArrow, "rotation", 90, -450)
                .setDuration(400);
        mAnimArrow.setInterpolator(new OvershootInterpolator());
        // Syncs the control bar with the box at mSelectIndex, which starts at 0, so that box must
        // already be in mBoxList.
        updatePlayerStateView();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private class OnTitleClick implements TitleSecondary.OnNavigationBtnClickListener {

        @Override
        public void onNavigationClick(View v) {
            // A navigation tap first closes an open camera list; the screen finishes only when
            // there was nothing to close.
            if (hideExpandListFragment()) {
                return;
            }
            finish();
        }
    }

    /**
     * Gives a box a live number that stays fixed once set. A box that already has one (zero or
     * more) keeps it; otherwise it gets one more than the largest number held by any box. Example:
     * boxes holding -1, 2, -1, 1 give a new box 3, and when no box holds a positive number the
     * result is 1. A null box gets 0 without any assignment.
     */
    private synchronized int getLiveCount(VideoBoxTexture boxSelected) {
        if (boxSelected == null) {
            return 0;
        }
        if (boxSelected.getLiveCountIndex() >= 0) {
            return boxSelected.getLiveCountIndex();
        }

        int liveCount = 0;
        for (VideoBoxTexture item : mBoxList) {
            if (item.getLiveCountIndex() > liveCount) {
                liveCount = item.getLiveCountIndex();
            }
        }
        liveCount += 1;
        boxSelected.setLiveCountIndex(liveCount);

        Logger.i(1, "liveCount:" + liveCount);
        return liveCount;
    }

    private VideoBoxTexture createView(int position) {
        VideoBoxTexture view = new VideoBoxTexture(mContext);
        return view;
    }

    private boolean isExpandListFragmentHidden() {
        HikV2ExpandListFragment fragment = (HikV2ExpandListFragment) getSupportFragmentManager().findFragmentByTag("fg");
        return fragment == null || fragment.isHidden();
    }

    /**
     * Hides the camera list only when it is added, visible and not hidden, and reverses the arrow.
     * The return value tells back handling whether the tap was consumed.
     */
    private boolean hideExpandListFragment() {
        HikV2ExpandListFragment fragment = (HikV2ExpandListFragment) getSupportFragmentManager().findFragmentByTag("fg");
        if (fragment == null) {
            return false;
        }
        if (!fragment.isVisible()) {
            return false;
        }
        if (fragment.isHidden()) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        mAnimArrow.reverse();
        return true;
    }

    /**
     * The first call adds the fragment under tag "fg" and shows it. Later calls toggle its
     * visibility. Every call sets the target index; -1 makes onGoLive fall back to the selected
     * box.
     */
    private void showExpandListFragment(int targetVideoIndex) {
        HikV2ExpandListFragment fragment = (HikV2ExpandListFragment) getSupportFragmentManager().findFragmentByTag("fg");
        if (fragment == null) {
            fragment = HikV2ExpandListFragment.getInstance(mOrgId);
            fragment.setTargetIndex(targetVideoIndex);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_box, fragment, "fg").show(fragment).commit();
            mAnimArrow.start();
            return;
        }
        Logger.i(1, fragment.isHidden());
        // The target is updated even when this call closes the list, so the next pick uses the
        // last requested index.
        fragment.setTargetIndex(targetVideoIndex);
        if (fragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
            mAnimArrow.start();
        } else {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            mAnimArrow.reverse();
        }
    }

    /**
     * Opens the sharpness picker under tag "sharp", reusing an existing instance, preset with the
     * selected box's current level; with no selected box it does nothing.
     */
    private void showSharpFragment() {
        if (mSelectIndex < 0) {
            return;
        }
        SharpnessSelectFragment fragment = (SharpnessSelectFragment) getSupportFragmentManager().findFragmentByTag("sharp");
        if (fragment == null) {
            fragment = new SharpnessSelectFragment();
        }
        int sdLevel = mBoxList.get(mSelectIndex).getVideoConfig().mSdLevel;
        fragment.setSdLevel(sdLevel);
        fragment.show(getSupportFragmentManager(), "sharp");
    }

    /**
     * Refreshes the sharpness label and control buttons from the selected box's config. With a
     * selection, all buttons are enabled and zoom shows the box's zoom flag. Without one, all are
     * disabled and cleared, and the label keeps its last text.
     */
    private void updatePlayerStateView() {
        if (mSelectIndex >= 0) {
            VideoConfig linkConfig = mBoxList.get(mSelectIndex).getVideoConfig();
            mViewSdLevel.setText(linkConfig.getSdLevelDesc());
            mControlBoxHandler.setBtnEnabled(true, HikControlBoxHandler.TAG_ALL);
            mControlBoxHandler.setBtnSelected(linkConfig.mIsZoomEnable, HikControlBoxHandler.TAG_ZOOM);
        } else {
            mControlBoxHandler.setBtnEnabled(false, HikControlBoxHandler.TAG_ALL);
            mControlBoxHandler.setBtnSelected(false, HikControlBoxHandler.TAG_ALL);
        }
    }

    /**
     * A non-negative targetIndex, from a box's add button, chooses that box; -1, from the list
     * button, chooses the selected box. The camera is stored on the box even when no playback
     * starts, and the list is closed afterwards.
     */
    @Override
    public void onGoLive(VmCameraBean camera, int targetIndex) {
        VideoBoxTexture targetBox;
        if (targetIndex >= 0) {
            targetBox = mBoxList.get(targetIndex);
        } else {
            targetBox = mBoxList.get(mSelectIndex);
        }
        int sdLevel = targetBox.getVideoConfig().mSdLevel;
        targetBox.setCameraNode(camera);

        if (mSelectIndex >= 0 || targetIndex >= 0) {
            targetBox.play(getLiveCount(targetBox), camera, targetBox.getSurfaceView(), sdLevel);
        }
        hideExpandListFragment();
    }

    /**
     * Saves the new level in the selected box's config and refreshes the label. It replays at that
     * level only if the box already has a camera.
     */
    @Override
    public void onSharpnessSelected(int sharpness) {
        VideoBoxTexture boxTexture = mBoxList.get(mSelectIndex);
        boxTexture.UpdateConfig().sdLevel(sharpness);
        updatePlayerStateView();
        if (boxTexture.getCameraNode() != null) {
            boxTexture.play(getLiveCount(boxTexture), boxTexture.getCameraNode(), boxTexture.getSurfaceView(), sharpness);
        }
    }

    @Override
    public void onBackPressed() {
        if (hideExpandListFragment()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * One class serves the guide bar, control bar, video boxes and scroll view; the empty methods
     * leave those events unhandled.
     */
    private class PlayerListCallback implements GuidBoxHandler.GuidBoxCallback,
            HikControlBoxHandler.HikControllerBoxCallback,
            VideoBoxTexture.VideoBoxCallback,
            SnappingScrollView.OnScChangeListener {

        @Override
        public void onZoomChange(IVideoBox box, CustomRect oRect, CustomRect curRect) {

        }

        @Override
        public void onVideoStateChange(int state) {

        }

        @Override
        public void onSortLineClick(View v) {
            mSnapSc.sortToLine();
        }

        @Override
        public void onSortGridClick(View v) {
            mSnapSc.sortToGrid();
        }

        @Override
        public void onZoomClick(View v) {
            if (mSelectIndex >= 0) {
                // The new zoom flag is the opposite of the button's current selection, and
                // updatePlayerStateView then sets the button from the stored flag, so the button
                // flips with it.
                mBoxList.get(mSelectIndex).UpdateConfig().isZoomEnable(!v.isSelected());
                updatePlayerStateView();
            }
        }

        @Override
        public void onPageClick(View v, int position) {

        }

        @Override
        public void onPageDoubleClick(View v, int position) {

        }

        /**
         * A box's add button opens the list aimed at that box's index.
         */
        @Override
        public void onVideoAddClick(View v, int videoIndex) {
            showExpandListFragment(videoIndex);
        }

        @Override
        public void onSorted(List<View> itemList, int sortState) {
            mGuidBoxHandler.setSortState(sortState);
        }

        /**
         * The scroll position becomes the selected index, so page position and mBoxList index are
         * treated as the same; the controls and the guide bar follow.
         */
        @Override
        public void onPageChange(int position) {
            Logger.i(1, "onPageChange:" + position);
            mSelectIndex = position;
            updatePlayerStateView();
            mGuidBoxHandler.setSelectIndex(mSelectIndex);
        }
    }
}
