/*
 * Part of the stand-in for the camera: the android.media.Image that the stand-in
 * androidx.camera.core.ImageProxy.getImage() returns. It carries the frame as a Bitmap, which the
 * ML Kit stand-in (com.google.mlkit.vision.common.InputImage.fromMediaImage) reads back.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

public final class FrameImage extends Image {
    private final Bitmap bitmap;
    private final long timestamp = System.nanoTime();

    public FrameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        mIsImageValid = true;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public int getFormat() {
        return ImageFormat.FLEX_RGBA_8888;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    /** The pixels are in the Bitmap; no planes are given. */
    @Override
    public Plane[] getPlanes() {
        return new Plane[0];
    }

    @Override
    public void close() {
        mIsImageValid = false;
    }
}
