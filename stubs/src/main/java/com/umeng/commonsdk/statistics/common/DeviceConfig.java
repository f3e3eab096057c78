// Stand-in for Umeng's DeviceConfig (the served Umeng AAR fails bytecode verification on the JVM): there is no OAID here.
package com.umeng.commonsdk.statistics.common;

import android.content.Context;

public final class DeviceConfig {
    private DeviceConfig() {
    }

    public static String getOaid(Context context) {
        return null;
    }
}
