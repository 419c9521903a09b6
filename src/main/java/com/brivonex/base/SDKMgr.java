/*
 * Keeps one shared SDKMgr whose initMarketSDK logs only its first call and ignores later ones, and
 * which logs each permission result it is handed.
 */
package com.brivonex.base;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/**
 * Initialises the market SDK once, however often the launch screen asks, and sees every
 * permission result.
 */
public class SDKMgr {
    private static SDKMgr _instance;
    private static String TAG = "devuser";
    /**
     * Set before the log line, so any later call returns at once. A new instance starts false
     * again, which is how the tests' singleton reset allows a fresh first call.
     */
    private boolean isInit = false;

    public static SDKMgr getInstance() {
        if (_instance == null) {
            _instance = new SDKMgr();
        }
        return _instance;
    }

    public void initMarketSDK(Activity activity) {
        if (isInit) {
            return;
        }
        isInit = true;
        Log.d(TAG, "initMarketSDK: " + activity.getPackageName());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode + " " + Arrays.toString(permissions)
                + " " + Arrays.toString(grantResults));
    }
}
