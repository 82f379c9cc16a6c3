/*
 * Stand-in for the statistics service and its ads, which can't be had here: requestData and an ad
 * that "shows" after the given delay are log lines.
 */
package com.ixritec.cathunt;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class SendStat {

    public SendStat(Activity activity) {
    }

    public void requestData() {
        Log.i("SendStat", "data requested");
    }

    public void showAD(final int ms) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("SendStat", "ad shows after " + ms + " ms");
            }
        }, ms);
    }
}
