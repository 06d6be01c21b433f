package com.printer.sdk;

/**
 * Stand-in for the vendor printer SDK's Barcode (com.printer.sdk), which no registry serves. Only
 * the QR code (type 102) is printed: param1 is the QR model (1 or 2), param2 the error correction
 * level (0 L, 1 M, 2 Q, 3 H) and param3 the module size in dots.
 */
public class Barcode {

    final byte type;
    final int param1;
    final int param2;
    final int param3;
    final String content;

    public Barcode(byte type, int param1, int param2, int param3, String content) {
        this.type = type;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.content = content;
    }
}
