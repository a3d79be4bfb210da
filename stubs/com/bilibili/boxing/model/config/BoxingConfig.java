// Stand-in for the Boxing image picker: what the picker offers (single/multiple images, count, gif, crop).
package com.bilibili.boxing.model.config;

import java.io.Serializable;

public class BoxingConfig implements Serializable {
    public enum Mode { SINGLE_IMG, MULTI_IMG }

    private final Mode mMode;
    private int mMaxCount = 9;
    private boolean mNeedGif;
    private BoxingCropOption mCropOption;

    public BoxingConfig(Mode mode) {
        mMode = mode;
    }

    /** A count of 0 or less keeps the default of 9. */
    public BoxingConfig withMaxCount(int count) {
        if (count > 0) mMaxCount = count;
        return this;
    }

    public BoxingConfig needGif() {
        mNeedGif = true;
        return this;
    }

    public BoxingConfig withCropOption(BoxingCropOption cropOption) {
        mCropOption = cropOption;
        return this;
    }

    public Mode getMode() {
        return mMode;
    }

    public int getMaxCount() {
        return mMode == Mode.SINGLE_IMG ? 1 : mMaxCount;
    }

    public boolean isNeedGif() {
        return mNeedGif;
    }

    public BoxingCropOption getCropOption() {
        return mCropOption;
    }
}
