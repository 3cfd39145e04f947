/*
 * Stand-in for com.google.mlkit.vision.barcode.common.Barcode (ML Kit; not on Maven Central):
 * a code that zxing read (see com.google.mlkit.vision.barcode.BarcodeScanner).
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    private final String display_value;

    public Barcode(String displayValue) {
        display_value = displayValue;
    }

    public String getDisplayValue() {
        return display_value;
    }
}
