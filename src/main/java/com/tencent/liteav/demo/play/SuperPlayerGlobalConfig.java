package com.tencent.liteav.demo.play;

/**
 * Settings shared by all players.
 */
public class SuperPlayerGlobalConfig {
    private static final SuperPlayerGlobalConfig sInstance = new SuperPlayerGlobalConfig();

    /** Whether a player may shrink into a floating window; SuperPlayerExtView has none. */
    public boolean enableFloatWindow = true;

    public static SuperPlayerGlobalConfig getInstance() {
        return sInstance;
    }
}
