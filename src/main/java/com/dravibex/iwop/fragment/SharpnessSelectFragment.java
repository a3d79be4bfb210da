/*
 * Shows a single-choice dialog of the three levels with the current one checked. A tap stores the
 * chosen level, hands it to the host and closes the dialog.
 */
package com.dravibex.iwop.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Picks the stream level of a video box: 1 high (MAIN_HIGH_STREAM), 2 standard
 * (SUB_STANDARD_STREAM), 3 smooth (SUB_STREAM). The choice goes to the host activity, which
 * implements OnSharpnessFragmentCallback.
 */
public class SharpnessSelectFragment extends DialogFragment {

    private static final String[] LEVELS = {"高清", "标清", "流畅"};
    /**
     * The level is 1-based, and the default 3 checks the last item. onCreateDialog reads it when
     * the dialog is built, so setSdLevel must be called before show.
     */
    private int mSdLevel = 3;
    private OnSharpnessFragmentCallback mCallback;

    public void setSdLevel(int sdLevel) {
        mSdLevel = sdLevel;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the callback leaves mCallback null, so picks then only
        // close the dialog.
        if (context instanceof OnSharpnessFragmentCallback) {
            mCallback = (OnSharpnessFragmentCallback) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("清晰度")
                .setSingleChoiceItems(LEVELS, mSdLevel - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the index back into a level: tapping index 0 gives level 1.
                        mSdLevel = which + 1;
                        if (mCallback != null) {
                            mCallback.onSharpnessSelected(mSdLevel);
                        }
                        dismiss();
                    }
                })
                .create();
    }

    public interface OnSharpnessFragmentCallback {
        void onSharpnessSelected(int sharpness);
    }
}
