// Stand-in for the Boxing image picker: the cropper the app supplies (BoxingUcrop).
package com.bilibili.boxing.loader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.bilibili.boxing.model.config.BoxingCropOption;

public interface IBoxingCrop {
    /** Starts cropping the image at path; the result must come back to fragment.onActivityResult with requestCode. */
    void onStartCrop(Context context, Fragment fragment, BoxingCropOption cropConfig, String path, int requestCode);

    /** The cropped image's Uri, or null when cropping failed or was cancelled. */
    Uri onCropFinish(int resultCode, Intent data);
}
