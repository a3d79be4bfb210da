/*
 * Plays one fixed sample video in the SuperPlayerExtView from the layout. initView binds the view,
 * registers callbacks that only log, turns off the float window in the global player config, and
 * starts playback with a SuperPlayerModel. The lifecycle overrides forward resume and pause to the
 * player view. On destroy it releases and resets the player view, and also stops mVodPlayer and
 * destroys mTxVideoView when those are non-null.
 */
package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.tencent.liteav.demo.play.SuperPlayerExtView;
import com.tencent.liteav.demo.play.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.play.SuperPlayerModel;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class AvPlayerActivity extends AppBaseActivity {

    private static final String TAG = "AVPlayerActivity";
    public static void actionStart(Context context) {
        Intent intent = new Intent(context, AvPlayerActivity.class);
        context.startActivity(intent);
    }

    private TXVodPlayer mVodPlayer;
    private TXCloudVideoView mTxVideoView;
    private SuperPlayerExtView mPlayerView;

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards only when the player view has been bound, so playback resumes together with the
        // screen.
        if (mPlayerView != null) {
            mPlayerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null) {
            mPlayerView.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is released and then reset, after which the other player objects are shut down
        // if present.
        if (mPlayerView != null) {
            mPlayerView.release();
            mPlayerView.resetPlayer();
        }
        if (mVodPlayer != null) {
            mVodPlayer.stopPlay(true);
        }
        if (null != mTxVideoView) {
            mTxVideoView.onDestroy();
        }
    }

    @Override
    protected void initVar() {

    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_av_player);

        mPlayerView = findViewById(R.id.view_player);
        // Every callback only logs at level 1; quitting from the player, for instance, does not
        // close this activity.
        mPlayerView.setPlayerViewCallback(new SuperPlayerExtView.PlayerViewCallback() {

            @Override
            public void hideViews() {
                Logger.i(1, "hideViews");
            }

            @Override
            public void showViews() {
                Logger.i(1, "showViews");
            }

            @Override
            public void onQuit(int playMode) {
                Logger.i(1, "playMode:" + playMode);
            }
        });

        SuperPlayerModel model = new SuperPlayerModel();
        // This flag lives on the shared singleton, so it affects every player that reads the
        // global config. It is set before playWithMode so this playback starts without a float
        // window.
        SuperPlayerGlobalConfig.getInstance()
                .enableFloatWindow = false;
        model.title = "测试视频";
        model.videoURL = "http://media.example/app/" +
                "sample/a789267152f7034d8ea9e8c9b1b4e2e2.mp4";
        // Starts playback of the model's URL with its title.
        mPlayerView.playWithMode(model);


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
}
