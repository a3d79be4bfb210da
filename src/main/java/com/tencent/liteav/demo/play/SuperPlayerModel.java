package com.tencent.liteav.demo.play;

/**
 * What SuperPlayerExtView plays: the video URL, the title shown in its top bar and an optional
 * cover image (path or URL) shown until the video draws.
 */
public class SuperPlayerModel {
    public String title;
    public String videoURL;
    public String placeholderImage;
}
