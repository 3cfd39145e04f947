/*
 * Stand-in for com.google.mlkit.vision.barcode.BarcodeScanner (ML Kit; not on Maven Central).
 * process hands the image on to zxing (standin.CodeReader) and gives the codes read, in the
 * formats of the options, through a play-services Task. The work is done on the calling thread;
 * listeners run as the Task API says (the main thread unless given an executor). Once closed it
 * reads no more: process then fails.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.Result;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import standin.CodeReader;

public class BarcodeScanner implements Closeable {
    private final BarcodeScannerOptions options;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return Tasks.forException(new IllegalStateException("This barcode scanner is closed"));
        List<Barcode> codes = new ArrayList<>();
        for (Result r : CodeReader.read(image.getBitmapInternal(), options.getFormats())) {
            codes.add(new Barcode(r.getText()));
        }
        return Tasks.forResult(codes);
    }

    @Override
    public void close() {
        closed = true;
    }
}
