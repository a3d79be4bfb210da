/*
 * Stores app log entries in a local database and uploads pending ones, either to a JSON HTTP
 * endpoint or to Aliyun SLS. Each log overload wraps its input in a LogBean and adds it to
 * LogDBManager. checkLog prunes the table when it grows past MAX_LOG_SIZE, then calls upLogToSLS
 * when enough rows are pending or enough time has passed. Both upload paths collect the ids of the
 * rows they could parse. Only on success do they mark those rows and save the upload time, which
 * feeds the next isLogNeedUp check.
 */
package com.dravibex.iwop.handler;

import android.os.Build;
import android.text.TextUtils;

import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.Log;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.aliyun.sls.android.sdk.utils.IPService;
import com.generallibrary.utils.DifWorker;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.R;
import com.dravibex.iwop.db.LogDBManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.models.LogBean;
import com.dravibex.iwop.models.LogGroupExt;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;
import com.dravibex.iwop.utils.StackUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LogManager {

    public static final String I = "I";
    public static final String D = "D";
    public static final String W = "W";
    public static final String E = "E";
    /**
     * 1000 * 60 * 60 * 6 = 21,600,000 ms, six hours between time-triggered uploads.
     */
    private static final long INTERVAL = 1000 * 60 * 60 * 6;
    /**
     * More than this many stored rows makes checkLog call clearOldLog.
     */
    private static final int MAX_LOG_SIZE = 4000;
    /**
     * More than this many pending rows forces an upload regardless of INTERVAL.
     */
    private static final int MAX_NEW_LOG_SIZE = 200;
    private static LogManager mInstance;
    /**
     * Public IP fetched in the background by the constructor. It stays null until that task
     * finishes, or for good if it throws, so upLogToSLS substitutes " no ip ".
     */
    private String mIP;

    private LogManager() {
        DifWorker.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    mIP = IPService.getInstance().syncGetIp("https://api.ipify.org?format=text");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Double-checked lazy creation; the first call also starts the IP lookup.
     */
    public static LogManager getInstance() {
        if (mInstance == null) {
            synchronized (LogManager.class) {
                if (mInstance == null) {
                    mInstance = new LogManager();
                }
            }
        }
        return mInstance;
    }

    public void checkLog() {
        long c1 = LogDBManager.getInstance().getAllCount();
        long c2 = LogDBManager.getInstance().getNeedUpCount();
        Logger.i(1, "c1:" + c1 + ",c2:" + c2);
        // Pruning happens first and independently of the upload decision.
        if (c1 > MAX_LOG_SIZE) {
            clearOldLog();
        }
        if (isLogNeedUp()) {
            upLogToSLS();
        }
    }

    private boolean isLogNeedUp() {
        long c2 = LogDBManager.getInstance().getNeedUpCount();
        Logger.i(1, "c2:" + c2);
        // The count is checked first: with 201 pending rows this returns true even if the last
        // upload was a minute ago. With 200 or fewer it falls back to elapsed time, so 5 hours
        // since the last upload gives false and 7 hours gives true.
        if (c2 > MAX_NEW_LOG_SIZE) {
            return true;
        }
        long lastTime = AppSettingManager.getInstance().getLastLogUpTime();
        long now = System.currentTimeMillis();
        return (now - lastTime) > INTERVAL;
    }

    public void log(String content) {
        LogBean logBean = new LogBean();
        logBean.setLogMessage(I,"--", content);
        boolean b = LogDBManager.getInstance().addData(logBean);
        Logger.i(1, "saveLog:" + b + ",I," + content);
    }

    public void log(LogCreator.LogHolder logHolder) {
        LogBean logBean = new LogBean(StackUtils.LEVEL_CURRENT_1);
        if (logHolder.level == null)
            logHolder.I();
        logBean.setLogMessage(logHolder.level, logHolder.tag, logHolder.content);
        boolean b = LogDBManager.getInstance().addData(logBean);
        Logger.i(1, "saveLog:" + b + "," + logHolder.toString());
    }

    public void log(String level, String content) {
        LogBean logBean = new LogBean();
        // Both null and empty levels become I; the tag is fixed to "--".
        if (TextUtils.isEmpty(level)) {
            level = I;
        }
        logBean.setLogMessage(level, "--", content);
        boolean b = LogDBManager.getInstance().addData(logBean);
        Logger.i(1, "saveLog:" + b + "," + level + "," + content);
    }

    /**
     * Same as the two-argument form but keeps the caller's tag, which the logcat line leaves out.
     */
    public void log(String level, String tag, String content) {
        LogBean logBean = new LogBean();
        if (TextUtils.isEmpty(level)) {
            level = I;
        }
        logBean.setLogMessage(level, tag, content);
        boolean b = LogDBManager.getInstance().addData(logBean);
        Logger.i(1, "saveLog:" + b + "," + level + "," + content);
    }

    public void uploadIfNeed() {
        List<LogDBManager.LogDBHolder> listNeedUp = LogDBManager.getInstance().getNeedUpLogs();
        JSONArray jsonArray = new JSONArray();
        // Returns without a request when nothing is pending, so the saved upload time is not
        // refreshed.
        if (listNeedUp == null || listNeedUp.size() == 0) {
            Logger.i(1, "no log to up,return");
            return;
        }
        Logger.i(1, "listLength:" + listNeedUp.size());
        final List<Integer> ids = new ArrayList<>();
        for (LogDBManager.LogDBHolder holder : listNeedUp) {
            try {
                // Each stored content must parse as a JSON array. Rows that fail are skipped and
                // their ids left out, so they are not marked on success. The request body is an
                // array of those arrays.
                JSONArray log = new JSONArray(holder.content);

                ids.add(holder.id);
                jsonArray.put(log);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonArray.toString()
        );
        Logger.i(1, "arrayLength:" + jsonArray.length());
        RetrofitManager.getInstance().createReq(LoginApi.class).uploadLog(requestBody).enqueue(new StatusCallback() {
            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "up log 200");
                // ids was fixed before sending, so only rows included in this request are marked,
                // even if new logs were added meanwhile.
                LogDBManager.getInstance().setLogState(ids);
                AppSettingManager.getInstance().saveLogUpTime(System.currentTimeMillis());
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int httpCode, Response<ResponseBody> response) {
                // Error and failure only log; rows stay pending and the upload time is unchanged,
                // so the next check retries them.
                String error = ResponseHandler.getErrorRes(response);
                Logger.i(1, "up log error:" + error);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "up log failure");
            }
        });
    }

    public void upLogToSLS() {
        List<LogDBManager.LogDBHolder> listNeedUp = LogDBManager.getInstance().getNeedUpLogs();
        if (listNeedUp == null || listNeedUp.size() == 0) {
            Logger.i(1, "no log to up,return");
            return;
        }
        // Topic, source IP (or the placeholder), brand-model and device id are set once for the
        // whole group of logs.
        LogGroupExt logGroupExt = new LogGroupExt("iwop log", TextUtils.isEmpty(mIP) ? " no ip " : mIP, Build.BRAND + "-" + Build.MODEL, ApplicationIWOP.getInstance().getUmengDeviceId());
        Logger.i(1, "listLength:" + listNeedUp.size());
        final List<Integer> ids = new ArrayList<>();
        for (LogDBManager.LogDBHolder holder : listNeedUp) {
            try {
                // Here each stored content must parse as a JSON object, which SLSHandler.getLog
                // turns into an SLS Log. Rows that don't parse are skipped and not marked.
                JSONObject log = new JSONObject(holder.content);
                Log slsLog = SLSHandler.getLog(log);
                logGroupExt.PutLog(slsLog);
                ids.add(holder.id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Project and log store names come from string resources.
        PostLogRequest request = new PostLogRequest(
                ApplicationIWOP.getContext().getString(R.string.sls_project),
                ApplicationIWOP.getContext().getString(R.string.sls_log_store),
                logGroupExt);
        try {
            ApplicationIWOP.getInstance().getSLSClient().asyncPostLog(request, new CompletedCallback<PostLogRequest, PostLogResult>() {
                @Override
                public void onSuccess(PostLogRequest postLogRequest, PostLogResult postLogResult) {
                    Logger.i(1, "up log 200");
                    LogDBManager.getInstance().setLogState(ids);
                    AppSettingManager.getInstance().saveLogUpTime(System.currentTimeMillis());
                }

                @Override
                public void onFailure(PostLogRequest postLogRequest, LogException e) {
                    Logger.i(1, "up log failure:" + e.toString());
                }
            });
        } catch (LogException e) {
            // A LogException thrown while queuing the post is only printed, and no rows are
            // marked.
            e.printStackTrace();
        }
    }

    public void clearOldLog() {
        LogDBManager.getInstance().deleteOldLog();
    }
}
