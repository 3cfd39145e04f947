/*
 * Stand-in for androidx.camera.core.ImageCaptureException (CameraX; not on Maven Central).
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImageCaptureException(String message) {
        super(message);
    }
}
