/*
 * Plays one camera stream in a texture view and shows its state through overlay controls. play
 * stores the camera and marks it loading. When a live slot is set and the texture exists,
 * startPlayer builds a MediaPlayer that prepares asynchronously and then starts. If the texture is
 * not ready yet, TextureCallback starts the pending play when it arrives, and it releases the
 * player when the texture goes away. Gestures on the texture are forwarded to whichever zoom
 * listener is set, and Updater chains config changes that take effect at once.
 */
package com.dravibex.iwop.hk_go.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.hikvision.sdk.net.bean.CustomRect;
import com.dravibex.iwop.hk_go.R;
import com.dravibex.iwop.hk_go.entityV2.VmCameraBean;
import com.dravibex.iwop.hk_go.surface.CustomHikTextureView;
import com.dravibex.iwop.hk_go.surface.OnHikZoomListener;

/**
 * Video box of the V2 (Artemis) monitor: plays the camera's preview URL (mUrl) with MediaPlayer on a
 * CustomHikTextureView. Same controls and states as VideoBox.
 */
public class VideoBoxTexture extends FrameLayout implements IVideoBox {

    /**
     * Each state shows one overlay: PREPARE shows the add button, LOADING the progress bar and
     * FAIL the play button. PLAYING shows none of them.
     */
    public static final int STATE_PREPARE = 1;
    public static final int STATE_LOADING = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_PLAYING = 4;

    private VideoBoxCallback mCallback;
    private CustomHikTextureView mTv;
    private OnHikZoomListener mZoomListener;
    private VideoConfig mVideoConfig = new VideoConfig();
    private int mIndex;
    private VmCameraBean mCameraNode;
    /**
     * There is at most one player. startPlayer releases the previous one before creating another.
     */
    private MediaPlayer mPlayer;
    /**
     * Set synchronously, unlike the overlay views, so TextureCallback sees a pending LOADING at
     * once.
     */
    private int mState;

    private View mViewAddCam;
    private View mViewPlay;
    private View mPrg;
    private TextView mTvCam;

    /**
     * -1 means no live slot is assigned, and play() only marks the box as loading.
     */
    private int mLiveCountIndex = -1;

