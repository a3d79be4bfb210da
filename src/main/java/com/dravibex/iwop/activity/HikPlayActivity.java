/*
 * Shows up to four live camera feeds from a Hikvision VMS server in a snapping horizontal
 * scroller, after logging in with connection details carried in the launching intent. loadData
 * builds the server URL and asks HikPlayerPresenter to log in. PlayerListCallback handles the
 * presenter's results: it dismisses the progress dialog and starts the default node list playing
 * in boxes that have no live slot yet. Page changes set mSelectIndex, which the sharpness picker,
 * zoom toggle and camera list use to pick the box to act on. Camera picks arrive as HikEvent over
 * EventBus, and getLiveCount gives each box the SDK handle used for play, zoom and stop.
 */
package com.dravibex.iwop.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.dravibex.iwop.R;
import com.dravibex.iwop.fragment.ExpandListFragment;
import com.dravibex.iwop.fragment.HikPlayerPresenter;
import com.dravibex.iwop.fragment.SharpnessSelectFragment;
import com.dravibex.iwop.handler.GuidBoxHandler;
import com.dravibex.iwop.handler.HikControlBoxHandler;
import com.dravibex.iwop.hk_go.helper.HikEvent;
import com.dravibex.iwop.hk_go.view.IVideoBox;
import com.dravibex.iwop.hk_go.view.SnappingBoxLayout;
import com.dravibex.iwop.hk_go.view.SnappingScrollView;
import com.dravibex.iwop.hk_go.view.VideoBox;
import com.dravibex.iwop.hk_go.view.VideoConfig;
import com.dravibex.iwop.widget.TitleSecondary;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HikPlayActivity extends AppBaseActivity implements SharpnessSelectFragment.OnSharpnessFragmentCallback {

    /**
     * Stores all five values under the keys loadData reads; port goes in as an int extra, so
     * loadData's 443 default applies only when the extra is absent.
     */
    public static void actionStart(Context context, String address, int port, String account, String pwd, String mac) {
        Intent intent = new Intent(context, HikPlayActivity.class);
        intent.putExtra("address", address);
        intent.putExtra("port", port);
        intent.putExtra("account", account);
        intent.putExtra("pwd", pwd);
        intent.putExtra("mac", mac);
        context.startActivity(intent);
    }

    private SnappingBoxLayout mSnappingBoxLayout;
    private TitleSecondary mTitleBar;
    /**
     * Filled in the order the scroller requests views; each box's index equals its position here,
     * so HikEvent.targetIndex and mSelectIndex both index this list directly.
     */
    private List<VideoBox> mBoxList;
    private TextView mViewSdLevel;
    private GuidBoxHandler mGuidBoxHandler;
    private LinearLayout mLLayoutGuid;
    private FrameLayout mFLayoutSortGrid, mFLayoutSortLine;
    private SnappingScrollView mSnapSc;
    private SnappingScrollView.HorizontalScrollViewAdapter mAdapter;
    private HikControlBoxHandler mControlBoxHandler;
    private HikPlayerPresenter mPresenterPlayer;
    private ImageView mIvCamArrow;
    /**
     * Rotates the camera-list arrow; it is started when the list is shown and reversed when it is
     * hidden, so the two must stay paired.
     */
    private ObjectAnimator mAnimArrow;
    private TextView mTvCamList;
    private View mViewCamList;
    private SubResourceNodeBean mCamera;
    /**
     * Index of the box on the current page; starts at 0 in initVar and is replaced by
     * onPageChange. A negative value disables the controls and makes showSharpFragment return
     * early.
     */
    private int mSelectIndex;
    private SurfaceView mTargetSS;

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts until onStop, so HikEvents posted while the activity is stopped never
        // reach onMsgGet.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skips the loop if the list has not been created yet; each stopped box is resumed by
        // resumePlay in onResume.
        if (mBoxList != null) {
            for (VideoBox box : mBoxList) {
                box.stop();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBoxList != null) {
            for (VideoBox box : mBoxList) {
                box.resumePlay();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMsgGet(HikEvent events) {
        SubResourceNodeBean camera = events.nodeBean;
        Logger.i(1, "cam:" + camera);
        VideoBox box;
        if (events.targetIndex >= 0) {
            box = mBoxList.get(events.targetIndex);
        } else {
            box = mBoxList.get(mSelectIndex);
        }
        // Read before the camera changes so the new stream keeps the quality already chosen for
        // this box.
        int sdLevel = box.getVideoConfig().mSdLevel;
        box.setCameraNode(camera);
        if (mSelectIndex >= 0 || events.targetIndex >= 0)
            box.play(getLiveCount(box), camera, box.getSurfaceView(), sdLevel);
        hideExpandListFragment();
    }

    @Override
    protected void initVar() {
        // Setting 0 here selects the first page before any onPageChange arrives.
        mBoxList = new ArrayList<>();
        mSelectIndex = 0;
        mPresenterPlayer = HikPlayerPresenter.create(new PlayerListCallback());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_hik_play);
        mSnapSc = findViewById(R.id.snap_sc);
        mTitleBar = initTitleSecondary("监控");
        mTitleBar.setOnNavigationBtnClickListener(new OnTitleClick());
        // Always reports four pages. Each view request appends a new box and sets its index from
        // the list size, so indices follow the request order.
        mAdapter = new SnappingScrollView.HorizontalScrollViewAdapter() {

            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public View getViewAtPosition(int position) {
                VideoBox box = createView(position);
                mBoxList.add(box);
                box.setIndex(mBoxList.size() - 1);
                box.setCallback(new PlayerListCallback());
                return box;
            }
        };
        mSnapSc.setAdapter(mAdapter);
        // Page changes, clicks and sort results from the scroller all go to a PlayerListCallback.
        mSnapSc.setScChangeListener(new PlayerListCallback());
        mViewSdLevel = findViewById(R.id.btn_clear_level);
        mViewSdLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharpFragment();
            }
        });
        mTvCamList = findViewById(R.id.tv_came);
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
        // The guide bar starts in sort state 1; onSorted later sets whatever type the scroller
        // reports.
        mGuidBoxHandler.setSortState(1);
        // 控制器
        mControlBoxHandler = HikControlBoxHandler.create(findViewById(R.id.l_layout_control_box));
        mControlBoxHandler.setHikControllerBoxCallback(new PlayerListCallback());

        mFLayoutSortGrid = findViewById(R.id.f_layout_sort_grid);
        mFLayoutSortLine = findViewById(R.id.f_layout_sort_line);
        mIvCamArrow = findViewById(R.id.iv_cam_arrow);
        // From 90 to -450 degrees is a 540-degree counter-clockwise turn ending at the opposite
        // direction; the overshoot swings past the end before settling.
        mAnimArrow = ObjectAnimator.ofFloat(mIvCamArrow, "rotation", 90, -450);
        mAnimArrow.setDuration(400).setInterpolator(new OvershootInterpolator());
        // Must run after mViewSdLevel and mControlBoxHandler are assigned, since both are used
        // inside.
        updatePlayerStateView();
    }

    /**
     * Returns the box's existing live-count index when it has one. Otherwise it assigns one more
     * than the largest index held by any box. Example: boxes holding 1 and 3 give a new box 4;
     * with none assigned, the maximum stays 0 and the first box gets 1. The method is synchronized
     * because onDefaultNodeListGet calls it from a DifWorker task while the UI thread calls it
     * from onMsgGet and onSharpnessSelected. The lock keeps two boxes from getting the same
     * number.
     */
    private synchronized int getLiveCount(VideoBox boxSelected) {
        if (boxSelected == null) return 0;
        if (boxSelected.getLiveCountIndex() >= 0) {
            return boxSelected.getLiveCountIndex();
        }

        int liveCount = 0;
        for (VideoBox box : mBoxList) {
            if (box.getLiveCountIndex() > liveCount) {
                liveCount = box.getLiveCountIndex();
            }
        }
        liveCount += 1;
        boxSelected.setLiveCountIndex(liveCount);
        Logger.i(1, "liveCount:" + liveCount);
        return liveCount;
    }

    /**
     * Attaches a holder callback to each box's surface so the SDK live session tied to that box is
     * stopped when the surface goes away.
     */
    private VideoBox createView(int position) {
        VideoBox box = new VideoBox(mContext);
        box.getSurfaceView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Logger.i(212);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.i(213);
                Logger.i(1, "sv;", format, width, height);
                // Locks the surface buffer to the size just reported.
                holder.setFixedSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                boolean stopLiveResult = false;
                try {
                    // Only boxes with an assigned index have a session to stop. SDK exceptions are
                    // caught so surface teardown continues. The index stays on the box, so the
                    // next play reuses it through getLiveCount.
                    if (box.getLiveCountIndex() >= 0) stopLiveResult = VMSNetSDK.getInstance().stopLiveOpt(box.getLiveCountIndex());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (stopLiveResult) {
                    Logger.i(1, "stop success");
                }
            }
        });
        return box;
    }

    @Override
    protected void initListener() {
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        String address = intent.getStringExtra("address");
        int port = intent.getIntExtra("port", 443);
        String account = intent.getStringExtra("account");
        String pwd = intent.getStringExtra("pwd");
        String mac = intent.getStringExtra("mac");
        if (!address.startsWith("http")) {
            address = "https://" + address;
        }
        address = address + ":" + port;
        // The dialog is closed by whichever login callback the presenter fires.
        showProgressDialog("登录中...");
        mPresenterPlayer.login(address, account, pwd, mac);
    }

    @Override
    public void handleMessage(Message msg) {
    }

    private boolean isExpandListFragmentHidden() {
        // A missing "fg" fragment counts as hidden, so back and title handling fall through to
        // finishing.
        ExpandListFragment fragment = (ExpandListFragment) getSupportFragmentManager().findFragmentByTag("fg");
        return fragment == null || fragment.isHidden();
    }

    private void hideExpandListFragment() {
        ExpandListFragment fragment = (ExpandListFragment) getSupportFragmentManager().findFragmentByTag("fg");
        if (fragment != null && !fragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            // Reversed only when a visible list was actually hidden, keeping the arrow in step
            // with the list.
            mAnimArrow.reverse();
        }
    }

    /**
     * Every call records the target box. The first call creates and shows the list; later calls
     * toggle visibility, with the arrow animation following each change.
     */
    private void showExpandListFragment(int targetVideoIndex) {
        ExpandListFragment fragment = (ExpandListFragment) getSupportFragmentManager().findFragmentByTag("fg");
        if (fragment == null) {
            fragment = new ExpandListFragment();
            fragment.setTargetIndex(targetVideoIndex);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_box, fragment, "fg").show(fragment).commit();
            mAnimArrow.start();
            return;
        }
        Logger.i(1, fragment.isHidden());
        fragment.setTargetIndex(targetVideoIndex);
        if (fragment.isHidden()) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
            mAnimArrow.start();
        } else {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
            mAnimArrow.reverse();
        }

    }

    private void showSharpFragment() {
        if (mSelectIndex < 0) return;
        // Reuses the dialog under tag "sharp" or creates one, hands it the current box's level and
        // shows it; the choice comes back through onSharpnessSelected.
        SharpnessSelectFragment fragment = (SharpnessSelectFragment) getSupportFragmentManager().findFragmentByTag("sharp");
        if (fragment == null) {
            fragment = new SharpnessSelectFragment();
        }
        int sdLevel = mBoxList.get(mSelectIndex).getVideoConfig().mSdLevel;
        fragment.setSdLevel(sdLevel);
        fragment.show(getSupportFragmentManager(), "sharp");
    }

    /**
     * With a selected box, this shows its sharpness text, enables all controls and sets the zoom
     * button from its config. Otherwise it disables and deselects everything. onZoomClick toggles
     * from this selected state.
     */
    private void updatePlayerStateView() {
        if (mSelectIndex >= 0) {
            VideoConfig config = mBoxList.get(mSelectIndex).getVideoConfig();
            mViewSdLevel.setText(config.getSdLevelDesc());
            // 控制器
            mControlBoxHandler.setBtnEnabled(true, HikControlBoxHandler.TAG_ALL);
            mControlBoxHandler.setBtnSelected(config.mIsZoomEnable, HikControlBoxHandler.TAG_ZOOM);
        } else {
            mControlBoxHandler.setBtnEnabled(false, HikControlBoxHandler.TAG_ALL);
            mControlBoxHandler.setBtnSelected(false, HikControlBoxHandler.TAG_ALL);
        }
    }

    private void showLoginFailDialog() {
        Logger.i(1, "showLoginFailedDialog");
        // Avoids showing a dialog on a window that is going away. The dialog cannot be cancelled,
        // so its only button, which finishes the activity, is the way out.
        if (isFinishing()) return;
        AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("登录失败").setMessage("登录失败,请重试")
                .setNegativeButton("好的", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    @Override
    public void onSharpnessSelected(int sharpness) {
        // Stores the level in the box's config, refreshes the label, then restarts the box with
        // its existing live-count index and camera. A box with no camera just keeps the level for
        // its next play.
        VideoBox box = mBoxList.get(mSelectIndex);
        box.UpdateConfig().sdLevel(sharpness);
        // update view
        updatePlayerStateView();
        // start play because only stop
        if (box.getCameraNode() != null) {
            box.play(getLiveCount(box), box.getCameraNode(), box.getSurfaceView(), sharpness);
        }
    }


    @Override
    public void onBackPressed() {
        // Back first hides a visible camera list and consumes the press; only when no list is
        // showing does it fall through to the default behaviour.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("fg");
            if (!fragment.isHidden()) {
                getSupportFragmentManager().beginTransaction().hide(fragment).commit();
                return;
            }
        }
        if (!isExpandListFragmentHidden()) {
            hideExpandListFragment();
            return;
        }
        super.onBackPressed();
    }

    /**
     * One stateless class serves the presenter, guide bar, control box, every video box and the
     * scroller. Several instances are created, and each works on the activity's shared fields.
     */
    private class PlayerListCallback implements HikPlayerPresenter.HikPlayerViewCallback, GuidBoxHandler.GuidBoxCallback,
            HikControlBoxHandler.HikControllerBoxCallback, VideoBox.VideoBoxCallback, SnappingScrollView.OnScChangeListener {

        @Override
        public void onLoginSuccess(Object o) {
            closeProgressDialog();
            toastGo("登录成功");
        }

        @Override
        public void onLoginFailure(String msg) {
            closeProgressDialog();
            showLoginFailDialog();
        }

        @Override
        public void onDefaultNodeListGet(final List<SubResourceNodeBean> nodes) {
            // Closed before the null check so the dialog goes away even when no nodes arrive.
            closeProgressDialog();
            if (nodes == null) return;
            // Off the UI thread, this pairs boxes and nodes by position up to the shorter list and
            // plays each at sharpness level 3. Boxes that already hold a live-count index are
            // skipped. Example: four boxes and two nodes start boxes 0 and 1 only.
            DifWorker.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mBoxList.size() && i < nodes.size(); i++) {
                        VideoBox box = mBoxList.get(i);
                        if (box.getLiveCountIndex() < 0) {
                            SubResourceNodeBean node = nodes.get(i);
                            int p = getLiveCount(box);
                            Logger.i(1, "p:" + p);
                            box.play(p, node, box.getSurfaceView(), 3);
                        }
                    }
                }
            });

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
            // Enables zoom when the button is not yet selected and disables it when it is; the
            // refresh then updates the button's selected state.
            if (mSelectIndex >= 0) {
                mBoxList.get(mSelectIndex).UpdateConfig().isZoomEnable(!v.isSelected());
                updatePlayerStateView();
            }
        }

        @Override
        public void onVideoStateChange(int state) {

        }

        @Override
        public void onVideoAddClick(View v, int videoIndex) {
            // Passes this box's index so the picked camera lands in that box rather than the
            // current page.
            showExpandListFragment(videoIndex);
        }

        @Override
        public void onSorted(List<View> views, int type) {
            mGuidBoxHandler.setSortState(type);
        }

        @Override
        public void onPageClick(View v, int position) {

        }

        @Override
        public void onPageDoubleClick(View v, int position) {

        }

        @Override
        public void onPageChange(int position) {
            Logger.i(1, "onPageChange:" + position);
            // The page becomes the selected box; the controls and guide bar are refreshed to
            // match.
            mSelectIndex = position;
            updatePlayerStateView();
            mGuidBoxHandler.setSelectIndex(position);
        }

        @Override
        public void onZoomChange(IVideoBox box, CustomRect oRect, CustomRect curRect) {
            VideoBox videoBox = (VideoBox) box;
            // Only boxes with a live-count index have a session to zoom; the original and current
            // rectangles go to the SDK and the result is only logged.
            if (videoBox.getLiveCountIndex() >= 0) {
                Logger.i(1, "zoomChange");
                Logger.i(1, "o:", oRect.getWidth(), curRect.getWidth());
                boolean isOk = VMSNetSDK.getInstance().zoomLiveOpt(videoBox.getLiveCountIndex(), true, oRect, curRect);
                Logger.i(1, "zoomOk:" + isOk);
            }
        }
    }

    private class OnTitleClick implements TitleSecondary.OnNavigationBtnClickListener {
        @Override
        public void onNavigationClick(View v) {
            // Mirrors the back-stack branch of onBackPressed, but otherwise finishes without the
            // isExpandListFragmentHidden check.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("fg");
                if (!fragment.isHidden()) {
                    getSupportFragmentManager().beginTransaction().hide(fragment).commit();
                    return;
                }
            }
            finish();
        }
    }
}
