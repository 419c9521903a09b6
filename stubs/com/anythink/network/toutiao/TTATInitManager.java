package com.anythink.network.toutiao;

/** Stand-in for the ad mediation SDK's network adapter (not the real one): its settings. */
public class TTATInitManager {
    private static TTATInitManager _instance;
    private boolean isOpenDirectDownload = true;

    public static TTATInitManager getInstance() {
        if (_instance == null) {
            _instance = new TTATInitManager();
        }
        return _instance;
    }

    public void setIsOpenDirectDownload(boolean isOpenDirectDownload) {
        this.isOpenDirectDownload = isOpenDirectDownload;
    }
}
