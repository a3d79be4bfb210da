/*
 * Static helpers that attach a full-window SliderLayout to an activity's decor view and switch its
 * color style. setUp has to run first, because updateConfig finds the layer by R.id.id_view_slider
 * and does nothing when none is found. setWhite stores the chosen preset and then pushes it into
 * the live layer.
 */
package com.dravibex.iwop.widget.slide;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dravibex.iwop.R;

public class SliderContainer {
    /**
     * Each call adds another layer to the decor view.
     */
    public static void setUp(Activity activity, OnSlideBackListener l) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        SliderLayout panel = new SliderLayout(activity,decor);
        // The layer covers the whole window. Clipping is turned off so the drawn curve is not cut.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panel.setClipChildren(false);
        panel.setClipToOutline(false);
        panel.setLayoutParams(lp);
        panel.setId(R.id.id_view_slider);
        decor.addView(panel);

        panel.setOnSlideBackListener(new SliderLayout.OnPanelSlideListener() {
            @Override
            public void onSlideBack() {
                // A null listener is allowed; the slide-back is then ignored.
                if(l!=null){
                    l.onSlideBack();
                }
            }

            // Drag state changes are not forwarded.
            @Override
            public void onStateChanged(int state) {

            }
        });
    }


    public static void updateConfig(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View slider = decor.findViewById(R.id.id_view_slider);
        if (slider != null && slider instanceof SliderLayout) {
            SliderLayout sliderLayout = (SliderLayout) slider;
            sliderLayout.updateConfig();
        }
    }

    public static void setWhite(Context context,boolean isWhite){
        if(isWhite){
            SliderConfigManager.getInstance().setConfig(context,SliderConfigManager.CONFIG_STYLE_WHITE);
        }else{
            SliderConfigManager.getInstance().setConfig(context, SliderConfigManager.CONFIG_STYLE_BLACK);
        }
        // The context must be an Activity, or this cast throws ClassCastException.
        updateConfig((Activity) context);
    }

    public interface OnSlideBackListener{
        void onSlideBack();
    }
}
