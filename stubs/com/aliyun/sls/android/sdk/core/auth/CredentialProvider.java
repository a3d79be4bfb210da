// Stand-in for the Aliyun log service credential provider type.
package com.aliyun.sls.android.sdk.core.auth;

public abstract class CredentialProvider {
}
