/*
 * Caches notification data for the current user. Message lists live in a database through
 * NotifyDBManager, keyed by user id and group, and the group-taking database methods treat a null
 * or empty group as "normal". Group lists and per-group last-read message ids are serialized into
 * the SER_NOTIFY_GROUP store, and per-group sets of read message ids go into the SER_NOTIFY_READ
 * preferences. Preference keys are built from the user id plus the server base URL, with "@group"
 * and the group appended for per-group entries, so each user and server gets separate entries.
 * Keys are rebuilt on every call from UserManager and AppSettingManager, so they follow whoever is
 * logged in at that moment.
 */
package com.dravibex.iwop.handler;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.db.NotifyDBManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.utils.SPUtils;
import com.dravibex.iwop.utils.SerializationSpUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyCacheHandler {

    public final static String SER_NOTIFY_READ = "iwop_notify_read";
    public final static String SER_NOTIFY = "iwop_notify_list";
    public final static String SER_NOTIFY_GROUP = "iwop_notify_group";

    public final static String KEY_NOTIFY_GROUP = "notify_group";
    public static final String KEY_NOTIFY_LIST = "notify_list_";
    public static final String GROUP_TYPE_NORMAL = "normal";

    private Context mContext;
    private final SPUtils mSPRead;
    private final NotifyDBManager mNotifyDBManager;

    private NotifyCacheHandler(Context context) {
        mContext = context;
        mSPRead = new SPUtils(mContext, SER_NOTIFY_READ);
        String userId = UserManager.getInstance().getUser().mId;
        mNotifyDBManager = new NotifyDBManager(mContext);
    }

    public static NotifyCacheHandler create(Context context) {
        return new NotifyCacheHandler(context);
    }


    /**
     * Converts the beans to JSON with Gson and appends them to the group without comparing against
     * cached rows. A null list is ignored, and on a JSON error the exception is printed and
     * nothing is saved.
     */
    public void saveNotifyList(int userId, String group, List<NotifyBean> listNotify) {
        if (listNotify == null) return;
        if (TextUtils.isEmpty(group)) {
            group = GROUP_TYPE_NORMAL;
        }
        Gson gson = new Gson();
        String jarrStr = gson.toJson(listNotify);
        try {
            JSONArray array = new JSONArray(jarrStr);
            mNotifyDBManager.addDatas(userId, group, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveNotifyList(int userId, String group, JSONArray array) {
        if (array == null) return;
        if (TextUtils.isEmpty(group)) {
            group = GROUP_TYPE_NORMAL;
        }
        // Fetched only to compare msgIds with the incoming page.
        JSONArray list = mNotifyDBManager.getMsgArray(userId, group);
        Logger.i(1, "list:" + list.toString());
        Logger.i(1, "listSize:" + list.length());
        // Keep the cached rows only when the new page overlaps them
        if (isArrayContains(array, list)) {
            // Example: cached msgIds 5 and 6 and a new page holding 6 and 7 overlap on 6, so the
            // page is added beside the cache. A page of 9 and 10 shares nothing, so the group is
            // cleared and only 9 and 10 remain. An empty cache never overlaps, so it also takes
            // the delete path.
            mNotifyDBManager.addDatas(userId, group, array);
        } else {
            mNotifyDBManager.deleteByGroup(userId, group);
            mNotifyDBManager.addDatas(userId, group, array);
        }
    }

    public void dropNotifyGroup(int userId, String group) {
        if (TextUtils.isEmpty(group)) {
            group = GROUP_TYPE_NORMAL;
        }
        mNotifyDBManager.deleteByGroup(userId, group);
    }

    public JSONArray getNotifyJSON(int userId, String group) {
        if (TextUtils.isEmpty(group)) {
            group = GROUP_TYPE_NORMAL;
        }
        JSONArray arrNotify = mNotifyDBManager.getMsgArray(userId, group);
        Logger.i(1, "notifyList:" + arrNotify);
        return arrNotify;
    }

    public List<NotifyBean> getNotifyList(int userId, String group) {
        if (TextUtils.isEmpty(group)) {
            group = GROUP_TYPE_NORMAL;
        }
        JSONArray arrNotify = mNotifyDBManager.getMsgArray(userId, group);
        Gson gson = new Gson();
        // Gson maps the stored JSON back to beans; an empty group yields an empty list.
        List<NotifyBean> notifyList = gson.fromJson(arrNotify.toString(), new TypeToken<List<NotifyBean>>() {
        }.getType());
        Logger.i(1, "notifyList:" + arrNotify);
        return notifyList;
    }


    public void saveNotifyGroup(List<NotifyGroupBean> listNotifyGroup) {
        if (listNotifyGroup == null) return;
        // Stored under user id plus base URL with no "@group" suffix, so the flag scans below skip
        // this entry.
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL;
        SerializationSpUtils.serializationWithSP(listNotifyGroup, SER_NOTIFY_GROUP, key);
    }


    public List<NotifyGroupBean> getNotifyGroups() {
        String userId = UserManager.getInstance().getUser().mId;
        String baseUrl = AppSettingManager.getInstance().getUrlInfo().baseURL;
        String key = userId + baseUrl;
        List<?> listObj = (List<?>) SerializationSpUtils.deserializationWithSP(mContext, SER_NOTIFY_GROUP, key);
        // Null means nothing was stored for this user and server; elements that aren't
        // NotifyGroupBean are dropped from the result.
        if (listObj == null) return null;
        List<NotifyGroupBean> listNotifyGroup = new ArrayList<>();
        for (Object o : listObj) {
            if (o instanceof NotifyGroupBean) {
                listNotifyGroup.add((NotifyGroupBean) o);
            }
        }
        return listNotifyGroup;
    }

    public void saveGroupAllReadFlag(String msgId, String group) {
        // Saves msgId as the group's all-read marker, in the same store as the group list.
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL + "@group" + group;
        SerializationSpUtils.serializationWithSP(msgId, SER_NOTIFY_GROUP, key);
    }

    public void removeGroupAllReadFlag(String groupId) {
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL + "@group" + groupId;
        SerializationSpUtils.remove(SER_NOTIFY_GROUP, key);
    }

    public void isCacheContains(JSONArray array) {


    }
    public String getGroupAllReadFlag(String groupId) {
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL + "@group" + groupId;
        Object flag = SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getContext(), SER_NOTIFY_GROUP, key);
        // Returns null when no flag exists or the stored value isn't a String.
        if (flag != null && flag instanceof String) {
            return (String) flag;
        }
        return null;
    }

    public void updateMsgState(String msgId){
        mNotifyDBManager.updateMsgReadState(msgId);

    }


    public JSONObject getGroupAllReadFlag() {
        Map<String, ?> all = SerializationSpUtils.getAll(SER_NOTIFY_GROUP);
        JSONObject jsonObject = new JSONObject();
        // Scans every key in the store, not only the current user's, so flags of other users or
        // servers are included.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key.contains("@group")) {
                String lastId = (String) entry.getValue();
                // The group id is everything after the first "@group", whose length is 6. For the
                // key "u1base@group7" the JSON maps "7" to the stored id.
                String id = key.substring(key.indexOf("@group") + 6, key.length());
                try {
                    jsonObject.put(id, lastId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    public void clearGroupAllReadFlag() {
        Map<String, ?> all = SerializationSpUtils.getAll(SER_NOTIFY_GROUP);
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key.contains("@group")) {
                SerializationSpUtils.remove(SER_NOTIFY_GROUP, key);
            }
        }
    }

    public void addToNotifyReadList(String group, String msgId) {
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL + "@group" + group;
        // Read-modify-write of the group's set; adding an id already present changes nothing.
        Set<String> list = mSPRead.getSet(key, new HashSet<String>());
        list.add(msgId);
        mSPRead.put(key, list);
    }

    public Set<String> getNotifyReadList(String group) {
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL + "@group" + group;
        Set<String> list = mSPRead.getSet(key, new HashSet<String>());
        return list;
    }

    public Map<String, ?> getAllNotifyReadList() {
        Map<String, ?> all = mSPRead.getAll();
        return all;
    }

    public void removeNotifyReadList(String group) {
        String key = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL + "@group" + group;
        mSPRead.remove(key);
    }

    public void clearNotifyReadList() {
        // Clears the read sets of every user and server, not just the current one.
        mSPRead.clearAllData();
    }

    /**
     * Returns true as soon as any message in arr0 has the msgId of a message in arr1. It returns
     * false when either array is empty.
     */
    public boolean isArrayContains(JSONArray arr0, JSONArray arr1) {
        // The nested scan compares every pair, so 20 new messages against 100 cached ones take up
        // to 2,000 comparisons when none match.
        for (int i = 0; i < arr0.length(); i++) {
            JSONObject jo0 = arr0.optJSONObject(i);
            for (int j = 0; j < arr1.length(); j++) {
                if (jo0.optString("msgId").equals(arr1.optJSONObject(j).optString("msgId"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
