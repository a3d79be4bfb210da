package com.dravibex.iwop.general;

/**
 * ESC/POS printer commands.
 */
public class BlePrintCommands {
    // ESC @
    public static final byte[] RESET = {0x1B, 0x40};
    // ESC 2
    public static final byte[] LINE_SPACING_DEFAULT = {0x1B, 0x32};
    // ESC a 1
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    // GS ! 0
    public static final byte[] NORMAL = {0x1D, 0x21, 0x00};
}
