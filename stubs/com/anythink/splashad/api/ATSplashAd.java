package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATMediationRequestInfo;
import com.anythink.core.api.AdError;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad mediation SDK's splash ad (not the real one; no ad network is reached).
 * loadAd answers on the main thread: loaded, or no ad where the placement id is empty. show puts
 * a plain placeholder, the word 广告 on a solid colour, in the container; a tap on it is a click.
 * After SHOW_MILLIS, or on the tap, it leaves the container and the ad is dismissed.
 */
public class ATSplashAd {
    public static final long SHOW_MILLIS = 3000;
    private final String placementId;
    private final ATMediationRequestInfo requestInfo;
    private final ATSplashAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, Object> localExtra = new HashMap<>();
    private boolean isReady = false;

    public ATSplashAd(Context context, String placementId, ATMediationRequestInfo requestInfo,
                      ATSplashAdListener listener, int fetchAdTimeout) {
        this.placementId = placementId;
        this.requestInfo = requestInfo;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> localExtra) {
        this.localExtra = localExtra;
    }

    public boolean isAdReady() {
        return isReady;
    }

    public void loadAd() {
        handler.post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                listener.onNoAdError(new AdError("4001", "no placement id"));
            } else {
                isReady = true;
                listener.onAdLoaded();
            }
        });
    }

    public void show(Activity activity, ViewGroup container) {
        if (!isReady) {
            return;
        }
        isReady = false;
        ATAdInfo adInfo = requestInfo.toAdInfo();
        TextView ad = new TextView(activity);
        ad.setText("广告");
        ad.setTextSize(48);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        ad.setGravity(Gravity.CENTER);
        ad.setLayoutParams(new ViewGroup.LayoutParams(size("key_width"), size("key_height")));
        Runnable dismiss = () -> {
            container.removeView(ad);
            listener.onAdDismiss(adInfo, null);
        };
        ad.setOnClickListener(v -> {
            handler.removeCallbacks(dismiss);
            listener.onAdClick(adInfo);
            dismiss.run();
        });
        container.addView(ad);
        listener.onAdShow(adInfo);
        handler.postDelayed(dismiss, SHOW_MILLIS);
    }

    private int size(String key) {
        Object value = localExtra.get(key);
        return value instanceof Integer ? (Integer) value : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void onDestory() {
        handler.removeCallbacksAndMessages(null);
    }

    /** This stand-in has no default splash config to check; it logs the call. */
    public static void checkSplashDefaultConfigList(Context context, String placementId, Map<String, Object> localExtra) {
        Log.d("ATSplashAd", "checkSplashDefaultConfigList: " + placementId);
    }
}
