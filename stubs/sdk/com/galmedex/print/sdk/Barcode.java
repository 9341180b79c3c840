package com.galmedex.print.sdk;

/**
 * Stand-in for the printer SDK's barcode (not the vendor's code): the command bytes that
 * printBarCode sends.
 */
public class Barcode {
    private final byte[] data;

    public Barcode(byte[] data) {
        this.data = data;
    }

    public byte[] getBarcodeData() {
        return data;
    }
}
