// Stand-in for the Aliyun log service client: there is no cloud here, so asyncPostLog keeps each request (posted) and answers success.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.CredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LOGClient {
    public final List<PostLogRequest> posted = new CopyOnWriteArrayList<>();

    public LOGClient(Context context, String endpoint, CredentialProvider credentialProvider, ClientConfiguration conf) {
    }

    public void asyncPostLog(PostLogRequest request, CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        posted.add(request);
        if (callback != null) {
            callback.onSuccess(request, new PostLogResult());
        }
    }
}
