/*
 * Stand-in for androidx.camera.core.UseCase (CameraX; not on Maven Central). The camera is a
 * device: a bound use case gets each frame of the frames folder (standin.FrameFolder) through
 * onFrame, on the main thread; this hook is the stand-in's own wiring.
 */
package androidx.camera.core;

import android.graphics.Bitmap;

public abstract class UseCase {
    public void onFrame(Bitmap frame) {
    }
}
