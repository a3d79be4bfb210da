package com.dravibex.iwop.Camera;

import com.bilibili.boxing.model.entity.impl.ImageMedia;

import java.util.ArrayList;

/**
 * Results of CameraView: the photos taken, the video recorded, or a quit without result.
 */
public interface JCameraListener {
    void captureSuccess(ArrayList<ImageMedia> photoUrls);

    void recordSuccess(ArrayList<ImageMedia> photoUrls);

    void quit();
}
