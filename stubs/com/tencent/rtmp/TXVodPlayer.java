// Stand-in for the LiteAV VOD player: plays the URL with android.media.MediaPlayer into a TXCloudVideoView.
package com.tencent.rtmp;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXVodPlayer {
    private static final String TAG = "TXVodPlayer";
    private TXCloudVideoView mView;
    private MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mPaused;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
        mView = view;
        if (view != null) {
            view.setPlayer(mPlayer);
        }
    }

    /** Returns 0 when the URL is being prepared for playing, -1 when it can't be opened. */
    public int startPlay(String url) {
        stopPlay(false);
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (!mPaused) {
                mp.start();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "play error " + what + "/" + extra + ": " + url);
            return true;
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "can't play " + url, e);
            player.release();
            return -1;
        }
        mPlayer = player;
        mPaused = false;
        if (mView != null) {
            mView.setPlayer(player);
        }
        return 0;
    }

    public void pause() {
        mPaused = true;
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    public void resume() {
        mPaused = false;
        if (mPrepared) {
            mPlayer.start();
        }
    }

    /**
     * clearLastFrame is ignored in this stub. TXVodPlayer clears the view's last frame when it is
     * true.
     */
    public int stopPlay(boolean clearLastFrame) {
        if (mPlayer != null) {
            if (mView != null) {
                mView.setPlayer(null);
            }
            mPlayer.release();
            mPlayer = null;
            mPrepared = false;
        }
        return 0;
    }
}
