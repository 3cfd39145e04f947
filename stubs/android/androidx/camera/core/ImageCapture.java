/*
 * Stand-in for androidx.camera.core.ImageCapture (CameraX; not on Maven Central). takePicture
 * gives the current frame of the frames folder (standin.FrameFolder) as a JPEG
 * (getPlanes()[0].getBuffer()), on the given executor; with no frame it reports onError.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

import standin.FrameFolder;

public final class ImageCapture extends UseCase {
    private ImageCapture() {}

    public void takePicture(Executor executor, final OnImageCapturedCallback callback) {
        final Bitmap frame = FrameFolder.current();
        executor.execute(() -> {
            if (frame == null) {
                callback.onError(new ImageCaptureException("No frame in " + FrameFolder.dir()));
            } else {
                callback.onCaptureSuccess(new FrameProxy(frame));
            }
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
