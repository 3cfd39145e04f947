/*
 * Stand-in for com.google.android.gms.vision.CameraSource (play-services-vision; not on Maven
 * Central). The camera is a device: the stand-in lens is the frames folder (standin.FrameFolder,
 * system property "qrpho.camera.frames"), whichever facing is asked for. Once started it hands
 * each frame to its Detector on the main thread; takePicture gives the current frame as JPEG
 * bytes on the main thread. With no frames folder, start throws IOException.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

import standin.FrameFolder;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    private final FrameFolder.Feed feed;

    private CameraSource(Detector<?> detector) {
        feed = new FrameFolder.Feed(detector::receiveFrame);
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (!FrameFolder.present()) {
            throw new IOException("No camera: frames folder " + FrameFolder.dir() + " is missing");
        }
        feed.start();
        return this;
    }

    public void stop() {
        feed.stop();
    }

    public void release() {
        feed.stop();
    }

    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        if (!feed.isRunning()) return;
        final Bitmap frame = FrameFolder.current();
        if (frame == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            if (jpeg != null) jpeg.onPictureTaken(FrameFolder.toJpeg(frame));
        });
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
