package com.md.soundid.earprint;

/**
 * Compile-time constants: code reading them gets the value inlined, so changing one needs a full
 * rebuild.
 */
public class AppConfig {
 	public static final boolean DEBUG = false;
 	public static final int TRACE_LEVEL = 255;

    // Used to corrupt BT messages
    public static final boolean CORRUPT_BT = false;

    // Used to give fake sound level
    public static final boolean DEBUG_SOUND_LEVEL = false;

    // Print debug TAG in messages to identify EarPrint debug messages
    public static final String EP_TAG_NAME = "EPrint";
    public static final boolean EP_TAG = true;

    public static final boolean DISABLE_A2DP_CONNECTION_CHECK = false;
}
