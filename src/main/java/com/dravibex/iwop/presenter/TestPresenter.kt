/*
 * Sends asynchronous requests through the shared RetrofitManager's LoginApi and logs what comes
 * back, and also drives the Boxing library to compress an image or open a preview screen. Each
 * public method builds and enqueues its own call, so they can be called in any order and do not
 * depend on one another. Results arrive later in Retrofit callbacks, which only log or, on a
 * tenant change, update the stored user. initRetrofit is the only method that writes or reads
 * mOkHttpClient and mRetrofit.
 */
package com.dravibex.iwop.presenter

import android.app.Activity
import android.content.Context
import com.bilibili.boxing.Boxing
import com.bilibili.boxing.model.entity.impl.ImageMedia
import com.bilibili.boxing.utils.ImageCompressor
import com.bilibili.boxing_impl.ui.BoxingViewActivity
import com.generallibrary.utils.Logger
import com.dravibex.iwop.general.AppSettingManager
import com.dravibex.iwop.general.UserManager
import com.dravibex.iwop.handler.ResponseHandler
import com.dravibex.iwop.models.TenantBean
import com.dravibex.iwop.net.ResHelper
import com.dravibex.iwop.net.RetrofitManager
import com.dravibex.iwop.net.SSLSocketClient
import com.dravibex.iwop.net.StatusCallback
import com.dravibex.iwop.net.TagBox
import com.dravibex.iwop.net.api.LoginApi
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

class TestPresenter(mCallback: TestViewCallback) {
    private val mCallback: TestViewCallback = mCallback

    companion object {

        val APPKEY = "YOUR_MOB_APPKEY"

        /**
         * Factory that only calls the constructor with the given view callback.
         */
        fun create(callback: TestViewCallback): TestPresenter {
            return TestPresenter(callback)
        }
    }

    /**
     * Null until initRetrofit runs and only read inside the call factory built there.
     */
    private var mOkHttpClient: OkHttpClient? = null
    private var mRetrofit: Retrofit? = null


    interface TestViewCallback {

    }

    fun getType() {
        Logger.i(1, "getType")
        val loginApi = RetrofitManager.getInstance().createReq(LoginApi::class.java)


        // Retrofit fills errorBody only for unsuccessful responses, so this branch separates error
        // text from success text; string() consumes the stream, so each body can be read once.
        loginApi.fileType.enqueue(object : retrofit2.Callback<ResponseBody> {
            override fun onResponse(call: retrofit2.Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (response.errorBody() != null) {
                    Logger.i(1, "error:" + response.errorBody()!!.string())
                } else {
                    Logger.i(1, "body:" + response.body()!!.string())
                }
                Logger.i(1, "c:")
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                Logger.i(1, "d")
            }
        })
    }

    fun copy(context: Context) {
        // Builds a media entry with id "1" for a fixed local file and compresses it through an
        // ImageCompressor bound to the context.
        val imageMedia = ImageMedia("1", "/storage/emulated/0/Backdrops/Wallpapers/5X Aqua.png")
        imageMedia.compress(ImageCompressor(context, imageMedia), true)


    }

    fun preview(context: Context) {
        // Three entries (two local paths and one remote URL) are passed to the preview; the last
        // two share id "2".
        val selectList = ArrayList<ImageMedia>()
        var imageMedia: ImageMedia
        imageMedia = ImageMedia("1", "/data/user/0/com.dravibex.iwopcccc/files/picture/picture-3159aa92d0e929d4042af7a815fbe741.jpg")
        selectList.add(imageMedia)
        imageMedia = ImageMedia("2", "/storage/emulated/0/Backdrops/Wallpapers/5X Aqua.png")
        selectList.add(imageMedia)
        imageMedia = ImageMedia("2", "http://weixin.qq.com/zh_CN/htmledition/images/weixin/letter/mmsgletter_2_avatar_01.png")
        selectList.add(imageMedia)

        //界面关联
        val destination = BoxingViewActivity::class.java
        val boxing = Boxing.get().withIntent(context, destination, selectList)
        boxing.intent
        // The context must be an Activity, or this cast throws ClassCastException; 9086 is the
        // request code the activity result comes back with.
        boxing.start(context as Activity, 9086)
    }


