/*
 * Callbacks for a general camera failure and for missing audio permission.
 */
package com.dravibex.iwop.Camera;

public interface ErrorListener {
    void onError();

    void AudioPermissionError();
}
