/*
 * Empty danmaku carrier: a FrameLayout whose state checks always return false and whose resume,
 * pause, release and toggle methods do nothing.
 */
package com.tencent.liteav.demo.play.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 普通抽象弹幕载体
 */
public class DanmakuBlank extends FrameLayout {
    public DanmakuBlank(Context context) {
        super(context);
    }

    public boolean isPrepared() {
        return false;
    }
    public boolean isPaused() {
        return false;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void release() {
    }

    public void toggle(boolean show) {
    }
}
