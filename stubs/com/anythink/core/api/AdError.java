package com.anythink.core.api;

/** Stand-in for the ad mediation SDK (not the real one): why no ad came. */
public class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String printStackTrace() {
        return "code:" + code + " desc:" + desc;
    }
}
