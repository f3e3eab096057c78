// Stand-in for ML Kit's FaceLandmark (ML Kit is not served by Maven Central and is native); none is ever found.
package com.google.mlkit.vision.face;

public final class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private FaceLandmark() {
    }
}
