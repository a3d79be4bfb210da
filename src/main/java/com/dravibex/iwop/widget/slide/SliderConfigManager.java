/*
 * Singleton that saves the slider's color scheme through SPUtils under one preferences name and
 * rebuilds a SliderConfig from it. setConfig writes one of two preset styles. getConfig falls back
 * to the black preset's values for each missing key, so before any setConfig call it returns the
 * black style. Each getConfig call returns a new object, so views only see a change after they
 * read the config again.
 */
package com.dravibex.iwop.widget.slide;

import android.content.Context;

import com.dravibex.iwop.utils.SPUtils;

public class SliderConfigManager {
    /**
     * Created lazily on the first getInstance call, with a class-level lock around creation.
     */
    private static SliderConfigManager mInstance;
    private static final String CONFIG = "iwop_slider_config";

    private int mColorBgBlack = 0xEE333333;
    private int mColorBgWhite = 0xFFF9F9F9;
    private int mColorBorderBlack = 0xFFCCCCCC;
    private int mColorBorderWhite = 0xFF000000;
    private int mColorArrBlack = 0xFF444444;
    private int mColorArrWhite = 0xFFFFFFFF;
    public static final int CONFIG_STYLE_BLACK = 0x01;
    public static final int CONFIG_STYLE_WHITE = 0x02;

    public static SliderConfigManager getInstance(){
        if(mInstance==null){
            synchronized (SliderConfigManager.class){
                if(mInstance==null){
                    mInstance=new SliderConfigManager();
                }
            }
        }
        return mInstance;
    }

    private SliderConfigManager(){

    }


    public SliderConfig getConfig(Context context){
        SPUtils sp=new SPUtils(context,CONFIG);
        SliderConfig config=new SliderConfig();
        config.mColorBg=sp.getInt("color_bg",mColorBgBlack);
        // A border of 0 means QuandView sets no border color or width when it is constructed.
        config.mColorBorder=sp.getInt("color_border",0);
        config.mColorArrow=sp.getInt("color_arrow",mColorArrWhite);
        return config;
    }

    public void setConfig(Context context,int configStyle){
        SPUtils sp=new SPUtils(context,CONFIG);
        // Style values other than the two constants write nothing, leaving any stored colors as
        // they were.
        switch (configStyle){
            case CONFIG_STYLE_BLACK:
                sp.put("color_bg",mColorBgBlack);
                sp.put("color_border",0);
                sp.put("color_arrow",mColorArrWhite);
                break;
            case CONFIG_STYLE_WHITE:
                sp.put("color_bg",mColorBgWhite);
                sp.put("color_border",mColorBorderBlack);
                sp.put("color_arrow",mColorArrBlack);
                break;
        }
    }

}
