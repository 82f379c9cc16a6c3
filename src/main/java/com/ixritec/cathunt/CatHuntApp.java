package com.ixritec.cathunt;

import android.app.Application;

import com.vk.sdk.VKSdk;

/** The VK SDK must be initialized from the Application's onCreate. */
public class CatHuntApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
