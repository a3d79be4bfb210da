// Stand-in for the Hikvision RTSP client native library: there is nothing to load here.
package com.hik.mcrsdk.rtsp;

public class RtspClient {
    public static void initLib() {
    }
}
