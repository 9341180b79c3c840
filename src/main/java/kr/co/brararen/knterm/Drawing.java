/*
 * Renders printable content into a shared off-screen ARGB bitmap. init creates the bitmap, canvas
 * and paint and fills them white, and the drawText and barcode draw methods then paint onto that
 * shared canvas, so init must run before any of them. Barcodes come either as glyphs in a Code 128
 * font or as ZXing-encoded Code 128 and QR images; getBarcode builds the images and prints the
 * encoded text under the bars. getText builds its own self-sized bitmap for one string, with an
 * optional strike bar and arrowhead.
 */
package kr.co.brararen.knterm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class Drawing {
    /**
     * Surface for the draw methods; each init call replaces it, so a bitmap from an earlier init
     * is no longer drawn to.
     */
    public static Bitmap _bmp = null;
    public static Canvas _g = null;
    /**
     * Reused by the draw methods; the text methods reset color, alignment, size and typeface on
     * each call because earlier calls leave them changed.
     */
    public static Paint _paint = null;

    /**
     * Fonts load from resources when the class is first used, so Cmf._context must already hold a
     * context by then.
     */
    public static Typeface Default = ResourcesCompat.getFont(Cmf._context, R.font.hy);
    /**
     * Italic and BoldItalic are derived from the loaded fonts with Typeface.create rather than
     * loaded from resources of their own.
     */
    public static Typeface Italic = Typeface.create(Default, Typeface.ITALIC);
    public static Typeface Bold = ResourcesCompat.getFont(Cmf._context, R.font.hyb);
    public static Typeface BoldItalic = Typeface.create(Bold, Typeface.BOLD_ITALIC);
    public static Typeface Code128FontFamily = ResourcesCompat.getFont(Cmf._context, R.font.code128);

    /**
     * Starts a fresh w by h page painted white, so undrawn areas print blank; the canvas is
     * returned for callers that draw on it directly.
     */
    static public Canvas init(int w, int h) {
        _bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        _g = new Canvas(_bmp);
        _paint = new Paint();
        _paint.setColor(Color.WHITE);
        _g.drawRect(0, 0, w, h, _paint);
        return _g;
    }

    /**
     * y is the text baseline, not its top, as Canvas.drawText uses it.
     */
    static public void drawText(int x, int y, int fontSize, String text) {
        _paint.setColor(Color.BLACK);
        _paint.setTextAlign(Paint.Align.LEFT);
        _paint.setTextSize(fontSize);
        _paint.setTypeface(Drawing.Default);
        _g.drawText(text, x, y, _paint);
    }

    static public void drawBarcodeLeft(int y, int fontSize, String text) {
        _paint.setColor(Color.BLACK);
        _paint.setTextAlign(Paint.Align.LEFT);
        _paint.setTextSize(fontSize);
        _paint.setTypeface(Code128FontFamily);
        _g.drawText(text, 0, y, _paint);
    }

    static public void drawBarcodeCenter(int y, int fontSize, String text) {
        _paint.setColor(Color.BLACK);
        _paint.setTextAlign(Paint.Align.CENTER);
        _paint.setTextSize(fontSize);
        _paint.setTypeface(Code128FontFamily);
        // With CENTER alignment x is the text's midpoint; subtracting half the font size shifts it
        // left of the page middle, e.g. width 384 and size 40 give x = 192 - 20 = 172.
        _g.drawText(text, _bmp.getWidth()/2-fontSize/2, y, _paint);
    }

    static public void drawBarcodeRight(int y, int fontSize, String text) {
        _paint.setColor(Color.BLACK);
        _paint.setTextAlign(Paint.Align.RIGHT);
        _paint.setTextSize(fontSize);
        _paint.setTypeface(Code128FontFamily);
        // RIGHT alignment makes x the text's right end, so the glyphs stop fontSize pixels short
        // of the edge, e.g. at 344 on a 384-wide page with size 40.
        _g.drawText(text, _bmp.getWidth()-fontSize, y, _paint);
    }

    static public void drawBarcode(int x, int y, int w, int h, String text) {
        // Arguments go in height-then-width order to match getBarcode's parameters.
        Bitmap bmp = getBarcode(text, BarcodeFormat.CODE_128, h, w);
        _paint.setColor(Color.BLACK);
        if (bmp != null) _g.drawBitmap(bmp, x, y, _paint); // null: the text could not be encoded
    }

    static public void drawQR(int x, int y, int w, int h, String text) {
        Bitmap bmp = getBarcode(text, BarcodeFormat.QR_CODE, h,w);
        _paint.setColor(Color.BLACK);
        if (bmp != null) _g.drawBitmap(bmp, x, y, _paint);
    }

    static public Bitmap getBarcode(String text, BarcodeFormat format, int scanHeight) {
        // Passes a width of 0 to the full overload, leaving the image width to the encoder.
        return getBarcode(text, format, scanHeight, 0);
    }

    /**
     * Encodes the text with ZXing, copies the BitMatrix into a bitmap pixel by pixel, then
     * overlays the text in 18px type on a white box at the bottom center. Any failure, including a
     * format other than QR or Code 128, is caught here and yields null.
     */
    static public Bitmap getBarcode(String text, BarcodeFormat format, int scanHeight, int scanWidth) {
        try {
            Hashtable <EncodeHintType, ErrorCorrectionLevel> map = new Hashtable <EncodeHintType, ErrorCorrectionLevel> ();
            map.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L); //Error Correction Level 설정
            Writer codeWriter;
            if (format == BarcodeFormat.QR_CODE) {
                codeWriter = new QRCodeWriter();
            } else if (format == BarcodeFormat.CODE_128) {
                codeWriter = new Code128Writer();
            } else {
                throw new RuntimeException("Format Not supported.");
            }
            BitMatrix byteMatrix = codeWriter.encode(text, format, scanWidth, scanHeight, map);
            // The bitmap takes the matrix's actual size, which the encoder may set differently
            // from the requested width and height.
            int width = byteMatrix.getWidth();
            int height = byteMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < width; i++) {
                for (int j = 0; j < height; j++) {
                    bitmap.setPixel(i, j, byteMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            Paint paint = new Paint();
            Rect bounds = new Rect();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(18);
            paint.setTypeface(Default);
            paint.getTextBounds(text, 0, text.length(), bounds);
            Canvas g = new Canvas(bitmap);
            paint.setColor(Color.WHITE);
            // The white box covers the text bounds plus a 2 to 3 pixel margin, centered on
            // scanWidth and ending at scanHeight, blanking the bars behind the label; e.g.
            // scanWidth 300 and text 100 wide give left 98 and right 203.
            g.drawRect((scanWidth-bounds.width())/2-2, scanHeight-bounds.height()-2,
                    bounds.width()+(scanWidth-bounds.width())/2+3, scanHeight+2, paint);
            paint.setColor(Color.BLACK);
            // A baseline one pixel above scanHeight keeps the glyphs inside the white box.
            g.drawText(text, (scanWidth-bounds.width())/2, scanHeight-1, paint);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    static public Bitmap getText(String text, int fontSize, boolean bold) {
        // This overload turns on all four options: italic, underline, strike bar and arrow.
        return getText(text, fontSize, bold, true, true, true, true);
    }

    /**
     * Measures the text first, then sizes the bitmap to the bounds plus a 10-pixel margin, adding
     * fontSize more in width when arrow is set to leave room for the arrowhead.
     */
    static public Bitmap getText(String text, int fontSize, boolean bold, boolean smallText, boolean underline, boolean canceled, boolean arrow) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(fontSize);
        // smallText selects the italic variant of the chosen weight.
        paint.setTypeface(bold ? (smallText ? Drawing.BoldItalic : Drawing.Bold) : (smallText ?  Drawing.Italic: Drawing.Default));
        paint.setUnderlineText(underline);
        paint.getTextBounds(text, 0, text.length(), bounds);
        // E.g. text bounds 120 by 30 at size 40 with an arrow give a 170 by 40 bitmap.
        Bitmap bmp = Bitmap.createBitmap(bounds.width()+10+(arrow?fontSize:0), bounds.height()+10, Bitmap.Config.ARGB_8888);
        Canvas g = new Canvas(bmp);
        paint.setColor(Color.WHITE);
        g.drawRect(0, 0, bmp.getWidth(), bmp.getHeight(), paint);
        paint.setColor(Color.BLACK);
        g.drawText(text, 0, bounds.height(), paint);
        if (canceled || arrow) {
            // The bar thickness grows by one pixel for each 24 points of font size, rounded up:
            // size 40 gives 2, size 24 gives 1.
            int bar = (int)Math.ceil(fontSize/24.0);
            // The bar spans the full width just above the vertical middle, so drawing an arrow
            // also strikes through the text.
            g.drawRect(0, bmp.getHeight()/2-bar, bmp.getWidth(), bmp.getHeight()/2, paint);
            if (arrow) {
                Path polyPath = new Path();
                // The arrowhead is a closed outline with its tip at the right edge on the bar and
                // its back edge fontSize/2 to the left, reaching fontSize/4 above and below the
                // bar.
                polyPath.moveTo(bmp.getWidth(), bmp.getHeight() / 2-bar);
                polyPath.lineTo(bmp.getWidth() - fontSize / 2, bmp.getHeight() / 2 - bar - fontSize / 4);
                polyPath.lineTo(bmp.getWidth() - fontSize / 2, bmp.getHeight() / 2 + fontSize / 4);
                polyPath.lineTo(bmp.getWidth(), bmp.getHeight() / 2);
                polyPath.lineTo(bmp.getWidth(), bmp.getHeight() / 2 - bar);
                g.drawPath(polyPath, paint);
            }
        }
        return bmp;
    }
}
