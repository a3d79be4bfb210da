/*
 * Lets the user set a phone number through SMS verification and then moves on to the password
 * reset screen. Both buttons check the typed number with CommonUtils.isPhoneNumber before calling
 * AccountModPresenter: one requests a code, and the other sends the number and code through
 * setPhone. Replies come back through ViewCallback. A delivered code starts the
 * VerificationBtnHandler countdown. A successful change stores the number in UserManager, opens
 * SmsForResetActivity and finishes this screen. Failures show toasts.
 */
package com.dravibex.iwop.activity.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.presenter.AccountModPresenter;
import com.dravibex.iwop.utils.CommonUtils;

public class PhoneForResetActivity extends AppBaseActivity {
    private EditText mEdtPhone;
    private EditText mEdtVerification;
    private View mBtnGetCode;
    private VerificationBtnHandler mBtnHandler;
    private View mBtnCommit;
    private AccountModPresenter mPresenter;

    public static void actionStart(Context context) {
        Intent i = new Intent(context, PhoneForResetActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void initVar() {
        mPresenter = AccountModPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_phone_for_reset);
        initTitleSecondary("设置手机号");

        mEdtPhone = ((TextInputLayout) findViewById(R.id.input_phone)).getEditText();
        mEdtVerification = ((TextInputLayout) findViewById(R.id.input_verification)).getEditText();
        mBtnGetCode = findViewById(R.id.btn_get_verification_code);
        mBtnHandler = VerificationBtnHandler.create((TextView) mBtnGetCode);
        // The button is enabled up front so a code can be requested right away; the countdown only
        // starts once onCodeGet reports that a code was sent.
        mBtnHandler.setEnable(true);
        mBtnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtPhone.getText().toString();
                if (!CommonUtils.isPhoneNumber(acc)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                mPresenter.getVerCode(mEdtPhone.getText().toString(),true, true);
            }
        });

        mBtnCommit = findViewById(R.id.btn_commit);
        mBtnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtPhone.getText().toString();
                if (!CommonUtils.isPhoneNumber(acc)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                // Only the number is validated here; the code goes to the presenter exactly as
                // typed, empty included, and the presenter's reply decides the outcome.
                mPresenter.setPhone(mEdtPhone.getText().toString(), mEdtVerification.getText().toString());
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    private class ViewCallback implements AccountModPresenter.ACCViewCallback {

        @Override
        public void onPhoneNumGet(String phone) {

        }

        @Override
        public void onPhoneNumGetFailed() {

        }

        @Override
        public void onCodeGet(String phone, String msg, boolean isPhone) {
            mBtnHandler.startCountdown();
        }

        @Override
        public void onCodeGetFailed(int status, String msg) {
            // When the presenter gives no message, the bare failure text is shown instead of
            // appending null, which string concatenation would render as "null".
            if (msg != null) {
                toastGo("获取验证码失败," + msg);
            } else {
                toastGo("获取验证码失败");
            }
        }

        @Override
        public void onResetSuccess() {

        }

        @Override
        public void onResetPhoneSuccess(String phone) {
            toastGo("手机号设置成功");
            // The stored user is updated before leaving because SmsForResetActivity reads mPhone
            // in its initView and sends the user back here when it is empty.
            UserManager.getInstance()
                    .update()
                    .phone(phone)
                    .apply();

            SmsForResetActivity.actionStart(PhoneForResetActivity.this);
            // Finishing removes this screen, so pressing back from the reset screen does not
            // return to phone setup.
            finish();
        }

        @Override
        public void onResetFailed(String msg) {
            toastGo("手机号设置失败:" + msg);
        }
    }
}
