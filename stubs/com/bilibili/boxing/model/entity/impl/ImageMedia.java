// Stand-in for the Boxing image picker (app's fork): an image with its thumbnail and compressed copy.
package com.bilibili.boxing.model.entity.impl;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.utils.ImageCompressor;

import java.io.File;

public class ImageMedia extends BaseMedia {
    private static final String[] LOCATION_TAGS = {ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP};

    private String mThumbnailPath;
    private String mCompressPath;

    public ImageMedia(String id, String path) {
        super(id, path);
    }

    protected ImageMedia(Parcel in) {
        super(in);
        mThumbnailPath = in.readString();
        mCompressPath = in.readString();
    }

    public String getCompressPath() {
        return mCompressPath;
    }

    /**
     * Writes the copy to upload (scaled-down JPEG when isCompress, the file as it is otherwise) and keeps its path
     * and size. False when the image can't be read or written.
     */
    public boolean compress(ImageCompressor compressor, boolean isCompress) {
        File out = compressor.compress(isCompress);
        if (out == null) return false;
        mCompressPath = out.getAbsolutePath();
        mSize = out.length();
        return true;
    }

    /** Drops the location tags from the compressed copy's EXIF and keeps its new size (images without EXIF are left as they are). */
    public void removeExif() {
        if (mCompressPath == null) return;
        try {
            ExifInterface exif = new ExifInterface(mCompressPath);
            for (String tag : LOCATION_TAGS) exif.setAttribute(tag, null);
            exif.saveAttributes();
            mSize = new File(mCompressPath).length();
        } catch (Exception e) {
            // not a format that carries EXIF
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mThumbnailPath);
        dest.writeString(mCompressPath);
    }

    public static final Parcelable.Creator<ImageMedia> CREATOR = new Parcelable.Creator<ImageMedia>() {
        @Override
        public ImageMedia createFromParcel(Parcel source) {
            return new ImageMedia(source);
        }

        @Override
        public ImageMedia[] newArray(int size) {
            return new ImageMedia[size];
        }
    };

    public static class Builder {
        private final ImageMedia mMedia;

        public Builder(String id, String path) {
            mMedia = new ImageMedia(id, path);
        }

        public Builder setThumbnailPath(String thumbnailPath) {
            mMedia.mThumbnailPath = thumbnailPath;
            return this;
        }

        public Builder setSize(long size) {
            mMedia.mSize = size;
            return this;
        }

        public ImageMedia build() {
            return mMedia;
        }
    }
}
