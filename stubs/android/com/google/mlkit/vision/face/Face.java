/*
 * Stand-in for com.google.mlkit.vision.face.Face (ML Kit; not on Maven Central): the face that the
 * stand-in FaceDetector reports, with its box, landmarks placed in the box, and eye-open and
 * smiling probabilities (null when classification was not asked for).
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import android.graphics.Rect;

public class Face {
    private final Rect box;
    private final boolean landmarks;
    private final Float eyes_open, smiling;

    Face(Rect box, boolean landmarks, Float eyesOpen, Float smiling) {
        this.box = box;
        this.landmarks = landmarks;
        this.eyes_open = eyesOpen;
        this.smiling = smiling;
    }

    public Rect getBoundingBox() {
        return box;
    }

    public Float getLeftEyeOpenProbability() {
        return eyes_open;
    }

    public Float getRightEyeOpenProbability() {
        return eyes_open;
    }

    public Float getSmilingProbability() {
        return smiling;
    }

    /** Landmarks sit where they would on a face filling the box. */
    public FaceLandmark getLandmark(int type) {
        if (!landmarks) return null;
        switch (type) {
            case FaceLandmark.LEFT_EYE:
                return at(0.35f, 0.40f);
            case FaceLandmark.RIGHT_EYE:
                return at(0.65f, 0.40f);
            case FaceLandmark.NOSE_BASE:
                return at(0.50f, 0.60f);
            case FaceLandmark.MOUTH_LEFT:
                return at(0.38f, 0.75f);
            case FaceLandmark.MOUTH_RIGHT:
                return at(0.62f, 0.75f);
            default:
                return null;
        }
    }

    private FaceLandmark at(float fx, float fy) {
        return new FaceLandmark(new PointF(box.left + fx * box.width(), box.top + fy * box.height()));
    }
}
