// Stand-in for the Aliyun log service post result.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}
