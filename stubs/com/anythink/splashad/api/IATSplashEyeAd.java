package com.anythink.splashad.api;

/** Stand-in for the ad mediation SDK (not the real one): the small ad left after a splash. */
public interface IATSplashEyeAd {
}
