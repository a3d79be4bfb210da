/*
 * Records one audio clip to an MP3 file while the user holds a record button, then offers to keep
 * or discard it. The button calls btn_StartRecord and btn_StopRecord, which start an MP3Recorder
 * and a live waveform and later swap in the finished waveform image with back and select actions.
 * Keeping the clip writes that image as a JPEG thumbnail and closes the fragment. mState carries
 * the outcome to onDestroy, which reports either the MP3 and thumbnail paths or a cancel to the
 * host activity's listener.
 */
package com.dravibex.iwop.Camera.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.fragment.AudioRecordFragmentListener;
import com.dravibex.iwop.hk_go.AppBaseV4Fragment;
import com.dravibex.iwop.utils.FileHandler;
import com.lordelin.recordlib.RecordButtonInterface;
import com.lordelin.recordlib.Utils;
import com.lordelin.recordlib.view.AudioPlayer;
import com.lordelin.recordlib.view.AudioWaveView;
import com.lordelin.recordlib.view.MP3Recorder;
import com.lordelin.recordlib.view.PressStartView;
import com.lordelin.recordlib.view.SendViewLittle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecordPressFragment extends AppBaseV4Fragment implements RecordButtonInterface {
    public static final String RECORD_MP3_PATH = "mp3_path";
    private PressStartView mRecorderBtn;
    private AudioWaveView audioWave;
    private String mMp3Path;
    private String mMp3FileName;
    private int maxTime;
    private RelativeLayout recorder_cancel;
    private ImageView iv_complebitmap;
    private RelativeLayout recordLayout;
    private SendViewLittle send;

    private MP3Recorder mRecorder;
    /**
     * Values for mState: onDestroy reports paths only for STATE_SAVED, and every other value,
     * including the initial -1, is reported as a cancel.
     */
    private final int STATE_PREPARE = 1;
    private final int STATE_RECORDING = 2;
    private final int STATE_SUCCESS = 3;
    private final int STATE_SAVED = 4;
    private final int STATE_CANCEL = 5;
    private final int STATE_ERROR = 6;
    private final String EXT_MP3 = ".mp3";
    private final String EXT_PNG = ".png";
    private int mState = -1;
    private AudioPlayer audioPlayer;
    private View menuView;
    private AudioRecordFragmentListener mListener;
    /**
     * Set from the arguments and passed unchanged in each listener call, so the host can match the
     * result to its request.
     */
    private String mCallbackId;

    /**
     * The id travels in the arguments bundle rather than a field, so initArguments can read it
     * again if the system recreates the fragment.
     */
    public static Fragment newInstance(String callbackId) {
        Fragment fragment = new AudioRecordPressFragment();
        Bundle bundle = new Bundle();
        bundle.putString("callbackId", callbackId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_audio_record_press;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when the host activity does not implement the listener interface.
        if (context instanceof AudioRecordFragmentListener) {
            this.mListener = (AudioRecordFragmentListener) context;
        }
    }

    @Override
    protected void onVisibilityChange(boolean visible) {
        Logger.i(1, "onVisibilityChange");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.i(1, "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.i(1, "onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.i(1, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because popping the fragment leads here, this is where every way of leaving reports its
        // outcome, including the background tap and the close button.
        if (mState == STATE_SAVED) {
            mListener.onAudioPathGet(mCallbackId, getMp3FilePath(),getThumbnailPath());
        } else {
            // Stops a recording still running and deletes its file.
            resolveError();
            mListener.onAudioCancel(mCallbackId,null);
        }
        Logger.i(1, "onDestroy");
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mCallbackId = getArguments().getString("callbackId");
        }
    }

    @Override
    protected void initVar(Context context) {
        mMp3Path = FileHandler.getTempPath();
        // 60 * 1000 = 60000, handed to the record button as its time limit.
        maxTime = 60 * 1000;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        mView.findViewById(R.id.f_layout_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        audioWave = mView.findViewById(R.id.audioWave);
        send = mView.findViewById(R.id.view_send);
        recordLayout = mView.findViewById(R.id.recording_layout);
        mRecorderBtn = mView.findViewById(R.id.recorder_mediastartview);
        mRecorderBtn.setOnRecordButtonListener(this);
        mRecorderBtn.setMaxTime(maxTime);
        recorder_cancel = mView.findViewById(R.id.btn_close);
        iv_complebitmap = mView.findViewById(R.id.iv_complebitmap);
        recorder_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Recording is not allowed to start before the views and button listener above are wired.
        mState = STATE_PREPARE;
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void handleMessage(Message msg) {
        // The recorder posts WHAT_ERROR through mHandler, given to it in resolveRecord, when it
        // cannot capture audio; the toast reports missing microphone permission.
        if (msg.what == MP3Recorder.WHAT_ERROR) {
            Toast.makeText(mView.getContext(), "没有麦克风权限", Toast.LENGTH_SHORT).show();
            resolveError();
        }
    }

    private String getThumbnailPath() {
        return FileHandler.getThumbnailFilePath(getMp3FilePath());
    }

    private String getMp3FilePath() {
        // With a temp path of "/tmp/a" and mMp3FileName "12345" this gives "/tmp/a/12345.mp3", the
        // same file resolveRecord hands to the recorder.
        return mMp3Path + File.separator + mMp3FileName + EXT_MP3;
    }

    private void resolveRecord() {
        // The millisecond timestamp gives each new take its own file name; later deletes rebuild
        // the path from this field.
        mMp3FileName = String.valueOf(System.currentTimeMillis());
        mRecorder = new MP3Recorder(new File(mMp3Path, mMp3FileName + EXT_MP3));
        // Screen width in pixels divided by the pixels in one dp, e.g. 1080 / 3 = 360, which sets
        // how many samples the waveform list keeps.
        int rate = (int) (Utils.getInstance().getWidthPixels(getActivity()) / Utils.getInstance().dp2px(getActivity(), 1));
        mRecorder.setDataList(audioWave.getRecList(), rate);
        mRecorder.setErrorHandler(mHandler);
        try {
            mRecorder.start();
            audioWave.startView();
            // The state changes only after both the recorder and the waveform have started, so a
            // failed start lands in STATE_ERROR instead.
            mState = STATE_RECORDING;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "录音出现异常", Toast.LENGTH_SHORT).show();
            resolveError();
        }
    }

    private void resolveError() {
        mState = STATE_ERROR;
        // The null check on mRecorder lets this run safely from onDestroy even if no recording was
        // ever started.
        if (mMp3Path != null) {
            File file = new File(mMp3Path, mMp3FileName + EXT_MP3);
            if (file.exists()) {
                file.delete();
            }
            if (mRecorder != null) {
                if (mRecorder.isRecording()) {
                    mRecorder.stop();
                    audioWave.stopView();
                }
            }
        }
    }

    private void resolveStopRecord() {
        if (mRecorder != null) {
            if (mRecorder.isRecording()) {
                // Pause is cleared before stop; a recorder that is no longer recording is left
                // alone, so a second stop call has no effect.
                mRecorder.setPause(false);
                mRecorder.stop();
                audioWave.stopView();
                recordLayout.setVisibility(View.INVISIBLE);
                iv_complebitmap.setVisibility(View.VISIBLE);
                iv_complebitmap.setImageBitmap(audioWave.getmCompleBitmap());
                // The keep and discard actions are wired only after a take ends, so they always
                // act on a finished file.
                send.backLayout.setOnClickListener(backClick);
                send.selectLayout.setOnClickListener(selectClick);
                send.startAnim();
                mState = STATE_SUCCESS;
            }
        }
    }

    private View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancelVideo();
        }
    };
    private View.OnClickListener selectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            useAudio();
        }
    };

    /**
     * Deletes the take and shows the record controls again, but leaves mState at STATE_SUCCESS, so
     * leaving now reports a cancel. The next press picks a new file name.
     */
    public void cancelVideo() {
        send.stopAnim();
        File file = new File(mMp3Path, mMp3FileName + EXT_MP3);
        if (file.exists()) {
            file.delete();
        }
        recordLayout.setVisibility(View.VISIBLE);
        iv_complebitmap.setVisibility(View.GONE);
    }

    public void useAudio() {
        // The thumbnail path is derived from the MP3 path, so it must be read while mMp3FileName
        // still names this take.
        String thumbPath = getThumbnailPath();
        File file = new File(thumbPath);
        if (!file.exists()) {
            FileHandler.createFile2(file);
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Bitmap newBitmap = audioWave.getmCompleBitmap();
            // With no waveform image the clip still counts as kept; no image is written to the
            // thumbnail path.
            if (newBitmap == null) {
                mState = STATE_SAVED;
                finish();
                return;
            }
            // Compressed to JPEG at quality 70 in memory first, then written to the thumbnail file
            // in one go.
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
            FileOutputStream fos = new FileOutputStream(thumbPath);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            mState = STATE_SAVED;
        } catch (IOException exception) {
            exception.printStackTrace();
            // A failed thumbnail write turns the keep into a cancel: onDestroy will then delete
            // the MP3 file.
            mState = STATE_ERROR;
        }
        finish();
    }

    private void finish() {
        // getFragmentManager can return null once the fragment is detached, in which case nothing
        // is popped.
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Reports a path straight to the listener with an empty thumbnail, outside the onDestroy flow.
     */
    public void callbackAudioPath(String path, String thumbnailPath) {
        if (mListener != null) {
            mListener.onAudioPathGet(mCallbackId, path, "");
        }
    }

    @Override
    public void btn_StartRecord() {
        resolveRecord();
    }

    @Override
    public void btn_StopRecord() {
        resolveStopRecord();
    }

    @Override
    public void btn_Zoom(boolean canZoom) {

    }
}
