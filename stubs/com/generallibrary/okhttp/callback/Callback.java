// Stand-in for the general library's request Callback: parse on the network thread, results and errors on the main thread.
package com.generallibrary.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Upload or download progress 0..1 of total bytes. */
    public void inProgress(float progress, long total, int id) {
    }

    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    /** response is null when the server was not reached; by default hands on to onError(call, e, id). */
    public void onError(Call call, Exception e, int id, Response response) {
        onError(call, e, id);
    }

    public abstract void onResponse(T response, int id);
}
