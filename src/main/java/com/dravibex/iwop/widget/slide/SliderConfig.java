/*
 * Holds the background, border and arrow ARGB colors that QuandView paints with.
 */
package com.dravibex.iwop.widget.slide;

public class SliderConfig {
    public int mColorBg;
    public int mColorBorder;
    public int mColorArrow;
}
