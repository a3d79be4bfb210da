/*
 * Routes activity results back to a page by request code, turning each handled result into one
 * PageResultCallback call keyed by a callback id. result() checks in a fixed order: the 4001
 * cancel code, the scan request (whose id the caller keeps in callbackIdScan), the signature
 * request, then drops non-OK results before handling request 9086, the camera request and the
 * media picker results. fixImgMedia swaps compressed paths into camera media before they are
 * passed on, and mediasToJSON builds the JSON payload from a media list.
 */
package com.dravibex.iwop.handler;

import android.app.Activity;
import android.content.Intent;

import com.bilibili.boxing.Boxing;
import com.bilibili.boxing.model.entity.BaseMedia;
import com.bilibili.boxing.model.entity.impl.ImageMedia;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.Camera.CameraActivity;
import com.dravibex.iwop.activity.SignUpActivity;
import com.dravibex.iwop.utils.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageActivityResultHandler {
    /**
     * Request code the scan screen must be launched with for its result to reach the scan branch
     * of result().
     */
    public final static int REQUEST_CODE_SCAN = 3001;

    /**
     * Each call returns a new instance, so callbackIdScan is not shared between instances.
     */
    public static PageActivityResultHandler create() {
        return new PageActivityResultHandler();
    }
    /**
     * Id of the pending scan; it must be set before the scan result arrives or result() drops the
     * scan silently, and it is not cleared after use.
     */
    public String callbackIdScan = null;

    public void result(int requestCode, int resultCode, Intent data, PageResultCallback callback) {
        // A result code of 4001 wins over every request code; the callback id is read from the
        // returned intent, so data must be non-null here.
        if (resultCode == 4001) {
            String id = data.getStringExtra("callbackId");
            callback.onCancel(id);
            Logger.i(1, "trigger cancel:" + id);
            return;
        }
        if (requestCode == REQUEST_CODE_SCAN) {
            // With no pending scan id the result is ignored and no callback runs.
            if (callbackIdScan == null)
                return;
            // Any non-OK code, including RESULT_CANCELED from a back press, reports a cancel for
            // the pending scan id.
            if (resultCode != Activity.RESULT_OK) {
                Logger.i(1, "扫描取消");
                callback.onCancel(callbackIdScan);
                return;
            }
            // The payload is {"result": text}; a null extra makes put drop the key, so "{}" is
            // sent.
            JSONObject scanJSON = new JSONObject();
            try {
                scanJSON.put("result", data.getStringExtra("result"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onScanCodeResult(callbackIdScan, scanJSON.toString());
            return;
        }
        // This branch comes before the RESULT_OK check, so a signature result is forwarded
        // whatever the result code. The payload is {"tempFilePath": path, "tempFile": {"path":
        // path, "size": the file's length}}.
        if (requestCode == SignUpActivity.REQUEST_CODE) {
            String id = data.getStringExtra("callbackId");
            String path = data.getStringExtra("signatureUrl");
            // The size is read from the raw file path before fixPathToUrl rewrites it into URL
            // form; a missing file gives a length of 0.
            long size = new File(path).length();
            path = FileHandler.fixPathToUrl(path);
            JSONObject fileJSON = new JSONObject();
            try {
                fileJSON.put("path",path).put("size",  size);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject tempFileJSON = new JSONObject();
            try {
                tempFileJSON.put("tempFilePath", path).put("tempFile", fileJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onSignUpResult(id, tempFileJSON.toString());
            return;
        }
        // Every branch below needs RESULT_OK; any other code is dropped without a callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Logger.i(1, requestCode, resultCode, data.toString());

        data.getStringExtra("params");
        // Request 9086 only reports completion with its callback id.
        if (requestCode == 9086) {
            String id = data.getStringExtra("callbackId");
            callback.onPreviewEnd(id);
            return;
        }
        if (requestCode == CameraActivity.REQUEST_CODE) {
            String id = data.getStringExtra("callbackId");
            // The ImageMedia list is copied into a BaseMedia list to fit the callback type, then
            // fixImgMedia swaps in compressed paths.
            ArrayList<ImageMedia> list = data.getParcelableArrayListExtra("photoUrls");
            List<BaseMedia> listBase = new ArrayList<>();
            Collections.addAll(listBase,list.toArray(new BaseMedia[0]));
            Logger.i(1, "list:" + listBase.toString());
            fixImgMedia(listBase);
            callback.onCameraTaken(id,listBase);
            return;
        }
        // isOriginal defaults to false, so isCompress is true unless the picker reports that
        // originals were chosen.
        ArrayList<BaseMedia> medias = Boxing.getResult(data);
        String id = data.getStringExtra("callbackId");
        Logger.i(1, "id:" + id);
        boolean isCompress = !data.getBooleanExtra("isOriginal", false);
        Logger.i(1, "isComp:" + isCompress);
        // Request codes 1024 and 2048 both reach onMediaSelected with the same arguments; any
        // other code ends with no callback.
        if (requestCode == 1024) {
            callback.onMediaSelected(id,medias,isCompress);
            return;
        }
        if (requestCode == 2048) {
            callback.onMediaSelected(id,medias,isCompress);
            return;
        }
    }

    /**
     * Produces {"tempFiles":[{"path","size"},...],"tempFilePaths":[path,...]}, with each path
     * converted by fixPathToUrl3(path, true) and both arrays in list order; an empty list gives
     * two empty arrays.
     */
    public String mediasToJSON(List<BaseMedia> medias) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            JSONArray jarTemp = new JSONArray();
            for (BaseMedia media : medias) {
                String path = FileHandler.fixPathToUrl3(media.getPath(), true);
                jsonArray.put(path);
                JSONObject jo = new JSONObject();
                Logger.i(1, "path:" + media.getPath());
                jo.put("path",path);
                jo.put("size", media.getSize());
                jarTemp.put(jo);
            }
            jsonObject.put("tempFiles",jarTemp);
            jsonObject.put("tempFilePaths", jsonArray);
            Logger.i(1, "json:" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Edits the list in place: an image with path a.jpg and compress path c.jpg ends with path
     * c.jpg, while non-image media and images with no compressed path keep their path.
     */
    public static void fixImgMedia(List<BaseMedia> medias) {
        for (BaseMedia media : medias) {
            if (media instanceof ImageMedia) {
                String pc = ((ImageMedia) media).getCompressPath();
                if (pc == null)
                    continue;
                media.setPath(pc);
            }
        }
    }


    /**
     * For each handled result, result() invokes exactly one of these methods, passing the callback
     * id from the returned intent or from callbackIdScan.
     */
    public interface PageResultCallback {
        void onCancel(String callbackId);
        void onScanCodeResult(String callbackId,String result);
        void onCameraTaken(String callbackId,List<BaseMedia> medias);
        void onMediaSelected(String callbackId,ArrayList<BaseMedia> medias,boolean isCompress);
        void onPreviewEnd(String callbackId);
        void onSignUpResult(String callbackId,String value);
    }
}
