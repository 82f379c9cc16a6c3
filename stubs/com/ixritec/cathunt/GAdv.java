/*
 * Stand-in for the ad network's interstitial ads, which can't be had here: an ad "shows" by a log
 * line after the given delay.
 */
package com.ixritec.cathunt;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class GAdv {

    public GAdv(Activity activity) {
    }

    public void showAD(final int ms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("GAdv", "ad shows after " + ms + " ms");
            }
        }, ms);
    }
}
