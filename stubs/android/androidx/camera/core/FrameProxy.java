/*
 * Part of the stand-in for androidx.camera.core (CameraX): the ImageProxy of one frame of the
 * frames folder (standin.FrameFolder). The files are upright, so the rotation is 0.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

import standin.FrameFolder;
import standin.FrameImage;

final class FrameProxy implements ImageProxy {
    private final Bitmap frame;
    private final FrameImage image;
    private byte[] jpeg;
    private volatile boolean closed;

    FrameProxy(Bitmap frame) {
        this.frame = frame;
        this.image = new FrameImage(frame);
    }

    boolean isClosed() {
        return closed;
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    @Override
    public synchronized PlaneProxy[] getPlanes() {
        if (jpeg == null) jpeg = FrameFolder.toJpeg(frame);
        final byte[] bytes = jpeg;
        return new PlaneProxy[] { () -> ByteBuffer.wrap(bytes) };
    }

    @Override
    public void close() {
        closed = true;
        image.close();
    }
}
