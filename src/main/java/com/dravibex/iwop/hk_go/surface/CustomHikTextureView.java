/*
 * Sends every touch to a ZoomTouch, so taps, zoom state and callbacks behave as in
 * CustomSurfaceView. Because this is a TextureView, each zoom change also transforms the drawn
 * picture.
 */
package com.dravibex.iwop.hk_go.surface;

import android.content.Context;
import android.view.MotionEvent;
import android.view.TextureView;

/**
 * TextureView counterpart of CustomSurfaceView: same taps and zoom, and the zoom is applied to the
 * view itself.
 */
public class CustomHikTextureView extends TextureView {

    private final CustomSurfaceView.ZoomTouch mTouch;

    public CustomHikTextureView(Context context) {
        super(context);
        mTouch = new CustomSurfaceView.ZoomTouch(this);
    }

    public void setOnZoomListener(OnHikZoomListener listener) {
        mTouch.mListener = listener;
    }

    public boolean isZoomed() {
        return mTouch.isZoomed();
    }

    public void zoomBack() {
        mTouch.zoomBack();
    }

    public void setZoomEnable(boolean enable) {
        mTouch.mZoomEnable = enable;
        // Turning zoom off also resets an active zoom and reports the full frame.
        if (!enable) {
            zoomBack();
        }
    }

    public void setPlaying(boolean playing) {
        mTouch.mPlaying = playing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view keeps receiving the whole gesture.
        return mTouch.onTouch(event);
    }
}
