/*
 * Connects page requests, each tagged with a callback id, to native work such as cookies, media
 * picking and preview, files, uploads, storage, device info, location and the clipboard. Most
 * methods report their outcome through the view callback given at creation, calling triggerSuccess
 * or triggerFail with that id. Some methods finish synchronously, while others finish later inside
 * listener objects: downloads, location, task removal and stopping, session checks, network
 * requests and some image info. The storage, upload and bundle managers are each created once and
 * reused, and they share ResultNormalCallback, which forwards their results to the same view
 * callback. Uploads and downloads report through the listener passed in by the caller instead.
 */
package com.dravibex.iwop.presenter

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.config.BoxingConfig
import com.bilibili.boxing.model.entity.BaseMedia
import com.bilibili.boxing.model.entity.impl.ImageMedia
import com.bilibili.boxing.utils.ImageCompressor
import com.bilibili.boxing_impl.ui.BoxingActivity
import com.bilibili.boxing_impl.ui.BoxingViewActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.generallibrary.okhttp.OkHttpUtils
import com.generallibrary.okhttp.callback.FileCallBack
import com.generallibrary.utils.DifImageUtil
import com.generallibrary.utils.DifWindowUtils
import com.generallibrary.utils.DifWorker
import com.generallibrary.utils.Logger
import com.dravibex.iwop.ApplicationIWOP
import com.dravibex.iwop.BuildConfig
import com.dravibex.iwop.R
import com.dravibex.iwop.activity.HikPlayActivity
import com.dravibex.iwop.db.SimpleResultCallback2
import com.dravibex.iwop.db.StorageBean
import com.dravibex.iwop.db.TDataStorageDbManager
import com.dravibex.iwop.db.UploadDbManager
import com.dravibex.iwop.general.AppSettingManager
import com.dravibex.iwop.general.UploadHandler
import com.dravibex.iwop.general.UserManager
import com.dravibex.iwop.handler.BlockTaskCallback
import com.dravibex.iwop.handler.BundleManager
import com.dravibex.iwop.handler.LocationHandler
import com.dravibex.iwop.handler.UploadTaskContainer
import com.dravibex.iwop.image_selector.impl.MediaThumbnailLoader
import com.dravibex.iwop.models.TenantBean
import com.dravibex.iwop.models.WebCallbackBean
import com.dravibex.iwop.net.ResHelper
import com.dravibex.iwop.net.RetrofitManager
import com.dravibex.iwop.net.TagBox
import com.dravibex.iwop.net.WebCallRequestHandler
import com.dravibex.iwop.utils.FileHandler
import com.dravibex.iwop.utils.ImageHandler
import com.dravibex.iwop.utils.StringUtils
import com.tencent.map.geolocation.TencentLocation
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import java.io.File
import okhttp3.Cookie
import okhttp3.HttpUrl
import okhttp3.Call
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances are built only through create in the companion. Results from most methods go to
 * mViewCallback under the id each call passes in.
 */
class PagePresenter private constructor(private val mViewCallback: PageViewCallbackKt) {

    /**
     * Stays null until the bundleManager getter first runs, so no bundle or saved-file call pays
     * for it earlier.
     */
    private var mBundleManager: BundleManager? = null
    /**
     * Unlike the other two managers, this one is built eagerly at construction. getDBStorage
     * recreates it only if it is null, and setStorage uses it directly with !!.
     */
    private var mStorageManager: TDataStorageDbManager? = TDataStorageDbManager(ApplicationIWOP.getContext(),ResultNormalCallback())
    /**
     * Created on the first getDBUpload call and kept for every later call.
     */
    private var mUploadManager: UploadDbManager? = null

    /**
     * Creates the manager on first access with a ResultNormalCallback, so its results reach the
     * page under the id given to each delegated call.
     */
    val bundleManager: BundleManager
        get() {
         if (mBundleManager == null) {
             mBundleManager = BundleManager(ResultNormalCallback())
         }
         return mBundleManager!!
        }



    /**
     * Acceptance is turned on first, so the cookies syncCookie2 sets right afterwards are kept.
     * Session and persistent cookies are then removed from the web view store.
     */
    fun clearCookie(cookieManager: CookieManager) {
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()
        cookieManager.removeSessionCookie()
    }

