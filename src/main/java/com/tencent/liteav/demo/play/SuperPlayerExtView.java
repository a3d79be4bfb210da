/*
 * Wraps a TXVodPlayer that renders into a TXCloudVideoView placed beneath the inflated controls,
 * and keeps mPlaying and the pause button's label in step through setPlaying. playWithMode sets
 * the title and cover and starts the URL; onPause and onResume act only when the state changes, so
 * repeated calls do nothing. requestPlayMode switches between window and full screen by resizing
 * the view's height, changing the host activity's orientation and full-screen flag, and asking the
 * callback to hide or show the host's other views.
 */
package com.tencent.liteav.demo.play;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Video player view: a TXVodPlayer drawing into a TXCloudVideoView, with a top bar (back, title),
 * a bottom bar (play/pause, full screen) and the model's cover. Play mode 1 is the window, 2 full
 * screen (landscape, the host hides its other views).
 */
public class SuperPlayerExtView extends FrameLayout {

    public static final int PLAYMODE_WINDOW = 1;
    public static final int PLAYMODE_FULLSCREEN = 2;

    private TXCloudVideoView mVideoView;
    private TXVodPlayer mVodPlayer;
    private PlayerViewCallback mCallback;
    private ImageView mIvCover;
    private TextView mTvTitle;
    private TextView mTvPause;
    private TextView mTvFullscreen;
    private View mTopBar;
    private View mBottomBar;
    private int mPlayMode = PLAYMODE_WINDOW;
    private boolean mPlaying;
    /**
     * The height the view had in window mode, saved when full screen is entered and put back when
     * it is left.
     */
    private int mWindowHeight;

    public SuperPlayerExtView(Context context) {
        this(context, null);
    }

    public SuperPlayerExtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(context).inflate(R.layout.superplayer_ext_view, this);
        mVideoView = new TXCloudVideoView(context);
        // Index 0 puts the video surface under the inflated cover and bars, so they draw on top of
        // it.
        addView(mVideoView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVodPlayer = new TXVodPlayer(context);
        mVodPlayer.setPlayerView(mVideoView);

        mIvCover = findViewById(R.id.superplayer_iv_cover);
        mTvTitle = findViewById(R.id.superplayer_tv_title);
        mTopBar = findViewById(R.id.superplayer_ll_top);
        mBottomBar = findViewById(R.id.superplayer_ll_bottom);
        mTvPause = findViewById(R.id.superplayer_tv_pause);
        mTvFullscreen = findViewById(R.id.superplayer_tv_fullscreen);
        findViewById(R.id.superplayer_tv_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In full screen the back button only returns to the window; onQuit is reached
                // only when the mode is not full screen.
                if (mPlayMode == PLAYMODE_FULLSCREEN) {
                    requestPlayMode(PLAYMODE_WINDOW);
                } else if (mCallback != null) {
                    mCallback.onQuit(mPlayMode);
                }
            }
        });
        mTvPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlaying) {
                    onPause();
                } else {
                    onResume();
                }
            }
        });
        mTvFullscreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPlayMode(mPlayMode == PLAYMODE_FULLSCREEN ? PLAYMODE_WINDOW : PLAYMODE_FULLSCREEN);
            }
        });
        // A tap on the picture shows or hides both bars.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The top bar's state decides the new state for both bars, so if they ever differ
                // the next tap brings them back into step.
                int visibility = mTopBar.getVisibility() == VISIBLE ? GONE : VISIBLE;
                mTopBar.setVisibility(visibility);
                mBottomBar.setVisibility(visibility);
            }
        });
    }

    public void setPlayerViewCallback(PlayerViewCallback callback) {
        mCallback = callback;
    }

    public void playWithMode(SuperPlayerModel model) {
        mTvTitle.setText(model.title);
        // A null or empty placeholder hides the cover, so a cover from an earlier model does not
        // linger.
        if (TextUtils.isEmpty(model.placeholderImage)) {
            mIvCover.setVisibility(GONE);
        } else {
            mIvCover.setVisibility(VISIBLE);
            Glide.with(getContext()).load(model.placeholderImage).into(mIvCover);
        }
        mVodPlayer.startPlay(model.videoURL);
        setPlaying(true);
    }

    public void onResume() {
        if (!mPlaying) {
            mVodPlayer.resume();
            setPlaying(true);
        }
    }

    public void onPause() {
        if (mPlaying) {
            mVodPlayer.pause();
            setPlaying(false);
        }
    }

    /**
     * Stops the video and goes back to the window mode.
     */
    public void resetPlayer() {
        mVodPlayer.stopPlay(false);
        setPlaying(false);
        // Only a full-screen player needs the switch; requestPlayMode would return at once for the
        // current mode anyway.
        if (mPlayMode == PLAYMODE_FULLSCREEN) {
            requestPlayMode(PLAYMODE_WINDOW);
        }
    }

    public void release() {
        mVodPlayer.stopPlay(true);
        // Unlike resetPlayer, this also calls onDestroy on the render view, which resetPlayer
        // leaves in place for another playWithMode.
        mVideoView.onDestroy();
        setPlaying(false);
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    public void requestPlayMode(int playMode) {
        // Returning early for an unchanged mode keeps a second full-screen request from
        // overwriting mWindowHeight with MATCH_PARENT.
        if (playMode == mPlayMode) return;
        mPlayMode = playMode;
        // Orientation and window flags need an Activity context; with any other context only the
        // height, the button label and the callback change.
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (playMode == PLAYMODE_FULLSCREEN) {
            if (lp != null) {
                mWindowHeight = lp.height;
                // For example, a view laid out 200 px tall stores 200 here and then fills its
                // parent; leaving full screen sets it back to 200.
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                setLayoutParams(lp);
            }
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mTvFullscreen.setText("退出全屏");
            if (mCallback != null) mCallback.hideViews();
        } else {
            if (lp != null) {
                lp.height = mWindowHeight;
                setLayoutParams(lp);
            }
            if (activity != null) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            mTvFullscreen.setText("全屏");
            if (mCallback != null) mCallback.showViews();
        }
    }

    /**
     * The only place that sets mPlaying, so the button's label always matches the state that the
     * click handler checks.
     */
    private void setPlaying(boolean playing) {
        mPlaying = playing;
        mTvPause.setText(playing ? "暂停" : "播放");
    }

    public interface PlayerViewCallback {
        void hideViews();

        void showViews();

        void onQuit(int playMode);
    }
}
