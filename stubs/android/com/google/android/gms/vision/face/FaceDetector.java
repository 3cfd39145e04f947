/*
 * Stand-in for com.google.android.gms.vision.face.FaceDetector (play-services-vision; not on
 * Maven Central). No served package detects faces, so this is a plain stand-in that lets the code
 * run: each frame holds one face, reported as its box over the whole frame.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class FaceDetector extends Detector<Rect> {
    private FaceDetector() {}

    @Override
    protected SparseArray<Rect> detect(Bitmap frame) {
        SparseArray<Rect> faces = new SparseArray<>();
        faces.put(0, new Rect(0, 0, frame.getWidth(), frame.getHeight()));
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
