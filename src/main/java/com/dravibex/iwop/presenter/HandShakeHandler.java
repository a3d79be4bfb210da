/*
 * Checks the server session with a handshake request and, on a 417 reply, falls back to an
 * automatic login run by a LoginPresenter, reporting the outcome through a shakeResultCallback.
 * handShakeWithLogin is the core path; handRes, handOb and handObMap wrap it as RxJava Observables
 * that emit a placeholder value, an error, or a ResultHolder. Most outcomes pass through
 * callbackSuccess or callbackFail, which clear the shared mIsShaking flag, call the caller's
 * callback and post an EventBus event. getSSO separately requests a cookie from an app's SSO URL
 * and maps the status code to an ssoCallback result.
 */
package com.dravibex.iwop.presenter;

import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.EventMsgSimple;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.handler.error.SsoException;
import com.dravibex.iwop.handler.error.ValidateException;
import com.dravibex.iwop.models.AppsBean;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.net.RetrofitManager;
import com.dravibex.iwop.net.StatusCallback;
import com.dravibex.iwop.net.api.LoginApi;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HandShakeHandler {
    /**
     * Set to true right after a handshake or login request is enqueued, and cleared when a result
     * is delivered by callbackSuccess, callbackFail or handShake's error branch.
     */
    private boolean mIsShaking;
    /**
     * Starts true, and within this class only setOffline changes it; handshake and login results
     * never update it, even when they report offline.
     */
    private boolean mIsOffline = true;
    /**
     * Holds the presenter from the latest login() call so it stays referenced while its auto-login
     * runs; each login() replaces it.
     */
    private LoginPresenter mPresenter;

    private HandShakeHandler() {
    }

    private static HandShakeHandler mInstance = null;

    /**
     * Creates the single shared instance lazily, checking null again inside the class lock so that
     * two threads passing the first check still create only one.
     */
    public static HandShakeHandler getInstance() {
        if (mInstance == null) {
            synchronized (HandShakeHandler.class) {
                if (mInstance == null) {
                    mInstance = new HandShakeHandler();
                }
            }
        }
        return mInstance;
    }

    /**
     * 是否正在握手或登录
     */
    public boolean isShaking() {
        return mIsShaking;
    }

    public boolean isOffline() {
        return mIsOffline;
    }

    public void setOffline(boolean offline) {
        mIsOffline = offline;
    }

    /**
     * 握一次手
     */
    public void handShake(final shakeResultCallback callback) {
        // Makes one handshake with no login fallback. A transport failure reports offline, and a
        // 200 reports success. A 417 calls onSessionFailed directly, so no EventBus event is
        // posted. Any other status reports a failure with both flags false.
        RetrofitManager.getInstance().createReq(LoginApi.class).handShake().enqueue(new StatusCallback() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "onFailure:" + t.toString());
                callbackFail(callback, true, false);
            }

            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "on200");
                callbackSuccess(callback);
            }

            @Override
            public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                mIsShaking = false;
                try {
                    String ss = response.errorBody().string();
                    Logger.i(1, "onError:" + status + "," + ss);
                    // 417: 会话失效
                    if (response.code() == 417) {
                        if (callback != null) callback.onSessionFailed();
                    } else {
                        callbackFail(callback, false, false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Assigned after enqueue returns; the callbacks above clear it again when the reply is
        // handled.
        mIsShaking = true;
    }

    public Observable<ResponseBody> handRes() {
        // Each subscription starts a fresh handShakeWithLogin. Success emits a synthetic
        // application/json body {"success":true}, and failure emits a ValidateException that
        // carries the two flags.
        return Observable.create(emitter -> {
            Logger.i(291);
            handShakeWithLogin(new shakeResultCallback() {
                @Override
                protected void onSuccess() {
                    emitter.onNext(ResponseBody.create(MediaType.parse("application/json"), "{\"success\":true}"));
                    emitter.onComplete();
                }

                @Override
                protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                    emitter.onError(new ValidateException(isOffLine, isNeedLogin));
                    // Once onError has been signalled the emitter is finished, so this onComplete
                    // has no effect.
                    emitter.onComplete();
                }
            });
        });
    }

    public Observable<Object> handOb() {
        // Same flow as handRes, except that success emits an empty string instead of a response
        // body.
        return Observable.create(emitter -> {
            handShakeWithLogin(new shakeResultCallback() {
                @Override
                protected void onSuccess() {
                    emitter.onNext("");
                    emitter.onComplete();
                }

                @Override
                protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                    emitter.onError(new ValidateException(isOffLine, isNeedLogin));
                    emitter.onComplete();
                }
            });
        });
    }

    public Observable<ResultHolder> handObMap() {
        // Failure is not signalled as an error here. Both outcomes emit a ResultHolder and
        // complete, and success is (false, false), so a downstream step can inspect the flags and
        // call throwError itself.
        return Observable.create(emitter -> {
            handShakeWithLogin(new shakeResultCallback() {
                @Override
                protected void onSuccess() {
                    emitter.onNext(new ResultHolder(false, false));
                    emitter.onComplete();
                }

                @Override
                protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                    emitter.onNext(new ResultHolder(isOffLine, isNeedLogin));
                    emitter.onComplete();
                }
            });
        });
    }

    public void handShakeWithLogin(final shakeResultCallback callback) {
        // On a 200 the handshake succeeds, and a transport failure reports offline. A 417 starts
        // auto-login through login(), whose result reaches callback through resultCallback. Any
        // other status reports a failure with both flags false.
        Logger.i(1, "handShakeWithLogin");
        // Wraps the caller's callback so that login()'s outcome is passed on through
        // callbackSuccess or callbackFail, the same way as a direct handshake result.
        final shakeResultCallback resultCallback = new shakeResultCallback() {
            @Override
            protected void onSuccess() {
                callbackSuccess(callback);
            }

            @Override
            protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
                callbackFail(callback, isOffLine, isNeedLogin);
            }
        };
        RetrofitManager.getInstance().createReq(LoginApi.class).handShake().enqueue(new StatusCallback() {
            @Override
            public void onResponseError(Call<ResponseBody> call, int status, Response<ResponseBody> response) {
                try {
                    // A missing error body only skips the log line. The 417 check below sits
                    // outside the try, so it still runs even if reading the body throws.
                    ResponseBody errorB = response.errorBody();
                    if (errorB != null) {
                        String ss = errorB.string();
                        Logger.i(1, "handShakeWithLogin,onError:" + status + "," + ss);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 417: 会话失效,尝试自动登录
                if (response.code() == 417) {
                    login(resultCallback);
                } else {
                    callbackFail(callback, false, false);
                }
            }

            @Override
            public void onResponseStatus200(Call<ResponseBody> call, Response<ResponseBody> response) {
                Logger.i(1, "handShakeWithLogin,on200");
                callbackSuccess(callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.i(1, "onFailure:" + t.toString());
                callbackFail(callback, true, false);
            }
        });

        mIsShaking = true;
    }

    private void login(final shakeResultCallback callback) {
        // onShouldLogin means login is needed, and onOffLine means offline. onLoginFailed counts
        // as offline only when status is -1, so a status of 401 gives (false, false).
        // onTenantChanged is the only success signal; every other presenter callback is a no-op in
        // ViewCallback.
        Logger.i(1, "login");
        // A presenter per login, so its ViewCallback answers this call's callback.
        mPresenter = LoginPresenter.create(new ViewCallback() {
            @Override
            public void onShouldLogin() {
                super.onShouldLogin();
                callbackFail(callback, false, true);
            }

            @Override
            public void onOffLine(String msg) {
                callbackFail(callback, true, false);
            }

            @Override
            public void onLoginFailed(int status, String msg) {
                Logger.i(1, "loginFailed:" + status + "," + msg);
                boolean isOffLine = false;
                if (status == -1) {
                    isOffLine = true;
                }
                callbackFail(callback, isOffLine, false);
            }

            @Override
            public void onTenantChanged(String tenantName, TenantBean tenant) {
                callbackSuccess(callback);
            }
        });
        mPresenter.autoLogin();
        mIsShaking = true;
    }

    public void getSSO(AppsBean appsBean, final ssoCallback callback) {
        // A null appsBean falls back to the current app from AppSettingManager. Its mSsoUrl then
        // goes to the String overload, where an empty URL counts as success.
        String sso;
        if (appsBean == null) {
            appsBean = AppSettingManager.getInstance().getCurrentApp();
        }
        sso = appsBean.mSsoUrl;
        getSSO(sso, callback);
    }

    public Observable<Object> getSSOOb(final String sso) {
        // Adapts getSSO(String) to RxJava: success emits an empty string, and failure emits an
        // SsoException with the message and the offline flag.
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) throws Exception {
                getSSO(sso, new HandShakeHandler.ssoCallback() {
                    @Override
                    public void onSsoSuccess() {
                        emitter.onNext("");
                        emitter.onComplete();
                    }

                    @Override
                    public void onSsoFailed(boolean isOffLine, String msg) {
                        emitter.onError(new SsoException(msg, isOffLine));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    public void getSSO(String sso, final ssoCallback callback) {
        // A null or empty URL counts as success without any request, and the callback then runs
        // synchronously on the caller's thread.
        if (TextUtils.isEmpty(sso)) {
            Logger.w(1, "无sso,直接判定sso成功");
            callback.onSsoSuccess();
            return;
        }
        String s;
        // Absolute http(s) URLs pass through unchanged. For a relative path only the first leading
        // slash is removed, so "/app/sso" becomes "app/sso" and "//x" becomes "/x".
        if (!sso.startsWith("http")) {
            if (sso.startsWith("/")) {
                s = sso.replaceFirst("/", "");
            } else {
                s = sso;
            }
        } else {
            s = sso;
        }
        Call<ResponseBody> ssoCall = RetrofitManager.getInstance().createReq(LoginApi.class).getSSOCookie(s);
        ssoCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only exactly 200 is success. 403, 417 and 418 map to a no-permission message,
                // and every other code, including other 2xx codes, maps to a generic error; all of
                // these carry isOffLine false.
                if (response.code() == 200) {
                    callback.onSsoSuccess();
                } else if (response.code() == 403 || response.code() == 417 || response.code() == 418){
                    callback.onSsoFailed(false, "没有访问该应用的权限");
                } else {
                    callback.onSsoFailed(false, "打开应用发生错误,请稍后重试或尝试重新登录");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is the only offline case, and its message is empty.
                callback.onSsoFailed(true, "");
            }
        });
    }

    /**
     * Clears the busy flag before invoking the callback. Event 10 is posted and
     * UploadTaskContainer.autoStart() is called even when callback is null.
     */
    private void callbackSuccess(shakeResultCallback callback) {
        mIsShaking = false;
        if (callback != null) callback.onSuccess();
        EventBus.getDefault().post(new EventMsgSimple(10));
        UploadTaskContainer.getInstance().autoStart();
    }

    /**
     * Posts 11 when offline and 12 when login is needed; both can be posted, and a failure with
     * both flags false posts nothing.
     */
    private void callbackFail(shakeResultCallback callback, boolean isOffLine, boolean isNeedLogin) {
        mIsShaking = false;
        if (callback != null) callback.onCheckFailed(isOffLine, isNeedLogin);
        if (isOffLine) EventBus.getDefault().post(new EventMsgSimple(11));
        if (isNeedLogin) EventBus.getDefault().post(new EventMsgSimple(12));
    }

    /**
     * onSessionFailed defaults to a no-op and is called only by handShake's 417 branch;
     * handShakeWithLogin reports a lost session through onCheckFailed instead.
     */
    public static abstract class shakeResultCallback {
        protected abstract void onSuccess();

        protected void onSessionFailed() { }

        protected abstract void onCheckFailed(boolean isOffLine, boolean isNeedLogin);
    }

    /**
     * Splits onCheckFailed into separate hooks. Offline calls onOffLine and need-login calls
     * onSessionFailed; with both flags true both are called in that order, and (false, false)
     * calls neither.
     */
    public static abstract class shakeResultCallback2 extends shakeResultCallback {
        @Override
        protected abstract void onSuccess();

        protected abstract void onOffLine();

        @Override
        protected abstract void onSessionFailed();

        @Override
        protected void onCheckFailed(boolean isOffLine, boolean isNeedLogin) {
            if (isOffLine) onOffLine();
            if (isNeedLogin) onSessionFailed();
        }
    }

    /**
     * The flag pair emitted by handObMap. throwError throws regardless of the flags, so (false,
     * false) still produces a ValidateException.
     */
    public static class ResultHolder {
        public final boolean isOffLine;
        public final boolean isNeedLogin;

        public ResultHolder(boolean isOffLine, boolean isNeedLogin) {
            this.isOffLine = isOffLine;
            this.isNeedLogin = isNeedLogin;
        }

        public void throwError() throws ValidateException {
            throw new ValidateException(isOffLine, isNeedLogin);
        }
    }

    /**
     * Leaves onLoginFailed, onOffLine and onTenantChanged abstract and makes every other presenter
     * callback a no-op, so login() overrides only the callbacks that decide the handshake result.
     */
    private abstract class ViewCallback implements LoginPresenter.LoginViewCallback  {
        @Override
        public abstract void onLoginFailed(int status, String msg);

        @Override
        public abstract void onOffLine(String msg);

        @Override
        public void onAutoLogin() {

        }

        @Override
        public abstract void onTenantChanged(String tenantName, TenantBean tenant);

        @Override
        public void onShouldLogin() {

        }

        @Override
        public void onVerificationGot() {

        }

        @Override
        public void onVerificationGotFailed(String des) {

        }

        @Override
        public void onVerificationCheckFail(String msg) {

        }

        @Override
        public void onUserInfoGet(UserBean oldUser, UserBean newUser) {

        }

        @Override
        public void onGetAuthFailed(String msg) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {

        }
    }

    /**
     * isOffLine is true only for transport failures, and msg is empty in that case.
     */
    public interface ssoCallback {
        void onSsoSuccess();

        void onSsoFailed(boolean isOffLine, String msg);
    }
}
