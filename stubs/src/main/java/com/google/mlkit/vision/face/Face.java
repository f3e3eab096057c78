// Stand-in for ML Kit's Face (ML Kit is not served by Maven Central and is native): a box, no landmarks or probabilities.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.Collections;
import java.util.List;

public final class Face {
    private final Rect boundingBox;

    Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Integer getTrackingId() {
        return null;
    }

    public List<FaceLandmark> getAllLandmarks() {
        return Collections.emptyList();
    }

    public FaceLandmark getLandmark(int landmarkType) {
        return null;
    }

    public float getHeadEulerAngleX() {
        return 0f;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    public Float getLeftEyeOpenProbability() {
        return null;
    }

    public Float getRightEyeOpenProbability() {
        return null;
    }

    public Float getSmilingProbability() {
        return null;
    }
}
