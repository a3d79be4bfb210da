// Stand-in for the general library's DifDefine: its debug switch.
package com.generallibrary.base;

public class DifDefine {
    public static boolean mIsDebug;
}