    fun initRetrofit() {
        // Connect, read and write timeouts are 10 seconds each, and a failed connection is
        // retried.
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.readTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(10, TimeUnit.SECONDS)
        builder.retryOnConnectionFailure(true)

        mOkHttpClient = builder.build()
        builder.sslSocketFactory(SSLSocketClient.getSSLSocketFactory())
        builder.hostnameVerifier(SSLSocketClient.getHostnameVerifier())
        val retrofitBuilder: Retrofit.Builder = Retrofit.Builder().baseUrl("http://apicloud.mob.com/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        retrofitBuilder.client(mOkHttpClient!!)
        // In Retrofit, client() only sets the call factory, so this later callFactory replaces it;
        // every request is rebuilt with a fresh TagBox tag before being sent through
        // mOkHttpClient.
        mRetrofit = retrofitBuilder.callFactory(object : Call.Factory {
            override fun newCall(request: Request): Call {
                val build = request.newBuilder().tag(TagBox()).build()
                return mOkHttpClient!!.newCall(build)
            }

        })
                .build()


    }

    fun testRe() {

    }

    fun changeTenant(context: Context) {
        // Fallback id sent when no listed tenant differs from the current one; for example, with
        // tenants 5 and 7 and current tenant 5 the loop picks 7, but with only tenant 5 the
        // request carries 10000.
        var index: Long = 10000;
        val tenantBox = AppSettingManager.getInstance().getTenantList(context)
        for (t in tenantBox) {
            // Entries that are not TenantBean are skipped; the first tenant whose id differs from
            // the user's ends the loop.
            if (t is TenantBean) {
                if (t.id != UserManager.getInstance().user.mTenantId) {
                    index = t.id
                    break
                }
            }
        }

        // A read-only copy is captured by the callback, so the logged and stored id is the one
        // that was sent.
        val id =index
        val body = ResHelper.create().put("tenantId", id).requestBody()
        RetrofitManager.getInstance().createReq(LoginApi::class.java).changeTenants2(body).enqueue(object : StatusCallback() {
            // Only on status 200 is the new tenant id written into the local user record through
            // the update builder and apply.
            override fun onResponseStatus200(call: retrofit2.Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                Logger.i(1, "更改成功:$id")
                UserManager.getInstance().update()
                        .tenantId(id).apply()
            }

            override fun onResponseError(call: retrofit2.Call<ResponseBody>, status: Int, response: retrofit2.Response<ResponseBody>) {
                Logger.i(1, "tenant error:$status-->${response.body()}")
                val des = ResponseHandler.getErrorDescription(response)
                if (null == des) response.message();
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {

            }
        })
    }

    fun clearSession() {

        // Sends the logout request; both callbacks ignore the outcome.
        RetrofitManager.getInstance().createReq(LoginApi::class.java).logout().enqueue(object : retrofit2.Callback<ResponseBody> {
            override fun onResponse(call: retrofit2.Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {

            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {

            }
        })
    }

    fun getHistoryMsgGroup() {
        val loginApi = RetrofitManager.getInstance().createReq(LoginApi::class.java)


        loginApi.historyMsgGroup.enqueue(object : retrofit2.Callback<ResponseBody> {
            override fun onResponse(call: retrofit2.Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                // Same handling as getType, except it returns early after an error body, and an
                // IOException while reading either body is caught and printed instead of escaping
                // the callback.
                if (response.errorBody() != null) {
                    try {
                        val error = response.errorBody()!!.string()
                        Logger.i(1, "error:$error")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    return
                }
                if (response.body() != null) {
                    try {
                        val body = response.body()!!.string()
                        Logger.i(1, "body:$body")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                Logger.i(1, "c:")
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                Logger.i(1, "d")
            }
        })
    }

    fun getHistorymsg() {
        val loginApi = RetrofitManager.getInstance().createReq(LoginApi::class.java)


        // Uses the same response handling as getHistoryMsgGroup, with fixed arguments 1201 and 0
        // and null as the third.
        loginApi.getHistoryMsgs(1201, 0, null).enqueue(object : retrofit2.Callback<ResponseBody> {
            override fun onResponse(call: retrofit2.Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                if (response.errorBody() != null) {
                    try {
                        val error = response.errorBody()!!.string()
                        Logger.i(1, "error:$error")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    return
                }
                if (response.body() != null) {
                    try {
                        val body = response.body()!!.string()
                        Logger.i(1, "body:$body")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                Logger.i(1, "c:")
            }

            override fun onFailure(call: retrofit2.Call<ResponseBody>, t: Throwable) {
                Logger.i(1, "d")
            }
        })
    }


}
