package com.dravibex.iwop.general;

import android.view.View;
import android.widget.EditText;

import com.dravibex.iwop.BuildConfig;
import com.dravibex.iwop.CommonDefine;
import com.dravibex.iwop.utils.SPUtils;
import com.generallibrary.utils.Logger;

/**
 * Debug-only helper: a long press on the trigger view fills in the test account kept in the
 * "test_setting" preferences (keys "account" and "password"). Nothing happens in other builds.
 */
public class TestHelper {
    private static final String SP_TEST = "test_setting";

    public static TestHelper create() {
        return new TestHelper();
    }

    public void setAutoLogin(View trigger, EditText user, EditText pass) {
        if (!CommonDefine.INSTANCE.getIS_DEBUG() && !BuildConfig.IS_DEBUG) {
            return;
        }
        trigger.setOnLongClickListener(v -> {
            SPUtils sp = new SPUtils(v.getContext(), SP_TEST);
            String account = sp.getString("account", null);
            String password = sp.getString("password", null);
            Logger.i(1, "test account:" + account);
            if (account == null || password == null) {
                return false;
            }
            user.setText(account);
            pass.setText(password);
            return true;
        });
    }
}
