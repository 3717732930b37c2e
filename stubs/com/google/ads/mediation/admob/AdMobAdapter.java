/*
 * STAND-IN for the Google Mobile Ads SDK (play-services-ads), which the package registry does not
 * serve. Only the members this project calls. No network: no ad ever loads.
 */
package com.google.ads.mediation.admob;

/**
 * Only its class literal is used, to key the "npa" extras of an ad request.
 */
public class AdMobAdapter {
}
