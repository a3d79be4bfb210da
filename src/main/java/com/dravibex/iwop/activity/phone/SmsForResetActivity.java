/*
 * Resets the signed-in user's password with an SMS code sent to the phone number on record. If the
 * user has no number, it opens PhoneForResetActivity instead and finishes; that screen returns
 * here once the number is saved. Otherwise the number is prefilled in an editable field, and the
 * get-code button validates it and asks the presenter for a code. showPwdEdt reveals the password
 * field and the commit button, either when a code is delivered or when four characters are typed.
 * Commit checks the number, then the code, then the password, and stops at the first failure with
 * a toast before calling resetPwd.
 */
package com.dravibex.iwop.activity.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.generallibrary.listener_simpler.TextWatcherSimpler;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.presenter.AccountModPresenter;
import com.dravibex.iwop.utils.CommonUtils;

public class SmsForResetActivity extends AppBaseActivity {
    private EditText mEdtAccount;
    private EditText mEdtCode;
    private View mBtnGetCode;
    private VerificationBtnHandler mBtnHandler;
    private EditText mEdtNewPwd;

    private AccountModPresenter mPresenter;

    public static void actionStart(Context context) {
        Intent i = new Intent(context, SmsForResetActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void initVar() {
        mPresenter = AccountModPresenter.create(new ViewCallback());
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sms_for_reset);
        initTitleSecondary("重设密码");
        String phone = UserManager.getInstance().getUser().mPhone;
        if(TextUtils.isEmpty(phone)) {
            PhoneForResetActivity.actionStart(mContext);
            finish();
            // Returning stops the rest of initView from wiring views on an activity that is
            // already finishing.
            return;
        }

        mEdtAccount = ((TextInputLayout)findViewById(R.id.edt_account)).getEditText();
        Logger.i(1, "user:" + UserManager.getInstance().getUser().toString());
        mEdtAccount.setText(phone);

        mEdtCode = ((TextInputLayout)findViewById(R.id.edt_verification_code)).getEditText();
        // getEditText can return null when the layout holds no EditText, so the watcher is only
        // attached when one exists.
        if(mEdtCode != null) {
            mEdtCode.addTextChangedListener(new TextWatcherSimpler() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.length() >= 4) {
                        showPwdEdt();
                    }
                }
            });
        }

        mBtnGetCode = findViewById(R.id.btn_get_verification_code);
        mBtnHandler = VerificationBtnHandler.create((TextView)mBtnGetCode);
        // Enabled at once so a code can be requested immediately; the countdown begins only in
        // onCodeGet.
        mBtnHandler.setEnable(true);
        mBtnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtAccount.getText().toString();
                if (!CommonUtils.isPhoneNumber(acc)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                mPresenter.getVerCode(mEdtAccount.getText().toString(), true);
            }
        });

        findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String acc = mEdtAccount.getText().toString();
                // Empty text is rejected explicitly before the format check, for example when the
                // prefilled number is cleared.
                if(TextUtils.isEmpty(acc) || !CommonUtils.isPhoneNumber(acc)) {
                    toastGo("请填写正确的手机号");
                    return;
                }
                String code = mEdtCode.getText().toString();
                if(TextUtils.isEmpty(code)) {
                    toastGo("请填写验证码");
                    return;
                }

                // mEdtNewPwd is assigned at the end of initView, after this listener is
                // registered; a click can only arrive later, so the field is set by then.
                String pwd = mEdtNewPwd.getText().toString();
                if(TextUtils.isEmpty(pwd)) {
                    toastGo("请填写密码");
                    return;
                }

                mPresenter.resetPwd(acc, code, pwd, true);
            }
        });

        mEdtNewPwd = ((TextInputLayout)findViewById(R.id.input_new_pwd)).getEditText();
    }

    /**
     * Safe to call repeatedly, since setting VISIBLE again changes nothing. The null check covers
     * a layout whose input has no EditText.
     */
    private void showPwdEdt() {
        if(mEdtNewPwd != null) {
            mEdtNewPwd.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.btn_commit).setVisibility(View.VISIBLE);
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
            // A delivered code also reveals the password input, so the user does not have to type
            // four characters first.
            showPwdEdt();
        }

        @Override
        public void onCodeGetFailed(int status, String msg) {
            if(msg != null) {
                toastGo("获取验证码失败," + msg);
            } else {
                toastGo("获取验证码失败");
            }
        }

        @Override
        public void onResetSuccess() {
            toastGo("设置成功");
            // Unlike SMSActivity, this screen does not call finish after opening the login screen.
            LoginActivity.actionStartNewTask(mContext);
        }

        @Override
        public void onResetPhoneSuccess(String phone) {

        }

        @Override
        public void onResetFailed(String msg) {
            toastGo("重设密码失败:" + msg);
        }
    }
}
