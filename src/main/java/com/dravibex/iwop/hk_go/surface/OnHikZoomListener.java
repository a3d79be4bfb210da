package com.dravibex.iwop.hk_go.surface;

import android.view.View;

import com.hikvision.sdk.net.bean.CustomRect;

/**
 * Gestures of a video surface: pinch zoom (original and current visible rect) and taps.
 */
public interface OnHikZoomListener {
    void onZoomChange(CustomRect oRect, CustomRect curRect);

    void onClick(View view);

    void onDoubleClick(View view);
}
