/*
 * Shows a full-screen popup whose bottom sheet lists one row per type string ("album", "camera" or
 * "audio"), with a divider and a cancel row below and a dimming backdrop behind. show() opens the
 * popup and then expands the sheet. Tapping a row, the cancel row or the backdrop collapses the
 * sheet, and the collapse callback dismisses the popup. Before that collapse, a row tap calls the
 * matching listener method and records in mIsGoNext whether a known type was picked. Callers read
 * that flag through IsGoNext() and clear it with resetNextState().
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.generallibrary.utils.DifViewUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

import java.util.List;

public class ImgSelectorWindow extends PopupWindow {

    private Context mContext;
    private View mViewCancel, mViewPic, mViewRecord;
    private View mViewTakePhoto;
    /**
     * Set to true by ClickCmd only for a recognised tag, and false for cancel or an unknown tag.
     * It stays set until resetNextState(), so it survives the dismiss.
     */
    private boolean mIsGoNext = false;
    View content;
    private OnChannelSelectedListener mListener;
    private BottomSheetBehavior mBehavior;
    private View mBox, mBlackWall;
    private String mID, mType;
    public static final int action_cmd_reply = 11;

    public static final int action_cmd_copy = 12;
    public static final int action_cmd_report = 13;
    public static final int action_cmd_cancel = 14;

    public ImgSelectorWindow(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // With no popup background, the black wall view and its alpha give the only dimming.
        setBackgroundDrawable(null);
        setTouchable(true);
        setFocusable(true);
        // Full-screen size lets the backdrop cover everything outside the sheet and catch taps
        // there.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        content = LayoutInflater.from(mContext).inflate(R.layout.layout_img_sel_window, null);
        setContentView(content);
        mBox = content.findViewById(R.id.l_layout_box);
        mBlackWall = content.findViewById(R.id.view_black_wall);
        mBlackWall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
            }
        });
        // BottomSheetBehavior.from throws IllegalArgumentException unless mBox is a
        // CoordinatorLayout child whose params carry a BottomSheetBehavior.
        mBehavior = BottomSheetBehavior.from(mBox);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Collapsed is treated as closed, so every path that collapses the sheet ends the
                // popup: hideBottomSheet(), a backdrop tap, a row tap or a drag down.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dismiss();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // The offset runs from 0 when collapsed to 1 when expanded, so the backdrop fades
                // with the sheet. For example, a sheet halfway open gives alpha 0.5.
                mBlackWall.setAlpha(slideOffset);
            }
        });

        mViewCancel = content.findViewById(R.id.tv_cmd_cancel);
        // The cancel view has no tag, so ClickCmd takes its default branch: no listener call, and
        // the flag stays false.
        mViewCancel.setOnClickListener(new ClickCmd());
    }

    /**
     * Rebuilds the sheet from scratch, so repeated calls do not pile up rows. The order is one row
     * per type, then the divider, then the cancel view. An empty list leaves only the divider and
     * cancel, and a null list throws on size().
     */
    public void setTypes(List<String> types) {
        LinearLayout l_layout_box = content.findViewById(R.id.l_layout_box);
        l_layout_box.removeAllViews();

        int num = types.size();
        if (num > 0) {
        }
        for (String type : types) {
            View item = LayoutInflater.from(content.getContext()).inflate(R.layout.item_img_selecte_window_item, null);
            TextView tvItem = item.findViewById(R.id.tv_cmd_item);
            tvItem.setText(getItemText(type));
            // The tag carries the raw type string, which ClickCmd switches on.
            item.setTag(type);
            item.setOnClickListener(new ClickCmd());

            l_layout_box.addView(item);
        }

        l_layout_box.addView(getWidthDivider());
        l_layout_box.addView(mViewCancel);
    }

    /**
     * A full-width strip 5 dp tall that separates the choice rows from the cancel row.
     */
    private View getWidthDivider() {
        View view = new View(content.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DifViewUtils.dp2px(content.getContext(), 5));
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.parseColor("#F5F5F5"));
        return view;
    }

    /**
     * Gives the row labels: "album" means pick from album, "camera" means take a photo and "audio"
     * means record. Any other type gets a generic "select" label, and a null type throws.
     */
    private String getItemText(String type) {
        if (type.equals("album")) {
            return "从相册选择";
        } else if (type.equals("camera")) {
            return "拍照";
        } else if (type.equals("audio")) {
            return "录音";
        } else {
            return "选择";
        }
    }


    private class ClickCmd implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Object tagObj = v.getTag();
            // A missing or non-String tag becomes "", which falls to default. Switching on a null
            // String would throw instead.
            String tag = "";
            if (tagObj != null && tagObj instanceof String) {
                tag = (String) tagObj;
            }
            // Set before the listener runs, so a listener that reads IsGoNext() during its
            // callback already sees true.
            mIsGoNext = true;
            switch (tag) {
                case "album":
                    if (mListener != null)
                        mListener.onGalleryGo();
                    break;
                case "camera":
                    if (mListener != null)
                        mListener.onTakePhotoGo();
                    break;
                case "audio":
                    if (mListener != null)
                        mListener.onRecord();
                    break;
                default:
                    mIsGoNext = false;
            }

            // Runs for every click, so the popup closes through the collapse callback after the
            // listener returns.
            hideBottomSheet();
        }
    }

    /**
     * Tells a dismiss handler whether the popup closed because a choice was made or because it was
     * cancelled.
     */
    public boolean IsGoNext() {
        return mIsGoNext;
    }

    public void resetNextState() {
        mIsGoNext = false;
    }


    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);


    }

    /**
     * Shows the popup first and only then expands the sheet, because the behavior needs laid-out
     * views.
     */
    public void show() {
        showAtLocation(mBlackWall, Gravity.TOP, 0, 0);

        // Zero height means the layout has not run yet, so expansion is retried once after 100 ms.
        if (mBlackWall.getHeight() > 0) {
            showUp();
        } else {
            mBlackWall.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showUp();
                    Logger.i(1, "showUpDelay");
                }
            }, 100);
        }
    }

    private void hideWall() {
        dismiss();
    }


    private void showUp() {
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Collapsing triggers the state callback above, which dismisses the popup.
     */
    private void hideBottomSheet() {
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * With a null listener, row taps still set the flag and close the popup.
     */
    public void setOnChannelListener(OnChannelSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Its methods match the three recognised types: album, camera and audio.
     */
    public interface OnChannelSelectedListener {
        void onGalleryGo();

        void onTakePhotoGo();

        void onRecord();
    }
}
