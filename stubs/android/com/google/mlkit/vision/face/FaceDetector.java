/*
 * Stand-in for com.google.mlkit.vision.face.FaceDetector (ML Kit; not on Maven Central). No served
 * package detects faces, so this is a plain stand-in that lets the code run: every image holds one
 * face over the whole image. The face blinks: its eyes are open in the first image this detector
 * sees, closed in the second, open in the third and so on; it smiles while its eyes are open.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FaceDetector {
    private final FaceDetectorOptions options;
    private final AtomicInteger images_seen = new AtomicInteger();

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        boolean open = images_seen.getAndIncrement() % 2 == 0;
        Rect box = new Rect(0, 0, image.getWidth(), image.getHeight());
        Float eyes_open = options.classification ? (open ? 0.98f : 0.02f) : null;
        Float smiling = options.classification ? (open ? 0.95f : 0.05f) : null;
        return Tasks.forResult(Collections.singletonList(new Face(box, options.landmarks, eyes_open, smiling)));
    }
}
