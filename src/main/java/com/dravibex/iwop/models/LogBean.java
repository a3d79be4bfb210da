/*
 * Builds one log record that captures the current time, user, tenant, server and current app as
 * soon as the object is created, plus caller class and stack text taken from StackUtils. Callers
 * create a record, set its level, tag and content with setLogMessage, and then serialize it with
 * toJSONObject or toJSON. The field initializers read UserManager and AppSettingManager before the
 * constructor body runs, so both must already hold a user and URL info.
 */
package com.dravibex.iwop.models;

import android.os.Build;

import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.JSONAble;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.utils.StackUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogBean implements JSONAble {
    /**
     * 日志内容
     */
    public String mContent;
    /**
     * 日志等级
     */
    public String mLevel;
    /**
     * 日志tag
     */
    public String mTag;
    /**
     * Not included in toJSONObject's output.
     */
    public int mVersion = 1;// 日志版本号
    /**
     * 日志时间戳
     */
    public Long mTime = System.currentTimeMillis();
    /**
     * app版本号
     */
    public String mAppVersion = "1.4.1";
    /**
     * 操作系统
     */
    public String mOs = "Android" + Build.VERSION.RELEASE;
    /**
     * 用户id/帐号
     */
    public String mUserId = UserManager.getInstance().getUser().mId;
    /**
     * 租户id
     */
    public long mTenant = UserManager.getInstance().getUser().mTenantId;
    /**
     * 服务器地址
     */
    public String mServer = AppSettingManager.getInstance().getUrlInfo().baseURL;
    /**
     * 当前应用
     */
    public String mCurrentApp;
    /**
     * 当前类
     */
    public String mThisClass;
    /**
     * 堆栈调用
     */
    public String mStack;

    /**
     * Uses the no-arg constructor, so the stack levels come from the fixed StackUtils constants.
     */
    public static LogBean create() {
        return new LogBean();
    }

    /**
     * Takes the class at level as mThisClass, and joins the next two levels with "--" as mStack.
     * For example, level 3 reads levels 3, 4 and 5. When there is no current app, mCurrentApp
     * falls back to "global".
     */
    public LogBean(int level) {
        AppsBean appsBean = AppSettingManager.getInstance().getCurrentApp();
        mCurrentApp = appsBean == null ? "global" : appsBean.name;

        mThisClass = StackUtils.getClassWithLine(level);
        mStack = StackUtils.getClassWithLine(level + 1) + "--" + StackUtils.getClassWithLine(level + 2);
    }

    public LogBean() {
        AppsBean appsBean = AppSettingManager.getInstance().getCurrentApp();
        mCurrentApp = appsBean == null ? "global" : appsBean.name;

        mThisClass = StackUtils.getClassWithLine(StackUtils.LEVEL_CURRENT);
        mStack = StackUtils.getClassWithLine(StackUtils.LEVEL_CALLER_1) + "--" + StackUtils.getClassWithLine(StackUtils.LEVEL_CALLER_2);
    }

    /**
     * Leaves mTag untouched, so it stays null unless it was set earlier.
     */
    public void setLogMessage(String level, String content) {
        mLevel = level;
        mContent = content;
    }

    public void setLogMessage(String level, String tag, String content) {
        mLevel = level;
        mTag = tag;
        mContent = content;
    }

    @Override
    public String toJSON() {
        return toJSONObject().toString();
    }

    @Override
    public JSONObject toJSONObject() {
        // Uses a fixed key list rather than reflection, so fields added later must be put here by
        // hand. JSONObject.put with a null value drops the key, which means a null tag or content
        // simply does not appear.
        JSONObject data = new JSONObject();
        try {
            data.put("time", mTime)
                    .put("appVersion", mAppVersion)
                    .put("os", mOs)
                    .put("userId", mUserId)
                    .put("tenant", mTenant)
                    .put("server", mServer)
                    .put("currentApp", mCurrentApp)
                    .put("level", mLevel)
                    .put("tag", mTag)
                    .put("thisClass", mThisClass)
                    .put("stack", mStack)
                    .put("content", mContent);
        } catch (JSONException e) {
            // On failure, the fields already put are kept, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return data;
    }

    @Deprecated
    public JSONArray toJSONArray() {
        // Relies on getDeclaredFields' position order: the first ten fields are joined with commas
        // into one string, and indexes 10 to 12 into a second. A null value becomes an empty
        // string.
        Field[] fields = this.getClass().getDeclaredFields();
        // 前10个字段拼成基础信息
        JSONArray base = new JSONArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            try {
                Object o = fields[i].get(this);
                if (o == null) o = "";
                sb.append(o);
                if (i != 9) sb.append(",");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // 第10到12个字段拼成日志信息
        StringBuilder sb2 = new StringBuilder();
        for (int i = 10; i < 13; i++) {
            try {
                Object o = fields[i].get(this);
                if (o == null) o = "";
                sb2.append(o);
                if (i != 12) sb2.append(",");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        base.put(sb.toString())
                .put(sb2)
                .put(mContent);
        return base;
    }

    @Deprecated
    public JSONArray toJSONArray2() {
        // Puts each declared field's toString value into the array in reflection order, with null
        // written as an empty string. A field that cannot be accessed is skipped after its stack
        // trace is printed.
        Field[] fields = this.getClass().getDeclaredFields();
        JSONArray base = new JSONArray();
        for (Field f : fields) {
            try {
                Object o = f.get(this);
                if (o == null) o = "";
                base.put(o.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return base;
    }
}
