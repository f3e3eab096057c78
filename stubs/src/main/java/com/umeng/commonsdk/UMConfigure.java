// Stand-in for Umeng's UMConfigure (the served Umeng AAR fails bytecode verification on the JVM): it only logs.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public final class UMConfigure {
    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        Log.d("Umeng", "preInit " + appKey + " " + channel);
    }
}
