package com.anythink.core.api;

/** Stand-in for the ad mediation SDK (not the real one): what an ad was made from. */
public class ATAdInfo {
    private final int networkFirmId;
    private final String adsourceId;

    public ATAdInfo(int networkFirmId, String adsourceId) {
        this.networkFirmId = networkFirmId;
        this.adsourceId = adsourceId;
    }

    public int getNetworkFirmId() {
        return networkFirmId;
    }

    public String getAdsourceId() {
        return adsourceId;
    }
}
