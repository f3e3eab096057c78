// Stand-in for Umeng's MobclickAgent (the served Umeng AAR fails bytecode verification on the JVM): it only logs.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public final class MobclickAgent {
    private MobclickAgent() {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> properties) {
        Log.d("Umeng", "event " + eventId + " " + properties);
    }

    public static void onResume(Context context) {
        Log.d("Umeng", "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d("Umeng", "pause " + context.getClass().getSimpleName());
    }
}
