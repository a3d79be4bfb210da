/*
 * Shows the upload queue's three counts (waiting, uploaded, terminated), a start/pause button and
 * two auto-upload switches, all backed by the UploadTaskContainer singleton. initVar reads the
 * counts that initView then writes into the text views, and later changes arrive as EventBus
 * events while the activity is between onStart and onStop. The button only asks the container to
 * start or pause; its label changes when a state event comes back. Switch changes go both to the
 * container and to the saved user setting through one shared UserSetting object. loadData runs a
 * login handshake behind a progress dialog that either handshake callback closes.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.EventTaskCountChange;
import com.dravibex.iwop.general.EventTaskStateChange;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.general.UserSetting;
import com.dravibex.iwop.handler.UploadTaskContainer;
import com.dravibex.iwop.utils.NetworkUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadActivity extends AppBaseActivity {

    private SwitchCompat        mSwitchAuto;
    private SwitchCompat        mSwitch3G;
    private TextView            mTvToUp;
    private TextView            mTvUploaded;
    private TextView            mTvEndup;
    private View                mBtnStartPause;


    /**
     * Setting object from UserManager, edited in place by both switch listeners and passed back
     * whole to updateSetting, so each save carries the latest value of both flags.
     */
    private UserSetting mTempSetting;
    /**
     * Three counts from getTaskCount(true): index 0 is waiting to upload, 1 uploaded, 2
     * terminated, matching the three text views.
     */
    private int[] mTaskCount;

    /**
     * 跳转入口函数
     */
    public static void actionStart(Context context){
        Intent intent = new Intent(context, UploadActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Only logs the launchParam extra; the screen's views and counts are not refreshed by a
        // new intent.
        Logger.i(1, "intent:" + intent.getStringExtra("launchParam"));
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Registering here and unregistering in onStop keeps the subscriber registered at most
        // once, and only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Copies the counts carried by the event straight into the views on the main thread, without
     * updating mTaskCount.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventTaskCountChange event) {
        mTvToUp.setText(String.valueOf(event.mToUpCount));
        mTvUploaded.setText(String.valueOf(event.mUploadedCount));
        mTvEndup.setText(String.valueOf(event.mTerminatedCount));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventTaskStateChange event) {
        Logger.i(1, "event!" + event.state);
        // State 1 shows the start label, state 0 the pause label, and state 3 re-reads the counts
        // from the container; any other state is only logged.
        if( event.state == 1) {
            if (mBtnStartPause != null) ((TextView) mBtnStartPause).setText("开始上传");
        }else if ( event.state == 0) {
            if (mBtnStartPause != null) ((TextView) mBtnStartPause).setText("暂停上传");
        }else if( event.state == 3 ){
            Logger.i(1, "countChange!");
            updateTaskCount();
        }
    }

    @Override
    protected void initVar() {
        // Must run before initView, which indexes this array right away.
        mTaskCount = UploadTaskContainer.getInstance().getTaskCount(true);

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_upload);

        initTitleSecondary("数据上传");

        mSwitchAuto = findViewById(R.id.switch_is_auto);
        mSwitch3G = findViewById(R.id.switch_is_3G);
        mTvToUp = findViewById(R.id.tv_to_up_count);
        mTvToUp.setText(String.valueOf(mTaskCount[0]));
        mTvUploaded = findViewById(R.id.tv_has_up_count);
        mTvUploaded.setText(String.valueOf(mTaskCount[1]));
        mTvEndup = findViewById(R.id.tv_end_up_count);
        mTvEndup.setText(String.valueOf(mTaskCount[2]));

        mBtnStartPause = findViewById(R.id.btn_start_or_pause_update);
        // The label follows the container's current running state, so the button is right even
        // when the screen opens during an upload.
        boolean isRunning = UploadTaskContainer.getInstance().isRunning();
        if( isRunning ) ((TextView) mBtnStartPause).setText("暂停上传");
        else ((TextView) mBtnStartPause).setText("开始上传");
        mBtnStartPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the click only shows a toast and the container is left
                // unchanged.
                if (!NetworkUtils.isNetworkConnected(mContext)) {
                    toastGo("检测到未连接网络,请联网后重试");
                    return;
                }
                UploadTaskContainer.getInstance().startOrPause();
            }
        });

        mTempSetting = UserManager.getInstance().getSetting();

        // Checked states are set before the listeners below are attached, so loading them does not
        // trigger a save.
        mSwitchAuto.setChecked( mTempSetting.isAutoUpload );
        mSwitch3G.setChecked( mTempSetting.isUploadOn3G );

        // The mobile-data switch is hidden while auto upload is off; the auto listener below shows
        // or hides it the same way on each change.
        if( !mSwitchAuto.isChecked() )
            mSwitch3G.setVisibility(View.GONE);

        mSwitchAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSwitch3G.setVisibility( isChecked ? View.VISIBLE:View.GONE );
                mTempSetting.isAutoUpload = isChecked;
                UploadTaskContainer.getInstance().setIsAuto(isChecked);
                UserManager.getInstance().updateSetting(mTempSetting);
            }
        });

        mSwitch3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTempSetting.isUploadOn3G = isChecked;
                UploadTaskContainer.getInstance().setIsUpOn3G(isChecked);
                UserManager.getInstance().updateSetting(mTempSetting);
            }
        });
    }

    /**
     * Pulls fresh counts from the container on a state-3 event; counts {4, 10, 1} show 4 waiting,
     * 10 uploaded and 1 terminated.
     */
    private void updateTaskCount(){
        mTaskCount = UploadTaskContainer.getInstance().getTaskCount( true );

        mTvToUp.setText(String.valueOf(mTaskCount[0]));
        mTvUploaded.setText(String.valueOf(mTaskCount[1]));
        mTvEndup.setText(String.valueOf(mTaskCount[2]));
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData(){
        // The dialog opened here is closed by onHandShakeSuccess or onHandShakeFailure, whichever
        // the handshake reports.
        showProgressDialog();
        handShakeWithLogin();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    protected void onHandShakeSuccess(){
        super.onHandShakeSuccess();
        closeProgressDialog();
    }

    @Override
    protected void onHandShakeFailure(boolean isOffLine, boolean isNeedLogin){
        super.onHandShakeFailure(isOffLine, isNeedLogin);
        closeProgressDialog();
    }

}
