/*
 * Drives a verification-code TextView through a countdown. startCountdown() disables the view and
 * shows the remaining seconds, then a WeakHandler message repeats every second and lowers the
 * count. Once the count is used up, the view is enabled again in the accent colour and shows its
 * request text. recycle() drops pending messages and nulls the handler and the view, so the other
 * methods cannot be used after it.
 */
package com.dravibex.iwop.handler;

import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.generallibrary.utils.Logger;
import com.generallibrary.utils.WeakHandler;
import com.dravibex.iwop.R;

public class VerificationBtnHandler implements WeakHandler.IHandler {

    private static final int MSG_SET_VIEW_ENABLE_FALSE = 21;
	private static final int MSG_SET_VIEW_ENABLE = 20;
	private static final int MSG_UPDATE_COUNT_DOWN = 11;
    public static final int DEFAULT_COUNT = 60;

    private TextView mTargetView;
	private int mDefaultColor;
	private int mAccentColor;

    private int mCount;

    private WeakHandler mHandler = new WeakHandler(this);

    public static VerificationBtnHandler create(TextView targetView){
        return new VerificationBtnHandler(targetView);
    }

    private VerificationBtnHandler(TextView targetView){
        this.mTargetView = targetView;
        init();
    }

    private void init() {
        // The colour is captured before any change, so setEnable(false) later restores the view's
        // original text colour.
        mDefaultColor = mTargetView.getCurrentTextColor();
        mAccentColor = ContextCompat.getColor(mTargetView.getContext(), R.color.colorAccent);
        setEnable(false);
    }

    public void startCountdown(int count){
        Logger.i(1, "startCount!");
        // Zero selects the 60-second default; any other value, negative included, is used as
        // given.
        if(count == 0){
            mCount = DEFAULT_COUNT;
        }else{
            mCount = count;
        }
        setEnable(false);
        mTargetView.setText(mCount + "s后重新获取");
        // Pending ticks are removed first, so a restart never leaves two one-second chains
        // running.
        mHandler.removeMessages(MSG_UPDATE_COUNT_DOWN);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT_DOWN,1000);
    }

    public void startCountdown(){
        startCountdown(0);
    }

    public boolean isCounting(){
        // Stays false until a countdown starts, since the count begins at zero.
        return mCount > 0;
    }

    public void recycle(){
        mCount = 0;
        if (mHandler != null) {
            // pending countdown messages would touch the released view
            mHandler.removeMessages(MSG_UPDATE_COUNT_DOWN);
            mHandler.removeMessages(MSG_SET_VIEW_ENABLE);
            mHandler.removeMessages(MSG_SET_VIEW_ENABLE_FALSE);
        }
        mHandler = null;
        mTargetView = null;
    }

    public void setEnable(boolean enable){
		Logger.i(1, "setEnable:" + enable);
		if(enable){
			mTargetView.setTextColor(mAccentColor);
		}else {
			mTargetView.setTextColor(mDefaultColor);
		}
        mTargetView.setEnabled(enable);
    }

    @Override
    public void handleMessage(Message msg) {
		switch (msg.what){
			case MSG_UPDATE_COUNT_DOWN:
                // The count is checked before it is lowered: starting at 3, the view shows 3, 2, 1
                // and 0, and the tick after 0 queues the enable message.
                if(mCount <= 0){
                    mHandler.sendEmptyMessage(MSG_SET_VIEW_ENABLE);
                }
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT_DOWN,1000);
                mCount--;
                String text = mCount + "s后重新获取";
                mTargetView.setText(text);
				break;
            case MSG_SET_VIEW_ENABLE:
                setEnable(true);
                mTargetView.setText("获取验证码");
                // Cancels the tick that was queued in the same pass, which ends the chain.
                mHandler.removeMessages(MSG_UPDATE_COUNT_DOWN);
                break;
            case MSG_SET_VIEW_ENABLE_FALSE:
                setEnable(false);
                break;

		}
    }
}
