// Stand-in for the SolarEngine analytics SDK (not served by Maven Central): it only logs.
package com.reyun.solar.engine;

import android.content.Context;
import android.util.Log;

public final class SolarEngineManager {
    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    private SolarEngineManager() {
    }

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    public void preInit(Context context, String appKey) {
        Log.d("SolarEngine", "preInit (stand-in) " + appKey);
    }

    public void initialize(Context context, String appKey, Object config, OnInitializationCallback callback) {
        Log.d("SolarEngine", "initialize (stand-in) " + appKey);
        if (callback != null) {
            callback.onInitializationCompleted(0);
        }
    }
}
