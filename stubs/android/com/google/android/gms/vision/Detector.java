/*
 * Stand-in for com.google.android.gms.vision.Detector (play-services-vision; not on Maven
 * Central). A started CameraSource hands it each frame; what detect finds goes to the processor.
 * After release it takes no more frames.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {
    private Processor<T> processor;
    private boolean released;

    protected abstract SparseArray<T> detect(Bitmap frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        released = true;
        if (processor != null) processor.release();
    }

    void receiveFrame(Bitmap frame) {
        if (released || processor == null) return;
        processor.receiveDetections(new Detections<>(detect(frame)));
    }

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        private Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
