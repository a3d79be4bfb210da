/*
 * Starts password recovery: the user enters a phone number or a user name, and the presenter is
 * asked for a verification code. A phone number goes straight to getVerCode; a user name goes to
 * getVerCodeById, whose callback onPhoneNumGet then requests the code for the phone number it
 * resolved. Once a code is sent, SMSActivity opens with that phone and the isSMS flag.
 */
package com.dravibex.iwop.activity.login;

import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.phone.SMSActivity;
import com.dravibex.iwop.presenter.AccountModPresenter;
import com.dravibex.iwop.utils.CommonUtils;

public class ForgetPasswordActivity extends AppBaseActivity {

    private AccountModPresenter mPresenter;

    private TextInputLayout edtUserName;//用户NAME

    private Button btnDone;//完成按钮

    /**
     * Receives presenter results; only the phone-lookup, code-sent and code-failed callbacks act
     * here, the reset callbacks are left empty.
     */
    private class ViewCallbackImp implements AccountModPresenter.ACCViewCallback {

        @Override
        public void onPhoneNumGet(String phone) {
            // Second step of the user-name path: the resolved phone number goes into the same
            // request a typed phone number uses.
            mPresenter.getVerCode(phone,true);
        }

        @Override
        public void onPhoneNumGetFailed() {
        }

        /**
         * The token is not passed on; SMSActivity gets only the phone and whether the code came by
         * SMS.
         */
        @Override
        public void onCodeGet(String phone, String token, boolean isSMS) {
            //跳转页面
            SMSActivity.actionStart(ForgetPasswordActivity.this ,phone, isSMS);
        }

        @Override
        public void onCodeGetFailed(int status, String msg) {
            toastGo("获取验证码失败:" + msg);
        }

        @Override
        public void onResetSuccess() {
        }

        @Override
        public void onResetPhoneSuccess(String newPhone) {
        }

        @Override
        public void onResetFailed(String error) {
        }
    }

    @Override
    protected void initVar() {
        // The presenter is built with the callback before initView wires the button that calls it.
        mPresenter = AccountModPresenter.create(new ViewCallbackImp());

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sections_login_forget_password);

        initTitleSecondary( getString( R.string.login_account_forget_pass));

        edtUserName = findViewById(R.id.edt_user_name);

        btnDone = findViewById(R.id.btnDone);
        // CommonUtils.isPhoneNumber picks the path, so any input that fails it is sent to
        // getVerCodeById as a user name.
        btnDone.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                //1.抓取用户输入的用户名
                String input = edtUserName.getEditText().getText().toString();
                //2.判断是手机号还是用户名，并分别处理
                if ( CommonUtils.isPhoneNumber(input)) {
                    //认定为手机号
                    mPresenter.getVerCode(input,true);
                } else {
                    //认定为用户名
                    mPresenter.getVerCodeById(input);
                }
            }

        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData(){

    }

    @Override
    public void handleMessage(Message msg){

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

}
