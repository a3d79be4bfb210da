package com.dravibex.iwop.plugins;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.utils.JsonArrayParser;
import com.dravibex.iwop.widget.TitlePageConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:插件处理器.
 */
public class Plugins {
    private Context mContext;
    public final static String MSG_CALLBACK_ID = "callbackId";
    public final static String MSG_COMMAND = "command";
    public final static String MSG_PARAMS = "params";
    private PluginCallback mCallback;
    private PluginSSOCallback mCallbackSSO;

    public Plugins() {

    }

    public Plugins(Context context, PluginCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public Plugins(Context context, PluginSSOCallback callback) {
        mContext = context;
        mCallbackSSO = callback;
    }


    /**
     * 执行调用
     * @param jsonObject
     */
    public void exec(JSONObject jsonObject) {
        String callbackId = "";
        try {
            // 获取命令对象
            callbackId = jsonObject.getString(MSG_CALLBACK_ID);
            String command = jsonObject.getString(MSG_COMMAND);
            final JSONObject paramsJson = jsonObject.getJSONObject(MSG_PARAMS);
            invoke(command, callbackId, paramsJson);
        } catch (NoSuchMethodException e) {
            Logger.w(1, "没找到方法");
            e.printStackTrace();
            if (mCallback != null) mCallback.callbackFail(callbackId, e.toString());
        } catch (IllegalAccessException | JSONException e) {
            e.printStackTrace();
            if (mCallback != null) mCallback.callbackFail(callbackId, e.toString());
        } catch (InvocationTargetException e) {
            Logger.e(1, "exception:" + e.toString());
            e.getTargetException().printStackTrace();

            if (mCallback != null) mCallback.callbackFail(callbackId, "java has caused a exception:" + e.getTargetException().toString());
        }
    }

    private boolean isVoidParamJSON(String command) {
        boolean isJson = false;

        try {
            Method method = this.getClass().getDeclaredMethod(command, String.class, JSONObject.class);
            if(method != null){
                isJson = true;
            }
        } catch (NoSuchMethodException e) {
            isJson = false;
        }
        return isJson;
    }

    /**
     * 反射调用方法
     *
     * @param command
     * @param callbackId
     * @param parom
     */
    private void invoke(String command, String callbackId, String parom) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Logger.i(1, "invoke:" + command + "--" + callbackId + "--" + parom);
        Method method = this.getClass().getDeclaredMethod(command, String.class, String.class);
        method.invoke(this, callbackId, parom);
    }

