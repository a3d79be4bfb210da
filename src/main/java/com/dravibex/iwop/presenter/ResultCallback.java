/*
 * Callback that receives a single result of type T and has no failure path.
 */
package com.dravibex.iwop.presenter;

public interface ResultCallback<T> {
    void onSuccess(T result);
}
