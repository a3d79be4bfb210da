/*
 * Issues the network requests behind HikV2ExpandListFragment and reports their results through one
 * ExpandViewCallback. getVmItems and getCameras call LoginApi through the shared RetrofitManager
 * with the stored orgId, parse the data array into beans and hand them back. getCameras also
 * echoes the item id and adapter position so the view can place the cameras. getCameraURL builds a
 * signed POST to the item's own API host and, when the reply holds a non-empty url, writes it into
 * the camera bean.
 */
package com.dravibex.iwop.fragment;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.hk_go.entityV2.VmCameraBean;
import com.dravibex.iwop.hk_go.entityV2.VmItemBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.ResponseCallback;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.JsonArrayParser;
import com.dravibex.iwop.utils.SignUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

public class HikV2ExpandPresenter {

    /**
     * The orgId is fixed for the presenter's life and sent with both the item request and the
     * camera list request.
     */
    public static HikV2ExpandPresenter create(long orgId, ExpandViewCallback viewCallback) {

        return new HikV2ExpandPresenter(orgId, viewCallback);
    }

    private final ExpandViewCallback mViewCallback;

    private HikV2ExpandPresenter(long orgId, ExpandViewCallback callback) {
        mViewCallback = callback;
        mOrgId = orgId;
    }

    private long mOrgId;

    public void getVmItems() {
        RetrofitManager
                .getInstance()
                .createReq(LoginApi.class)
                .getVmItems(mOrgId).enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject res) {

                // VmItemBean::new is passed as the factory used for each element of the data
                // array.
                List<VmItemBean> list = new JsonArrayParser<VmItemBean>().parasToObjects(res.optJSONArray("data"), VmItemBean::new);
                Logger.i(1, "list", list.toString());
                mViewCallback.onRootInfoGet(list);
            }


            @Override
            public void onDataError(Call<ResponseBody> call, int code, String msg) {
                mViewCallback.onRootInfoGetFail();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mViewCallback.onRootInfoGetFail();
            }
        });
    }

    /**
     * vmId and adapterPosition play no part in parsing; they are handed back so the view can find
     * the parent node and insert its rows.
     */
    public void getCameras(long vmId, int adapterPosition) {
        RetrofitManager
                .getInstance()
                .createReq(LoginApi.class)
                .getVmCameras(vmId, mOrgId).enqueue(new ResponseCallback() {
            @Override
            public void onResponseToJSON(Call<ResponseBody> call, JSONObject res) {

                List<VmCameraBean> list = new JsonArrayParser<VmCameraBean>().parasToObjects(res.optJSONArray("data"), VmCameraBean::new);
                Logger.i(1, "list", list.toString());
                mViewCallback.onSubResGet(list, vmId, adapterPosition);
            }


            @Override
            public void onDataError(Call<ResponseBody> call, int code, String msg) {
                mViewCallback.onSubResGetFail();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                mViewCallback.onSubResGetFail();
            }
        });
    }

    public void getCameraURL(String key, String secret, String url, VmCameraBean cameraBean) {
        // Headers for signing: the key, fixed Accept and Content-Type values, a random UUID nonce
        // and the current time in milliseconds.
        Map<String, String> headMap = new HashMap<>();
        headMap.put("x-ca-key", key);
        headMap.put("Accept", "*/*");
        headMap.put("Content-Type", "application/json");
        headMap.put("x-ca-nonce", UUID.randomUUID().toString());
        headMap.put("x-ca-timestamp", String.valueOf(new Date().getTime()));
        // The signature is computed over the method, the path and headMap before the two signature
        // entries are added; the path literal here must stay equal to the one in the request URL.
        String sign = SignUtil.sign(
                secret,
                "POST",
                "/artemis/api/video/v1/cameras/previewURLs",
                headMap,
                null,null,null);
        headMap.put("X-Ca-Signature", sign);
        // Declares x-ca-key, x-ca-nonce and x-ca-timestamp as the signed headers.
        headMap.put("X-Ca-Signature-Headers", "x-ca-key,x-ca-nonce,x-ca-timestamp");
        // The request body carries only the camera's mChannel, as cameraIndexCode.
        RequestBody body = ResHelper.create().put("cameraIndexCode", cameraBean.mChannel)
                .requestBody();
        // url is the parent item's API host, prefixed to the same path that was signed.
        RetrofitManager
                .getInstance()
                .createReq(LoginApi.class)
                .getUrl(url + "/artemis/api/video/v1/cameras/previewURLs", body, headMap)
                .enqueue(new ResponseCallback() {
                    @Override
                    public void onResponseToJSON(Call<ResponseBody> call, JSONObject res) {
                        // A null reply gives "null response", a missing data object gives code and
                        // msg joined with no separator (code 1 and msg bad give "1bad"), and an
                        // empty url gives "null url".
                        if (res == null) {
                            String msg = "null response";
                            mViewCallback.onCameraUrlGetFail(msg);
                        } else {
                            Logger.i(1, "re res", res.toString());
                            JSONObject dataObj = res.optJSONObject("data");
                            if (dataObj == null) {
                                String code = res.optString("code");
                                String msg = res.optString("msg");
                                String errorMsg = code + msg;
                                mViewCallback.onCameraUrlGetFail(errorMsg);
                            } else {
                                String url = dataObj.optString("url");
                                if (TextUtils.isEmpty(url)) {
                                    String errorMsg = "null url";
                                    mViewCallback.onCameraUrlGetFail(errorMsg);
                                } else {
                                    // The url is written into the caller's own bean, which is then
                                    // passed to the view.
                                    cameraBean.mUrl = url;
                                    mViewCallback.onCameraUrlGet(cameraBean);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDataError(Call<ResponseBody> call, int code, String msg) {
                        // The server's code and message are dropped; the view only sees "data
                        // error".
                        mViewCallback.onCameraUrlGetFail("data error");
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        mViewCallback.onCameraUrlGetFail(t.toString());
                    }
                })
        ;
    }

    /**
     * Each request has its own success and failure pair: items, cameras and preview URL.
     */
    public interface ExpandViewCallback {

        void onRootInfoGet(List<VmItemBean> itemBeans);

        void onRootInfoGetFail();

        void onSubResGet(List<VmCameraBean> list,  long id, int adapterPosition);

        void onSubResGetFail();

        void onCameraUrlGet(VmCameraBean cameraBean);

        void onCameraUrlGetFail(String msg);

    }

}
