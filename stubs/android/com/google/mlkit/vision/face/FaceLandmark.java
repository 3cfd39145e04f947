/*
 * Stand-in for com.google.mlkit.vision.face.FaceLandmark (ML Kit; not on Maven Central).
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

/**
 * Holds a position only; ML Kit's FaceLandmark also reports its type.
 */
public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int MOUTH_LEFT = 5;
    public static final int NOSE_BASE = 6;
    public static final int RIGHT_EYE = 10;
    public static final int MOUTH_RIGHT = 11;

    private final PointF position;

    FaceLandmark(PointF position) {
        this.position = position;
    }

    public PointF getPosition() {
        return position;
    }
}
