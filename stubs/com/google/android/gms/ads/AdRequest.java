/*
 * Stand-in for the ad service's request, which is not to be had here: the activities build one and hand
 * it to AdView.loadAd, which loads nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
