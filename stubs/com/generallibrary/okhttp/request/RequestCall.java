// Stand-in for the general library's RequestCall: runs a built request on the shared OkHttp client, sync or with a Callback answered on the main thread.
package com.generallibrary.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.generallibrary.okhttp.OkHttpUtils;
import com.generallibrary.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestCall {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Request mRequest;

    public RequestCall(Request request) {
        mRequest = request;
    }

    public Response execute() throws IOException {
        return OkHttpUtils.getInstance().getOkHttpClient().newCall(mRequest).execute();
    }

    /**
     * Failures reach callback.onError(call, e, id, response): response is null when no answer came,
     * set for a non-2xx answer or a failed parse. A request body reports its upload progress to inProgress.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final Callback callback) {
        final int id = 0;
        Request request = mRequest;
        if (request.body() != null) {
            request = request.newBuilder().method(request.method(), new ProgressBody(request.body(), callback, id)).build();
        }
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MAIN.post(() -> callback.onError(call, e, id, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        IOException e = new IOException("request failed, response's code is : " + response.code());
                        MAIN.post(() -> callback.onError(call, e, id, response));
                        return;
                    }
                    Object result = callback.parseNetworkResponse(response, id);
                    MAIN.post(() -> callback.onResponse(result, id));
                } catch (Exception e) {
                    MAIN.post(() -> callback.onError(call, e, id, response));
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Counts the bytes written and posts the progress to the callback. */
    private static class ProgressBody extends RequestBody {
        private final RequestBody mBody;
        private final Callback<?> mCallback;
        private final int mId;

        ProgressBody(RequestBody body, Callback<?> callback, int id) {
            mBody = body;
            mCallback = callback;
            mId = id;
        }

        @Override
        public MediaType contentType() {
            return mBody.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return mBody.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float progress = total > 0 ? written * 1f / total : 0f;
                    MAIN.post(() -> mCallback.inProgress(progress, total, mId));
                }
            });
            mBody.writeTo(counting);
            counting.flush();
        }
    }
}
