// Stand-in for the Hikvision MCRSDK native media library: there is nothing to load here.
package com.hik.mcrsdk;

public class MCRSDK {
    public static void init() {
    }

    /** listener: the SDK's log printer, null for none. */
    public static void setPrint(int level, Object listener) {
    }
}
