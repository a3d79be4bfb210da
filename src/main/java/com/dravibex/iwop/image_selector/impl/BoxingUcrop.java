/*
 * Hands Boxing's crop requests to uCrop and reads the result back. onStartCrop builds the request
 * from the crop option and launches it from the fragment. The fragment's activity result then
 * reaches onCropFinish, which pulls the output Uri out of the returned intent.
 */
package com.dravibex.iwop.image_selector.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.bilibili.boxing.loader.IBoxingCrop;
import com.bilibili.boxing.model.config.BoxingCropOption;
import com.yalantis.ucrop.UCrop;

import java.io.File;

/**
 * Boxing's cropper on uCrop. The crop option gives the destination, aspect ratio and maximum size.
 */
public class BoxingUcrop implements IBoxingCrop {

    @Override
    public void onStartCrop(Context context, Fragment fragment, BoxingCropOption cropConfig, String path, int requestCode) {
        UCrop.Options options = new UCrop.Options();
        // PNG output is lossless and keeps transparency.
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        // Starting with the fragment and requestCode sends the result to that fragment's
        // onActivityResult.
        UCrop.of(Uri.fromFile(new File(path)), cropConfig.getDestination())
                .withAspectRatio(cropConfig.getAspectRatioX(), cropConfig.getAspectRatioY())
                .withMaxResultSize(cropConfig.getMaxWidth(), cropConfig.getMaxHeight())
                .withOptions(options)
                .start(context, fragment, requestCode);
    }

    /**
     * null when cropping was cancelled or failed.
     */
    @Override
    public Uri onCropFinish(int resultCode, Intent data) {
        // Only the intent is inspected here. resultCode plays no part in the outcome.
        if (data == null || UCrop.getError(data) != null) {
            return null;
        }
        return UCrop.getOutput(data);
    }
}