    /**
     * Copies the HTTP client's cookies into the web view store for url. Cookies are loaded for the
     * current app's request root when it is set and parses. Otherwise they are loaded for the
     * configured base URL. The store is cleared before any cookie is copied.
     */
    fun syncCookie2(context: Context, url: String?) {
        val appsBean = AppSettingManager.getInstance().currentApp
        var cookies: List<Cookie?>
        if (appsBean != null && appsBean.mRequestRoot != null && !appsBean.mRequestRoot.isEmpty()) {
            val u = HttpUrl.parse(appsBean.mRequestRoot)
            if (u != null) {
                cookies = RetrofitManager.getInstance().client.cookieJar().loadForRequest(u)
            } else {
                // A non-empty root that fails to parse falls back to the base URL, the same as a
                // missing root. Both fallbacks throw if the base URL itself does not parse.
                cookies = RetrofitManager.getInstance().client.cookieJar().loadForRequest(HttpUrl.parse(AppSettingManager.getInstance().urlInfo.baseURL)!!)
            }
        } else {
            cookies = RetrofitManager.getInstance().client.cookieJar().loadForRequest(HttpUrl.parse(AppSettingManager.getInstance().urlInfo.baseURL)!!)
        }

        Logger.i(1,"cook1:" + cookies.size)

        CookieSyncManager.createInstance(context)
        val cookieManager = CookieManager.getInstance()
        clearCookie(cookieManager)

        val ssss = ApplicationIWOP.getInstance().urlBean.toString()
        Logger.i(1,"ssss$ssss")
        val sb = StringBuilder()
        // Each cookie is set twice: here in its full toString form, which carries its attributes,
        // and again below as a bare name=value pair.
        for (cookie in cookies) {
            cookieManager.setCookie(url, cookie.toString())
            val cookieName = cookie!!.name()
            val cookieValue = cookie.value()
            // Pairs with an empty name or value are left out of the second pass. For example,
            // cookies a=1 and b= with an empty value build the string a=1; only.
            if (!TextUtils.isEmpty(cookieName) && !TextUtils.isEmpty(cookieValue)) {
                sb.append(cookieName).append("=").append(cookieValue).append(";")
            }
        }
        val s = sb.toString()
        // Splitting on semicolons and dropping the trailing empty piece turns a=1;c=3; into the
        // two entries a=1 and c=3.
        val cookie = s.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (aCookie in cookie) {
            Logger.i(1,"cookieName", aCookie.substringBefore("="))
            cookieManager.setCookie(url, aCookie)
        }

        // Flushes the cookie store after every cookie above has been set.
        CookieSyncManager.getInstance().sync()
    }


