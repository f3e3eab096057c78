package com.zalberio.nfghddfg;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner that first starts the backend stand-in: it points the app's hosts at this machine
 * before the sandbox creates the application, which reads them.
 */
public class StandInTestRunner extends RobolectricTestRunner {
    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        stubserver.BackendServer.ensureStarted();
    }
}
