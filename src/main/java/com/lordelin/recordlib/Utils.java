/*
 * Provides one shared instance of display and waveform helpers: screen size by orientation, dp and
 * px conversion, and turning a media file's audio into a waveform image. decodeLoop pulls the
 * file's audio track through MediaExtractor and MediaCodec, reads each decoded chunk as 16-bit
 * values, keeps the largest of every 300, and passes the list to clip_drawWave. clip_drawWave
 * scales that list into a 200 dp square, draws mirrored vertical lines over a grey background and
 * writes the result beside the source file. createVideoFirstImage builds a cover image from a
 * video's first frame with a drawable icon centered on it.
 */
package com.lordelin.recordlib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Utils {

    private static Utils mInstance = null;

    /**
     * Created lazily on first use; the null check is repeated inside the lock so two threads
     * racing here create only one instance.
     */
    public static Utils getInstance() {
        if (mInstance == null) {
            synchronized (Utils.class) {
                if (mInstance == null) {
                    mInstance = new Utils();
                }
            }
        }
        return mInstance;
    }

    private Utils() {

    }

    /**
     * 获取当前的屏幕宽度
     */
    public int getWidthPixels(Context context) {
        // Returns the width the screen has in portrait: in landscape that is the display's height.
        // Any orientation other than the two checked gives 0.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Configuration cf = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = cf.orientation; //获取屏幕方向
        if (ori == cf.ORIENTATION_LANDSCAPE) {
            return displayMetrics.heightPixels;
        } else if (ori == cf.ORIENTATION_PORTRAIT) {
            return displayMetrics.widthPixels;
        }
        return 0;
    }

    /**
     * 获取当前屏幕的高度
     */
    public int getHeightPixels(Context context) {
        // Mirror of getWidthPixels: the portrait height, taken from widthPixels in landscape, or 0
        // for any other orientation.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Configuration cf = context.getResources().getConfiguration(); //获取设置的配置信息
        int ori = cf.orientation; //获取屏幕方向
        if (ori == cf.ORIENTATION_LANDSCAPE) {
            return displayMetrics.widthPixels;
        } else if (ori == cf.ORIENTATION_PORTRAIT) {
            return displayMetrics.heightPixels;
        }
        return 0;
    }

    /**
     * 根据手机的分辨率从 dp(像素) 的单位 转成为 px(像素)
     */
    public int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to nearest, e.g. 1 dp at density 2.75 gives 3.25, so 3
        // px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public int px2dp(Context context, float pxValue) {
        // Rounds the same way, e.g. 100 px at density 2.75 gives 36.36 + 0.5, so 36 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }



    /**
     * Shifts the value 1 right by 8 bits, which is 0 in Java on any hardware, so this returns
     * false and decodeLoop reads chunks as little-endian.
     */
    private boolean isBigEnd() {
        boolean bRet = false;
        short i = 1;
        bRet = (i >> 8) == 1;
        return bRet;
    }

    /**
     * Builds items 16-bit values from byte pairs, first byte high: bytes 0x01, 0x02 give 258. data
     * must hold at least 2 * items bytes.
     */
    private short[] byteArray2ShortArrayBig(byte[] data, int items) {
        short[] retVal = new short[items];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = (short) ((data[i * 2] & 0xff) << 8 | (data[i * 2 + 1] & 0xff));
        return retVal;
    }

    /**
     * Same pairing with the first byte low: bytes 0x01, 0x02 give 513.
     */
    private short[] byteArray2ShortArrayLittle(byte[] data, int items) {
        short[] retVal = new short[items];
        for (int i = 0; i < retVal.length; i++)
            retVal[i] = (short) ((data[i * 2] & 0xff) | (data[i * 2 + 1] & 0xff) << 8);
        return retVal;
    }


    /**
     * Appends one value per full block of 300 samples: the block's largest positive sample, or 0
     * when none is positive. A trailing part under 300 is dropped, e.g. readSize 1024 gives three
     * values and ignores 124 samples.
     */
    private void sendData(ArrayList<Short> dataList, short[] shorts, int readSize) {
        if (dataList != null) {
            short max = 0;
            short min = 1000;
            short forMax = 0;
            int length = readSize / 300;
            short k = 0;
            for (short i = 0; i < length; i++) {
                max = 0;
                forMax = 0;
                min = 1000;
                for (short j = k; j < k + 300; j++) {
                    if (shorts[j] > max) {
                        max = shorts[j];
                        forMax = max;
                    } else if (shorts[j] < min) {
                        min = shorts[j];
                    }
                }
                //每300个数据取最大值
                dataList.add(forMax);

                k += 300;
            }
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void decodeLoop(Context context, String videoPath) {
        ArrayList<Short> dataList = new ArrayList<Short>();
        MediaCodec mMediaCodec = null;
        ByteBuffer[] mInputBuffers;
        ByteBuffer[] mOutputBuffers;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(videoPath);
        } catch (Exception e) {
        }

        // The first audio track is decoded (a video's first track is usually its video); a file
        // without one is logged and left.
        int track = 0;
        for (int i = mediaExtractor.getTrackCount() - 1; i >= 0; i--) {
            if (mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) track = i;
        }
        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(track);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);    //媒体类型

        if (!mime.startsWith("audio/")) {
            Log.e("MP3RadioStreamPlayer", "不是音频文件!");
            mediaExtractor.release();
            return;
        }

        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        try {
            mMediaCodec = MediaCodec.createDecoderByType(mime);
            mMediaCodec.configure(mediaFormat, null, null, 0);
            mMediaCodec.start();
            // 获取MediaCodec所需要输入数据的Buffer容器数组，注意，这里队列长度被限制了，每一个Index标记是可以重复使用的
            mInputBuffers = mMediaCodec.getInputBuffers();
            // 获取MediaCodec所输出数据的Buffer容器数组
            mOutputBuffers = mMediaCodec.getOutputBuffers();
            int currentSampleRage = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            //并且选择并使用上面找到的音轨
            mediaExtractor.selectTrack(track);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            int noOutputCounter = 0;
            // The loop ends at end of output or after 50 passes in a row without decoded data;
            // each pass waits up to 10 ms for an input buffer and for an output buffer.
            int noOutputCounterLimit = 50;
            // One line per dp of the 200 dp image.
            int lenghSize = dp2px(context,200) / dp2px(context,1);
            while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit) {
                noOutputCounter++;
                if (!sawInputEOS) {
                    int inputBufIndex = mMediaCodec.dequeueInputBuffer(10000);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = mInputBuffers[inputBufIndex];
                        int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);       // 从MediaExtractor中读取到的帧数据存储到MediaCodec用于解码的dstBuf中
                        long presentationTimeUs = 0;              //当前帧正在播放的时间
                        // A negative size marks the end of the track: an empty buffer flagged
                        // END_OF_STREAM is queued and the extractor is no longer advanced.
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = mediaExtractor.getSampleTime();     // 获取到nextBuf中帧对应的时间
                        }
                        mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!sawInputEOS) mediaExtractor.advance();   // MediaExtractor移动到下一取样处
                    }
                }

                //等待接收数据
                int res = mMediaCodec.dequeueOutputBuffer(info, 10000);
                if (res >= 0) {
                    if (info.size > 0) {
                        // Only output carrying data resets the idle counter, so empty buffers
                        // still count toward the limit of 50.
                        noOutputCounter = 0;
                    }

                    //保存解码后的数据
                    int outputBufIndex = res;
                    ByteBuffer buf = mOutputBuffers[outputBufIndex];
                    final byte[] chunk = new byte[info.size];
                    // The whole decoded chunk is copied out before releaseOutputBuffer hands the
                    // buffer back to the codec.
                    buf.get(chunk); // Read the buffer all at once
                    buf.clear(); // 标记这Buffer已经处理完了，填满下一个取样数据
                    if (chunk.length > 0) {
                        short[] music;
                        if (isBigEnd()) {//结合自己的项目进行是否转化
                            music = byteArray2ShortArrayBig(chunk, chunk.length / 2);
                        } else {
                            music = byteArray2ShortArrayLittle(chunk, chunk.length / 2);
                        }

                        sendData(dataList, music, music.length);
                        //数据超过绘制宽度时直接绘制并结束
                        if(dataList.size()>lenghSize){
                            dataList.remove(0);
                            clip_drawWave(context,dataList,videoPath);
                            return;
                        }
                    }
                    //释放输出缓冲区
                    mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
                    // At end of stream everything collected is drawn, even when fewer values than
                    // the cap were gathered.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                        clip_drawWave(context,dataList,videoPath);
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // After this signal the indices from dequeueOutputBuffer refer to a new array,
                    // so the cached one is fetched again.
                    mOutputBuffers = mMediaCodec.getOutputBuffers();
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = mMediaCodec.getOutputFormat();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mMediaCodec != null) {
                mMediaCodec.release();
            }
            mediaExtractor.release();
        }

    }

    /**
     * 处理背景图片
     */
    public void clip_drawWave(Context context,ArrayList<Short> dataList,String path){
        // The lines are drawn on a transparent bitmap first, then a second bitmap is filled grey
        // and the lines are drawn over it; only the second is saved.
        Canvas mCanvas = new Canvas();
        Canvas mLineCanvas = new Canvas();
        int mWidthSpecSize = dp2px(context,200);
        int mHeightSpecSize = dp2px(context,200);
        // Lines grow up and down from this middle row, e.g. row 300 in a 600 px image at density
        // 3.
        int mBaseLine = mHeightSpecSize / 2;
        //背景的线条图
        Bitmap mSondBitmap = Bitmap.createBitmap(mWidthSpecSize, mHeightSpecSize, Bitmap
                .Config.ARGB_8888);
        //背景图
        Bitmap mCompleBitmap = Bitmap.createBitmap(mWidthSpecSize, mHeightSpecSize, Bitmap
                .Config.ARGB_8888);
        mLineCanvas.setBitmap(mSondBitmap);
        mCanvas.setBitmap(mCompleBitmap);
        Paint mPaint = new Paint();
        mPaint.setColor(Color.parseColor("#FADE2E22"));


        ArrayList<Short> list = dataList;
        int mOffset=1;
        int mScale = 1;

        //offset 两个点之间的偏移量,所有的点都在一个视觉焦点上,所以沿着Y轴对称
         mOffset = dp2px(context,1);
         mScale = resolveToWaveData(list, mBaseLine);
        mLineCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        //基准线
        mLineCanvas.drawLine(0, mBaseLine, mWidthSpecSize, mBaseLine, mPaint);
        int sondDateSize = dataList.size();
        //绘制每一根线
        for (int n = 0,m=0;n < sondDateSize; n++,m+=mOffset) {
            Short sond = list.get(n);
            // A null entry leaves its column empty while m still advances.
            if(sond == null){
                continue;
            }
            short top = (short) (mBaseLine - (sond / mScale));
            short buttom = (short) (mBaseLine + (sond / mScale));

            mLineCanvas.drawLine(m, mBaseLine, m,top, mPaint);
            mLineCanvas.drawLine(m, buttom, m, mBaseLine, mPaint);
        }
        mCanvas.drawColor(Color.parseColor("#FFD7D7D7"));
        mCanvas.drawBitmap(mSondBitmap,0 , 0, mPaint);

        // The composite is compressed as JPEG at quality 100 and stored at the source path with
        // -thumb.png appended; a write failure is only logged.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //创建一个位图输出流
        mCompleBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //把位图输出流写到字节数组中
        String fileName = path+ "-thumb.png";
        try {
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 计算波形图的数据
     */
    private int resolveToWaveData( ArrayList<Short> list, int mBaseLine) {
        // Integer divisor that fits the tallest positive value into the half height, raised only
        // when the quotient exceeds 1. E.g. max 32767 over baseline 300 gives 109, so lines reach
        // at most 300 px; a maximum below twice the baseline keeps scale 1.
        int mScale = 1;
        short mMaxValue = 0;
        for (int i = 0; i < list.size(); i++) {
            Short sond = list.get(i);
            if(sond == null || sond <= 0){
                continue;
            }
            mMaxValue = sond>mMaxValue?sond:mMaxValue;
        }
        int curScale = mMaxValue / mBaseLine;
        if (curScale > mScale) {
            mScale = curScale==0?1:curScale ;
        }
        return mScale;
    }


    public void createVideoFirstImage(Context context,String videoPath,File filemp4) throws  Exception{



        // Canvas can draw only on a mutable bitmap, so the first-frame bitmap must be one; every
        // failure in this method propagates to the caller.
        Bitmap bitmap = RecordVideoUtils.getVideoFristImage(videoPath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Canvas canvas=new Canvas(bitmap);

        Bitmap mIconBmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.__record_video);
        int width = mIconBmp.getWidth();
        int height = mIconBmp.getHeight();
        Paint paint=new Paint();
        // The icon is centered: a 640 x 480 frame with a 96 x 96 icon puts its top-left corner at
        // (272, 192).
        canvas.drawBitmap(mIconBmp, (bitmap.getWidth() - width)/2, (bitmap.getHeight() - height)/2, paint);
        //创建一个位图输出流

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //把位图输出流写到字节数组中
        FileOutputStream fos = new FileOutputStream(filemp4);
        fos.write(baos.toByteArray());
        fos.close();
        //步骤二：创建一个通用的多媒体扫描器
        Intent intent2 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        //步骤三：设置要扫描的文件路径
        Uri uri =Uri.fromFile(filemp4);
        intent2.setData(uri);
        //步骤四：发送广播
        context.sendBroadcast(intent2);

    }
}