    /**
     * 跳转到相册
     *
     * @param context
     * @param callbackId
     * @param params
     */
    fun goBoxing(context: Context, callbackId: String, params: String) {
        // Stays 0 when params is not valid JSON or has no integer count. That 0 is still passed to
        // withMaxCount.
        var count = 0
        try {
            val js = JSONObject(params)
            count = js.getInt("count")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val config = BoxingConfig(BoxingConfig.Mode.MULTI_IMG).withMaxCount(count).needGif()
        val boxing = Boxing.of(config).withIntent(context, BoxingActivity::class.java)
        // The callback id and the raw params travel on the picker intent next to the picker's own
        // extras.
        boxing.intent.putExtra("callbackId", callbackId)
        boxing.intent.putExtra("params", params)
        // Requires context to be an Activity; the picker's result comes back under request code
        // 2048.
        boxing.start(context as Activity, 2048)
    }


    /**
     * 调起图片预览界面
     *
     * @param context
     * @param callbackId
     * @param urls
     * @param thumbs
     * @param current
     */
    fun getPreview(context: Context, callbackId: String, urls: List<String>, thumbs: List<String>, current: String?) {
        // Builds one ImageMedia per url, using its index as the media id. The viewer then opens at
        // the position of current.
        val list = ArrayList<ImageMedia>()
        var pos = 0
        // If current appears more than once, the last match wins. If it is missing or null, pos
        // stays 0. For example, urls [a, b, a] with current a give pos 2.
        for (i in 0..urls.size - 1) {
            if (current != null && current == urls[i]) {
                pos = i
            }
            val thumbPath: String?
            if (thumbs.size > i) {
                thumbPath = thumbs[i]
            } else {
                thumbPath = null
            }
            val imageMedia = ImageMedia.Builder(i.toString(), urls[i]).setThumbnailPath(thumbPath).build()

            list.add(imageMedia)
        }
        val boxing = Boxing.get().withIntent(context, BoxingViewActivity::class.java, list, pos)
        boxing.intent.putExtra("callbackId", callbackId)
        // Request code 9086 keeps the viewer's result apart from the picker's 2048.
        boxing.start(context as Activity, 9086)
    }

    /**
     * 显示海康威视频
     *
     * @param context
     * @param callbackId
     * @param address
     * @param port
     * @param username
     * @param password
     */
    fun showHikVision(context: Context, callbackId: String, address: String, port: Int, username: String, password: String) {
        // Success is reported right after the player screen is launched, without waiting for
        // playback. The literal "0" is passed through unchanged.
        HikPlayActivity.actionStart(context, address, port, username, password, "0")
        mViewCallback.triggerSuccess(callbackId, null as String?)
    }

    /**
     * 记录媒体文件名及文件目录
     *
     * @param mContext
     * @param medias
     */
    fun bobo(mContext: Context, medias: ArrayList<BaseMedia>) {
        // Gathers each media's last path segment, so /a/b/c.jpg gives c.jpg. Trailing empty pieces
        // are dropped, so a path ending in a slash still yields its last named segment.
        val paths = ArrayList<String>()
        for (media in medias) {
            val path = media.path
            val ss = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (ss.size > 0) {
                paths.add(ss[ss.size - 1])
            }
            Logger.i(1,"media path:" + media.path)
        }
        // Nothing is returned or stored; the method's only effect is log output.
        val filesDir = mContext.filesDir
        val ppp = filesDir.absolutePath
        Logger.i(1,"ppp:$ppp")
    }


    /**
     * 修复媒体数据的路径问题
     *
     * @param medias
     */
    fun fixImgMedia(medias: List<BaseMedia>) {
        // Points each image's path at its compressed copy when compressPath is set. Other media
        // types, and images with no compressed copy, keep their path. The passed objects are
        // changed in place.
        for (media in medias) {
            if (media is ImageMedia) {
                val pc = media.compressPath
                if (pc != null) {
                    media.path = pc
                }
            }
        }
    }

    /**
     * 压缩拍照结果
     *
     * @param context
     * @param callbackId
     * @param medias
     * @param isCompress 是否需要压缩
     */
    fun compressBoxingResult(context: Context, callbackId: String, medias: ArrayList<BaseMedia>, isCompress: Boolean) {
        val imageMedias = ArrayList<ImageMedia>()
        // Only the first element's type is checked. The list must be non-empty, and once it starts
        // with an image, every element must be an ImageMedia for the cast below. If the first
        // element is not an image, the method returns without calling the view callback.
        if (medias[0] !is ImageMedia) {
            return
        }

        for (m in medias) {
            val imageMedia = m as ImageMedia
            // isCompress is handed to compress as is. Images for which compress returns false are
            // left out, so the returned list can be shorter than the input.
            val result = imageMedia.compress(ImageCompressor(context, imageMedia), isCompress)
            if (result) {
                // Exif data is removed and path is switched to the compressed file. Later
                // mediasToJSON calls therefore report the compressed copy.
                imageMedia.removeExif()
                imageMedia.path = imageMedia.compressPath
                imageMedias.add(imageMedia)
                Logger.i(1,"comp path:" + imageMedia.compressPath)
                Logger.i(1,"media size:" + imageMedia.size)
            }
        }
        // Called even when every compression failed, in which case the list is empty.
        mViewCallback.onBoxingResultCompressed(callbackId, imageMedias)
    }


    /**
     * 媒体元数据转Json
     *
     * @param medias
     * @return
     */
    fun mediasToJSON(medias: List<BaseMedia>): String {
        // Produces {tempFiles: [{path, size}, ...], tempFilePaths: [...]}, where both arrays hold
        // the same converted URLs in input order. If a JSONException is thrown, the keys are never
        // added and an empty object is returned.
        val jsonObject = JSONObject()
        try {
            val jsonArray = JSONArray()
            val jarTemp = JSONArray()
            for (media in medias) {
                // fixPathToUrl3 with true turns the local path into the URL form handed to pages.
                // size comes from the media object, not from the disk.
                var path = FileHandler.fixPathToUrl3(media.path, true)
                jsonArray.put(path)
                val jo = JSONObject()
                Logger.i(1,"path:" + media.path)
                jo.put("path", path)
                jo.put("size", media.size)
                jarTemp.put(jo)
            }
            jsonObject.put("tempFiles", jarTemp)
            jsonObject.put("tempFilePaths", jsonArray)
            Logger.i(1,"json:$jsonObject")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject.toString()
    }


    /**
     * 单个路径转Json
     *
     * @return
     */
    fun pathToJSON(path: String): String {
        // Same JSON shape as mediasToJSON but for one file. Here size is read from disk through
        // FileHandler.getFileSize.
        val jsonObject = JSONObject()
        try {
            val jsonArray = JSONArray()
            val jarTemp = JSONArray()
            var url = FileHandler.fixPathToUrl3(path, true)
            val jo = JSONObject()
            jsonArray.put(url)
            jo.put("path", url)
            jo.put("size", FileHandler.getFileSize(path))
            jarTemp.put(jo)
            jsonObject.put("tempFiles", jarTemp)
            jsonObject.put("tempFilePaths", jsonArray)
            Logger.i(1,"json:$jsonObject")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return jsonObject.toString()
    }


    /**
     * 上传文件
     *
     * @param callbackId
     * @param params
     */
    fun upLoad(callbackId: String, params: JSONObject, listener: UploadHandler.OnUploadListener) {
        Logger.i(1,"params:$params")

        // optString gives an empty string when filePath is absent. fixUrlToPath2 maps the page URL
        // back to a local path.
        var url = params.optString("filePath")
        val path = FileHandler.fixUrlToPath2(url)


        // Throws if the URL could not be mapped to a path.
        Logger.i(1,"path:" + path!!)

        val list = ArrayList<String>()
        list.add(path)

        // The single path is wrapped in a list. UploadHandler reports through listener, not
        // through the view callback.
        UploadHandler.getInstance().getKey(callbackId, params, list, listener)
    }


    /**
     * 下载文件
     *
     * @param callbackId
     * @param url
     */
    fun download(context: Context, callbackId: String, url: String, listener: DownloadListener) {
        // The file is saved in the temporary download directory under a name taken from the URL.
        val path = FileHandler.getTempDownloadPath(context)

        Logger.i(1,"url:$url")
        var fileName = FileHandler.getFileName(url)

        fileName = StringUtils.getFileNameInUrl(fileName)
        val baseDir = File(path).canonicalFile
        val target = File(baseDir, fileName).canonicalFile
        // Canonical paths resolve .. segments and links. If the resolved file would not sit
        // directly inside baseDir, as with a name like ../x, the call fails before any request is
        // made.
        if (target.parentFile != baseDir) {
            listener.onDownLoadFailed(callbackId, "ERR_MSG_DOWNLOAD", "invalid file name: $fileName")
            return
        }
        // The request is tagged with a TagBox holding the callback id. FileCallBack writes the
        // response body to fileName inside path.
        OkHttpUtils.get().url(url).tag(TagBox(callbackId)).build().execute(object : FileCallBack(path, fileName) {
            // Left empty; failures are reported in the overload that also receives the response.
            override fun onError(call: Call, e: Exception, id: Int) {
            }

            override fun onError(call: Call?, e: Exception?, id: Int, response: Response?) {
                super.onError(call, e, id, response)
                Logger.i(1,"error:" + e!!.toString())
                Logger.i(1,"id:$id")
                // Without a response, the failure is reported as a network error. With a response,
                // it is reported as a download error. e is assumed non-null by the !! above.
                if (response == null) {
                    listener.onDownLoadFailed(callbackId, "ERR_MSG_NETWORK_ERROR", e.toString())
                } else {
                    listener.onDownLoadFailed(callbackId, "ERR_MSG_DOWNLOAD", e.toString())
                }
            }

            override fun inProgress(progress: Float, total: Long, id: Int) {
                super.inProgress(progress, total, id)
                listener.inDownloadProgress(callbackId, progress, total)
            }

            // The saved file's absolute path is turned back into a page URL. It is returned with
            // the file name as JSON through the listener.
            override fun onResponse(response: File, id: Int) {
                Logger.i(1,"file:", response.parent, response.name)
                val url = FileHandler.fixPathToUrl(response.absolutePath)
                val res = ResHelper.create().put("tempFilePath", url).put("fileName", response.name).JsonStr()

                listener.onDownloadSuccess(callbackId, res)
            }
        })

    }


    /**
     * 保存文件到本地
     *
     * @param callbackId
     * @param context
     * @param url
     */
    fun saveFileToLocal(callbackId: String, context: Context, url: String) {
        FileHandler.getFileName(url)

        FileHandler.getFilesPath(ApplicationIWOP.getContext())


        // Throws if the URL cannot be mapped to a path. A missing or invalid source file ends with
        // ERR_MSG_SAVEFILE_NOTEMP.
        val path = FileHandler.fixUrlToPath(url)!!
        val fileFrom = File(path)
        if (!FileHandler.isFileValid(path)) {
            mViewCallback.triggerFail(callbackId, "ERR_MSG_SAVEFILE_NOTEMP", null)
            return
        }

        val outDir = FileHandler.getFilesPath(context)
        // The same tail is passed to both fileCopy calls below.
        val tail = System.currentTimeMillis().toString()
        // The thumbnail is copied first, into the thumbnail directory under outDir. This happens
        // only when the file type has thumbnails and the thumbnail file is valid. The result of
        // that copy is not checked.
        if (FileHandler.isFileShouldHaveThumbnail(path)) {
            val thumbPath = FileHandler.getThumbnailFilePath(path)!!
            val file = File(thumbPath)
            if (FileHandler.isFileValid(file)) {
                bundleManager.fileCopy(file, FileHandler.getThumbnailDir(outDir), tail)
            }
        }
        val resultBox = bundleManager.fileCopy(fileFrom, outDir, tail)
        // Status 1 marks a successful copy, and msg then holds the new file's path. That path is
        // returned to the page as a URL under savedFilePath.
        if (resultBox.status == 1) {
            Logger.i(1,"成功")
            val res = JSONObject()
            try {
                res.put("savedFilePath", FileHandler.fixPathToUrl(resultBox.msg))
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            mViewCallback.triggerSuccess(callbackId, res)
        } else {
            Logger.i(1,"失败")

            mViewCallback.triggerFail(callbackId, "ERR_MSG_SAVEFILE_MOVE", null)
        }
    }


    /**
     * 获取本地存储的manager
     *
     * @return
     */
    fun getDBStorage(id: String): TDataStorageDbManager {
        // id is not used. After the first creation, the same manager instance is returned on every
        // call.
        if (mStorageManager == null) {
            mStorageManager = TDataStorageDbManager(ApplicationIWOP.getContext(), ResultNormalCallback())
        }

        return mStorageManager!!
    }


    /**
     * 添加上传任务
     *
     * @param id
     * @param url
     * @param data
     * @param attrs
     */
    fun addUploadTask(id: String, url: String, data: String, attrs: JSONArray) {
        Logger.i(1,"up attrs:$attrs")
        // A negative task id from the container means the task was not added.
        val taskId = UploadTaskContainer.getInstance().addTask(url, data, attrs)
        if (taskId < 0) {
            mViewCallback.triggerFail(id, "ERR_MSG_ADDUPLOADTASK", null)
        } else {
            // The page receives {taskId: n} for the newly added task.
            val res = ResHelper.create().put("taskId", taskId).JsonStr()
            mViewCallback.triggerSuccess(id, res)
        }
    }


    /**
     * 获取上传列表
     *
     * @param id
     * @param taskIds
     */
    fun getUploadTaskList(id: String, taskIds: IntArray) {
        // The container builds the JSON for the requested ids, and it is sent back unchanged.
        val result = UploadTaskContainer.getInstance().getTasksJSON(taskIds)
        mViewCallback.triggerSuccess(id, result)
    }


    /**
     * 移除指定任务
     *
     * @param id
     * @param taskId
     */
    fun removeUploadTask(id: String, taskId: Int) {
        Logger.i(622)
        // The call completes in the callback. When isBlocked is true, success is reported with the
        // string from getTaskStr. When it is false, failure is reported with the container's
        // message.
        UploadTaskContainer.getInstance().removeTask(taskId, object : BlockTaskCallback() {
            override fun onBlocked(isBlocked: Boolean, msg: String?, isDataUploaded: Boolean) {
                if (isBlocked) {
                    mViewCallback.triggerSuccess(id, getTaskStr())
                } else {
                    mViewCallback.triggerFail(id, "ERR_MSG_REMOVEUPLOADTASK", msg)
                }
            }
        })
    }


    /**
     * 暂停上传任务
     *
     * @param id
     * @param taskId
     */
    fun stopUploadTask(id: String, taskId: Int) {
        // Same flow as removeUploadTask. A false isBlocked is reported with the not-found error
        // code.
        UploadTaskContainer.getInstance().stopUploadTask(taskId, object : BlockTaskCallback() {
            override fun onBlocked(isBlocked: Boolean, msg: String?, isDataUploaded: Boolean) {
                Logger.i(1,"sss:" + getTaskStr())
                if (isBlocked) {
                    mViewCallback.triggerSuccess(id, getTaskStr())
                } else {
                    mViewCallback.triggerFail(id, "ERR_MSG_STOPUPLOADTASK_NOTFOUND", msg)
                }
            }
        })
    }


    /**
     * 清空上传任务
     *
     * @param id
     */
    fun clearUploadTask(id: String) {
        // false is passed to the container's clear. A failed clear is reported with neither an
        // error code nor a message.
        val isSuccess = UploadTaskContainer.getInstance().clearUploadTask(false)
        if (!isSuccess) {
            mViewCallback.triggerFail(id, null, null)
        } else {
            mViewCallback.triggerSuccess(id, null as String?)
        }
    }

    /**
     * 获取上传数据库Manager
     */
    fun getDBUpload(id: String): UploadDbManager {
        // id is not used; the manager is created once and reused.
        if (mUploadManager == null) {
            mUploadManager = UploadDbManager(ApplicationIWOP.getContext(), ResultNormalCallback())
        }
        return mUploadManager!!
    }

    /**
     * Divides by the density and rounds half up by truncating after adding 0.5. At ratio 3.0, 1080
     * px gives 360, and 1082 px gives 361 because 360.67 + 0.5 truncates to 361.
     */
    private fun pxToDp(ratio: Float, px: Int): Int {
        return (px / ratio + 0.5f).toInt()
    }


    /**
     * 获取系统属性
     *
     * @param context
     * @param id
     */
    fun getSystemInfo(context: Context, id: String, windowWidth: Int, windowHeight: Int) {
        val info = JSONObject()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        val defaultDisplay = wm.defaultDisplay
        // If there is no default display, outMetrics keeps the values of a fresh DisplayMetrics.
        defaultDisplay?.getRealMetrics(outMetrics)

        val resources = context.resources
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics)
        // pixelRatio is the display density from the real metrics. Window sizes arrive from the
        // caller in pixels and are converted with the same ratio.
        val px2dp = outMetrics.density

        try {
            // Every size except pixelRatio and the fixed navigationBarHeight of 55 goes through
            // pxToDp. The system value is "Android" followed directly by the release string, with
            // no space.
            info.put("brand", android.os.Build.BRAND)
                    .put("model", android.os.Build.MODEL)
                    .put("pixelRatio", px2dp)
                    .put("screenWidth", pxToDp(px2dp, outMetrics.widthPixels))
                    .put("screenHeight", pxToDp(px2dp, outMetrics.heightPixels))
                    .put("windowWidth", pxToDp(px2dp, windowWidth))
                    .put("windowHeight", pxToDp(px2dp, windowHeight))
                    .put("statusBarHeight", pxToDp(px2dp, DifWindowUtils.getStatusBarHeight(context)))
                    .put("navigationBarHeight", 55)
                    .put("version", BuildConfig.VERSION_NAME)
                    .put("system", "Android" + android.os.Build.VERSION.RELEASE)
                    .put("platform", "Android")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        mViewCallback.triggerSuccess(id, info)
    }


    /**
     * 设置本地存储
     *
     * @param id
     * @param key
     * @param value
     */
    fun setStorage(id: String, key: String, value: String) {
        // Runs on the worker thread. The record is keyed by domain, user id, current app id and
        // tenant id together with key. The manager reports back under id through
        // ResultNormalCallback.
        DifWorker.getInstance().executeTask(Runnable {
            val userBean = UserManager.getInstance().user
            val storageBean = StorageBean(ApplicationIWOP.getInstance().urlBean.domain, userBean.mId,
                    AppSettingManager.getInstance().currentAppId, userBean.mTenantId.toString(),
                    key, value)

            mStorageManager!!.addData(id, storageBean)
        })
    }


    /**
     * 检测登录授权
     *
     * @param id
     */
    fun checkSession(id: String) {
        // Success carries no data. Both failure paths send the same message, and the flags
        // isOffLine and isNeedLogin are not passed on.
        HandShakeHandler.getInstance().handShake(object : HandShakeHandler.shakeResultCallback() {
            override fun onSuccess() {
                mViewCallback.triggerSuccess(id, null as String?)
            }

            override fun onCheckFailed(isOffLine: Boolean, isNeedLogin: Boolean) {
                mViewCallback.triggerFail(id, "session not authenticated", null)
            }

            override fun onSessionFailed() {
                mViewCallback.triggerFail(id, "session not authenticated", null)
            }

        })
    }


    /**
     * 获取当前用户信息
     *
     * @param id
     */
    fun getUserInfo(id: String) {
        val userBean = UserManager.getInstance().user
        val list = AppSettingManager.getInstance().getTenantList(ApplicationIWOP.getContext())
        // Stays empty when no tenant in the list matches the user's tenant id. If several match,
        // the last match's name is kept.
        var tenantName = ""
        for (o in list) {
            // Entries that are not TenantBean are skipped.
            if (o is TenantBean) {
                if (o.id == userBean.mTenantId) {
                    tenantName = o.name
                }
            }
        }

        val jsonObject = ResHelper.create().put("userId", userBean.mId).put("userName", userBean.userName).put("userPhone", userBean.mPhone)
                .put("currentTenantId", userBean.mTenantId).put("currentTenantName", tenantName).JSON()

        mViewCallback.triggerSuccess(id, jsonObject)
    }


    /**
     * 获取图片信息
     *
     * @param id
     * @param context
     * @param src
     * @param width
     * @param height
     */
    fun getImageInfo(id: String, context: Context, src: String, width: Int, height: Int) {
        var width = width
        var height = height
        // Throws if src cannot be mapped to a local path.
        val path = FileHandler.fixUrlToPath(src)!!
        val file = File(path)
        if (!file.exists() || !file.canRead()) {
            mViewCallback.triggerFail(id, "file not exists!", null)
        } else {
            // The body echoes the requested width and height, not the image's real size.
            val bodyCreator = ResHelper.create().put("width", width).put("height", height)
            // A negative width or height returns only that echo, with no dataURL.
            if (width < 0 || height < 0) {
                mViewCallback.triggerSuccess(id, bodyCreator.JSON())
                return
            }

            var glideWidth = width
            var glideHeight = height
            // A zero in either size means thumbnails are decoded at 200 by 200 while Glide loads
            // the image at its original size. For example, 0 by 300 still echoes 0 and 300 but
            // decodes at 200 by 200.
            if (width == 0 || height == 0) {
                width = 200
                height = 200
                glideWidth = Target.SIZE_ORIGINAL
                glideHeight = Target.SIZE_ORIGINAL
            }


            val extName = FileHandler.getExtensionName(path)
            val thumbnailLoader = MediaThumbnailLoader.create()
            val type = thumbnailLoader.getViewType(extName)

            // A stored thumbnail file takes priority over every other source. Once it exists, the
            // method returns here even if decoding gives no bitmap.
            if (FileHandler.isFileShouldHaveThumbnail(path)) {
                val thumbPath = FileHandler.getThumbnailFilePath(path)!!
                val thumbFile = File(thumbPath)
                if (thumbFile.exists() && !thumbFile.isDirectory) {
                    val bitmap = DifImageUtil.getImageThumbnail(thumbPath, width, height)
                    if (bitmap != null) {
                        // dataURL holds the base64 text from ImageHandler, and the bitmap is
                        // recycled after it is encoded.
                        val bitmapResult = ImageHandler.BitmapToBase64(bitmap)
                        bitmap.recycle()
                        bodyCreator.put("dataURL", bitmapResult)
                    }
                    mViewCallback.triggerSuccess(id, bodyCreator.JSON())
                    return
                }
            }

            // 2: 音频, 1: 视频
            if (type == 2) {
                var bitmap: Bitmap? = null
                // For audio files, the sound-wave drawable is encoded and returned as the image.
                val drawable = context.getDrawable(R.drawable.ic_sound_wave)
                if (drawable != null) {
                    bitmap = DifImageUtil.drawableToBitmap(drawable)
                }
                if (bitmap != null) {
                    val bitmapResult = ImageHandler.BitmapToBase64(bitmap)
                    bitmap.recycle()
                    bodyCreator.put("dataURL", bitmapResult)
                }
                mViewCallback.triggerSuccess(id, bodyCreator.JSON())
                return
            } else if (type == 1) {
                // The frame is fetched asynchronously. A null frame falls back to the video
                // drawable, and success is still reported, without dataURL, if neither gives a
                // bitmap.
                thumbnailLoader.getThumbnailAsync(path, width, height, object : MediaThumbnailLoader.onThumbnailGetListener {
                    override fun onThumbnailGet(bitmapO: Bitmap?) {
                        var bitmap = bitmapO
                        var bitmapResult: String? = null
                        if (bitmap == null) {
                            var drawable = context.getDrawable(R.drawable.ic_video)
                            if (drawable != null) {
                                bitmap = DifImageUtil.drawableToBitmap(drawable)
                            }
                        }
                        if (bitmap != null) {
                            bitmapResult = ImageHandler.BitmapToBase64(bitmap)
                            bitmap.recycle()
                        }
                        if (bitmapResult != null) {
                            bodyCreator.put("dataURL", bitmapResult)
                        }
                        mViewCallback.triggerSuccess(id, bodyCreator.JSON())
                    }
                })
                return
            }

            // Other files go to Glide, centre-cropped to the requested size, or loaded at original
            // size after a zero size. The answer is sent from onResourceReady.
            Glide.with(context).load(path).asBitmap().override(glideWidth, glideHeight).centerCrop().into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>) {
                    var bitmapResult: String? = null
                    if (resource != null) {
                        bitmapResult = ImageHandler.BitmapToBase64(resource)
                    }
                    if (bitmapResult != null) {
                        bodyCreator.put("dataURL", bitmapResult)
                    }
                    mViewCallback.triggerSuccess(id, bodyCreator.JSON())
                }
            })
        }
    }


    /**
     * 网络请求
     *
     * @param id
     * @param url
     * @param method
     * @param header
     * @param data
     */
    fun buildRequest(id: String, url: String, method: String, header: JSONObject?, data: String) {
        // Success hands the page only webCallbackBean.res; failure passes the whole bean to
        // triggerFail.
        val callHandler = WebCallRequestHandler(object : SimpleResultCallback2 {
            override fun onResult(id: String, webCallbackBean: WebCallbackBean?, isSuccess: Boolean) {
                if (isSuccess) {
                    mViewCallback.triggerSuccess(id, webCallbackBean?.res)
                } else {
                    mViewCallback.triggerFail(id, webCallbackBean)
                }
            }
        })
        callHandler.requestRe(id, url, method, header, data)
    }


    /**
     * 保存文件
     *
     * @param id
     * @param path
     */
    fun saveFile(id: String, path: String) {
        // Runs the saveFileToLocal flow with the application context instead of a caller's
        // context.
        val context = ApplicationIWOP.getContext()
        saveFileToLocal(id, context, path)
    }

    /**
     * 获取文件列表
     *
     * @param id
     */
    fun getSavedFiles(id: String) {
        // Here and in the bundle methods below, BundleManager does the work. It answers the page
        // through the ResultNormalCallback it was built with, under the given id.
        bundleManager.getSavedFiles(id)
    }


    /**
     * 移除单个文件
     *
     * @param id
     * @param url
     */
    fun removeSavedFile(id: String, url: String) {
        bundleManager.removeSavedFile(id, url)
    }



    /**
     * 解压缩
     *
     * @param id
     * @param filePath
     * @param bundleName
     */
    fun unBundleFile(id: String, filePath: String, bundleName: String) {
        bundleManager.unBundleFile(id, filePath, bundleName)
    }


    /**
     * 获取bundle列表
     *
     * @param id
     */
    fun getBundleList(id: String) {
        bundleManager.getBundleList(id)
    }


    fun removeBundle(id: String, bundlePath: String) {
        bundleManager.removeBundle(id, bundlePath)
    }


    /**
     * 获取单个文件信息
     *
     * @param id
     * @param filePath
     * @param digestAlgorithm
     * @param isReturnContent
     */
    fun getFileInfo(id: String, filePath: String, digestAlgorithm: String, isReturnContent: Boolean) {
        // digestAlgorithm and isReturnContent are passed through untouched.
        bundleManager.getFileInfo(id, filePath, digestAlgorithm, isReturnContent)
    }


    /**
     * 获取bundle内文件信息
     *
     * @param id
     * @param bundlePath
     * @param filePath
     * @param digestAlgorithm
     * @param isReturnContent
     */
    fun getFileInfoInBundle(id: String, bundlePath: String, filePath: String, digestAlgorithm: String, isReturnContent: Boolean) {
        bundleManager.getFileInfoInBundle(id, bundlePath, filePath, digestAlgorithm, isReturnContent)
    }


    /**
     * 获取地理位置
     *
     * @param context
     * @param callbackId
     * @param type
     */
    fun getLocation(context: Context, callbackId: String, type: String) {
        // A LocationHandler is created for each call with the given type.
        LocationHandler.create(context, type).getLocation(object : LocationHandler.OnLocationGetListener {
            override fun onLocationGet(tencentLocation: TencentLocation) {
                // verticalAccuracy and horizontalAccuracy are always 0, while accuracy carries the
                // location's own value.
                val result = ResHelper.create()
                        .put("latitude", tencentLocation.latitude)
                        .put("longitude", tencentLocation.longitude)
                        .put("speed", tencentLocation.speed)
                        .put("accuracy", tencentLocation.accuracy)
                        .put("altitude", tencentLocation.altitude)
                        .put("verticalAccuracy", 0)
                        .put("horizontalAccuracy", 0)
                        .JSON()
                mViewCallback.triggerSuccess(callbackId, result)
            }

            override fun onLocationGetFailure(error: Int, reason: String) {
                // reason is sent as both the error code and the message, and the numeric error is
                // not passed on.
                mViewCallback.triggerFail(callbackId, reason, reason)
            }
        })
    }

    /**
     * 设置剪切板数据
     *
     * @param context
     * @param text
     */
    fun setDataToClipboard(id: String, context: Context, text: String?) {
        // If the service is not a ClipboardManager, nothing is copied, but success is still
        // reported.
        val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        if (cmb != null) {// 文本
            // "iwop" is the clip label, and the text is passed as given, including null.
            cmb.primaryClip = ClipData.newPlainText("iwop", text)
        }
        mViewCallback.triggerSuccess(id, null as String?)
    }

    /**
     * 获取剪切板数据
     *
     * @param id
     * @param context
     */
    fun getClipboardData(id: String, context: Context) {
        val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty clipboard is reported as a failure with no code or message.
        if (!cmb.hasPrimaryClip()) {
            mViewCallback.triggerFail(id, null, null)
            return
        }

        val cData = cmb.primaryClip
        var data: String? = null
        if (cData != null) {
            // Only the first item is read. When it has no text, data stays null and the page still
            // gets success.
            val item = cData.getItemAt(0)
            if (item != null) {
                val text = item.text
                if (text != null) {
                    data = text.toString()
                }
            }
        }
        val res = ResHelper.create().put("text", data).JSON()
        mViewCallback.triggerSuccess(id, res)
    }

    /**
     * Shared by the storage, upload and bundle managers. Success passes only res, failure passes
     * the whole bean, both under the id the manager supplies.
     */
    private inner class ResultNormalCallback : SimpleResultCallback2 {
        override fun onResult(id: String, webCallbackBean: WebCallbackBean?, isSuccess: Boolean) {
            if (isSuccess) {
                mViewCallback.triggerSuccess(id, webCallbackBean?.res)
            } else {
                mViewCallback.triggerFail(id, webCallbackBean)
            }
        }

    }

    /**
     * Used by download instead of the view callback. Failures use the code ERR_MSG_DOWNLOAD or
     * ERR_MSG_NETWORK_ERROR, and success carries JSON with tempFilePath and fileName.
     */
    interface DownloadListener {
        fun onDownloadSuccess(id: String, res: String)

        fun onDownLoadFailed(id: String, errorCode: String, errorDetails: String)

        fun inDownloadProgress(id: String, progress: Float, total: Long)
    }

    companion object {


        /**
         * The only way to build a presenter, since the constructor is private.
         */
        fun create(viewCallback: PageViewCallbackKt): PagePresenter {
            return PagePresenter(viewCallback)
        }
    }


}