    /**
     * 反射调用方法
     *
     * @param command
     * @param callbackId
     * @param parom
     */
    private void invoke(String command, String callbackId, JSONObject parom) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Logger.i(1, "invoke:" + command + "--" + callbackId + "--" + parom);
        Method method = this.getClass().getDeclaredMethod(command, String.class, JSONObject.class);
        method.invoke(this, callbackId, parom);
    }

    /**
     * 未找到方法回调
     *
     * @param callbackId
     */
    private void noMethodCallback(String callbackId, JSONObject parsms) {
        mCallback.callbackFail(callbackId, callbackId);
    }

    /*抽象命令*/
    private void command(String callbackId, JSONObject params) {
        Logger.i(1, new Object[]{MSG_CALLBACK_ID, callbackId, MSG_PARAMS, params});
    }

    /**
     * 测试跳转命令
     *
     * @param callbackId
     */
    private void testGo(String callbackId, JSONObject params) {
        mCallback.testGo(callbackId, params.toString());
    }

    /**
     * 获取系统信息
     *
     * @param id
     * @param params
     */
    private void getSystemInfo(String id, JSONObject params) {
        mCallback.getSystemInfo(id);
    }

    /**
     * 图片选择
     *
     * @param id
     * @param params
     */
    private void chooseImage(String id, JSONObject params) {
        List<String> type = new ArrayList<>();
        JSONArray typeArr = params.optJSONArray("sourceType");
        if (typeArr != null) {
            for (int i = 0; i < typeArr.length(); i++) {
                type.add(typeArr.optString(i));
            }
        }
        if (type.size() == 0) {
            type.add("album");
            type.add("camera");
        }
        if (type.contains("audio")) {
            type.remove("audio");
        }
        mCallback.chooseImage(id, type, params.toString());
    }

    /**
     * 图片-语音-文件选择
     *
     * @param id
     * @param params
     */
    private void chooseAttachments(String id, JSONObject params) {
        List<String> type = new ArrayList<>();
        JSONArray typeArr = params.optJSONArray("sourceType");
        if (typeArr != null) {
            for (int i = 0; i < typeArr.length(); i++) {
                type.add(typeArr.optString(i));
            }
        }
        if (type.size() == 0) {
            type.add("album");
            type.add("camera");
            type.add("audio");
        }
        mCallback.chooseAttachments(id, type, params.toString());
    }



    /**
     * 语音录制
     *
     * @param callbackId
     * @param params
     */
    private void recordAudio(String callbackId, JSONObject params) {
        String type = params.optString("recordType");
        mCallback.recordAudio(callbackId, type);
    }

    /**
     * 获取图片信息
     *
     * @param id
     * @param params
     * @throws JSONException
     */
    private void getImageInfo(String id, JSONObject params) throws JSONException {
        String src = params.getString("src");

        if (params.isNull("thumbnail")) {
            mCallback.getImageInfo(id, src, -1, -1);
            return;
        }
        JSONObject thumbnail = params.optJSONObject("thumbnail");
        int width = thumbnail.optInt("width");
        int height = thumbnail.optInt("height");
        mCallback.getImageInfo(id, src, width, height);
    }

    private void previewImage(String id, JSONObject params) {
        List<String> urls = new ArrayList<>();
        JSONArray jsonArray = params.optJSONArray("urls");

        JSONArray thumbArray = params.optJSONArray("thumbnails");
        List<String> thumbs = new ArrayList<>();
        if (thumbArray != null) {
            for (int i = 0; i < thumbArray.length(); i++) {
                String thumbPath = thumbArray.optString(i);
                thumbs.add(thumbPath);
            }
        }
        String current = params.optString("current");

        for (int i = 0; i < jsonArray.length(); i++) {
            String path = jsonArray.optString(i);
            urls.add(path);
        }
        mCallback.previewImage(id, urls, thumbs, current);
    }

    private void getLocation(String id, JSONObject params) {
        String type = params.optString("type");
        if (TextUtils.isEmpty(type)) {
            type = "wgs84";
        }
        mCallback.getLocation(id, type);
    }

    private void showHikVision(String id, JSONObject params) {
        mCallback.showHikVision(id,
                params.optString("address"),
                params.optInt("port", 443),
                params.optString("username"),
                params.optString("password"));
    }

    private void showHikVisionV2(String id, JSONObject params) {
        mCallback.showHikVisionV2(id,params.optLong("orgId"));
    }

    /**
     * 上传文件
     *
     * @param id
     * @param params
     */
    private void uploadFile(String id, JSONObject params) {
        mCallback.uploadFile(id, params);
    }

    /**
     * 下载文件
     *
     * @param id
     * @param params
     */
    private void downloadFile(String id, JSONObject params) {
        mCallback.downloadFile(id, params.optString("url"));
    }

    /**
     * 获取文件列表
     *
     * @param id
     * @param params
     */
    private void getSavedFileList(String id, JSONObject params) {
        mCallback.getSavedFileList(id);
    }

    /**
     * 删除文件
     *
     * @param id
     * @param params
     */
    private void removeSavedFile(String id, JSONObject params) {
        mCallback.removeSavedFile(id, params.optString("filePath"));
    }

    /**
     * 展开文件
     *
     * @param id
     * @param params
     */
    private void unBundleFile(String id, JSONObject params) throws JSONException {
        mCallback.unBundleFile(id, params.getString("filePath"), params.optString("bundleName"));
    }

    /**
     * 获取文件列表
     *
     * @param id
     * @param params
     */
    private void getBundleList(String id, JSONObject params) {
        mCallback.getBundleList(id);
    }

    /**
     * 删除文件
     *
     * @param id
     * @param params
     */
    private void removeBundle(String id, JSONObject params) throws JSONException {
        mCallback.removeBundle(id, params.getString("bundlePath"));
    }

    /**
     * 获取文件信息
     *
     * @param id
     * @param params
     */
    private void getFileInfo(String id, JSONObject params) throws JSONException {
        mCallback.getFileInfo(id,
                params.getString("filePath"),
                params.optString("digestAlgorithm", "MD5"),
                params.optBoolean("returnContent", false));
    }

    /**
     * 获取文件信息
     *
     * @param id
     * @param params
     */
    private void getFileInfoInBundle(String id, JSONObject params) {
        mCallback.getFileInfoInBundle(id,
                params.optString("bundlePath"),
                params.optString("filePath"),
                params.optString("digestAlgorithm", "MD5"),
                params.optBoolean("returnContent", false));
    }


    /**
     * 打开文件
     *
     * @param id
     * @param params
     * @throws JSONException
     */
    private void openDocument(String id, JSONObject params) throws JSONException {
        mCallback.openDocument(id, params.getString("filePath"));
    }

    /**
     * 文件保存
     *
     * @param id
     * @param params
     */
    private void saveFile(String id, JSONObject params) {
        mCallback.saveFile(id, params.optString("tempFilePath"));
    }


    /**
     * 发起HTTP请求
     *
     * @param id
     * @param params
     */
    private void request(String id, JSONObject params) {
        mCallback.request(id,
                params.optString("url"),
                params.optString("method", "GET"),
                params.optJSONObject("header"),
                params.optString("data"));
    }

    /**
     * 保存图片
     *
     * @param id
     * @param params
     */
    private void saveImageToPhotosAlbum(String id, JSONObject params) {
        mCallback.saveImageToPhotosAlbum(id, params);
    }

    /**
     * 添加上传任务
     *
     * @param id
     * @param params
     */
    private void addUploadTask(String id, JSONObject params) throws JSONException {
        String url = params.getString("url");
        String data = params.getString("data");
        JSONArray jsonArray = params.getJSONArray("attachments");
        mCallback.addUploadTask(id, url, data, jsonArray);
    }

    /**
     * 获取上传任务列表信息
     *
     * @param id
     * @param params
     */
    private void getUploadTaskList(String id, JSONObject params) {
        JSONArray array = params.optJSONArray("taskIds");
        int[] taskIds = null;
        if (array != null) {
            taskIds = new int[array.length()];
            for (int i = 0; i < array.length(); i++) {
                taskIds[i] = array.optInt(i, -1);
            }
        }
        mCallback.getUploadTaskList(id, taskIds);
    }

    /**
     * 移除上传任务：
     *
     * @param id
     * @param params
     */
    private void removeUploadTask(String id, JSONObject params) {
        int taskId = params.optInt("taskId", -1);
        mCallback.removeUploadTask(id, taskId);
    }

    /**
     * 停止上传任务
     *
     * @param id
     * @param params
     */
    private void stopUploadTask(String id, JSONObject params) {
        int taskId = params.optInt("taskId", -1);
        mCallback.stopUploadTask(id, taskId);
    }

    /**
     * 清空上传任务列表：
     *
     * @param id
     * @param parms
     */
    private void clearUploadTask(String id, JSONObject parms) {
        mCallback.clearUploadTaskList(id);
    }

    /**
     * 存储数据到本地：
     *
     * @param id
     * @param params
     */
    private void setStorage(String id, JSONObject params) throws JSONException {
        String key = params.getString("key");
        String data = params.getString("data");
        mCallback.setStorage(id, key, data);
    }

    /**
     * 获取本地存储数据
     *
     * @param id
     * @param params
     */
    private void getStorage(String id, JSONObject params) throws JSONException {
        String key = params.getString("key");
        mCallback.getStorage(id, key);
    }

    /**
     * 获取存储信息
     *
     * @param id
     * @param params
     */
    private void getStorageInfo(String id, JSONObject params) throws JSONException {
        mCallback.getStorageInfo(id);
    }


    /**
     * 删除存储数据
     *
     * @param id
     * @param params
     */
    private void removeStorage(String id, JSONObject params) throws JSONException {
        String key = params.getString("key");
        mCallback.removeStorage(id, key);
    }

    /**
     * 清空存储数据
     *
     * @param id
     * @param params
     */
    private void clearStorage(String id, JSONObject params) {
        mCallback.clearStorage(id);
    }


    /**
     * 扫描二维码
     *
     * @param id
     * @param params
     */
    private void scanCode(String id, JSONObject params) throws JSONException {
        mCallback.scanCode(id);
    }

    /**
     * 查询Session信息
     *
     * @param id
     * @param params
     */
    private void checkSession(String id, JSONObject params) {
        mCallback.checkSession(id);
    }

    /**
     * 获取用户信息
     *
     * @param id
     * @param params
     */
    private void getUserInfo(String id, JSONObject params) {
        mCallback.getUserInfo(id);
    }

    /**
     * 修改标题
     *
     * @param id
     * @param params
     * @throws JSONException
     */
    private void setNavigationBarTitle(String id, JSONObject params) throws JSONException {
        mCallback.setTitle(id, params.getString("title"));
    }

    /**
     * 注册
     *
     * @param id
     * @param params
     */
    private void signUp(String id, JSONObject params) {
        mCallback.signUp(id);
    }

    /**
     * 更新标题栏配置
     *
     * @param id
     * @param params
     */
    private void setNavigationBarConfig(String id, JSONObject params) throws JSONException {
        JSONArray usableArr = params.optJSONArray("usableKeys");
        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < usableArr.length(); i++) {
            String key = usableArr.optString(i);
            if (params.has(key)) {
                jsonObject.put(key, params.optString(key));
            }
        }
        TitlePageConfig config = new TitlePageConfig(jsonObject);
        mCallback.updateTitleConfig(id, config);
    }

    /**
     * 获取标题栏配置
     *
     * @param id
     * @param params
     */
    private void getNavigationBarConfig(String id, JSONObject params) {
        mCallback.getTitleConfig(id);
    }

    /**
     * 关闭蓝牙连接
     *
     * @param id
     * @param params
     */
    private void closeBLEConnection(String id, JSONObject params) {
        mCallback.closeBLEConnection(id, params.optString("deviceId"));
    }

    /**
     * 蓝牙连接
     *
     * @param id
     * @param params
     */
    private void createBLEConnection(String id, JSONObject params) {
        mCallback.createBLEConnection(id, params.optString("deviceId"), params.optInt("timeout", -1));
    }

    /**
     * 设备特征值信息
     *
     * @param id
     * @param params
     */
    private void getBLEDeviceCharacteristics(String id, JSONObject params) {
        mCallback.getBLEDeviceCharacteristics(id, params.optString("deviceId"), params.optString("serviceId"));
    }

    /**
     * 获取设备服务列表
     *
     * @param id
     * @param params
     */
    private void getBLEDeviceServices(String id, JSONObject params) {
        mCallback.getBLEDeviceServices(id, params.optString("deviceId"));
    }

    /**
     * 写入BLE
     *
     * @param id
     * @param params
     */
    private void writeBLECharacteristicValue(String id, JSONObject params) {
        JSONArray jsonArray = params.optJSONArray("value");
        byte[] b = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            b = new byte[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                b[i] = (byte) jsonArray.optInt(i);
            }
        }

        mCallback.writeBLECharacteristicValue(id,
                params.optString("deviceId"),
                params.optString("serviceId"),
                params.optString("characteristicId"),
                b);
    }

    /**
     * 读取BLE
     *
     * @param id
     * @param params
     */
    private void readBLECharacteristicValue(String id, JSONObject params) {
        mCallback.readBLECharacteristicValue(id,
                params.optString("deviceId"),
                params.optString("serviceId"),
                params.optString("characteristicId"));
    }

    /**
     * 监听 BLE 特征值
     *
     * @param id
     * @param params
     */
    private void notifyBLECharacteristicValueChange(String id, JSONObject params) {
        mCallback.notifyBLECharacteristicValueChange(id,
                params.optString("deviceId"),
                params.optString("serviceId"),
                params.optString("characteristicId"));
    }

    /**
     * 断开蓝牙
     *
     * @param id
     * @param params
     */
    private void closeBluetoothAdapter(String id, JSONObject params) {
        mCallback.closeBluetoothAdapter(id);
    }

    /**
     * 获取蓝牙适配器状态
     *
     * @param id
     * @param params
     */
    private void getBluetoothAdapterState(String id, JSONObject params) {
        mCallback.getBluetoothAdapterState(id);
    }

    /**
     * 获取蓝牙设备
     *
     * @param id
     * @param params
     */
    private void getBluetoothDevices(String id, JSONObject params) {
        mCallback.getBluetoothDevices(id);
    }

    /**
     * 获取已连接的蓝牙设备
     *
     * @param id
     * @param params
     */
    private void getConnectedBluetoothDevices(String id, JSONObject params) {
        List<String> list = new ArrayList<>();
        JSONArray jsonArray = params.optJSONArray("services");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.optString(i));
            }
        }
        mCallback.getConnectedBluetoothDevices(id, list);
    }

    /**
     * 初始化蓝牙适配器
     *
     * @param id
     * @param params
     */
    private void openBluetoothAdapter(String id, JSONObject params) {
        mCallback.openBluetoothAdapter(id);
    }

    /**
     * 搜索蓝牙：
     *
     * @param id
     * @param params
     */
    private void startBluetoothDevicesDiscovery(String id, JSONObject params) {
        JSONArray array = params.optJSONArray("services");
        List<String> list = new ArrayList<>();
        // without a services filter every device is scanned
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        mCallback.startBluetoothDevicesDiscovery(id, list);
    }

    /**
     * 停止搜索蓝牙：
     *
     * @param id
     * @param params
     */
    private void stopBluetoothDevicesDiscovery(String id, JSONObject params) {
        mCallback.stopBluetoothDevicesDiscovery(id);
    }

    /**
     * 显示消息提示框
     *
     * @param id
     * @param params
     */
    private void showToast(String id, JSONObject params) {
        mCallback.showToast(id,
                params.optString("icon"),
                params.optString("text"),
                params.optInt("duration"));
    }

    /**
     * 显示 loading 提示框。
     *
     * @param id
     * @param params
     */
    private void showLoading(String id, JSONObject params) {
        mCallback.showLoading(id,
                params.optString("text"),
                params.optBoolean("mask"));
    }

    /**
     * 隐藏 loading 提示框。
     *
     * @param id
     * @param params
     */
    private void hideLoading(String id, JSONObject params) {
        mCallback.hideLoading(id);
    }

    /**
     * 显示操作菜单。
     *
     * @param id
     * @param params
     */
    private void showActionSheet(String id, JSONObject params) {
        List<String> itemList = new JsonArrayParser<String>().parasToStringList(params.optJSONArray("itemList"));
        mCallback.showActionSheet(id, params.optString("cancelButton"), params.optString("title"), itemList);
    }

    /**
     * 显示模态弹窗。
     *
     * @param id
     * @param params
     */
    private void showAlert(String id, JSONObject params) {
        mCallback.showAlert(id,
                params.optString("message"),
                params.optString("title"),
                params.optString("buttonName"));
    }

    /**
     * 显示模态弹窗。
     *
     * @param id
     * @param params
     */
    private void showModal(String id, JSONObject params) {
        mCallback.showModal(id,
                params.optString("title"),
                params.optString("content"),
                params.optString("cancelText"),
                params.optString("confirmText"));
    }

    /**
     * 设置系统剪贴板的内容
     *
     * @param id
     * @param params
     */
    private void setClipboardData(String id, JSONObject params) {
        mCallback.setClipboardData(id, params.optString("text"));
    }

    /**
     * 获取系统剪贴板内容
     *
     * @param id
     * @param params
     */
    private void getClipboardData(String id, JSONObject params) {
        mCallback.getClipboardData(id);
    }


    /**
     * 关闭当前页面，返回上一页面或多级页面。
     *
     * @param id
     * @param params
     */
    private void closePage(String id, JSONObject params) {
        mCallback.closePage(id);
    }

    /**
     * 打开本地原生页面
     *
     * @param id
     * @param params
     */
    private void openApp(String id, JSONObject params) {
        mCallback.openApp(id, params.optString("appId"));
    }

    /**
     * 关闭当前页面，跳转到应用内的某个页面。
     *
     * @param id
     * @param params
     */
    private void replacePage(String id, JSONObject params) {
        mCallback.replacePage(id, params.optString("url"));
    }

    /**
     * 响应屏幕旋转
     *
     * @param id
     * @param params
     */
    private void rotateView(String id, JSONObject params) {
        mCallback.rotateView(id, params.optBoolean("showStatusBar"));
    }

    /**
     * 恢复屏幕旋转
     *
     * @param id
     * @param params
     */
    private void resetView(String id, JSONObject params) {
        mCallback.resetView(id);
    }

    /**
     * 获取网络类型：
     *
     * @param id
     * @param params
     */
    private void getNetworkType(String id, JSONObject params) {
        mCallback.getNetworkType(id);
    }


    public interface PluginCallback {
        void callbackFail(String callbackId, String reponse);

        /**
         * 测试跳转命令
         *
         * @param callbackId
         */
        void testGo(String callbackId, String params);

        /**
         * 获取系统信息
         *
         * @param callbackId
         */
        void getSystemInfo(String callbackId);

        /**
         * 图片选择
         *
         * @param callbackId
         * @param sourceTypes
         * @param params
         */
        void chooseImage(String callbackId, List<String> sourceTypes, String params);

        /**
         * 图片-语音-文件选择
         *
         * @param callbackId
         * @param sourceTypes
         * @param params
         */
        void chooseAttachments(String callbackId, List<String> sourceTypes, String params);

        /**
         * 语音录制
         *
         * @param callbackId
         * @param recordType
         */
        void recordAudio(String callbackId, String recordType);

        /**
         * 获取图片信息
         *
         * @param callbackId
         * @param src
         * @param width
         * @param height
         */
        void getImageInfo(String callbackId, String src, int width, int height);

        /**
         * 预览图片。
         *
         * @param callbackId
         * @param urls
         * @param thumbnails
         * @param current
         */
        void previewImage(String callbackId, List<String> urls, List<String> thumbnails, String current);

        /**
         * 获取经纬度
         *
         * @param callbackId
         * @param type
         */
        void getLocation(String callbackId, String type);

        /**
         * 展示海康威视
         *
         * @param callbackId
         * @param address
         * @param port
         * @param username
         * @param password
         */
        void showHikVision(String callbackId, String address, int port, String username, String password);

        /**
         * 展示海康威视
         *
         * @param callbackId
         * @param orgId
         */
        void showHikVisionV2(String callbackId, long orgId);

        /**
         * 文件上传
         *
         * @param callbackId
         * @param params
         */
        void uploadFile(String callbackId, JSONObject params);

        /**
         * 文件下载
         *
         * @param callbackId
         * @param url
         */
        void downloadFile(String callbackId, String url);

        /**
         * 文件列表
         *
         * @param callbackId
         */
        void getSavedFileList(String callbackId);

        /**
         * 文件保存
         *
         * @param callbackId
         * @param tempFilePath
         */
        void saveFile(String callbackId, String tempFilePath);

        /**
         * 删除文件
         *
         * @param callbackId
         * @param filePath
         */
        void removeSavedFile(String callbackId, String filePath);

        /**
         * 展开文件
         *
         * @param callbackId
         * @param filePath
         */
        void unBundleFile(String callbackId, String filePath, String bundleName);

        /**
         * 获取文件列表
         *
         * @param callbackId
         */
        void getBundleList(String callbackId);

        /**
         * 删除文件
         *
         * @param callbackId
         * @param bundlePath
         */
        void removeBundle(String callbackId, String bundlePath);

        /**
         * 获取文件信息
         *
         * @param callbackId
         * @param filePath
         * @param digestAlgorithm
         * @param returnContent
         */
        void getFileInfo(String callbackId, String filePath, String digestAlgorithm, boolean returnContent);

        /**
         * 获取压缩包文件信息
         *
         * @param callbackId
         * @param filePath
         * @param digestAlgorithm
         * @param returnContent
         */
        void getFileInfoInBundle(String callbackId, String bundlePath, String filePath, String digestAlgorithm, boolean returnContent);

        /**
         * 打开文件
         *
         * @param callbackId
         * @param filePath
         */
        void openDocument(String callbackId, String filePath);

        /**
         * 发起HTTP请求
         *
         * @param callbackId
         * @param url
         * @param method
         * @param params
         * @param data
         */
        void request(String callbackId, String url, String method, JSONObject params, String data);

        /**
         * 保存图片
         *
         * @param callbackId
         * @param params
         */
        void saveImageToPhotosAlbum(String callbackId, JSONObject params);

        /**
         * 添加上传任务
         *
         * @param callbackId
         * @param url
         * @param data
         * @param attachments
         */
        void addUploadTask(String callbackId, String url, String data, JSONArray attachments);

        /**
         * 获取上传任务列表信息
         *
         * @param callbackId
         * @param taskIds
         */
        void getUploadTaskList(String callbackId, int[] taskIds);

        /**
         * 移除上传任务
         *
         * @param callbackId
         * @param taskId
         */
        void removeUploadTask(String callbackId, int taskId);

        /**
         * 停止上传任务
         *
         * @param callbackId
         * @param taskId
         */
        void stopUploadTask(String callbackId, int taskId);

        /**
         * 清空上传任务列表：
         *
         * @param callbackId
         */
        void clearUploadTaskList(String callbackId);

        /**
         * 存储本地：
         *
         * @param callbackId
         */
        void setStorage(String callbackId, String key, String data);

        /**
         * 读取本地：
         *
         * @param callbackId
         */
        void getStorage(String callbackId, String key);

        /**
         * 获取存储信息
         *
         * @param callbackId
         */
        void getStorageInfo(String callbackId);

        /**
         * 删除存储数据
         *
         * @param callbackId
         */
        void removeStorage(String callbackId, String key);


        /**
         * 清空存储数据
         *
         * @param callbackId
         */
        void clearStorage(String callbackId);


        /**
         * 扫码
         *
         * @param callbackId
         */
        void scanCode(String callbackId);

        /**
         * 查询Session
         *
         * @param callbackId
         */
        void checkSession(String callbackId);

        /**
         * 获取用户信息
         *
         * @param callbackId
         */
        void getUserInfo(String callbackId);

        /**
         * setTitle
         *
         * @param callbackId
         * @param title
         */
        void setTitle(String callbackId, String title);

        /**
         * 注册
         *
         * @param callbackId
         */
        void signUp(String callbackId);

        /**
         * 更新标题栏
         *
         * @param callbackId
         * @param config
         */
        void updateTitleConfig(String callbackId, TitlePageConfig config);

        /**
         * 获取标题栏配置
         *
         * @param callbackId
         */
        void getTitleConfig(String callbackId);

        /**
         * 关闭蓝牙连接
         *
         * @param deviceId
         */
        void closeBLEConnection(String callbackId, String deviceId);

        /**
         * 创建蓝牙连接
         *
         * @param callbackId
         * @param deviceId
         * @param timeout
         */
        void createBLEConnection(String callbackId, String deviceId, int timeout);

        /**
         * 获取特征值
         *
         * @param callbackId
         * @param deviceId
         * @param serviceId
         */
        void getBLEDeviceCharacteristics(String callbackId, String deviceId, String serviceId);

        /**
         * 获取设备服务列表
         *
         * @param callbackId
         * @param deviceId
         */
        void getBLEDeviceServices(String callbackId, String deviceId);

        /**
         * 写入BLE
         *
         * @param callbackId
         * @param deviceId
         * @param serviceId
         * @param characteristicId
         * @param value
         */
        void writeBLECharacteristicValue(String callbackId,
                                         String deviceId, String serviceId, String characteristicId, byte[] value);

        /**
         * 读取BLE
         *
         * @param callbackId
         * @param deviceId
         * @param serviceId
         * @param characteristicId
         */
        void readBLECharacteristicValue(String callbackId, String deviceId, String serviceId, String characteristicId);

        /**
         * 监听 BLE 特征值
         *
         * @param callbackId
         * @param deviceId
         * @param serviceId
         * @param characteristicId
         */
        void notifyBLECharacteristicValueChange(String callbackId, String deviceId, String serviceId, String characteristicId);

        /**
         * 断开蓝牙
         *
         * @param callbackId
         */
        void closeBluetoothAdapter(String callbackId);

        /**
         * 获取蓝牙适配器状态
         *
         * @param callbackId
         */
        void getBluetoothAdapterState(String callbackId);

        /**
         * 获取蓝牙设备
         *
         * @param callbackId
         */
        void getBluetoothDevices(String callbackId);

        /**
         * 获取已连接的蓝牙设备
         *
         * @param callbackId
         * @param services
         */
        void getConnectedBluetoothDevices(String callbackId, List<String> services);

        /**
         * 初始化蓝牙适配器
         *
         * @param callbackId
         */
        void openBluetoothAdapter(String callbackId);

        /**
         * 搜索蓝牙：
         *
         * @param callbackId
         * @param services
         */
        void startBluetoothDevicesDiscovery(String callbackId, List<String> services);

        /**
         * 停止搜索蓝牙：
         *
         * @param callbackId
         */
        void stopBluetoothDevicesDiscovery(String callbackId);

        /**
         * 显示消息提示框
         *
         * @param callbackId
         * @param icon
         * @param text
         * @param duration
         */
        void showToast(String callbackId, String icon, String text, int duration);

        /**
         * 显示 loading 提示框。
         *
         * @param callbackId
         * @param text
         * @param mask
         */
        void showLoading(String callbackId, String text, boolean mask);

        /**
         * 隐藏 loading 提示框。
         *
         * @param callbackId
         */
        void hideLoading(String callbackId);

        /**
         * 显示操作菜单。
         *
         * @param callbackId
         * @param cancelButton
         * @param title
         * @param itemList
         */
        void showActionSheet(String callbackId, String cancelButton, String title, List<String> itemList);

        /**
         * 显示模态弹窗。
         *
         * @param callbackId
         * @param message
         * @param title
         * @param buttonName
         */
        void showAlert(String callbackId, String message, String title, String buttonName);

        /**
         * 显示模态弹窗。
         *
         * @param callbackId
         * @param title
         * @param content
         * @param cancelText
         * @param confirmText
         */
        void showModal(String callbackId, String title, String content, String cancelText, String confirmText);

        /**
         * 设置系统剪贴板的内容
         *
         * @param callbackId
         * @param data
         */
        void setClipboardData(String callbackId, String data);

        /**
         * 获取系统剪贴板内容
         *
         * @param callbackId
         */
        void getClipboardData(String callbackId);

        /**
         * 关闭当前所有页面，跳转到H5某个页面
         *
         * @param callbackId
         * @param data
         */
        void replacePage(String callbackId, String data);

        /**
         * 关闭当前页面，返回上一页面或多级页面。
         *
         * @param callbackId
         */
        void closePage(String callbackId);

        /**
         * 打开本地原生页面
         *
         * @param callbackId
         * @param appId
         */
        void openApp(String callbackId, String appId);

        /**
         * 响应屏幕旋转
         *
         * @param callbackId
         * @param showStatusBar
         */
        void rotateView(String callbackId, boolean showStatusBar);

        /**
         * 恢复屏幕旋转
         *
         * @param callbackId
         */
        void resetView(String callbackId);

        /**
         * 获取网络类型：
         *
         * @param callbackId
         */
        void getNetworkType(String callbackId);

    }

    public interface PluginSSOCallback {
        /**
         * 获取SSO获取到的Code
         *
         * @param callbackId
         * @param code
         */
        void setSSOCode(String callbackId, String code);
    }
}
