/*
 * Login screen offering account/password, phone plus SMS code, WeChat and an external
 * authorization login, all handed to LoginPresenter, whose results come back through the inner
 * ViewCallback. The two visible modes, account and SMS, are swapped by transitionLoginState, which
 * toggles mIsSMSLogin, copies the typed text between the account and phone fields, and fades the
 * two boxes. Account and phone text are saved to the global preference in onPause, and the account
 * is restored in onResume. A tenant change from the presenter fetches that tenant's method list,
 * opens MainActivity and finishes this screen.
 */
package com.dravibex.iwop.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Message;
import android.support.transition.Fade;
import android.support.transition.TransitionManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.generallibrary.utils.DifCommonUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.BindAccountActivity;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.activity.main.MainActivity;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.ProductChecker;
import com.dravibex.iwop.general.TestHelper;
import com.dravibex.iwop.handler.AppPreCheckHandler;
import com.dravibex.iwop.handler.VerificationBtnHandler;
import com.dravibex.iwop.models.TenantBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.open_id.OpenIdPageActivity;
import com.dravibex.iwop.presenter.LoginPresenter;
import com.dravibex.iwop.utils.CommonUtils;

/**
 * 登录页:帐号密码登录、手机验证码登录、授权登录
 */
public class LoginActivity extends AppBaseActivity {
    //-- box.
    private ViewGroup mSMSLoginBox;
    private ViewGroup mAccountLoginBox;
    private ViewGroup mAuthLoginBox;
    //-- footer.
    private Button mBtnAccountLogin;
    private View mBtnAuthLogin;
    private Button mBtnSMSLogin;
    private VerificationBtnHandler mVeriHandler;
    //-- edit.
    private EditText mEdtUserName;
    private EditText mEdtUserPass;
    private EditText mEdtPhoneNumber;
    private EditText mEdtSMSCode;

    /**
     * Drives transitionLoginState; false means the account box is the one shown.
     */
    private boolean mIsSMSLogin;
    /**
     * One of the STATE_LOGIN_* values, read by transViewByState and loadPreference; initView
     * starts it at STATE_LOGIN_ACCOUNT.
     */
    private int mLoginState;
    final private int STATE_LOGIN_SMS = 1;
    final private int STATE_LOGIN_ACCOUNT = 2;
    final private int STATE_LOGIN_AUTH = 3;//授权登录

