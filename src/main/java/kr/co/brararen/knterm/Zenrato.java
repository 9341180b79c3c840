package kr.co.brararen.knterm;

import android.graphics.Bitmap;

import com.galmedex.print.sdk.util.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Page mode output for the network label printer.
 */
public class Zenrato {
    /**
     * A print area at x, y of the given size, the bitmap as a raster image in it, then ESC FF,
     * which prints the page. MHTCommand leaves out that last command so that every image of a
     * label goes into one page, and Printer sends it once at the end.
     */
    public static byte[] printBitmap(int x, int y, int width, int height, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The region comes before the raster, so the image is placed in the area set just before
        // it.
        byte[] region = Printer.getPageRegion(x, y, width, height);
        byte[] raster = Utils.escBitmapPrint(bitmap);
        // write(byte[], int, int) on ByteArrayOutputStream throws no IOException, unlike
        // write(byte[]) from OutputStream.
        out.write(region, 0, region.length);
        out.write(raster, 0, raster.length);
        out.write(0x1b);
        out.write(0x0c);
        return out.toByteArray();
    }
}
