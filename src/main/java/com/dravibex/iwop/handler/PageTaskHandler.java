/*
 * Singleton that carries a push-notification tap through to the right screen and runs the logout
 * sequence. pushGoPage opens the notice details screen (no URL) or the tenant-checked page (with
 * URL) at once when a task holding the main activity exists; otherwise it starts the splash screen
 * and stores the notification with mGoType 2 or 1, so that a later pushGoOn call can finish the
 * navigation. hasType reports a pending notification and reset clears it. logOut tears down bind
 * info, user data, apps, uploads, WeChat authorization, push and the server session; the two alert
 * methods show AlertActivity only when the main task exists and the app is in the foreground.
 */
package com.dravibex.iwop.handler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.sharesdk.wechat.friends.Wechat;

import com.generallibrary.utils.DifSystemUtils;
import com.generallibrary.utils.Logger;
import com.generallibrary.utils.ToastUtils;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.activity.AlertActivity;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.NotifyExtraBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.presenter.LoginEntryScheduler;
import com.dravibex.iwop.presenter.NotifyReadStateHelper;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PageTaskHandler {
    /**
     * Created once, on the first getInstance call.
     */
    private static PageTaskHandler mInstance;
    /**
     * -1 means nothing pending, 1 a URL page awaiting its tenant check, 2 a notice details screen;
     * it is set only in the splash branches of pushGoPage and cleared by reset.
     */
    private int mGoType = -1;
    /**
     * The notification held for pushGoOn; it is null whenever mGoType is -1.
     */
    private NotifyExtraBean mNotifyExtraBean;

    public static PageTaskHandler getInstance() {
        if (mInstance == null) {
            synchronized (PageTaskHandler.class) {
                if (mInstance == null)
                    mInstance = new PageTaskHandler();
            }
        }
        return mInstance;
    }

    private PageTaskHandler() {
    }

    public void pushGoPage(Context context, NotifyExtraBean notifyExtraBean) {
        if (notifyExtraBean == null) return;
        // A null or empty URL leads to the notice details screen, any other URL to the page
        // screen.
        if (TextUtils.isEmpty(notifyExtraBean.mUrl)) {
            if (isMainActivityInTask(context)){
                // The message is marked read as soon as it opens, and reset drops any earlier
                // pending notification.
                NoticeDetailsActivity.actionStartNewTask(context,notifyExtraBean);
                setMsgRead(context, notifyExtraBean.mGroup, notifyExtraBean.mMsgId);
                reset();
            } else{
                Logger.i(1, "ssssssssssssssss");
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; the
                // notification waits until pushGoOn is called.
                Intent intent = new Intent(context,SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                mNotifyExtraBean = notifyExtraBean;
                mGoType = 2;
            }
        }
        else {
            if (isMainActivityInTask(context)) {
                // When the tenant check fails, the app logs and shows a toast, and the message is
                // not marked read; reset runs in both cases.
                if (isTenantContain(context,notifyExtraBean.mTenantId)) {
                    PageActivity.Companion.actionStartNotify(context,notifyExtraBean, Intent.FLAG_ACTIVITY_NEW_TASK);
                    setMsgRead(context, notifyExtraBean.mGroup, notifyExtraBean.mMsgId);
                } else {
                    LogCreator.log("open notify page error,no contain tenant",notifyExtraBean.toString()).E().save();
                    ToastUtils.showToast(context,"打开消息失败:没有权限");
                }
                reset();
            } else {
                Intent intent = new Intent(context,SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                mNotifyExtraBean = notifyExtraBean;
                mGoType = 1;
            }
        }
    }

    /**
     * An id of 0 passes for any tenant list; otherwise it must match the id of a TenantBean in the
     * stored list, and other entries are skipped. Example: id 7 against tenants 3 and 7 gives
     * true, and against an empty list gives false.
     */
    public boolean isTenantContain(Context context,int id) {
        if (id == 0)
            return true;
        List<?> list = AppSettingManager.getInstance().getTenantList(context);
        for (Object t : list) {
            if (t instanceof TenantBean) {
                if (((TenantBean) t).id == id)
                    return true;
            }
        }
        return false;
    }

    /**
     * Call only when hasType() is true, because the log line dereferences mNotifyExtraBean first.
     * Type 1 re-runs the tenant check and type 2 opens notice details; here actionStartNotify is
     * called without a flag argument, and actionStart is used rather than the new-task variants
     * called in pushGoPage.
     */
    public void pushGoOn(Context context) {
        Logger.i(1, "goOn:",mGoType,mNotifyExtraBean.toString());
        if (mGoType == 1) {
            if (isTenantContain(context,mNotifyExtraBean.mTenantId)) {
                PageActivity.Companion.actionStartNotify(context,mNotifyExtraBean);
                setMsgRead(context, mNotifyExtraBean.mGroup, mNotifyExtraBean.mMsgId);
            } else {
                ToastUtils.showToast(context,"打开消息失败:没有权限");
                LogCreator.log("open notify page error,no contain tenant",mNotifyExtraBean == null ? "no notify extra" :  mNotifyExtraBean.toString()).E().save();
            }
            reset();
        }
        if (mGoType == 2) {
            NoticeDetailsActivity.actionStart(context,mNotifyExtraBean);
            setMsgRead(context, mNotifyExtraBean.mGroup, mNotifyExtraBean.mMsgId);
            reset();
        }
    }

    /**
     * The group is stored as text, so group 3 is recorded as "3" together with msgId.
     */
    public void setMsgRead(Context context,int group,String msgId) {
        NotifyReadStateHelper  helper = new NotifyReadStateHelper(context);
        helper.addToNotifyReadList(String.valueOf(group), msgId);
    }

    /**
     * Logs out without opening the login screen; the alert then shows only if a main task exists
     * and the app is in the foreground, otherwise the session is cleared silently.
     */
    public void showLogoutAlert(Context context) {
        Logger.i(1, "show!");
        logOut(context,false);
        if (isMainActivityInTask(context)){
            Logger.i(222);
            if (DifSystemUtils.isRunningForeground()) {
                Logger.i(333);
                AlertActivity.actionStart(context);
            }
        }
    }

    public boolean hasType() {
        return mGoType != -1;
    }

    public void reset() {
        mNotifyExtraBean = null;
        mGoType = -1;
    }

    /**
     * Logs out and opens the login screen.
     */
    public void logOut(Context context) {
        logOut(context,true);
    }

    /**
     * Runs the same alert checks as showLogoutAlert but does not log out.
     */
    public void showLoginAlert(Context context) {
        if (isMainActivityInTask(context)){
            Logger.i(222);
            if (DifSystemUtils.isRunningForeground()) {
                Logger.i(333);
                AlertActivity.actionStart(context);
            }
        }
    }

    public void logOut(Context context, boolean isShowLoginPage) {
        LogCreator.log("logOut").save();

        // logoutBindInfo reads the bind id from UserManager, so it must run before removeBindId.
        logoutBindInfo();
        UserManager.getInstance().removeBindId();
        //用户信息和绑定信息
        UserManager.getInstance().clearUser();
        AppSettingManager.getInstance().clearApps();

        UploadTaskContainer.getInstance().pauseForce();
        PlatformAuthHandler.removeAccount(Wechat.NAME);

        // The login screen opens before the asynchronous push-disable and server calls finish; the
        // local state is already cleared by then.
        if (isShowLoginPage)
            LoginActivity.actionStartNewTask(context);

        // The callbacks are empty, so whether push was disabled is not checked.
        PushAgent.getInstance(context).disable(new IUmengCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String s, String s1) {
            }
        });
        ApplicationIWOP.getInstance().deleteAlias();

        // The server logout result is only logged and changes nothing locally.
        RetrofitManager.getInstance().createReq(LoginApi.class).logout().enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "登出成功");
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int code, Response<ResponseBody> response) {
                Logger.i(1, "登出error");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "登出失败");
            }
        });
    }

    /**
     * Scans up to 100 running tasks and returns true once any task's top or base activity short
     * class name contains ".main.MainActivity".
     */
    private boolean isMainActivityInTask(Context context) {
        //获取ActivityManager
        ActivityManager mAm =( ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的task
        List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : taskList) {
            Logger.i(1, "info:" + rti.topActivity.getShortClassName(),rti.baseActivity.getShortClassName());
            // This check only writes a log line.
            if (rti.baseActivity.getShortClassName().contains(".main.MainActivity")) {
                Logger.i(1, "info:contains main");
            }
            if (rti.topActivity.getShortClassName().contains(".main.MainActivity") ||
                    rti.baseActivity.getShortClassName().contains(".main.MainActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same scan as isMainActivityInTask, but a task whose top or base activity is the login
     * activity also counts.
     */
    private boolean isActivityInTask(Context context) {
        //获取ActivityManager
        ActivityManager mAm =( ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的task
        List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : taskList) {
            Logger.i(1, "info:" + rti.topActivity.getShortClassName(),rti.baseActivity.getShortClassName());
            if (rti.baseActivity.getShortClassName().contains(".main.MainActivity")) {
                Logger.i(1, "info:contains main");
            }
            if (rti.topActivity.getShortClassName().contains(".main.MainActivity") ||
                    rti.baseActivity.getShortClassName().contains(".main.MainActivity") ||
                    rti.topActivity.getShortClassName().contains(".login.LoginActivity") ||
                    rti.baseActivity.getShortClassName().contains(".login.LoginActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only each task's top activity for a name containing ".AlertActivity".
     */
    private boolean isAlertActivityInTask(Context context) {
        //获取ActivityManager
        ActivityManager mAm =( ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的task
        List<ActivityManager.RunningTaskInfo> taskList = mAm.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo rti : taskList) {
            Logger.i(1, "info:" + rti.topActivity.getShortClassName(),rti.baseActivity.getShortClassName());
            if (rti.topActivity.getShortClassName().contains(".AlertActivity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends {"bindId": id} through LoginEntryScheduler and posts the resulting loginEntryData to
     * logoutDo; a null bind id makes put drop the key, so "{}" is sent. The outcome is only
     * logged.
     */
    public void logoutBindInfo() {
        String bindId = UserManager.getInstance().getBindId();
        Logger.i(1, "get bind id:" + bindId);
        String loginData = null;
        try {
            JSONObject loginJson = new JSONObject().put("bindId",bindId);
            loginData = loginJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LoginEntryScheduler loginEntryScheduler = new LoginEntryScheduler();
        LoginEntryScheduler.LoginDataEntryHolder data = loginEntryScheduler.getLoginDataEntry(loginData);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data.loginEntryData);
        RetrofitManager.getInstance().createReq(LoginApi.class).logoutDo(body).enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "登出BindId成功");
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int code, Response<ResponseBody> response) {
                Logger.i(1, "登出BindIdError:" + code);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "登出BindId失败:" + t.toString());
            }
        });
    }
}
