/*
 * Passes a new empty JSONObject, cast to T, to the stored ResultCallback.
 */
package com.dravibex.iwop.presenter;

import org.json.JSONObject;

public class LoginScheduler<T> {

    ResultCallback<T> mCallback;

    public void Login(){
        JSONObject jsonObject = new JSONObject();
        mCallback.onSuccess((T) jsonObject);
    }



}
