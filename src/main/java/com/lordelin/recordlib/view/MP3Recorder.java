package com.lordelin.recordlib.view;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Records the microphone (16 kHz mono PCM from AudioRecord) on a worker thread and encodes it to
 * an MP3 file with jump3r (a Java port of LAME). Each 50 ms read adds its peak amplitude to the
 * wave list; a failure stops recording and sends message 22 to the error handler.
 */
public class MP3Recorder {
    public static final int WHAT_ERROR = 22;
    private static final int SAMPLE_RATE = 16000;
    private static final int READ_SIZE = SAMPLE_RATE / 20;
    private final File mFile;
    private List<Short> mDataList;
    private int mMaxSize;
    private Handler mErrorHandler;
    private Thread mThread;
    private volatile boolean mIsRecording;
    private volatile boolean mIsPause;

    public MP3Recorder(File file) {
        mFile = file;
    }

    /**
     * Amplitudes are appended to dataList, which keeps at most maxSize entries (the oldest go
     * first).
     */
    public void setDataList(List<Short> dataList, int maxSize) {
        mDataList = dataList;
        mMaxSize = maxSize;
    }

    public void setErrorHandler(Handler errorHandler) {
        mErrorHandler = errorHandler;
    }

    /**
     * Throws IOException when the output file cannot be opened; recording errors arrive later as
     * message 22.
     */
    public void start() throws IOException {
        if (mIsRecording) return;
        final FileOutputStream out = new FileOutputStream(mFile);
        int bufferSize = Math.max(READ_SIZE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mIsRecording = true;
        mThread = new Thread(() -> record(audioRecord, out), "MP3Recorder");
        mThread.start();
    }

    private void record(AudioRecord audioRecord, FileOutputStream out) {
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        short[] pcm = new short[READ_SIZE];
        byte[] pcmBytes = new byte[READ_SIZE * 2];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try {
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("no permission to record");
            }
            while (mIsRecording) {
                int read = audioRecord.read(pcm, 0, READ_SIZE);
                if (read < 0) throw new IOException("read error " + read);
                if (mIsPause || read == 0) continue;
                short peak = 0;
                for (int i = 0; i < read; i++) {
                    // 16-bit little-endian, as the encoder's source format says
                    pcmBytes[i * 2] = (byte) pcm[i];
                    pcmBytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
                    if (Math.abs(pcm[i]) > Math.abs(peak)) peak = pcm[i];
                }
                addAmplitude(peak);
                out.write(mp3, 0, encoder.encodeBuffer(pcmBytes, 0, read * 2, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (Exception e) {
            e.printStackTrace();
            mIsRecording = false;
            if (mErrorHandler != null) mErrorHandler.sendEmptyMessage(WHAT_ERROR);
        } finally {
            encoder.close();
            audioRecord.release();
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void addAmplitude(short peak) {
        if (mDataList == null) return;
        synchronized (mDataList) {
            mDataList.add(peak);
            while (mDataList.size() > mMaxSize) mDataList.remove(0);
        }
    }

    /**
     * Ends recording and waits until the MP3 file is complete.
     */
    public void stop() {
        mIsRecording = false;
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * While paused the microphone is read but nothing is encoded.
     */
    public void setPause(boolean isPause) {
        mIsPause = isPause;
    }
}
