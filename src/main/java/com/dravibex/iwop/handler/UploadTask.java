/*
 * Runs one stored upload job. run() first sends each attachment file that has no saved key, then
 * sends the job's data along with a map of attachment keys to saved keys. Progress and the final
 * state are written back through UploadTaskContainer. block() can stop the job at several points.
 * It sets a flag that doWork checks before each attachment, after the loop and, under the same
 * lock, just before the data request. If block() arrives while that request is running, its
 * callback is kept and fired by callBackB once doWork returns.
 */
package com.dravibex.iwop.handler;

import android.net.Uri;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.LogAble;
import com.dravibex.iwop.general.UploadHandler;
import com.dravibex.iwop.models.AttachmentBean;
import com.dravibex.iwop.models.UploadTaskBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.FileHandler;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.Headers;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class UploadTask implements ITask ,LogAble{
    public int taskId;
    private UploadTaskBean mTaskBean;
    /**
     * Set by block() and never cleared here, so a blocked instance cannot resume; a new task
     * object is needed.
     */
    private boolean mIsBlock;
    /**
     * True from just before the data request until callBackB runs; while true, block() stores its
     * callback instead of answering at once.
     */
    private boolean mIsUpData;
    /**
     * Becomes true only when the data request returns a success code; it is the isUploaded value
     * handed to block callbacks.
     */
    private boolean mIsUploaded;
    private BlockTaskCallback mBlockingCallback;
    public String callbackId;

    public UploadTask(int id, UploadTaskBean taskBean) {
        taskId = id;
        mTaskBean = taskBean;
    }

    @Override
    public void run() {
        // callBackB runs even when doWork returns early, so a stored block callback always fires
        // and mIsUpData is reset.
        doWork();
        callBackB(mIsUploaded);
    }

    @Override
    public synchronized boolean block(BlockTaskCallback callback){
        // Returns true only if the data request has not started and the data was not uploaded; if
        // the request is running, the callback waits for callBackB.
        mIsBlock=true;
        if(isDataUpdating()){
            mBlockingCallback=callback;
        }else{
            if(callback!=null)callback.onBlocked(true,null,mIsUploaded);
        }
        return !mIsUpData && !mIsUploaded;
    }
    private void checkBlock(){

    }
    public boolean isDataUpdating(){
        return mIsUpData;
    }

    private void doWork() {
        // Only tasks in state 0 (waiting) do any work; state 1 is success and 2 is stopped, as set
        // below.
        if (mTaskBean.state != 0) return;
        //上传文件
        List<AttachmentBean> attrList = mTaskBean.getAttrBeans();
        int okCount = 0;
        String rootUrl = null;
        if (!TextUtils.isEmpty(mTaskBean.ssoUrl)) {
            getSSO();
            Uri uri = Uri.parse(mTaskBean.url);
            rootUrl = uri.getScheme()+"://"+uri.getAuthority();
        }
        for (AttachmentBean attr : attrList) {
            if (mIsBlock) {
                Logger.i(1,"break up");
                return;
            }
            Logger.i(1, "ss:" + attr.toString());
            // An attachment with a saved key counts as done, so a retried task only sends the
            // files still missing.
            if (!isNeedUpload(attr)) {
                okCount++;
                continue;
            }
            String uploadPath = FileHandler.fixUrlToPath(attr.mUploadPath);
            // A path that cannot be resolved is skipped without counting, so the data step below
            // is not reached in this run.
            if(TextUtils.isEmpty(uploadPath))continue;
            Logger.i(1, "图片" + attr.mUploadPath + "需要上传");
            Logger.i(1, "attr:" + attr.toString());
            JSONObject res = UploadHandler.getInstance().uploadSync(taskId,attr,uploadPath,rootUrl);
            boolean isOk= res.optBoolean("isOk",false);
            if(isOk) {
                Logger.i(1, "上传成功");
                attr.mSavedKey=res.optString("key");
                // The whole list is persisted, carrying every key saved so far; a file counts only
                // if that write succeeds.
                if(UploadTaskContainer.getInstance().updateSavedKey(taskId, attrList)){
                    okCount++;
                }
            }
        }
        if (mIsBlock) {
            Logger.i(1, "block!");
            return;
        }
        try {
            // For example, 3 attachments with 1 already saved and 2 sent and persisted give
            // okCount 3, so data is sent. With one failure, okCount is 2 and the state is left
            // unchanged for a later retry.
            if (okCount == attrList.size()) {
                //上传data
                String url = appendParams(mTaskBean.url, "tenantId", String.valueOf(mTaskBean.tenantId));
                Logger.i(1, "up data url:" + url);
                ResHelper.JSONBodyCreator attrB=ResHelper.create();
                for(AttachmentBean bean:attrList){
                    attrB.put(bean.mKey,bean.mSavedKey);
                }
                RequestBody body = ResHelper.create().put("attachments", attrB.JSON()).putJSON("data", mTaskBean.data).requestBody();
                // Checking mIsBlock and setting mIsUpData under the lock used by block() means
                // that either block() sees the request as running and defers, or this step sees
                // the block and returns.
                synchronized (this) {
                    if (mIsBlock) {
                        Logger.i(1, "block!");
                        return;
                    }
                    mIsUpData = true;
                }
                Response<ResponseBody> res = RetrofitManager.getInstance().createReq(LoginApi.class).uploadData(url, body).execute();
                Logger.i(1, "res1:",res.code());
                if (res.isSuccessful()) {
                    mIsUploaded = true;
                    setStateSuccess();
                } else {
                    String msg = "upload error:" + res.code() + "," + res.message();
                    Logger.i("上传信息失败:"+msg);
                    ResponseBody errorBody = res.errorBody();
                    if (errorBody != null) {
                        String error = errorBody.string();
                        Logger.i(1, "error:" + error);
                    }
                    setStateError(msg);
                }
            }
        } catch (IOException e) {
            Logger.i("上传信息失败,网络错误");
            e.printStackTrace();
        }
        Logger.i(1,taskId+"执行完毕");

    }

    /**
     * Clears the in-progress flag and tells a waiting blocker that the task has stopped, with
     * whether the data went through.
     */
    private synchronized void callBackB(boolean isUploaded) {
        mIsUpData = false;
        if (mBlockingCallback != null)
            mBlockingCallback.onBlocked(true, null, isUploaded);
    }

    private void callbackBlockResult(boolean isBlocked, String msg, boolean isUploaded) {
        if (mBlockingCallback != null)
            mBlockingCallback.onBlocked(isBlocked, msg, isUploaded);
    }

    private String appendParams(String url, String key, String value) {
        // String.valueOf of the tenant id is never empty, so for a non-null url the parameter is
        // always added.
        if (url == null || key == null || TextUtils.isEmpty(value)) return url;
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter(key, value);
        return builder.build().toString();
    }

    /**
     * Builds a Cookie header value such as "a=1; b=2" from name=value pairs joined by "; ".
     */
    private String cookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        for (int i = 0, size = cookies.size(); i < size; i++) {
            if (i > 0) {
                cookieHeader.append("; ");
            }
            Cookie cookie = cookies.get(i);
            cookieHeader.append(cookie.name()).append('=').append(cookie.value());
        }
        return cookieHeader.toString();
    }

    private void getSSO() {
        //SSO
        String sso = mTaskBean.ssoUrl;
        if (TextUtils.isEmpty(sso)) return;
        // A relative SSO path has one leading slash removed, so "/x/y" becomes "x/y". Retrofit
        // then resolves it against the base URL's path instead of the host root.
        if (!sso.startsWith("http") && sso.startsWith("/")) {
            sso = sso.replaceFirst("/", "");
        }
        try {
            Call<ResponseBody> call = RetrofitManager.getInstance().createReq(LoginApi.class).getSSOCookie(sso);
            Headers headers= call.request().headers();
            Logger.i(1,"headers:"+headers.toString());
            // The response is not read; a failure is only logged, and the file uploads still go
            // ahead.
            call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.i(1,"sso fail:"+e.toString());
        }

    }

    private void setStateSuccess() {
        UploadTaskContainer.getInstance().updateTaskState(taskId, 1, null, null);
    }

    private void setStateError(String error) {
        UploadTaskContainer.getInstance().updateTaskState(taskId, 0, error, null);
    }

    private void setStateStop() {
        UploadTaskContainer.getInstance().updateTaskState(taskId, 2, null, null);
    }

    private boolean isNeedUpload(AttachmentBean attr) {
        return (TextUtils.isEmpty(attr.mSavedKey));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UploadTask that = (UploadTask) o;
        return Objects.equals(taskId, that.taskId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId);
    }

    @Override
    public LogCreator.LogHolder LogGo(String... extTag) {
        return LogCreator.log(LogCreator.TYPE.upload,extTag);
    }
}