    public VideoBoxTexture(Context context) {
        super(context);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The 2 px padding leaves a frame where the highlight colour set by setSelected shows
        // around the video.
        setPadding(2, 2, 2, 2);
        mTv = new CustomHikTextureView(context);
        mTv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTv.setOnZoomListener(new TvTouchCallback());
        mTv.setSurfaceTextureListener(new TextureCallback());
        addView(mTv);

        // Inflating with this as root attaches the controller to this box and returns the box
        // itself, so the findViewById calls search its children.
        View controller = LayoutInflater.from(context).inflate(R.layout.layout_video_controller, this);
        mViewAddCam = controller.findViewById(R.id.iv_add_cam);
        mViewAddCam.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onVideoAddClick(v, mIndex);
                }
            }
        });
        mViewPlay = controller.findViewById(R.id.iv_play_cam);
        mViewPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraNode != null) {
                    // A retry reuses the stored slot, camera and stream level.
                    play(mLiveCountIndex, mCameraNode, mTv, mVideoConfig.mSdLevel);
                }
            }
        });
        mPrg = controller.findViewById(R.id.prg_video);

        mTvCam = new TextView(context);
        FrameLayout.LayoutParams lpTvCam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTvCam.gravity = Gravity.BOTTOM;
        mTvCam.setLayoutParams(lpTvCam);
        mTvCam.setPadding(32, 12, 0, 12);
        // Alpha 100 gives a translucent black strip behind the camera name at the bottom of the
        // box.
        mTvCam.setBackgroundColor(Color.argb(100, 0, 0, 0));
        mTvCam.setTextColor(Color.WHITE);
        addView(mTvCam);
    }

    public TextureView getSurfaceView() {
        return mTv;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setCallback(VideoBoxCallback callback) {
        mCallback = callback;
    }

    public VmCameraBean getCameraNode() {
        return mCameraNode;
    }

    public void setCameraNode(VmCameraBean cameraNode) {
        mCameraNode = cameraNode;
    }

    public VideoConfig getVideoConfig() {
        return mVideoConfig;
    }

    public Updater UpdateConfig() {
        return new Updater();
    }

    public int getLiveCountIndex() {
        return mLiveCountIndex;
    }

    public void setLiveCountIndex(int i) {
        mLiveCountIndex = i;
    }

    @Override
    public void setOnZoomListener(OnHikZoomListener listener) {
        mZoomListener = listener;
    }

    @Override
    public boolean isZoomed() {
        return mTv.isZoomed();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setBackgroundColor(selected ? Color.parseColor("#e48f28") : Color.TRANSPARENT);
    }

    /**
     * Starts the camera's URL once the texture is ready; without a live slot only the loading state
     * and the camera are kept.
     */
    public void play(int liveIndex, VmCameraBean camera, TextureView view, int sdLevel) {
        Logger.i(1, "position:" + liveIndex);
        // LOADING and the camera are set before the slot check. A box with no slot still shows
        // progress and keeps the camera for a later resumePlay.
        setState(STATE_LOADING);
        setCameraNode(camera);
        if (mLiveCountIndex < 0) {
            return;
        }
        mVideoConfig.mCameName = camera.mName;
        mVideoConfig.mSdLevel = sdLevel;
        // With no texture yet, nothing starts here. TextureCallback starts the player when the
        // texture becomes available, because the state is LOADING.
        if (view.getSurfaceTexture() != null) {
            startPlayer(view.getSurfaceTexture());
        }
    }

    private void startPlayer(SurfaceTexture texture) {
        // Releasing first keeps a retry or resume from leaving two players on the same surface.
        releasePlayer();
        // The camera is captured now, so the name shown on prepare belongs to the stream that was
        // started, even if mCameraNode changes meanwhile.
        final VmCameraBean camera = mCameraNode;
        MediaPlayer player = new MediaPlayer();
        // Stored before preparing, so stop or a texture loss can release a player that is still
        // preparing.
        mPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mTv.setPlaying(true);
                setState(STATE_PLAYING);
                mTvCam.setText(camera.mName);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.i(1, "live play faile:" + what);
                playFailed();
                // Returning true marks the error handled, so MediaPlayer does not also call an
                // OnCompletionListener.
                return true;
            }
        });
        try {
            player.setSurface(new Surface(texture));
            player.setDataSource(camera.mUrl);
            player.prepareAsync();
        } catch (Exception e) {
            Logger.i(1, "live play faile:" + e);
            playFailed();
        }
    }

    private void playFailed() {
        releasePlayer();
        setState(STATE_FAIL);
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // The texture view is told that playing stopped even when there was no player.
        mTv.setPlaying(false);
    }

    /**
     * Stops the stream and keeps camera, slot and state for resumePlay.
     */
    public void stop() {
        releasePlayer();
    }

    public void resumePlay() {
        // With no slot or no camera, the box falls back to empty: PREPARE state, the add button,
        // and no camera or slot.
        if (mLiveCountIndex < 0 || mCameraNode == null) {
            setState(STATE_PREPARE);
            setCameraNode(null);
            mLiveCountIndex = -1;
            return;
        }
        play(mLiveCountIndex, mCameraNode, mTv, mVideoConfig.mSdLevel);
    }

    private void setState(final int state) {
        mState = state;
        // mState changes at once, but the overlay visibility and the callback run later on the UI
        // thread. Posted updates run in order, so the last state set is the one shown.
        post(new Runnable() {
            @Override
            public void run() {
                mViewAddCam.setVisibility(state == STATE_PREPARE ? VISIBLE : GONE);
                mViewPlay.setVisibility(state == STATE_FAIL ? VISIBLE : GONE);
                mPrg.setVisibility(state == STATE_LOADING ? VISIBLE : GONE);
                if (mCallback != null) {
                    mCallback.onVideoStateChange(state);
                }
            }
        });
    }

    /**
     * Fluent setters on this box's config. sdLevel is only stored, and it is used by the next
     * retry or resumePlay. isZoomEnable also switches zooming on the texture view immediately.
     */
    public class Updater {
        public Updater sdLevel(int sdLevel) {
            mVideoConfig.mSdLevel = sdLevel;
            return this;
        }

        public Updater isZoomEnable(boolean isZoomEnable) {
            mVideoConfig.mIsZoomEnable = isZoomEnable;
            mTv.setZoomEnable(isZoomEnable);
            return this;
        }
    }

    /**
     * A play requested before the texture existed starts when it becomes available.
     */
    private class TextureCallback implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Starts only a play that is pending: state LOADING, a camera set and a slot assigned.
            if (mState == STATE_LOADING && mCameraNode != null && mLiveCountIndex >= 0) {
                startPlayer(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            releasePlayer();
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    /**
     * Forwards texture gestures to the zoom listener read at call time, so the listener can be set
     * or replaced after construction.
     */
    private class TvTouchCallback implements OnHikZoomListener {
        @Override
        public void onZoomChange(CustomRect oRect, CustomRect curRect) {
            if (mZoomListener != null) mZoomListener.onZoomChange(oRect, curRect);
        }

        @Override
        public void onClick(View view) {
            if (mZoomListener != null) mZoomListener.onClick(view);
        }

        @Override
        public void onDoubleClick(View view) {
            if (mZoomListener != null) mZoomListener.onDoubleClick(view);
        }
    }

    public interface VideoBoxCallback {
        void onVideoAddClick(View v, int index);

        void onVideoStateChange(int state);
    }
}
