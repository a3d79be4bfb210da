/*
 * Resets the password for an account after SMS verification. actionStart passes the account and an
 * isPhone flag as extras, and initVar reads them back. The account is shown on screen and passed
 * to every presenter call along with the flag. The get-code countdown starts as soon as the view
 * is built. Typing four or more characters into the code field reveals the new-password input and
 * the done button, and done sends the account, code and password to resetPwd. A successful reset
 * starts LoginActivity through actionStartNewTask and finishes this screen.
 */
package com.dravibex.iwop.activity.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.generallibrary.listener_simpler.TextWatcherSimpler;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.presenter.AccountModPresenter;

public class SMSActivity extends AppBaseActivity {

    /**
     * BUNDLE_NEXT_TYPE is the key that marks which step follows. genPasswordBundle and
     * genPhoneBundle write one of the two values, and isPasswordBundle and isPhoneBundle compare
     * against them.
     */
    public static final String BUNDLE_NEXT_TYPE = "nextType";
    public static final String BUNDLE_NEXT_TYPE_PASSWORD = "password";
    public static final String BUNDLE_NEXT_TYPE_PHONE = "phone";

    private TextView mTvPhone;
    private View mBtnGetCode;
    private VerificationBtnHandler mBtnHandler;
    private EditText mEdtCode;
    private  EditText mEdtPwd;
    private String phone;
    private boolean isPhone;

    private Button btnDone;
    private AccountModPresenter mPresenter;
    private TextInputLayout mTit;

    public static void actionStart(Context context, String account, boolean isPhone) {
        Intent i = new Intent(context, SMSActivity.class);
        i.putExtra("account", account);
        i.putExtra("isPhone", isPhone);
        context.startActivity(i);
    }

    public static Bundle genPasswordBundle() {
        Bundle b = new Bundle();
        b.putString(BUNDLE_NEXT_TYPE, BUNDLE_NEXT_TYPE_PASSWORD);
        return b;
    }

    public static Bundle genPhoneBundle() {
        Bundle b = new Bundle();
        b.putString(BUNDLE_NEXT_TYPE, BUNDLE_NEXT_TYPE_PHONE);
        return b;
    }

    /**
     * Precondition: b must contain BUNDLE_NEXT_TYPE. Otherwise getString returns null and the
     * equals call throws a NullPointerException; the same holds for isPhoneBundle.
     */
    public boolean isPasswordBundle(Bundle b) {
        return b.getString(BUNDLE_NEXT_TYPE).equals(BUNDLE_NEXT_TYPE_PASSWORD);
    }

    public boolean isPhoneBundle(Bundle b) {
        return b.getString(BUNDLE_NEXT_TYPE).equals(BUNDLE_NEXT_TYPE_PHONE);
    }

    @Override
    protected void initVar() {
        mPresenter =  AccountModPresenter.create(new ViewCallback());
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            // Extras are only logged when present, so starting the activity without any extras
            // does not fail here.
            Logger.i(1, "phone:" + bundle.toString());
        }
        // With no isPhone extra the account is treated as a phone number, because the default is
        // true.
        isPhone = getIntent().getBooleanExtra("isPhone",true);
        phone = getIntent().getStringExtra("account");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sections_phone_sms);
        initTitleSecondary(getString(R.string.sms_title));
        mTvPhone = findViewById(R.id.tv_phone);
        mTvPhone.setText(phone);

        mBtnGetCode = findViewById(R.id.btn_get_verification_code);
        mBtnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.getVerCode(phone,isPhone);
            }
        });
        mBtnHandler = VerificationBtnHandler.create((TextView)mBtnGetCode);
        // The countdown starts as soon as the screen opens, and onCodeGet restarts it whenever a
        // later request succeeds.
        mBtnHandler.startCountdown();

        mEdtCode = ((TextInputLayout)findViewById(R.id.edt_verification_code)).getEditText();
        mEdtCode.addTextChangedListener(new TextWatcherSimpler() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Threshold of four characters: typing "1234" reveals both fields. Deleting back
                // to three characters keeps them visible, because nothing here hides them again.
                if (s.length() >= 4) {
                    findViewById(R.id.input_new_pwd).setVisibility(View.VISIBLE);
                    // btnDone is assigned further down in initView, but this watcher only runs on
                    // later text changes, by which time the field is set.
                    btnDone.setVisibility(View.VISIBLE);
                }
            }
        });

        mEdtPwd = ((TextInputLayout)findViewById(R.id.input_new_pwd)).getEditText();

        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String code = mEdtCode.getText().toString();
                // The code and password are sent as typed; no length or emptiness check runs
                // before resetPwd.
                mPresenter.resetPwd(phone,code,mEdtPwd.getText().toString(),isPhone);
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
            toastGo("获取验证码失败:" + msg);
        }

        @Override
        public void onResetSuccess() {
            toastGo("设置成功");
            // The login screen is started before finish so the reset flow is left with login
            // showing.
            LoginActivity.actionStartNewTask(mContext);
            finish();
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
