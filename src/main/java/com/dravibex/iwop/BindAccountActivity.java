/*
 * Screen that links a third-party login, either the Wx channel or the CRSSG channel, to an
 * existing app account. The user signs in with a username and password, or with a phone number and
 * SMS code, through LoginPresenter. When login reports a tenant change, bind() sends the stored
 * extra payload to AuthPresenter for the chosen channel. A successful bind opens MainActivity with
 * the tenant name and saves the returned bind list and head URL. The account and phone fields are
 * reloaded from the global preference on resume and written back on pause.
 */
package com.dravibex.iwop;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.generallibrary.utils.DifCommonUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.presenter.AuthPresenter;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.utils.CommonUtils;

import java.util.List;

public class BindAccountActivity extends AppBaseActivity {
    /**
     * Intent value for bindChannel that selects the CRSSG path; any other value, including the
     * default 0, selects the Wx path.
     */
    public static final int BIND_CHANNEL_CRSSG = 101;

    private AuthPresenter mPresenterAuth;
    private LoginPresenter mPresenterLogin;

    private EditText mEdtUserName;
    private EditText mEdtUserPass;
    private EditText mEdtSMSCode;
    private EditText mEdtPhoneNumber;

    private Button mBtnAccountLogin;
    private boolean mIsSMSLogin;
    private ViewGroup mAccountLoginBox;
    private ViewGroup mSMSLoginBox;
    private VerificationBtnHandler mVeriHandler;

    /**
     * Payload taken from the starting intent and passed unchanged to the bind call.
     */
    private String mExtra;
    /**
     * Set by onTenantChanged, cleared on login failure, and passed to MainActivity after binding.
     */
    String mTenantName;
    private int mBindChannel;

