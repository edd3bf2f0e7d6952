package com.dradevik.mcpeaddons.config;

/**
 * Process-wide ad switches. MyApplication sets premium (and may clear defaultEnabled) for the
 * store build; MainActivity sets nativeAdUnitId and token to the native ad unit, or empty when
 * ads are removed.
 */
public class AdFlags {
    public static boolean defaultEnabled = true;
    public static boolean premium = false;
    public static String nativeAdUnitId = "";
    public static String token = "";
}
