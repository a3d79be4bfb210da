/*
 * Coordinates notification groups and messages between a local cache (NotifyCacheHandler), the
 * server API and a ViewCallback screen. Server data flows through Rx chains that parse the "data"
 * array with Gson, reconcile it with read marks still waiting in the cache, save it and hand it to
 * the view. If a group fetch fails, the view gets the cache snapshot taken before the request.
 * Marking messages read is sent at once; on failure the mark is kept in the cache so
 * NotifyReadStateHelper can upload it later, and refreshNotifyGroup runs that upload before
 * fetching groups.
 */
package com.dravibex.iwop.presenter;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.handler.NotifyCacheHandler;
import com.dravibex.iwop.handler.ResponseHandler;
import com.dravibex.iwop.handler.rxJava.RxSchedulersHelper;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.net.ResHelper;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.SimpleWebObserver;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.net.api.LoginApiObser;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotifyPresenter {
    /**
     * Single cache handle used by every method here and also passed to each NotifyReadStateHelper
     * this class creates, so both work on the same cached read lists and flags.
     */
    private NotifyCacheHandler mCacheHandler;

    /**
     * Receiver of all results; for getNotifyList and loadMoreNotifyList the callbacks arrive after
     * observeOn(mainThread).
     */
    private final ViewCallback mViewCallback;

    /**
     * Private so instances come only from create; the cache handler is built from the context once
     * here.
     */
    private NotifyPresenter(Context context, ViewCallback viewCallback) {
        mViewCallback = viewCallback;
        mCacheHandler = NotifyCacheHandler.create(context);
    }

    public static NotifyPresenter create(Context context, ViewCallback viewCallBack) {
        return new NotifyPresenter(context, viewCallBack);
    }

    /**
     * 在刷新时调用，先上传缓存中的全部已读，再刷新组
     */
    public void refreshNotifyGroup() {
        Logger.i(1, "refreshNotifyGroup");
        // The listener runs only after both queued message reads and queued group all-read flags
        // have had their upload attempted, whatever the outcome, so the group fetch follows the
        // upload.
        new NotifyReadStateHelper(mCacheHandler).uploadAllReadState(new NotifyReadStateHelper.OnNotifyReadStateChangeListener() {
            @Override
            public void onChanged() {
                Logger.i(1, "refreshNotifyGroup,getNotifyGroup");
                getNotifyGroup();
            }
        });
    }

    public void getNotifyGroup() {
        // Snapshot taken before the request; it is what the view receives if the request fails, so
        // a failed refresh still shows the last cached groups.
        final List<NotifyGroupBean> groupList = mCacheHandler.getNotifyGroups();
        RetrofitManager.getInstance().createReq(LoginApiObser.class).getHistoryMsgGroup()
                .compose(RxSchedulersHelper.<ResponseBody>responseThread())
                .map(new Function<ResponseBody, List<NotifyGroupBean>>() {
                    @Override
                    public List<NotifyGroupBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = ResponseHandler.getResponseJSON(responseBody);
                        // optJSONArray returns null when "data" is missing, in which case toString
                        // throws and the chain goes to onError.
                        List<NotifyGroupBean> list = new Gson().fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<NotifyGroupBean>>() {
                        }.getType());
                        return list;
                    }
                })
                .subscribe(new SimpleWebObserver<List<NotifyGroupBean>>() {
                    @Override
                    public void onNext(List<NotifyGroupBean> list) {
                        // The server list is passed to the cache first, then checkGroupUnreadCount
                        // lowers its counts in place, and the adjusted list goes to the view.
                        mCacheHandler.saveNotifyGroup(list);
                        checkGroupUnreadCount(list);
                        mViewCallback.onGroupGet(list);
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "error:", code, errorBody, e.toString());
                        // The cached snapshot gets the same unsynced-read adjustment as a fresh
                        // list; a null snapshot is tolerated by reduceGroupUnreadCount.
                        checkGroupUnreadCount(groupList);
                        mViewCallback.onGroupGet(groupList);
                        mViewCallback.onFinishRefresh();
                    }

                    @Override
                    protected void onNetError(int code, Throwable e) {
                        checkGroupUnreadCount(groupList);
                        mViewCallback.onGroupGet(groupList);
                        mViewCallback.onFinishRefresh();
                    }
                });
    }

    /**
     * 将缓存的消息组中指定组的未读数置0
     */
    public void clearGroupUnreadCount(int group, String groupType) {
        // A zero group or null type names no valid target, so nothing is changed.
        if (group == 0 || groupType == null) {
            return;
        }
        List<NotifyGroupBean> groups = mCacheHandler.getNotifyGroups();
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            NotifyGroupBean groupBean = groups.get(i);
            if (groupBean == null || groupBean.mGroupType == null) {
                continue;
            }
            // Only the first entry matching both number and type is cleared, and the whole list is
            // written back in that case; with no match the cache is untouched.
            if (groupBean.mGroup == group && groupBean.mGroupType.equals(groupType)) {
                groups.get(i).mUnreadCount = 0;
                mCacheHandler.saveNotifyGroup(groups);
                break;
            }
        }
    }

    public void getCachedGroup() {
        List<NotifyGroupBean> groupList = mCacheHandler.getNotifyGroups();
        mViewCallback.onCachedGroupGet(groupList);
    }

    /**
     * 从缓存中获取已读未同步列表，到消息组中减少未读计数
     */
    public void checkGroupUnreadCount(List<NotifyGroupBean> groupList) {
        // Map from cache keys to stored values; only keys containing "@group" whose value is a
        // HashSet count as pending reads for a group.
        Map<String, ?> readList = mCacheHandler.getAllNotifyReadList();
        Logger.i(1, "sss:" + readList.toString());
        for (String key : readList.keySet()) {
            // Example: for a key such as "x@group12" indexOf gives 1, so the substring starts at 7
            // and yields "12".
            int i = key.indexOf("@group");
            if (i < 0) {
                continue;
            }
            // 跳过 "@group" 取组号
            String group = key.substring(i + 6, key.length());
            Object set = readList.get(key);
            if (set == null || !(set instanceof HashSet)) {
                continue;
            }
            // The number of unsynced message ids in that set is subtracted from the matching
            // group's count.
            reduceGroupUnreadCount(groupList, group, ((HashSet) set).size());
        }
    }

    /**
     * Matches by comparing the group text with the decimal form of mGroup and adjusts every
     * matching entry, not just the first. Example: unread 3 and count 5 gives -2, clamped to 0, so
     * counts never go negative. A null list is a no-op.
     */
    private void reduceGroupUnreadCount(List<NotifyGroupBean> groupList, String group, int count) {
        if (groupList == null) {
            return;
        }
        for (int i = 0; i < groupList.size(); i++) {
            if (group.equals(String.valueOf(groupList.get(i).mGroup))) {
                int unreadCount = groupList.get(i).mUnreadCount;
                unreadCount -= count;
                if (unreadCount < 0) {
                    unreadCount = 0;
                }
                groupList.get(i).mUnreadCount = unreadCount;
            }
        }
    }

    /**
     * Sums the cached counts as stored, without subtracting unsynced reads; returns 0 when nothing
     * is cached.
     */
    public int getGroupUnreadCountAll() {
        List<NotifyGroupBean> groups = mCacheHandler.getNotifyGroups();
        int count = 0;
        if (groups != null) {
            for (NotifyGroupBean group : groups) {
                count += group.mUnreadCount;
            }
        }
        return count;
    }

    /**
     * 获取指定组的消息列表
     */
    public void loadNotifyListFromDb(int group, String groupType) {
        // Sorts by NotifyBean's natural order, applies cached read state using the group's
        // all-read flag as threshold, then hands the list to the view; no network call is made.
        List<NotifyBean> list = mCacheHandler.getNotifyList(group, groupType);
        Collections.sort(list);
        checkNotifyState(list,String.valueOf(group),null);
        mViewCallback.onCachedNotifyListGet(list);
    }

    /**
     * 根据组的全部已读标记和已读列表设置消息的已读状态
     */
    public void checkNotifyState(List<NotifyBean> list,String group,String msgId) {
        // A null msgId means the group's cached all-read flag is used; an empty flag becomes "0",
        // so only ids of 0 or less pass the threshold.
        if (msgId==null){
            msgId=mCacheHandler.getGroupAllReadFlag(group);
        }
        if (TextUtils.isEmpty(msgId)){
            msgId="0";
        }
        Set<String> readList=mCacheHandler.getNotifyReadList(group);
        for (NotifyBean notifyBean : list) {
            if (notifyBean.mMsgId==null){
                continue;
            }
            // Ids are compared as numbers, so every id and the threshold must parse as long or
            // NumberFormatException is thrown. Example: threshold "105" marks id "100" read
            // (mState 0) but leaves "110" unless it is in the read list. State is only ever set to
            // 0 here, never back to unread.
            if (Long.parseLong(notifyBean.mMsgId)<=Long.parseLong(msgId)){
                notifyBean.mState=0;
            }
            // Second rule: any id also present in the group's unsynced read list is read
            // regardless of the threshold.
            for (String s : readList) {
                if (notifyBean.mMsgId.equals(s)){
                    notifyBean.mState=0;
                }
            }
        }
    }

    public void getNotifyList(final int group, final String groupType) {
        // The cached list is only logged for comparison; the view is not given it here.
        final List<NotifyBean> cachedList = mCacheHandler.getNotifyList(group, groupType);
        logList("cachedList", cachedList);
        // Requests the 40 newest messages (null cursor); parsing, sorting, read-state marking and
        // saving all run on the io scheduler before the result is switched to the main thread.
        RetrofitManager.getInstance().createReq(LoginApiObser.class).getHistoryMsgs(group, groupType, 40, null)
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = ResponseHandler.getResponseJSON(responseBody);
                        return new Gson().fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<NotifyBean>>() {
                        }.getType());
                    }
                })
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        return list;
                    }
                })
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        Collections.sort(list);
                        logList("mapped list:", list);
                        return list;
                    }
                })
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        // 对比已读列表
                        checkNotifyState(list,String.valueOf(group),null);
                        // The list handed to the cache already carries the marked read states.
                        mCacheHandler.saveNotifyList(group, groupType, list);
                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleWebObserver<List<NotifyBean>>() {
                    @Override
                    public void onNext(List<NotifyBean> list) {
                        mViewCallback.onNotifyListGet(list);
                        mViewCallback.onFinishRefresh();
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "onNotifyGet error:", code, errorBody, e.toString());
                        // Errors only end the refresh indicator; the view keeps what it already
                        // showed.
                        mViewCallback.onFinishRefresh();
                    }

                    @Override
                    protected void onNetError(int code, Throwable e) {
                        mViewCallback.onFinishRefresh();
                    }
                });
    }

    private boolean isCollectionContains(List<NotifyBean> list1,List<NotifyBean> list2){
        for (NotifyBean o : list1) {
            if (list2.contains(o)){
                return true;
            }
        }
        return false;
    }

    public void loadMoreNotifyList(final int group, final String groupType, String lastMsgId) {
        // Fetches a page of 20 after lastMsgId. The raw parsed page is saved to the cache on the
        // io thread before sorting, and because observeOn comes before the sort map, sorting runs
        // on the main thread.
        RetrofitManager.getInstance().createReq(LoginApiObser.class).getHistoryMsgs(group, groupType, 20, lastMsgId)
                .subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(ResponseBody responseBody) throws Exception {
                        JSONObject jsonObject = ResponseHandler.getResponseJSON(responseBody);
                        List<NotifyBean> list = new Gson().fromJson(jsonObject.optJSONArray("data").toString(), new TypeToken<List<NotifyBean>>() {
                        }.getType());
                        mCacheHandler.saveNotifyList(group, groupType, list);
                        return list;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<NotifyBean>, List<NotifyBean>>() {
                    @Override
                    public List<NotifyBean> apply(List<NotifyBean> list) throws Exception {
                        // 排序
                        Collections.sort(list);
                        return list;
                    }
                })
                .subscribe(new SimpleWebObserver<List<NotifyBean>>() {
                    @Override
                    public void onNext(List<NotifyBean> list) {
                        Logger.i(1, "res:" + list);
                        mViewCallback.onLoadMoreNotifyList(list, true);
                    }

                    @Override
                    public void onError(int code, String errorBody, Throwable e) {
                        Logger.i(1, "error:", code, errorBody, e.toString());
                        // A positive code counts as failure; a code of 0 or below is reported as
                        // success with a null list.
                        boolean isSuccess = true;
                        if (code > 0) {
                            isSuccess = false;
                        }
                        mViewCallback.onLoadMoreNotifyList(null, isSuccess);
                    }

                    @Override
                    protected void onNetError(int code, Throwable e) {
                        // Network errors report failure.
                        mViewCallback.onLoadMoreNotifyList(null, false);
                    }
                });
    }

    public void checkTarget(Context context, NotifyExtraBean notifyExtraBean) {
        // Navigation for the tapped notification is left entirely to PageActivity.
        PageActivity.Companion.actionStartNotify(context, notifyExtraBean);
    }

    /**
     * 设置通知全部已读
     */
    public void setNotifyAllRead(final String group, final String msgId) {
        // Body carries the group and the msgId as a one-element "lastId" array.
        final RequestBody body = ResHelper.create()
                .put("group", group)
                .putStringArray("lastId", msgId)
                .requestBody();
        RetrofitManager.getInstance().createReq(LoginApi.class).setMessagesAllRead(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "设置已读成功");
                // Retrofit calls onResponse for any HTTP reply, including non-2xx statuses, so the
                // pending flag is removed whenever the server answered.
                mCacheHandler.removeGroupAllReadFlag(group);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "上传已读信息失败,存入缓存");
                // Only a transport failure stores msgId as the group's pending all-read flag,
                // which checkNotifyState uses as threshold and NotifyReadStateHelper uploads
                // later.
                mCacheHandler.saveGroupAllReadFlag(msgId, group);
            }
        });
    }

    /**
     * 设置通知已读
     */
    public void setNotifyRead(final String group, final String msg) {
        final RequestBody body = ResHelper.create()
                .put("group", group)
                .putStringArray("msgIds", msg)
                .requestBody();
        // StatusCallback splits replies: status 200 updates the message's cached state, while an
        // error status or transport failure queues the id in the group's unsynced read list for
        // the next upload.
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
     * 用缓存上传已读
     */
    public void setNofityReadByCache() {
        // Runs the same two-step upload as refreshNotifyGroup but with no listener, so nothing
        // follows it.
        new NotifyReadStateHelper(mCacheHandler).uploadAllReadState(null);
    }

    public void logList(String tag, List<NotifyBean> list) {
        List<String> logList = new ArrayList<>();
        // Collects the ids into one log line.
        for (NotifyBean notifyBean : list) {
            String id = notifyBean.mMsgId;
            // Drops the first 8 characters for shorter logs; a null or shorter id is logged as it
            // is.
            if (id != null && id.length() > 8) {
                id = id.substring(8, id.length());
            }
            logList.add(id);
        }
        Logger.i(1, tag, logList.toString());
    }

    /**
     * Screen-side receiver of results; presenter methods report through these, with
     * onFinishRefresh ending the refresh indicator.
     */
    public interface ViewCallback {

        void onNotifyListGet(List<NotifyBean> notifyBeans);

        void onCachedNotifyListGet(List<NotifyBean> notifyBeans);

        void onGroupGet(List<NotifyGroupBean> notifyGroupBeans);

        void onCachedGroupGet(List<NotifyGroupBean> notifyGroupBeans);

        void onCachedNotifyListUpdate(List<NotifyBean> notifyBeans);

        void onLoadMoreNotifyList(List<NotifyBean> notifyBeans, boolean isSuccess);

        void onSetLoadMoreFinish(boolean isLast);

        void onFinishRefresh();

        void onFinishLoadMore();
    }
}
