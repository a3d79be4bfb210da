package com.dravibex.iwop.hk_go.view;

import com.dravibex.iwop.hk_go.surface.OnHikZoomListener;

/**
 * A video box whose surface gestures go to one zoom listener.
 */
public interface IVideoBox {
    void setOnZoomListener(OnHikZoomListener listener);

    boolean isZoomed();
}
