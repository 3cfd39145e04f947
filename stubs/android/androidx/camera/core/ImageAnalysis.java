/*
 * Stand-in for androidx.camera.core.ImageAnalysis (CameraX; not on Maven Central). Once bound,
 * each frame of the frames folder (standin.FrameFolder) goes to the analyzer, on its executor, as
 * an ImageProxy. Only the newest frame is kept: none is handed on while the last one is open.
 * Frames keep the size and orientation of their files.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.util.Size;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;
    private FrameProxy open_frame;

    private ImageAnalysis() {}

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    /** The frame files are upright, so every frame's rotation stays 0. */
    public void setTargetRotation(int rotation) {
    }

    @Override
    public synchronized void onFrame(Bitmap frame) {
        if (analyzer == null || (open_frame != null && !open_frame.isClosed())) return;
        final FrameProxy proxy = new FrameProxy(frame);
        final Analyzer a = analyzer;
        open_frame = proxy;
        executor.execute(() -> a.analyze(proxy));
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setImageQueueDepth(int depth) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