    /**
     * Starts with no flags, so the login screen is pushed onto whatever task the context belongs
     * to.
     */
    public static void actionStartClear(Context context){
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public static void actionStartNewTask(Context context){
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the
        // activities already in that task, leaving login as the only screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
    //------------------------------------------------------------------
    //-- business.
    private LoginPresenter mPresenter;
    //----------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        // Refreshes the account field and button labels on every resume, replacing whatever the
        // account field held.
        loadPreference();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saved on every pause, so what was typed survives leaving and returning to the screen.
        savePreference();
        super.onPause();
    }

    @Override
    protected void initVar(){
        mPresenter = LoginPresenter.create( new ViewCallback() );
    }

    @Override
    protected void initView(){
        setContentView(R.layout.activity_sections_login);

        mAccountLoginBox = findViewById(R.id.c_layout_account_login);
        mEdtUserName = findViewById(R.id.edt_user_name);
        mEdtUserPass = findViewById(R.id.edt_user_pwd);
        mBtnAccountLogin = findViewById(R.id.btn_account_login);
        mSMSLoginBox = findViewById(R.id.c_layout_sms_login);
        mEdtPhoneNumber = findViewById(R.id.edt_phone_num);
        mEdtSMSCode = findViewById(R.id.edt_verification_code);
        mBtnSMSLogin = findViewById(R.id.btn_sms_login);
        TextView tvGetVerificationCode = findViewById(R.id.btn_get_verification_code);
        tvGetVerificationCode.setOnClickListener((v)-> {
            //获取验证码
            mPresenter.getVerification(mEdtPhoneNumber.getText().toString());
        });
        //auth.
        mAuthLoginBox = findViewById(R.id.c_layout_auth_login);
        mBtnAuthLogin = findViewById(R.id.btn_auth_login);

        // The handler wraps the get-code text view so onVerificationGot can run its 60-second
        // countdown on it.
        mVeriHandler = VerificationBtnHandler.create(tvGetVerificationCode);
        mVeriHandler.setEnable(true);

        //change status -- account.
        mIsSMSLogin = false;
        // Both state fields start in account mode, matching the account box shown first.
        mLoginState = STATE_LOGIN_ACCOUNT;
        //change login state.
        findViewById(R.id.btn_to_sms_login).setOnClickListener((view)->{
            // Both switch buttons call the same toggle, so each press flips between account and
            // SMS mode whichever button was pressed.
            transitionLoginState();
        });
        findViewById(R.id.btn_to_account_login).setOnClickListener((view)->{
            transitionLoginState();
        });
        //serv mod. modServer.
        findViewById(R.id.btn_set_private_cloud).setOnClickListener((v)-> {
            CommonUtils.startActivity(this, ModServerActivity.class, null);
        });
        // On this platform the private-cloud server info is closed each time the view is built.
        if (ProductChecker.isCrPlatform()) {
            AppSettingManager.getInstance().closeModServerInfo();
        }
        //-- account.
        mBtnAccountLogin.setOnClickListener((v)->{
            // The dialog stays up until a presenter callback closes it, such as onLoginFailed or
            // onTenantChanged.
            showProgressDialog("登录中...");
            mPresenter.login(mEdtUserName.getText().toString(),mEdtUserPass.getText().toString());
        });
        //sms
        mBtnSMSLogin.setOnClickListener((v)->{
            showProgressDialog("登录中...");
            mPresenter.loginWithVerification(mEdtPhoneNumber.getText().toString(),mEdtSMSCode.getText().toString());
        });
        //auth.
        findViewById(R.id.btn_auth_login).setOnClickListener((v)->{
            // No progress dialog here; the result either opens OpenIdPageActivity or shows a
            // toast.
            mPresenter.getCrssgAuthUrl();
        });
        //忘记密码
        findViewById(R.id.btn_forget_password).setOnClickListener((view)->{
            CommonUtils.startActivity(this, ForgetPasswordActivity.class,null);
        });
        //iv_login.
        View ivLogin = findViewById(R.id.iv_login);
        // Only on this platform, the login image gets a 12-pixel corner radius and its content is
        // clipped to that rounded shape.
        if( ProductChecker.isCrPlatform() ) {
            ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 12);
                }
            };
            ivLogin.setOutlineProvider(viewOutlineProvider);
            ivLogin.setClipToOutline(true);
        }
        //自动输入
        TestHelper.create().setAutoLogin(ivLogin,mEdtUserName,mEdtUserPass);
        //wx.
        findViewById(R.id.iv_wechat_login).setOnClickListener((v)->{
            // Closed again by onGetAuthFailed, onAuthWxNeedBind or onTenantChanged.
            showProgressDialog("微信登录中...");
            mPresenter.getWechatAuth();
        });

    }

    @Override
    protected void initListener(){}

    @Override
    protected void loadData(){}

    @Override
    public void handleMessage(Message msg) {}

    /**
     * Reaches the activity only for touches no view consumed, such as taps on empty space.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 隐藏键盘
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // With a focused view the keyboard is hidden and that result returned, so
            // super.onTouchEvent is skipped for that touch.
            return imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    private void loadPreference(){

        mEdtUserName.setText( CommonUtils.getGlobalPreference().account );
        // The account is copied into the phone field only in SMS mode and only when it passes
        // isPhoneNumber.
        if( mLoginState == STATE_LOGIN_SMS && CommonUtils.isPhoneNumber(mEdtUserName.getText().toString()))
            mEdtPhoneNumber.setText( mEdtUserName.getText() );
        //登录按钮.
        boolean isCloudMod = AppSettingManager.getInstance().getModServerInfo().mIsModServer;
        // With a private-cloud server set, both login buttons get the private-cloud label;
        // otherwise both get the plain login label.
        if(  isCloudMod  ) {
            mBtnAccountLogin.setText("登录私有云");
            mBtnSMSLogin.setText("登录私有云");
        }else {
            mBtnAccountLogin.setText("登录");
            mBtnSMSLogin.setText("登录");
        }
    }

    private void savePreference(){
        CommonUtils.getGlobalPreference().account = mEdtUserName.getText().toString();
        CommonUtils.getGlobalPreference().phone = mEdtPhoneNumber.getText().toString();
        // Both fields are written onto the shared preference object first, so one save persists
        // them together.
        CommonUtils.saveGlobalPreference();
    }
    //get state view.
    private void transitionToAUthState(){
        // Switches without animation; transViewByState then shows only the authorization box.
        mLoginState = STATE_LOGIN_AUTH;
        transViewByState(false);
    }

    private void transitionToSMSLoginState(){
        mLoginState = STATE_LOGIN_SMS;

        // Carries the account into the phone field so switching modes keeps what was typed.
        if ( !TextUtils.isEmpty(mEdtUserName.getText())) {
            mEdtPhoneNumber.setText(mEdtUserName.getText());
        }
        transViewByState(true);
    }

    private void transitionToAccountLoginState(){
        //account login.
        mLoginState = STATE_LOGIN_ACCOUNT;
        //update edt.
        if ( !TextUtils.isEmpty(mEdtPhoneNumber.getText()) ) {
            // Mirrors the SMS switch: a non-empty phone field overwrites the account field, while
            // an empty one leaves it untouched.
            mEdtUserName.setText(mEdtPhoneNumber.getText());
        }
        //change login state.
        transViewByState(false);
    }

    /**
     * Each box's visibility comes from mLoginState alone, so for each STATE_LOGIN_* value exactly
     * one box is visible; STATE_LOGIN_SMS gives account GONE, SMS VISIBLE, auth GONE. A box is
     * only updated when its visibility differs.
     */
    private void transViewByState(boolean isAnimEnable){
        int accountBoxVisibility = mLoginState == STATE_LOGIN_ACCOUNT ? View.VISIBLE:View.GONE;
        int SMSBoxVisibility = mLoginState == STATE_LOGIN_SMS ? View.VISIBLE:View.GONE;
        int authBoxVisibility = mLoginState == STATE_LOGIN_AUTH ? View.VISIBLE:View.GONE;
        if ( isAnimEnable ) {
            // While animating, the account button is disabled for the 300 ms the fade lasts, so it
            // cannot be tapped mid-transition.
            DifCommonUtils.disableViewForSeconds(mBtnAccountLogin, 300);
            Fade fade = new Fade();
            fade.setStartDelay(0);
            fade.setDuration(300);
            TransitionManager.beginDelayedTransition((ViewGroup)mAccountLoginBox.getParent(), fade);
        }
        if( mAccountLoginBox.getVisibility() != accountBoxVisibility )
            mAccountLoginBox.setVisibility(accountBoxVisibility);
        if ( mSMSLoginBox.getVisibility() != SMSBoxVisibility)
            mSMSLoginBox.setVisibility(SMSBoxVisibility);
        //login auth.
        if(  mAuthLoginBox.getVisibility() != authBoxVisibility )
            mAuthLoginBox.setVisibility(authBoxVisibility);
    }
    //----------------------------------------------------------------------------------
    private void transitionLoginState(){
        // Toggles only mIsSMSLogin; mLoginState keeps its value.
        mIsSMSLogin = !mIsSMSLogin;

        int accountBoxVisibility = mIsSMSLogin ?View.GONE:View.VISIBLE;
        int SMSBoxVisibility = mIsSMSLogin ?View.VISIBLE:View.GONE;
        // Copies text into the box about to be shown, only from a non-empty field, so an empty
        // source never clears the target.
        if ( mIsSMSLogin ) {
            if ( !TextUtils.isEmpty(mEdtUserName.getText())) {
                mEdtPhoneNumber.setText(mEdtUserName.getText());
            }
        } else if(!TextUtils.isEmpty(mEdtPhoneNumber.getText())) {
            mEdtUserName.setText(mEdtPhoneNumber.getText());
        }
        // The account button is disabled for the same 300 ms the fade runs.
        DifCommonUtils.disableViewForSeconds(mBtnAccountLogin, 300);
        Fade fade = new Fade();
        fade.setStartDelay(0);
        fade.setDuration(300);
        // A delayed transition is begun before each visibility change, so both box changes fade on
        // the shared parent.
        TransitionManager.beginDelayedTransition((ViewGroup)mAccountLoginBox.getParent(), fade);
        mAccountLoginBox.setVisibility(accountBoxVisibility);
        TransitionManager.beginDelayedTransition((ViewGroup)mAccountLoginBox.getParent(), fade);
        mSMSLoginBox.setVisibility(SMSBoxVisibility);
    }



    private class ViewCallback implements LoginPresenter.LoginViewCallback {

        @Override
        public void onAutoLogin() {
            showProgressDialog("自动登录中");
        }

        @Override
        public void onShouldLogin() {
            closeProgressDialog();
        }

        @Override
        public void onVerificationGot() {
            closeProgressDialog();
            // The get-code button counts down 60 seconds after a code is sent.
            mVeriHandler.startCountdown(60);
        }

        @Override
        public void onVerificationGotFailed(String des) {
            toastGo("获取验证码失败:"+des);
            closeProgressDialog();
            Logger.i(1, "获取验证码失败:"+des);
        }

        @Override
        public void onVerificationCheckFail(String msg) {
            closeProgressDialog();
            toastGo(msg);
        }

        @Override
        public void onUserInfoGet(UserBean oldUser,UserBean newUser) {
        }

        @Override
        public void onOffLine(String msg) {
        }

        @Override
        public void onLoginFailed(int status, String msg) {
            closeProgressDialog();
            // A null message gets a generic retry toast; otherwise the server message is appended
            // to the failure text.
            if( msg == null ){
                toastGo("登录失败,请重试");
                return;
            }
            toastGo("登录失败:"+msg);
        }

        @Override
        public void onGetAuthFailed(String msg) {
            closeProgressDialog();
            toastGo(msg);
        }

        @Override
        public void onAuthWxNeedBind(String wxData) {
            closeProgressDialog();
            BindAccountActivity.actionStart(mContext,wxData);
        }

        @Override
        public void onTenantChanged(String tenantName,TenantBean newTenant) {
            // The login dialog stays up while the tenant's method list is fetched; only in its
            // callback is MainActivity started, the dialog closed and this screen finished, so
            // back does not return to login.
            new AppPreCheckHandler().getMethodList(newTenant, (apps)->{
                MainActivity.actionStartSingle(LoginActivity.this, false,tenantName,apps);
                closeProgressDialog();
                finish();
            });


        }

        @Override
        public void onAuthUrlGet(String urlWithToken) {
            // The URL already carries its token and is handed to the page activity as it is.
            OpenIdPageActivity.actionStart(mContext,urlWithToken);
        }

        @Override
        public void onAuthUrlGetFailed(String msg) {
            toastGo("获取认证地址失败:"+msg);
        }

        @Override
        public void onAuthCrssgNeedBind() {
            BindAccountActivity.actionStart(mContext,"");
        }
    }

}
