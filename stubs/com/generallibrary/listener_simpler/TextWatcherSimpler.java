// Stand-in for the general library's TextWatcherSimpler: a TextWatcher with empty methods to override.
package com.generallibrary.listener_simpler;

import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherSimpler implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
