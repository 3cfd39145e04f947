/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision; not
 * on Maven Central). It hands each frame on to zxing (standin.CodeReader) and reports the codes
 * read in the formats asked for.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import standin.CodeReader;

public class BarcodeDetector extends Detector<Barcode> {
    private final Set<BarcodeFormat> formats;

    private BarcodeDetector(Set<BarcodeFormat> formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(Bitmap frame) {
        List<Result> read = CodeReader.read(frame, formats);
        SparseArray<Barcode> codes = new SparseArray<>();
        for (int i = 0; i < read.size(); i++) codes.put(i, new Barcode(read.get(i).getText()));
        return codes;
    }

    public static class Builder {
        private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            // Only the QR_CODE bit becomes a zxing format, and every other bit is ignored. The
            // play-services detector reads each format whose bit is set.
            if ((formats & Barcode.QR_CODE) != 0) this.formats.add(BarcodeFormat.QR_CODE);
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
