/*
 * Stand-in for androidx.camera.core.Preview (CameraX; not on Maven Central). Once bound, each
 * frame of the frames folder (standin.FrameFolder) goes to the surface provider (a PreviewView).
 */
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    private SurfaceProvider surface_provider;

    private Preview() {}

    public interface SurfaceProvider {
        void showFrame(Bitmap frame);
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surface_provider = provider;
    }

    @Override
    public void onFrame(Bitmap frame) {
        if (surface_provider != null) surface_provider.showFrame(frame);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
