/*
 * Stand-in for androidx.camera.core.ImageProxy (CameraX; not on Maven Central). The stand-in
 * camera's frames: getImage() serves the frame (a standin.FrameImage), getPlanes()[0] the frame
 * as JPEG, as ImageCapture gives it.
 */
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
