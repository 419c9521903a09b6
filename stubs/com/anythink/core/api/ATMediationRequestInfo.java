package com.anythink.core.api;

/** Stand-in for the ad mediation SDK (not the real one): the network and ad source to ask. */
public abstract class ATMediationRequestInfo {
    protected int networkFirmId;
    protected String adSourceId;

    public void setAdSourceId(String adSourceId) {
        this.adSourceId = adSourceId;
    }

    public ATAdInfo toAdInfo() {
        return new ATAdInfo(networkFirmId, adSourceId);
    }
}
