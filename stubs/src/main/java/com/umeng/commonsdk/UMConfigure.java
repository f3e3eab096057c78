// Stand-in for Umeng's UMConfigure (the served Umeng AAR fails bytecode verification on the JVM): it only logs.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.d("Umeng", "preInit " + appKey + " " + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.d("Umeng", "init " + appKey + " " + channel + " " + deviceType);
    }
}
