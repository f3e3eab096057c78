// Stand-in for ML Kit's FaceDetector: it CANNOT detect faces; it reports every image as one face filling it, so the app's face flows stay usable.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public final class FaceDetector implements Closeable {
    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        return new Task<>(Collections.singletonList(new Face(new Rect(0, 0, image.getWidth(), image.getHeight()))), null);
    }

    @Override
    public void close() {
    }
}
