// Stand-in for the Boxing image picker: result of IBoxingMediaLoader.displayRaw.
package com.bilibili.boxing.loader;

public interface IBoxingCallback {
    void onSuccess();

    void onFail(Throwable t);
}
