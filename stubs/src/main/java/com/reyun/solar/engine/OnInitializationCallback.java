// Stand-in for SolarEngine's init callback (the SDK is not served by Maven Central).
package com.reyun.solar.engine;

public interface OnInitializationCallback {
    void onInitializationCompleted(int code);
}
