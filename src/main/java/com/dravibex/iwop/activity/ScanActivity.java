/*
 * Shows the general scan layout only; it extends AppCompatActivity directly, skipping the app's
 * base activity and its setup hooks.
 */
package com.dravibex.iwop.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dravibex.iwop.R;

public class ScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_scan);

    }
}
