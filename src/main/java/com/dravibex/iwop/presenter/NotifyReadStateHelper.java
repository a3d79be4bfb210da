/*
 * Pushes read marks that failed to reach the server and were kept in NotifyCacheHandler, in a
 * fixed order: first the queued message ids, then the per-group all-read flags, then the optional
 * listener. Every outcome of the first upload, success or failure, continues to the second step,
 * and every outcome of the second notifies the listener, so a caller waiting on it is not held up
 * by a failed upload. Cached entries are cleared only on status 200, so failed ones stay queued
 * for the next call. setNotifyRead and addToNotifyReadList fill that queue.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.handler.NotifyCacheHandler;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 处理消息组/消息已读时，将未同步的已读消息上传到后台
 */
public class NotifyReadStateHelper {
    /**
     * Either built from a context or shared with the caller, such as NotifyPresenter, so both see
     * the same cache.
     */
    private NotifyCacheHandler mCacheHandler;

    public NotifyReadStateHelper(Context context) {
        mCacheHandler= NotifyCacheHandler.create(context);
    }

    public NotifyReadStateHelper(NotifyCacheHandler cacheHandler) {
        mCacheHandler=cacheHandler;
    }

    public void uploadAllReadState(final OnNotifyReadStateChangeListener listener){
        // Ids from every group's HashSet are merged into one flat list; group keys are not sent,
        // and values of other types or non-string entries are skipped.
        Map<String,?> readList=mCacheHandler.getAllNotifyReadList();
        Logger.i(1, "sss:"+readList.toString());
        List<String> allList=new ArrayList<>();
        for (String key : readList.keySet()) {
            Object set = readList.get(key);
            if (set instanceof HashSet) {
                for (Object o : (HashSet) set) {
                    if (o instanceof String) {
                        allList.add((String) o);
                    }
                }
            }
        }
        // Nothing queued, so it goes straight to the group flags without a request.
        if(allList.size()==0) {
            setNotifyAllReadByCache(listener);
            return;
        }
        final RequestBody body = ResHelper.create()
                .putStringArray("msgIds",allList)
                .requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class).setMessagesRead(body).enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "上传已读列表成功");
                // The whole read list is cleared only after status 200; on failure it stays for
                // the next attempt.
                mCacheHandler.clearNotifyReadList();
                setNotifyAllReadByCache(listener);
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                Logger.i(1, "上传已读信息失败,"+status);
                setNotifyAllReadByCache(listener);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "上传已读信息失败,"+t.toString());
                setNotifyAllReadByCache(listener);
            }
        });
    }

    public void setNotifyAllReadByCache(final OnNotifyReadStateChangeListener listener) {
        // All pending flags as one JSON object; with no keys there is nothing to send and the
        // listener is notified at once.
        JSONObject allRead=mCacheHandler.getGroupAllReadFlag();
        if (!allRead.keys().hasNext()){
            if (listener!=null)listener.onChanged();
            return;
        }
        // The cached object is sent unchanged as the JSON request body.
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),allRead.toString());
        RetrofitManager.getInstance().createReq(LoginApi.class).setMessagesAllReadByGroups(body).enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "上传已读列表成功");
                // Flags for all groups are cleared together, and only on success.
                mCacheHandler.clearGroupAllReadFlag();
                if (listener!=null)listener.onChanged();
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                Logger.i(1, "上传已读信息失败,"+status);
                if (listener!=null)listener.onChanged();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "上传已读信息失败,"+t.toString());
                if (listener!=null)listener.onChanged();
            }
        });
    }

    /**
     * 设置通知已读
     */
    public void setNotifyRead(final String group, final String msg) {
        // Same request and fallback as NotifyPresenter.setNotifyRead: status 200 updates the
        // cached message state; otherwise the id is queued for uploadAllReadState.
        final RequestBody body = ResHelper.create()
                .put("group", group)
                .putStringArray("msgIds", msg)
                .requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class).setMessagesRead(body).enqueue(new StatusCallback() {

            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "设置已读成功");
                mCacheHandler.updateMsgState(msg);
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                Logger.i(1, "上传已读信息失败,存入缓存");
                mCacheHandler.addToNotifyReadList(group, msg);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "上传已读信息失败,存入缓存");
                mCacheHandler.addToNotifyReadList(group, msg);
            }
        });
    }

    /**
     * Queues a read without sending anything; it goes out on the next uploadAllReadState.
     */
    public void addToNotifyReadList(String group,String msgId){
        mCacheHandler.addToNotifyReadList(group,msgId);
    }

    /**
     * Called once the upload attempts finish, whatever their outcome.
     */
    public interface OnNotifyReadStateChangeListener{
         void onChanged();
    }
}
