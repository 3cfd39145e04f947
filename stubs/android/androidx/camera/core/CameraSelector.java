/*
 * Stand-in for androidx.camera.core.CameraSelector (CameraX; not on Maven Central). The stand-in
 * has one lens, the frames folder (standin.FrameFolder), whichever facing is asked for.
 */
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;

    private CameraSelector() {}

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
