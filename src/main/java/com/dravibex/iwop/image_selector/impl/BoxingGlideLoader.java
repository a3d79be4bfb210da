package com.dravibex.iwop.image_selector.impl;

import android.widget.ImageView;

import com.bilibili.boxing.loader.IBoxingCallback;
import com.bilibili.boxing.loader.IBoxingMediaLoader;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dravibex.iwop.utils.FileHandler;

/**
 * Boxing's image loader on Glide: centre-cropped thumbnails and raw images from local paths, the
 * app's iwop:// URLs (what pages hand previewImage) and web URLs.
 */
public class BoxingGlideLoader implements IBoxingMediaLoader {

    @Override
    public void displayThumbnail(ImageView img, String absPath, int width, int height) {
        // override makes Glide decode at the cell size instead of the full image size.
        Glide.with(img.getContext()).load(model(absPath)).centerCrop().crossFade()
                .override(width, height).into(img);
    }

    /**
     * width/height of 0 or less load the image at its own size. The callback gets the outcome.
     */
    @Override
    public void displayRaw(final ImageView img, String absPath, int width, int height, final IBoxingCallback callback) {
        DrawableRequestBuilder<String> request = Glide.with(img.getContext()).load(model(absPath));
        if (width > 0 && height > 0) {
            request = request.override(width, height);
        }
        request.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                if (callback != null) callback.onFail(e);
                // Returning true consumes the failure, so Glide does not pass it on to the target
                // as well.
                return true;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                           boolean isFromMemoryCache, boolean isFirstResource) {
                if (callback != null) callback.onSuccess();
                // Returning false lets Glide put the drawable into img as usual.
                return false;
            }
        }).into(img);
    }

    private static String model(String pathOrUrl) {
        String path = FileHandler.fixUrlToPath(pathOrUrl);
        return path.contains("://") ? path : "file://" + path;
    }
}
