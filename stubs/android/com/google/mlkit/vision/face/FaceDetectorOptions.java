/*
 * Stand-in for com.google.mlkit.vision.face.FaceDetectorOptions (ML Kit; not on Maven Central).
 * Landmarks and eye/smile probabilities are given only when asked for.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    final boolean landmarks;
    final boolean classification;

    private FaceDetectorOptions(boolean landmarks, boolean classification) {
        this.landmarks = landmarks;
        this.classification = classification;
    }

    public static class Builder {
        private boolean landmarks, classification;

        /**
         * The mode is ignored here, and so is the size given to setMinFaceSize. ML Kit uses the
         * mode to trade speed for accuracy and the size to skip small faces.
         */
        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            landmarks = mode == LANDMARK_MODE_ALL;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classification = mode == CLASSIFICATION_MODE_ALL;
            return this;
        }

        public Builder setMinFaceSize(float minFaceSize) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(landmarks, classification);
        }
    }
}
