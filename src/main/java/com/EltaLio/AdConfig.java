package com.EltaLio;

/**
 * Stand-in for the ad service's settings: the ad service is not part of this build, so the
 * placements are only named.
 */
public class AdConfig {
    /**
     * The places an ad can go; the two-argument loadAd uses CONTENT.
     */
    public enum AdPlacement { CONTENT, BANNER }
}
