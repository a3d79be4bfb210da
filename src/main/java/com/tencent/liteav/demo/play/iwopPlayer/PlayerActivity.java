/*
 * Plays a media URL passed in by intent, using a SuperPlayerExtView from the activity_player
 * layout. actionStart packs the URL and title as extras, and onCreate reads them back. onCreate
 * then derives a cover image for local mp3 files and a fallback title from the URL, and starts
 * playback. The lifecycle callbacks forward resume, pause and destroy to the same view, and the
 * back key first leaves fullscreen before closing.
 */
package com.tencent.liteav.demo.play.iwopPlayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.liteav.demo.play.R;
import com.tencent.liteav.demo.play.SuperPlayerExtView;
import com.tencent.liteav.demo.play.SuperPlayerGlobalConfig;
import com.tencent.liteav.demo.play.SuperPlayerModel;

import java.io.File;

public class PlayerActivity extends AppCompatActivity {
    private static final String TAG = "player";
    private SuperPlayerExtView mPlayerView;


    /**
     * The extra keys "url" and "title" must match the ones onCreate reads; a missing title is
     * tolerated, but a missing URL is not.
     */
    public static void actionStart(Context context, String videoUrl,String videoTitle) {
        Intent intent = new Intent(context, PlayerActivity.class);
        intent.putExtra("url", videoUrl);
        intent.putExtra("title", videoTitle);
        context.startActivity(intent);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The view is only assigned in onCreate, so these lifecycle forwards guard against it
        // still being null.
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
        if (mPlayerView != null) {
            mPlayerView.release();
            mPlayerView.resetPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // 全屏时返回窗口模式
        if (mPlayerView.getPlayMode() == SuperPlayerExtView.PLAYMODE_FULLSCREEN) {
            mPlayerView.requestPlayMode(SuperPlayerExtView.PLAYMODE_WINDOW);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The URL extra is dereferenced right away, so it must be present or onCreate throws a
        // NullPointerException.
        final String url = getIntent().getStringExtra("url");
        String placeholderImage = null;

        // 判断是本地 mp3，获取其对应封面
        if ((url.startsWith("file:") || url.startsWith(getFilesDir().getAbsolutePath())) && url.contains(".mp3")) {
            // The cover sits in a "__thumb" folder beside the file and shares its base name, e.g.
            // "file:/data/m/song.mp3" gives fileName "song" and cover
            // "file:/data/m/__thumb/song.jpg".
            String fileName = url.substring(url.lastIndexOf(File.separator) + 1, url.lastIndexOf("."));
            placeholderImage = url.substring(0, url.lastIndexOf(File.separator)) + File.separator + "__thumb" + File.separator + fileName + ".jpg";
            Log.i(TAG, "---coverUrl" + placeholderImage);
        }

        String name = getIntent().getStringExtra("title");
        if(TextUtils.isEmpty(name)){
            name =url.substring(url.lastIndexOf("/")+ 1,url.length());
            if(name.contains("?")){
                name =name.substring(0,name.indexOf("?"));
            }
        }
        mPlayerView = findViewById(R.id.view_player);


        // 绑定监听器
        mPlayerView.setPlayerViewCallback(new SuperPlayerExtView.PlayerViewCallback() {
            @Override
            public void hideViews() {
                Log.i(TAG, "hideViews");
            }

            @Override
            public void showViews() {
                Log.i(TAG, "showViews");
            }

            @Override
            public void onQuit(int playerMode) {
                Log.i(TAG, "playMode:" + playerMode);
                // Only a quit in window mode finishes the activity; other modes only log.
                if (playerMode == SuperPlayerExtView.PLAYMODE_WINDOW) {
                    // 退出关闭 Activity
                    PlayerActivity.this.finish();
                }
            }


        });

        SuperPlayerModel model = new SuperPlayerModel();
        model.placeholderImage = placeholderImage;
        SuperPlayerGlobalConfig globalConfig = SuperPlayerGlobalConfig.getInstance();
        // This changes a shared singleton, so the float window stays disabled for any other code
        // reading the same instance.
        globalConfig.enableFloatWindow = false;
        model.title = name;
        model.videoURL = url;

        // 开始播放
        mPlayerView.playWithMode(model);

    }

}
