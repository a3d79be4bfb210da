// Stand-in for the Hikvision VMS SDK: a rectangle in view pixels (digital zoom's original and zoomed areas).
package com.hikvision.sdk.net.bean;

public class CustomRect {
    public final float left, top, right, bottom;

    public CustomRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getWidth() {
        return right - left;
    }
}
