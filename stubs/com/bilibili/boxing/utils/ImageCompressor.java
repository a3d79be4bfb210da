// Stand-in for the Boxing image picker (app's fork): writes an image's upload copy, scaled with Bitmap, into the cache dir.
package com.bilibili.boxing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.bilibili.boxing.model.entity.impl.ImageMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCompressor {
    private static final int MAX_SIDE = 1920;
    private static final int QUALITY = 80;

    private final Context mContext;
    private final ImageMedia mMedia;

    public ImageCompressor(Context context, ImageMedia media) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMedia = media;
    }

    /** The written copy, or null when the source can't be read or the copy can't be written. */
    public File compress(boolean isCompress) {
        File src = new File(mMedia.getPath());
        if (!src.isFile()) return null;
        File dir = new File(mContext.getCacheDir(), "boxing");
        dir.mkdirs();
        String name = System.currentTimeMillis() + "_" + src.getName();
        try {
            if (!isCompress || name.toLowerCase().endsWith(".gif")) {
                File out = new File(dir, name);
                copy(src, out);
                return out;
            }
            File out = new File(dir, name.replaceAll("\\.[^.]*$", "") + ".jpg");
            Bitmap bitmap = decodeScaled(src.getAbsolutePath());
            if (bitmap == null) return null;
            try (OutputStream os = new FileOutputStream(out)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) return null;
            } finally {
                bitmap.recycle();
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap decodeScaled(String path) throws Exception {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2;
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) return null;
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }

    private static void copy(File src, File dst) throws Exception {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
