/*
 * Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit; not on Maven Central). It holds
 * the image upright as a Bitmap. fromMediaImage takes the frames of the stand-in camera
 * (standin.FrameImage).
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import standin.FrameImage;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotationDegrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (!(image instanceof FrameImage)) {
            throw new IllegalArgumentException("Only frames of the stand-in camera are read");
        }
        return new InputImage(((FrameImage) image).getBitmap(), rotationDegrees);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
