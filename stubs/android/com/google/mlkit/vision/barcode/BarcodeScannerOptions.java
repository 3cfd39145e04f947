/*
 * Stand-in for com.google.mlkit.vision.barcode.BarcodeScannerOptions (ML Kit; not on Maven
 * Central): the formats asked for, as zxing formats.
 */
package com.google.mlkit.vision.barcode;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;
import java.util.Set;

public class BarcodeScannerOptions {
    private final Set<BarcodeFormat> formats;

    private BarcodeScannerOptions(Set<BarcodeFormat> formats) {
        this.formats = formats;
    }

    Set<BarcodeFormat> getFormats() {
        return formats;
    }

    public static class Builder {
        private final Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            add(format);
            for (int f : moreFormats) add(f);
            return this;
        }

        private void add(int format) {
            switch (format) {
                case Barcode.FORMAT_QR_CODE:
                    formats.add(BarcodeFormat.QR_CODE);
                    break;
                case Barcode.FORMAT_AZTEC:
                    formats.add(BarcodeFormat.AZTEC);
                    break;
                case Barcode.FORMAT_DATA_MATRIX:
                    formats.add(BarcodeFormat.DATA_MATRIX);
                    break;
                case Barcode.FORMAT_PDF417:
                    formats.add(BarcodeFormat.PDF_417);
                    break;
                // Any format except these four throws here. ML Kit's builder also accepts its
                // other format constants, such as the one-dimensional ones.
                default:
                    throw new IllegalArgumentException("Unknown barcode format " + format);
            }
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
