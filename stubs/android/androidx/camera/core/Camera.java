/*
 * Stand-in for androidx.camera.core.Camera (CameraX; not on Maven Central). The camera is a
 * device: see standin.FrameFolder for what the stand-in lens sees. Nothing is called on it.
 */
package androidx.camera.core;

public interface Camera {
}
