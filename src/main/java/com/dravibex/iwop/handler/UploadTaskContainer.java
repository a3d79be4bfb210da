/*
 * Keeps the process-wide list of upload tasks. Tasks are stored through UploadDbManager, and those
 * in state 0 are fed into an UploadTaskQueue that starts or pauses according to the auto-upload
 * setting, the mobile-data setting and a manual-run flag. addTask copies each attachment file into
 * the upload folder under a unique timestamp name, stores the task and may start the queue at
 * once. Stop and remove look the task up, hand its JSON to the caller's callback, take it out of
 * the queue and cancel HTTP calls tagged with its id. Count and state changes are posted on
 * EventBus for the UI.
 */
package com.dravibex.iwop.handler;

import android.text.TextUtils;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.db.SimpleResultCallback2;
import com.dravibex.iwop.db.UploadDbManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventTaskCountChange;
import com.dravibex.iwop.general.EventTaskStateChange;
import com.dravibex.iwop.general.ResultBox;
import com.dravibex.iwop.general.ResultBoxObject;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.AttachmentBean;
import com.dravibex.iwop.models.UploadTaskBean;
import com.dravibex.iwop.models.WebCallbackBean;
import com.dravibex.iwop.net.NetWorkUtil;
import com.dravibex.iwop.net.TagBox;
import com.dravibex.iwop.utils.FileHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadTaskContainer {
    /**
     * Auto-upload and upload-over-mobile-data settings, read once in the constructor and changed
     * later through the setters.
     */
    private boolean mIsAuto;
    private boolean mIsUpOn3G;
    private static UploadTaskContainer mInstance;
    private UploadTaskQueue mTaskQueue;
    /**
     * Set by a manual start. While true, pause() does nothing, so a network or setting change
     * cannot stop a run the user started. pauseForce and any pause event clear it.
     */
    private boolean mIsManualRun;
    private UploadDbManager dbManager;

    /**
     * Created on first call; release() drops the instance, so the next call builds a fresh one
     * that reads the settings again.
     */
    public static UploadTaskContainer getInstance() {
        if (mInstance == null) mInstance = new UploadTaskContainer();
        return mInstance;
    }

    private UploadTaskContainer() {
        dbManager = new UploadDbManager(ApplicationIWOP.getContext(), new SimpleResultCallback2() {
            @Override
            public void onResult(String callbackId, WebCallbackBean bean, boolean isSuccess) {
                //不需要处理
            }
        });
        mIsAuto = UserManager.getInstance().getSetting().isAutoUpload;
        mIsUpOn3G = UserManager.getInstance().getSetting().isUploadOn3G;
        mTaskQueue = new UploadTaskQueue(1);
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(EventTaskStateChange event) {
        // State 1 is a pause, including the one pauseForce posts itself, so any pause ends a
        // manual run.
        if (event.state == 1) {
            //暂停状态
            mIsManualRun = false;
        }
    }

    private void removeManualTag() {
        Logger.i(1, "removeManualTag");
        mIsManualRun = false;
    }

    public int addTask(String url, String data, JSONArray attrs) {
        AppsBean appsBean= AppSettingManager.getInstance().getCurrentApp();
        String ssoUrl = null;
        if(appsBean!=null){
            ssoUrl=appsBean.mSsoUrl;
        }
        // A relative url is prefixed with the main server url.
        if (!url.startsWith("http")) {
            String newUrl = AppSettingManager.getInstance().getValidUrlMain();
            url = newUrl + url;
        }

        //wrap
        JSONArray array = wrapFile(attrs);

        // The stored array holds the rewritten attachments, so the task later sends the copied
        // files, not the originals.
        int taskId = dbManager.addTask(url, ssoUrl,data, array.toString());
        // With auto-upload on and a usable network, all tasks are queued with this one first, and
        // the queue is started.
        if (mIsAuto&&isAbleRunOn3g()) {
            loadTasks(taskId, true);
            startAllTasks();
        }
        return taskId;
    }

    public void getTaskState(String jsonTasks) {
    }

    public void checkTask(int taskId) {
        JSONObject json = dbManager.getTask(taskId);
        String taskStr = json.optString("task");

    }

    public void removeTask(int taskId, BlockTaskCallback callback) {
        JSONObject json = dbManager.getTask(taskId);
        JSONObject taskJo = json.optJSONObject("task");
        // A missing task record or one without a url counts as not found.
        if (taskJo == null || TextUtils.isEmpty(taskJo.optString("url"))) {
            callback.onBlocked(false, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", false);
        } else {
            callback.setTaskStr(json.toString());
            //移出队列
            mTaskQueue.remove(taskId, null);
            //取消tag
            OkHttpUtils.getInstance().cancelTag(new TagBox(taskId));
            //db
            if (dbManager.removeTask(taskId)) {
                // Counts are taken over the current user's tasks only, as in updateTaskState, and
                // posted so the UI can refresh.
                int[] count = getTaskCount(false);
                EventBus.getDefault().post(new EventTaskCountChange(count[0], count[1], count[2]));
                callback.onBlocked(true, null, false);
            } else {
                callback.onBlocked(false, "ERR_MSG_REMOVEUPLOADTASK", false);
            }
        }

    }

    public void stopUploadTask(int taskId, BlockTaskCallback callback) {
        JSONObject json = dbManager.getTask(taskId);
        JSONObject taskJo = json.optJSONObject("task");
        if (taskJo == null || TextUtils.isEmpty(taskJo.optString("url"))) {
            callback.onBlocked(false, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", false);
        } else {
            //通过callback设置任务状态
            callback.setTaskStr(json.toString());
            mTaskQueue.remove(taskId, new BlockTaskCallback() {
                @Override
                public void onBlocked(boolean isBlocked, String msg, boolean isDataUploaded) {
                    if (isBlocked) {
                        Logger.i(1, isDataUploaded);
                        // The task reports whether its data request succeeded. If it did not, the
                        // task is marked stopped (2). If it did, the task already set itself to 1,
                        // so only the returned JSON is changed to match.
                        if (!isDataUploaded) {
                            updateTaskState(taskId, 2, null, null);
                            //状态字符串
                            callback.setTaskStr(changeStateTo(callback.getTaskStr(), 2));
                        } else {
                            //设置为成功状态
                            callback.setTaskStr(changeStateTo(callback.getTaskStr(), 1));
                        }
                    }
                    callback.onBlocked(isBlocked, msg, isDataUploaded);
                }

                @Override
                public void onNotContain() {
                    if (updateTaskState(taskId, 2, null, null)) {
                        callback.setTaskStr(changeStateTo(callback.getTaskStr(), 2));
                        callback.onBlocked(true, null, false);
                    } else {
                        callback.onBlocked(false, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", false);
                    }
                }
            });
            // Cancelling the tag comes after the queue removal, so any request the task has in
            // flight fails and lets it stop.
            OkHttpUtils.getInstance().cancelTag(new TagBox(taskId));
        }

    }

    /**
     * Returns a copy of the task JSON with task.state replaced; if the string does not parse, it
     * comes back unchanged.
     */
    private String changeStateTo(String taskStr, int state) {
        JSONObject task = null;
        try {
            task = new JSONObject(taskStr);
            JSONObject taskJo = task.optJSONObject("task");
            taskJo.put("state", state);
            task.put("task", taskJo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (task == null) return taskStr;
        return task.toString();
    }

    public boolean clearUploadTask(boolean isAll) {
        mTaskQueue.clear();
        return dbManager.clearTask(isAll);
    }

    /**
     * Serialises the full attachment list with Gson and stores it for the task.
     */
    public boolean updateSavedKey(int savedId, List<AttachmentBean> attr) {
        String attrArr = new Gson().toJson(attr);
        return dbManager.updateSavedKey(savedId, attrArr);
    }

    public boolean updateTaskState(int savedId, int state, String error, String result) {
        int affected = dbManager.updateData(savedId, state, error, result);
        // Only a negative row count is taken as failure, so a write that touched 0 rows still
        // returns true.
        if (affected < 0) return false;
        // State 0 (waiting again after an error) posts no event; success and stop post fresh
        // counts.
        if (state != 0) {
            //发送通知 @刷新UI
            int[] count = getTaskCount(true);
            EventBus.getDefault().post(new EventTaskCountChange(count[0], count[1], count[2]));
        }
        return true;
    }

    public ResultBoxObject<List<UploadTaskBean>> getTasksList(int[] taskIds) {
        ResultBoxObject<List<UploadTaskBean>> result = new UploadDbManager(ApplicationIWOP.getContext()).getTaskList(false);
        if (result.isOk && result.value != null && taskIds != null && taskIds.length > 0) {
            List<Integer> idList = new ArrayList<>();
            for (int id : taskIds) idList.add(id);
            // Walking from the end means each removal leaves the indices still to visit unchanged.
            // A null or empty id array returns every task.
            for (int i = result.value.size() - 1; i >= 0; i--) {
                if (!idList.contains(result.value.get(i).taskId))
                    result.value.remove(i);
            }
        }
        return result;
    }

    public JSONObject getTasksJSON(int[] taskIds) {
        JSONObject result = new UploadDbManager(ApplicationIWOP.getContext()).getTasksJSON(false);
        JSONArray jar = result.optJSONArray("tasks");
        if (taskIds != null && taskIds.length > 0) {
            List<Integer> idList = new ArrayList<>();
            for (int taskId : taskIds) idList.add(taskId);
            for (int i = jar.length() - 1; i >= 0; i--) {
                JSONObject jj = jar.optJSONObject(i);
                int id = -1;
                if (jj != null) {
                    id = jj.optInt("taskId", -1);
                }
                // Entries with no taskId read as -1 and are dropped whenever a filter is given.
                if (id < 0 || !idList.contains(id))
                    jar.remove(i);
            }
            try {
                result.put("tasks", jar);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return result;
    }


    public void getTasks() {
    }

    public int[] getTaskCount(boolean isAll) {
        int[] counts = new int[3];
        int toUp = 0;
        int uploaded = 0;
        int terminated = 0;
        ResultBoxObject<List<UploadTaskBean>> result = new UploadDbManager(ApplicationIWOP.getContext()).getTaskList(isAll);
        //debug
        new UploadDbManager(ApplicationIWOP.getContext()).getTaskStateCount(isAll);
        List<UploadTaskBean> list = result.value;
        // Only tasks whose server id matches the current domain and whose user id matches the
        // current user are counted. For example, states 0, 0, 1, 2 for this user plus one task of
        // another user give [2, 1, 1].
        for (UploadTaskBean taskBean : list) {
            //区分用户与站点
            if (taskBean.serverId == null ||
                    !taskBean.serverId.equals(AppSettingManager.getInstance().getUrlInfo().domain) ||
                    taskBean.userId == null ||
                    !taskBean.userId.equals(UserManager.getInstance().getUser().mId)) {
                continue;
            }
            if (taskBean.state == 0) {
                toUp++;
            } else if (taskBean.state == 1) {
                uploaded++;
            } else if (taskBean.state == 2) {
                terminated++;
            }
        }
        counts[0] = toUp;
        counts[1] = uploaded;
        counts[2] = terminated;
        return counts;
    }

    public void loadTasks(boolean isAll) {
        loadTasks(-1, isAll);
    }

    public void loadTasks(int firstId, boolean isAll) {
        ResultBoxObject<List<UploadTaskBean>> result = new UploadDbManager(ApplicationIWOP.getContext()).getTaskList(isAll);
        List<UploadTaskBean> list = result.value;
        if (list == null || list.size() == 0) return;
        //优先
        if (firstId != -1) {
            // The preferred task is queued first and taken off the list, so the loop below does
            // not queue it a second time.
            for (int i = list.size() - 1; i >= 0; i--) {
                UploadTaskBean taskBean = list.get(i);
                //准备启动的任务优先运行
                if (taskBean.taskId == firstId) {
                    addToQueue(taskBean);
                    list.remove(taskBean);
                }
            }
        }
        for (UploadTaskBean taskBean : list) {
            addToQueue(taskBean);
        }
    }

    private synchronized void addToQueue(UploadTaskBean taskBean) {
        // Only waiting tasks with a valid id are queued; tasks in other states are skipped
        // silently.
        if (taskBean.state != 0) return;
        if (taskBean.taskId < 0) {
            Logger.w(1, "taskId为空,请检查数据");
            return;
        }
        Logger.i(1, "添加执行:" + taskBean.taskId);
        UploadTask task = new UploadTask(taskBean.taskId, taskBean);
        mTaskQueue.add(task);
    }

    public boolean isRunning() {
        return mTaskQueue.isRunning();
    }

    /**
     * Toggles the queue. Starting this way reloads every task and marks the run as manual.
     */
    public void startOrPause() {
        if (isRunning()) {
            pauseForce();
        } else {
            loadTasks(true);
            startAllTasks(true);
        }
    }

    public void startAllTasks() {
        mTaskQueue.startIfNotRunning();
        if (isRunning()) {
            // State 0 is posted only if the queue really started.
            EventBus.getDefault().post(new EventTaskStateChange(0));
        }
    }

    public void startAllTasks(boolean isManual) {
        this.mIsManualRun = isManual;
        startAllTasks();
    }

    /**
     * Starts only if the queue is idle, auto-upload is on and the network is allowed; it never
     * sets the manual flag.
     */
    public void autoStart() {
        if (isRunning()) return;
        if (!mIsAuto) return;
        if (!isAbleRunOn3g()) {
            return;
        }
        loadTasks(true);
        mTaskQueue.startIfNotRunning();
        if (isRunning()) {
            EventBus.getDefault().post(new EventTaskStateChange(0));
        }
    }

    public void pauseForce() {
        this.mIsManualRun = false;
        mTaskQueue.pause();
        EventBus.getDefault().post(new EventTaskStateChange(1));
    }

    public void pause() {
        //手动启动的运行不会被自动暂停
        if (mIsManualRun) return;
        // Reaching this point means the flag was already false, so this only logs and resets it.
        removeManualTag();
        mTaskQueue.pause();
    }

    public void setIsUpOn3G(boolean is3G) {
        mIsUpOn3G = is3G;
        // Turning mobile data off pauses only when not on Wi-Fi. Turning it on tries an automatic
        // start.
        if (!is3G) {
            if (!NetWorkUtil.isWifiConnection(ApplicationIWOP.getContext())) {
                pause();
            }
        } else {
            autoStart();
        }
    }

    public void setIsAuto(boolean isAuto) {
        //自动
        this.mIsAuto = isAuto;
        if (mIsAuto) {
            // A manual run in progress also allows a restart, and keeps its manual mark.
            if (isAbleRunOn3g() || mIsManualRun) {
                //start
                loadTasks(true);
                startAllTasks(mIsManualRun);
            }
        } else {
            //pause
            pause();
        }
    }

    private boolean isAbleRunOn3g() {
        // True on Wi-Fi, or on any connection once mobile-data upload is allowed.
        return mIsUpOn3G || NetWorkUtil.isWifiConnection(ApplicationIWOP.getContext());
    }


    private JSONArray wrapFile(JSONArray attrJo) {
        // Walking from the end means entries moved to the end are not visited again. Each
        // attachment whose copy succeeds ends up after the unchanged ones, and a failed copy is
        // left where it is.
        for (int i = attrJo.length() - 1; i >= 0; i--) {
            JSONObject attr = attrJo.optJSONObject(i);
            AttachmentBean attrBean = new AttachmentBean(attr);
            //包装:
            if (TextUtils.isEmpty(attrBean.mUploadPath)) {
                String path = FileHandler.fixUrlToPath(attrBean.mFilePath);
                File file = new File(path);
                ResultBox resultBox = copyToUp(file);
                if (resultBox.isOk) {
                    // The new file name becomes the upload url and, if the attachment had no key,
                    // its key too.
                    attrBean.mUploadPath = FileHandler.fixPathToUrl(FileHandler.getUploadurlByName(resultBox.msg));
                    if (TextUtils.isEmpty(attrBean.mKey)) {
                        attrBean.mKey = resultBox.msg;
                    }
                    Logger.i(1, "attrBean:" + attrBean.toString());
                    attrJo.remove(i);
                    attrJo.put(attrBean.toJSONObject());
                }
            }
        }
        return attrJo;
    }

    public ResultBox copyToUp(File oldFile) {
        // A missing source file gives a result built from -1 and a null message.
        if (!oldFile.exists()) return new ResultBox(-1, null);
        String name = oldFile.getName();
        String newPath = FileHandler.getUploadPath(ApplicationIWOP.getContext());
        long stamp = System.currentTimeMillis();
        //检测文件类型
        String[] spl = name.split("\\.");
        // The extension is taken from the last dot: "a.jpg" and "x.y.png" give ".jpg" and ".png",
        // and a name without a dot gives "".
        String type = spl.length > 1 ? "." + spl[spl.length - 1] : "";
        // copies made within one millisecond take the next free number: the name is also the key
        while (new File(newPath, stamp + type).exists()) {
            stamp++;
        }
        String newName = stamp + type;
        File newFile = new File(newPath);
        if (FileHandler.fileCopy(oldFile, newFile.getAbsolutePath(), newName)) {
            // On success the message carries the new file name, which wrapFile uses as the key.
            return new ResultBox(true, newName);
        } else {
            return new ResultBox(false, null);
        }

    }

    public void release() {
        // Unregisters first so the pause event posted below no longer reaches this instance.
        // Clearing the singleton lets getInstance build a new one.
        EventBus.getDefault().unregister(this);
        pauseForce();
        mTaskQueue.clear();
        mInstance = null;
    }

}
