/*
 * Abstract RxJava observer that sorts failures for its subclasses. Connection, timeout and TLS
 * handshake failures go to onNetError with code -1000. A ValidateException is first offered to
 * onInvalidateError, which can consume it; everything else reaches onError(code, desc, e), where
 * an HttpException supplies its status code and error body text and any other error gives code -1
 * and a null desc. Subclasses still supply onNext.
 */
package com.dravibex.iwop.net;

import android.text.TextUtils;

import com.dravibex.iwop.handler.error.ValidateException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

public abstract class SimpleWebObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    /**
     * Example: an HttpException for a 401 with body {"desc":"expired"} arrives as onError(401,
     * that JSON text, e); a plain RuntimeException arrives as onError(-1, null, e).
     */
    @Override
    public void onError(Throwable e) {
        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof SSLHandshakeException) {
            onNetError(-1000, e);
        } else {

            int code = -1;
            if (e instanceof ValidateException) {
                // Returning true ends handling here; with the default false the error continues to
                // onError with code -1.
                boolean result = onInvalidateError(((ValidateException) e).isOffLine, ((ValidateException) e).isNeedLogin);
                if (result) {
                    return;
                }
            }
            String error = null;
            if (e instanceof HttpException) {
                code = ((HttpException) e).code();
                Response response = ((HttpException) e).response();
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    try {
                        // The error body can only be read once; an IOException here leaves error
                        // null while the status code is kept.
                        error = errorBody.string();
                        if (null == error) {
                            error = response.message();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            onError(code, error, e);
        }
    }

    /**
     * Hook for subclasses; the default never consumes the error.
     */
    protected boolean onInvalidateError(boolean isOffLine, boolean isNeedLogin){

        return false;
    }

    @Override
    public void onComplete() {

    }

    public abstract void onError(int code, String desc, Throwable e);

    protected abstract void onNetError(int code, Throwable e);

    /**
     * Example: {"desc":"bad token"} yields "bad token"; empty input yields null, and non-JSON text
     * or a missing "desc" key throws JSONException, which also yields null.
     */
    public String getErrorDescription(String desc) {
        if (TextUtils.isEmpty(desc)) {
            return null;
        }
        String error = null;
        try {
            JSONObject jsonObject = new JSONObject(desc);
            return jsonObject.getString("desc");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return error;
    }
}
