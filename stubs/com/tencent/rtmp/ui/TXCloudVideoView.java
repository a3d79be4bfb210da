// Stand-in for the LiteAV video view: a SurfaceView the TXVodPlayer's MediaPlayer draws into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Only a Context constructor is given, so unlike the LiteAV TXCloudVideoView, which also takes an
 * AttributeSet, this view cannot be inflated from an XML layout.
 */
public class TXCloudVideoView extends FrameLayout implements SurfaceHolder.Callback {
    private final SurfaceView mSurfaceView;
    private MediaPlayer mPlayer;

    public TXCloudVideoView(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Called by TXVodPlayer: the player shows its picture here once the surface exists. */
    public void setPlayer(MediaPlayer player) {
        mPlayer = player;
        SurfaceHolder holder = mSurfaceView.getHolder();
        if (player != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
        }
    }

    public void onDestroy() {
        mPlayer = null;
    }
}
