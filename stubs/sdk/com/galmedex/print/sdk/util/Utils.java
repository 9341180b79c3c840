package com.galmedex.print.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the printer SDK's helpers (not the vendor's code): logging, hex text and ESC/POS
 * raster images.
 */
public class Utils {
    public static void Log(String tag, String message) {
        Log.d(tag, message);
    }

    public static String bytesToHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * GS v 0: the bitmap as a raster image, one bit a dot, most significant bit first, a dot
     * printed where the pixel is dark.
     */
    public static byte[] escBitmapPrint(Bitmap image) {
        int width = image.getWidth(), height = image.getHeight(), rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1d);
        out.write('v');
        out.write('0');
        out.write(0);
        out.write(rowBytes & 0xff);
        out.write((rowBytes >> 8) & 0xff);
        out.write(height & 0xff);
        out.write((height >> 8) & 0xff);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < rowBytes * 8; x += 8) {
                int bits = 0;
                for (int z = 0; z < 8; z++) {
                    int pixel = x + z < width ? image.getPixel(x + z, y) : Color.WHITE;
                    int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                    if (Color.alpha(pixel) > 0 && gray <= 128) bits |= 0x80 >> z;
                }
                out.write(bits);
            }
        }
        return out.toByteArray();
    }

    /**
     * GS L: the left margin in dots, then the raster image.
     */
    public static byte[] bitmap2PrinterBytes(Bitmap image, int left) {
        byte[] raster = escBitmapPrint(image);
        byte[] data = new byte[raster.length + 4];
        data[0] = 0x1d;
        data[1] = 'L';
        data[2] = (byte) (left & 0xff);
        data[3] = (byte) ((left >> 8) & 0xff);
        System.arraycopy(raster, 0, data, 4, raster.length);
        return data;
    }
}
