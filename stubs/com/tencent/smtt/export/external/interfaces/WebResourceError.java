// Stand-in for the X5/TBS WebResourceError: carries android.webkit's error code and description.
package com.tencent.smtt.export.external.interfaces;

public class WebResourceError {
    private final int mErrorCode;
    private final CharSequence mDescription;

    public WebResourceError(int errorCode, CharSequence description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public CharSequence getDescription() {
        return mDescription;
    }
}
