package com.brivonex.config;

/**
 * The game's settings for the SDK: its ids at the game center, whether guests log in, the guest's
 * clock and the game center's address.
 */
public class LLWConfig {
    public static boolean GuestLogin = true;
    public static String GAMEID = "1001";
    public static String CHANNELID = "1";
    public static String VERSION = "1.0";
    /**
     * The guest's clock for the identity dialog: "time" is the seconds a guest may play today
     * before the dialog can no longer be closed.
     */
    public static String CLOCK = "{\"time\":3600}";
    /**
     * The game center's address. The system property llw.gamecenter points runs and tests at a
     * server on this machine.
     */
    public static String GAMECENTER = System.getProperty("llw.gamecenter", "https://www.gamecenter.example");
}
