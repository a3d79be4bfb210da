/*
 * Builds one tile of a video grid: a FrameLayout that stacks a zoomable surface, an inflated
 * overlay with add and play buttons and a progress view, and a caption bar along the bottom. A
 * caller gives the box a live slot through setLiveCountIndex and a camera node. play or playSync
 * then asks VMSNetSDK to start the stream on that slot, and the SDK callbacks move the box between
 * the prepare, loading, fail and playing states. stop ends the slot's stream, and resumePlay
 * restarts it from the kept slot, camera and quality level. Selection colours the padding border,
 * and surface gestures are passed to an outside listener.
 */
package com.dravibex.iwop.hk_go.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;
import com.dravibex.iwop.hk_go.R;
import com.dravibex.iwop.hk_go.surface.CustomSurfaceView;
import com.dravibex.iwop.hk_go.surface.OnHikZoomListener;

/**
 * Encapsulation class of video control
 */
public class VideoBox extends FrameLayout implements IVideoBox {

    /**
     * Display states handled by setState; each one shows a different mix of the add button, play
     * button and progress view.
     */
    public static final int STATE_PREPARE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_PLAYING = 4;

    private Context mContext;

    private VideoBoxCallback mCallback;
    private CustomSurfaceView mSV;

    private int mState;
    /** Click zoom */
    private OnHikZoomListener mZoomListener;

    private VideoConfig mVideoConfig;
    private int mIndex;
    private SubResourceNodeBean mCameraNode;

    private View mViewAddCam;
    private View mViewPlay;
    private TextView mTvCam;
    private View mPrg;
    private int mColor;

    /**
     * Slot number used in every SDK start and stop call; -1 means no slot is assigned, and play,
     * playSync and stop then skip the SDK.
     */
    private int mLiveCountIndex = -1;

    public VideoBox(@NonNull Context context) {
        super(context);
        init();
    }

