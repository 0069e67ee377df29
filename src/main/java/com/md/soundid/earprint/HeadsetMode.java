/*
 * Integer codes for headset operating modes, from IDLE at 0 up to UNKNOWN at 5.
 */
package com.md.soundid.earprint;

/**
 * Headset mode codes.
 */
public final class HeadsetMode{

    public static final int IDLE = 0;
    public static final int CALL = 1;
    public static final int EM = 2;
    public static final int LAPMIC = 3;
    // 4: a2dp
    public static final int A2DP = 4;

    public static final int UNKNOWN = 5;
}
