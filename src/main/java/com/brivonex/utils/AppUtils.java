package com.brivonex.utils;

import java.util.UUID;

/**
 * No OAID provider is on the device here, so the OAID is an anonymous id made once per run.
 */
public class AppUtils {
    private static AppUtils _instance;
    private String oaid;

    public static AppUtils getInstance() {
        if (_instance == null) {
            _instance = new AppUtils();
        }
        return _instance;
    }

    public String getOAID() {
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
        }
        return oaid;
    }
}