    /**
     * Omits bindChannel, so initView reads the default 0 and the Wx path is used.
     */
    public static void actionStart(Context context, String extra) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        intent.putExtra("extra", extra);
        context.startActivity(intent);
    }

    public static void actionStart(Context context, int channel, String extra) {
        Intent intent = new Intent(context, BindAccountActivity.class);
        intent.putExtra("bindChannel", channel);
        intent.putExtra("extra", extra);
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the fields from the global preference each time the screen comes back to the
        // foreground.
        loadPreference();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves what was typed so it is still there after the user leaves the screen.
        savePreference();
    }


    @Override
    protected void initVar() {
        // Each presenter gets its own ViewCallback instance, and both write to the same activity
        // fields.
        mPresenterAuth = AuthPresenter.create(new ViewCallback());
        mPresenterLogin = LoginPresenter.create(new ViewCallback());

        mExtra = getIntent().getStringExtra("extra");
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_bind_account);
        initTitleSecondary("第三方登录");
        TextView tvBindTip = findViewById(R.id.tv_bind_tip);
        // Read here and used later by bind(), so the tip text and the bind request agree on the
        // channel.
        mBindChannel = getIntent().getIntExtra("bindChannel", 0);
        if(mBindChannel == BIND_CHANNEL_CRSSG ) {
            tvBindTip.setText(getString(R.string.bind_tip_crssg));
        } else {
            tvBindTip.setText(R.string.bind_tip_wx);
        }

        mAccountLoginBox = findViewById(R.id.box_login_acc);
        mEdtUserName = findViewById(R.id.edt_user_name);
        mEdtUserPass = findViewById(R.id.edt_user_pwd);
        mBtnAccountLogin = findViewById(R.id.btn_account_login);
        Button btnForgotPW = findViewById(R.id.btn_forget_password);
        btnForgotPW.setVisibility(View.GONE);

        mSMSLoginBox = findViewById(R.id.box_login_sms);
        mEdtPhoneNumber = findViewById(R.id.edt_phone_num);
        mEdtSMSCode = findViewById(R.id.edt_verification_code);
        Button btnSMSLogin = findViewById(R.id.btn_sms_login);
        Button btnToSMSLogin = findViewById(R.id.btn_to_sms_login);
        Button btnToAccountLogin = findViewById(R.id.btn_to_account_login);
        TextView btnGetVeriCode = findViewById(R.id.btn_get_verification_code);


        btnToSMSLogin.setOnClickListener(view -> {
            transitionLoginState();
            Logger.i(1, "toSMS");
        });

        btnToAccountLogin.setOnClickListener(view -> {
            transitionLoginState();
            Logger.i(1, "toACC");
        });

        btnGetVeriCode.setOnClickListener(v -> {
            // Sends whatever is in the phone field; no local check is made before the request.
            mPresenterLogin.getVerification(mEdtPhoneNumber.getText().toString());
        });

        mVeriHandler = VerificationBtnHandler.create(btnGetVeriCode);
        mVeriHandler.setEnable(true);

        // Account login is shown first; transitionLoginState flips this flag on each toggle.
        mIsSMSLogin = false;

        mBtnAccountLogin.setOnClickListener(v -> {
            showProgressDialog("登录中...");

            // This only logs in; the bind starts later, when onTenantChanged fires.
            mPresenterLogin.login(mEdtUserName.getText().toString(), mEdtUserPass.getText().toString());
        });
        mBtnAccountLogin.setText("登录并绑定");

        btnSMSLogin.setOnClickListener(v -> {
            showProgressDialog("登录中...");

            mPresenterLogin.loginWithVerification(mEdtPhoneNumber.getText().toString(), mEdtSMSCode.getText().toString());
        });
        btnSMSLogin.setText("登录并绑定");

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    private void transitionLoginState(){
        // The flag is flipped first so that acc and sms below describe the new state: after the
        // first toggle mIsSMSLogin is true, the account box hides and the SMS box shows.
        mIsSMSLogin = !mIsSMSLogin;
        int acc = mIsSMSLogin ? View.GONE : View.VISIBLE;;
        int sms = mIsSMSLogin ? View.VISIBLE : View.GONE;

        // Copies a non-empty value from the box being left into the box being shown, so a phone
        // number typed as the username carries over.
        if(mIsSMSLogin){
            if(!TextUtils.isEmpty(mEdtUserName.getText())){
                mEdtPhoneNumber.setText(mEdtUserName.getText());
            }
        }else{
            if(!TextUtils.isEmpty(mEdtPhoneNumber.getText())){
                mEdtUserName.setText(mEdtPhoneNumber.getText());
            }
        }

        // Disables the account login button for a short time while the boxes swap.
        DifCommonUtils.disableViewForSeconds(mBtnAccountLogin, 300);

        Fade fade = new Fade();
        fade.setStartDelay(0);
        fade.setDuration(300);
        // Both visibility changes are animated with the same 300 ms fade on the shared parent.
        TransitionManager.beginDelayedTransition((ViewGroup)mAccountLoginBox.getParent(), fade);
        mAccountLoginBox.setVisibility(acc);
        TransitionManager.beginDelayedTransition((ViewGroup)mAccountLoginBox.getParent(), fade);
        mSMSLoginBox.setVisibility(sms);

    }

    @Override
    public void handleMessage(Message msg) {

    }

    private class ViewCallback implements AuthPresenter.AuthViewCallback, LoginPresenter.LoginViewCallback{

        @Override
        public void onUnBindSuccess(String channel, String account) {
        }

        @Override
        public void onUnBindFail(String msg) {
        }

        @Override
        public void onBindSuccess(String channel, String id, String headUrl, List<UserBean.BindInfo> bindList) {
            // The bind list and head URL are stored only when the list is non-null; MainActivity
            // opens either way.
            MainActivity.actionStartSingle(mContext, false, mTenantName, null);
            closeProgressDialog();
            toastGo("绑定成功");
            if(bindList != null) {
                UserManager.getInstance().update().bindInfoList(bindList).headUrl(headUrl).apply();
           }
        }

        @Override
        public void onBindFail(String msg) {
            closeProgressDialog();
            toastGo("绑定失败:" + msg);
        }

        @Override
        public void onAutoLogin() {

        }

        @Override
        public void onShouldLogin() {
            // Only closes the progress dialog; no message is shown.
            closeProgressDialog();
        }

        @Override
        public void onVerificationGot() {
            closeProgressDialog();
            // Starts a countdown of 60 on the code button once the code request succeeds.
            mVeriHandler.startCountdown(60);
        }

        @Override
        public void onVerificationGotFailed(String des) {
            toastGo("获取验证码失败:" + des);

            closeProgressDialog();

            Logger.i(1, "获取验证码失败:" + des);
        }

        @Override
        public void onVerificationCheckFail(String msg) {
            closeProgressDialog();
            toastGo(msg);
        }

        @Override
        public void onUserInfoGet(UserBean userOld, UserBean userNew) {

        }

        @Override
        public void onOffLine(String msg) {

        }

        @Override
        public void onLoginFailed(int status, String msg) {
            closeProgressDialog();
            // Cleared so that a later bind cannot pass an old tenant name to MainActivity.
            mTenantName = null;
            // A null message falls back to a generic retry prompt.
            if (msg == null) {
                toastGo("登录失败,请重试");
            } else {
                toastGo("登录失败:" + msg);
            }
        }

        @Override
        public void onGetAuthFailed(String msg) {

        }

        @Override
        public void onAuthWxNeedBind(String wxData) {

        }

        @Override
        public void onTenantChanged(String tenantName, TenantBean tenantBean) {
            // The tenant name is stored before bind() so that onBindSuccess can pass it to
            // MainActivity.
            mTenantName = tenantName;
            bind();
        }

    }

    private void loadPreference() {
        mEdtUserName.setText(CommonUtils.getGlobalPreference().account);

        // In SMS mode the saved account is copied to the phone field only when CommonUtils
        // recognizes it as a phone number.
        if(mIsSMSLogin && CommonUtils.isPhoneNumber(mEdtUserName.getText().toString())){
            mEdtPhoneNumber.setText(mEdtUserName.getText());
        }
    }

    //把账号和手机号保存到本地存储
    private void savePreference() {
        // Both fields are saved even when empty, which overwrites earlier values.
        CommonUtils.getGlobalPreference().account = mEdtUserName.getText().toString();
        CommonUtils.getGlobalPreference().phone = mEdtPhoneNumber.getText().toString();
        CommonUtils.saveGlobalPreference();
    }

    private void bind(){
        // Uses the channel read in initView and sends mExtra exactly as it was received.
        if(mBindChannel == BIND_CHANNEL_CRSSG) {
            mPresenterAuth.bindCrssgAccount(mExtra);
        } else{
            mPresenterAuth.bindWxAccount(mExtra);
        }
    }
}