    private void init() {
        mVideoConfig = new VideoConfig();

        FrameLayout.LayoutParams lpBox = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(lpBox);
        // The 2-pixel padding leaves a frame around the surface where the background colour set in
        // setSelected shows as a border.
        setPadding(2, 2, 2, 2);
        mSV = new CustomSurfaceView(getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mSV.setLayoutParams(lp);
        mSV.setOnZoomListener(new SvTouchCallback());
        // Children are added in order surface, inflated controller, caption; FrameLayout draws
        // later children on top, so the buttons and caption overlay the video.
        addView(mSV);

        // Passing this as the root attaches the layout's views directly to the box, so the
        // findViewById calls below search the box itself.
        View viewController = LayoutInflater.from(getContext()).inflate(R.layout.layout_video_controller, this);
        mViewAddCam = viewController.findViewById(R.id.iv_add_cam);
        mViewAddCam.setOnClickListener(new ClickAdd());
        mViewPlay = viewController.findViewById(R.id.iv_play_cam);
        mViewPlay.setOnClickListener(new ClickPlay());
        mPrg = viewController.findViewById(R.id.prg_video);

        mTvCam = new TextView(getContext());
        FrameLayout.LayoutParams lpTvCam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom edge with a translucent black background so the camera name stays
        // readable over the video.
        lpTvCam.gravity = Gravity.BOTTOM;
        mTvCam.setLayoutParams(lpTvCam);
        mTvCam.setPadding(32, 12, 0, 12);
        mTvCam.setBackgroundColor(Color.argb(100, 0, 0, 0));
        mTvCam.setTextColor(Color.WHITE);
        addView(mTvCam);

        mColor = Color.parseColor("#e48f28");
    }

    public SubResourceNodeBean getCameraNode() {
        return mCameraNode;
    }

    public void setCameraNode(SubResourceNodeBean mCameraNode) {
        this.mCameraNode = mCameraNode;
    }

    public SurfaceView getSurfaceView() {
        return mSV;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        mVideoConfig = videoConfig;
    }

    public VideoConfig getVideoConfig() {
        // Rebuilds a default config if setVideoConfig was given null, so callers of this getter
        // always receive an object.
        if (mVideoConfig == null) {
            mVideoConfig = new VideoConfig();
        }
        return mVideoConfig;
    }

    /**
     * Returns an updater for the video config
     *
     * @return a new updater
     */
    public Updater UpdateConfig() {
        // Each updater writes straight into the box's current mVideoConfig, so changes apply
        // without a separate commit step.
        return new Updater();
    }

    @Override
    public void setOnZoomListener(OnHikZoomListener listener) {
        mZoomListener = listener;
    }

    @Override
    public boolean isZoomed() {
        return mSV.isZoomed();
    }

    public void zoomBack() {
        mSV.zoomBack();
    }

    public void setCallback(VideoBoxCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            setBackgroundColor(mColor);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public int getLiveCountIndex() {
        return mLiveCountIndex;
    }

    public void setLiveCountIndex(int i) {
        mLiveCountIndex = i;
    }

    /**
     * video update controller
     */
    public class Updater {
        public Updater sdLevel(int sdLevel) {
            // Each setter returns the same updater so calls can be chained, for example
            // UpdateConfig().camName(n).sdLevel(1).
            mVideoConfig.mSdLevel = sdLevel;
            return this;
        }

        public Updater camName(String camname) {
            mVideoConfig.mCameName = camname;
            return this;
        }

        public Updater isZoomEnable(boolean isZoomEnable) {
            mVideoConfig.mIsZoomEnable = isZoomEnable;
            // Besides recording the flag, this turns zoom on or off on the surface right away.
            mSV.setZoomEnable(isZoomEnable);
            return this;
        }
    }


    /**
     * Relays each zoom change, click and double click from the surface to the listener given to
     * setOnZoomListener; that listener has to be set before the surface gets touch input.
     */
    private class SvTouchCallback implements OnHikZoomListener {

        @Override
        public void onZoomChange(CustomRect oRect, CustomRect curRect) {
            mZoomListener.onZoomChange(oRect, curRect);
        }

        @Override
        public void onClick(View view) {
            mZoomListener.onClick(view);
        }

        @Override
        public void onDoubleClick(View view) {
            mZoomListener.onDoubleClick(view);
        }
    }

    /**
     * Only the SDK stream is stopped: the slot, camera node and state are kept, which is what
     * resumePlay relies on to restart the same camera.
     */
    public void stop() {
        boolean stopLiveResult = false;
        try {
            if (getLiveCountIndex() >= 0) {
                // Called only for an assigned slot; any exception from the SDK is caught and
                // printed, and success is logged only when the SDK returns true.
                stopLiveResult = VMSNetSDK.getInstance().stopLiveOpt(getLiveCountIndex());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stopLiveResult) {
            Logger.i(1, "stop success");
        }
    }

    public void resumePlay() {
        // Any assigned slot (0 or above) is resumed. Otherwise the box goes back to the prepare
        // state, the camera is dropped and the slot is cleared to -1.
        if (mLiveCountIndex < 0 || mCameraNode == null || mSV == null) {
            setState(STATE_PREPARE);
            setCameraNode(null);
            mLiveCountIndex = -1;
            return;
        }
        // Replays through play() with the stored camera and the config's quality level, so the SDK
        // call runs on a worker thread.
        play(mLiveCountIndex, mCameraNode, mSV, mVideoConfig.mSdLevel);
    }

    public void playSync(final int position, final SubResourceNodeBean nodeBean, final SurfaceView surfaceView, final int sdLevel) {
        Logger.i(1, "position:" + position);
        // The loading state and camera node are set before the slot check, so with a slot of -1
        // the box stays in the loading view and holds the camera without starting anything.
        setState(STATE_LOADING);
        setCameraNode(nodeBean);
        // No live slot assigned
        if (mLiveCountIndex < 0) {
            return;
        }
        mVideoConfig.mCameName = nodeBean.getName();
        mVideoConfig.mSdLevel = sdLevel;
        // Unlike play(), this issues the SDK start on the caller's thread; the callbacks only
        // change state and the surface's playing flag, and setState posts the view changes.
        VMSNetSDK.getInstance().startLiveOpt(mLiveCountIndex, nodeBean.getSysCode(), surfaceView, sdLevel, new OnVMSNetSDKBusiness() {
            @Override
            public void onFailure() {
                setState(STATE_FAIL);
                Logger.i(1, "live play faile");
                if (mSV != null) {
                    mSV.setPlaying(false);
                }
            }

            @Override
            public void onSuccess(Object result) {
                setState(STATE_PLAYING);
                // The caption is set only after a successful start, while the config's name is
                // already updated before the request.
                setCamName(nodeBean.getName());
                if (mSV != null) {
                    mSV.setPlaying(true);
                }
            }
        });
    }

    public void play(final int position, final SubResourceNodeBean nodeBean, final SurfaceView surfaceView, final int sdLevel) {
        Logger.i(1, "position:" + position);
        setState(STATE_LOADING);
        setCameraNode(nodeBean);
        // No live slot assigned
        if (mLiveCountIndex < 0) {
            return;
        }
        mVideoConfig.mCameName = nodeBean.getName();
        mVideoConfig.mSdLevel = sdLevel;

        // Start the live stream on a worker thread with its own looper
        new Thread() {
            @Override
            public void run() {
                // Looper.prepare() gives this worker thread a message queue, so the SDK call below
                // can be made from a thread that has a looper. Looper.loop() then blocks the
                // thread to deliver queued messages until the SDK answers and the looper quits.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                VMSNetSDK.getInstance().startLiveOpt(mLiveCountIndex, nodeBean.getSysCode(), surfaceView, sdLevel, new OnVMSNetSDKBusiness() {
                    @Override
                    public void onFailure() {
                        setState(STATE_FAIL);
                        Logger.i(1, "live play faile");
                        if (mSV != null) {
                            mSV.setPlaying(false);
                        }
                        // Stopping the looper in both outcomes lets Looper.loop() below return so
                        // the worker thread can end; quitSafely first delivers messages that are
                        // already due.
                        looper.quitSafely();
                    }

                    @Override
                    public void onStatusCallback(int i) {
                        super.onStatusCallback(i);
                        // Status codes are only logged here and do not change the box's state.
                        Logger.i(1, "play i:" + i);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        setState(STATE_PLAYING);
                        setCamName(nodeBean.getName());
                        if (mSV != null) {
                            mSV.setPlaying(true);
                        }
                        looper.quitSafely();
                    }
                });
                Looper.loop();
            }
        }.start();

    }


    /**
     * mState is stored at once, but the visibility changes are posted to the view's thread, so
     * this can be called from SDK callbacks on worker threads. For example, STATE_FAIL shows only
     * the play button, which ClickPlay uses to retry.
     */
    public void setState(final int state) {
        mState = state;
        post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case STATE_PREPARE:
                        mViewAddCam.setVisibility(VISIBLE);
                        mViewPlay.setVisibility(GONE);
                        mPrg.setVisibility(GONE);
                        break;
                    case STATE_LOADING:
                        mViewAddCam.setVisibility(GONE);
                        mViewPlay.setVisibility(GONE);
                        mPrg.setVisibility(VISIBLE);
                        break;
                    case STATE_FAIL:
                        mViewAddCam.setVisibility(GONE);
                        mViewPlay.setVisibility(VISIBLE);
                        mPrg.setVisibility(GONE);
                        break;
                    case STATE_PLAYING:
                        mViewAddCam.setVisibility(GONE);
                        mViewPlay.setVisibility(GONE);
                        mPrg.setVisibility(GONE);
                        break;
                }
            }
        });

    }

    /**
     * Posted for the same reason as setState: it is called from SDK success callbacks, which may
     * run off the UI thread.
     */
    private void setCamName(final String name) {
        if (mTvCam == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                mTvCam.setText(name);
            }
        });
    }

    private void showPrg() {
        if (mPrg == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                mPrg.setVisibility(VISIBLE);
            }
        });

    }

    private void hidePrg() {
        if (mPrg == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                mPrg.setVisibility(GONE);
            }
        });

    }


    /**
     * Lets the hosting grid react when the empty-tile add button is tapped; index tells it which
     * tile was tapped.
     */
    public interface VideoBoxCallback {
        void onVideoAddClick(View v, int index);

        void onVideoStateChange(int state);
    }

    private class ClickAdd implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                // mIndex is the tile position set with setIndex; a missing callback means the
                // click is ignored.
                mCallback.onVideoAddClick(v, mIndex);
            }
        }
    }

    private class ClickPlay implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Retry for the play button shown in the fail state: it restarts the stored camera on
            // the current slot with the config's quality level, and does nothing until a camera
            // has been set.
            if (mCameraNode != null) {
                play(mLiveCountIndex, mCameraNode, mSV, getVideoConfig().mSdLevel);
            }
        }
    }

}
