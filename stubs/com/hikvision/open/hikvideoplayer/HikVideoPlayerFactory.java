// Stand-in for the Hikvision open video player (native decoder): library init, nothing to load here.
package com.hikvision.open.hikvideoplayer;

public class HikVideoPlayerFactory {
    public static void initLib(String logPath, boolean printLog) {
    }
}
