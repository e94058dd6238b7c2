/*
 * Stand-in for the ad service's banner view, which is not to be had here. The layouts hold it and the
 * activities call loadAd; no ad is fetched or shown, and the view stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
