package com.anythink.network.toutiao;

import com.anythink.core.api.ATMediationRequestInfo;

/** Stand-in for the ad mediation SDK's network adapter (not the real one): a request to it. */
public class TTATRequestInfo extends ATMediationRequestInfo {
    /** This stand-in's id for the network. */
    public static final int NETWORK_FIRM_ID = 15;

    public TTATRequestInfo(String appId, String slotId, boolean personalizedTemplate) {
        networkFirmId = NETWORK_FIRM_ID;
    }
}
