// Stand-in for ML Kit's FaceDetection (ML Kit is not served by Maven Central and is native).
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
