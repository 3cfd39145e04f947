/*
 * Stand-in for com.google.mlkit.vision.face.FaceDetection (ML Kit; not on Maven Central).
 */
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
