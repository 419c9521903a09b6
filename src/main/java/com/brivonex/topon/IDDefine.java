package com.brivonex.topon;

/**
 * The splash ad's ids at the ad platform: the app and slot at the ad network, its ad source
 * and the splash placement. Placeholders until the game's own ids are filled in.
 */
public class IDDefine {
    public static String APPID = "5000001";
    public static String SLOTID = "800000001";
    public static boolean personalized_template = true;
    public static String ADSOURCEID = "100001";
    public static String SplashID = "b0000000000001";
}
