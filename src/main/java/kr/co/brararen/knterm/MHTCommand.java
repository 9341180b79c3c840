/*
 * Builds a growing byte buffer of printer commands (SIZE, CLS, TEXT, BITMAP, BARCODE, PRINT and
 * others) that callers read back with getCommand. Each setter formats one command and appends it
 * through addCommand, so the buffer keeps commands in call order. initCanvas is expected first,
 * because it also creates the static _byteStream that the Zenrato bitmap path writes to. Text and
 * barcodes take one of two routes. With _isTSPL set they become TEXT or BARCODE commands.
 * Otherwise they are drawn into bitmaps, packed to one bit per pixel by convertToBMW, and also
 * painted on the Canvas when one is given.
 */
package kr.co.brararen.knterm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class MHTCommand {
	private static final String TAG = MHTCommand.class.getSimpleName();
	/**
	 * Shared by all instances and replaced by each initCanvas call; it stays null until the first
	 * initCanvas, and the Zenrato path of setBitmap writes to it.
	 */
	public static ByteArrayOutputStream _byteStream = null;
	public String _encoding = "euc-kr";
	public String _font = "4";
	/**
	 * Grows only by whole commands, and nothing in this class clears it, so a second initCanvas
	 * appends after what is already here.
	 */
	private byte[] command = new byte[0];
    public boolean _isTSPL = false;
    /**
     * Page size in millimetres, as last passed to initCanvas.
     */
    public int Width = 0;
    public int Height = 0;

    /**
     * Copies the old buffer and the new bytes into a fresh array, so each append costs the size of
     * the whole buffer; an empty array leaves the content unchanged.
     */
    private void addCommand(byte[] newCommand) {
		byte[] mergerCommand = new byte[command.length + newCommand.length];
		System.arraycopy(command, 0, mergerCommand, 0, command.length);
		System.arraycopy(newCommand, 0, mergerCommand, command.length, newCommand.length);
		command = mergerCommand;
	}

    /**
     * Returns the buffer field itself, not a copy.
     */
    public byte[] getCommand() {
		return command;
	}
	
	public void setBitmap(int x, int y, int concentration, Bitmap bitmap) {
		
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		
		// The third field counts bytes per row, so a 100-pixel-wide bitmap is sent as 12 bytes per
		// row, and convertToBMW drops the last 4 pixels of each row to match.
		String bitmapCommand = "BITMAP " + x + "," + y + "," + width / 8 + "," + height + ",1,";
		addCommand(bitmapCommand.getBytes());
		
		byte[] bitmapData = MHTCommand.convertToBMW(bitmap, concentration);
		addCommand(bitmapData);
	}

	public void setBitmap(Canvas g, int lmargin, int x, int y, Bitmap bitmap) { //x:right, y:top
		
		String address = Cmf.gets("printer_address");
		// An address with no colon but a dot after its first character sends the bitmap through
		// Zenrato into the shared _byteStream instead of into the command buffer.
		if (address.indexOf(':') < 0 && address.indexOf('.') > 0) {
    		byte[] data = Zenrato.printBitmap(x+lmargin, y, bitmap.getWidth(), bitmap.getHeight(), bitmap);
    		// The last two bytes of the Zenrato output are left out of the stream.
    		_byteStream.write(data, 0, data.length - 2);
    		// The preview is drawn at x without lmargin, while the printer gets x+lmargin.
    		if (g != null) g.drawBitmap(bitmap, x, y, new Paint());
    		return;
    	}
		
		
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		String bitmapCommand = "BITMAP " + (x+lmargin) + "," + y + "," + width / 8 + "," + height + ",1,";
		addCommand(bitmapCommand.getBytes());
		
		byte[] bitmapData = MHTCommand.convertToBMW(bitmap, 128);
		addCommand(bitmapData);
		
		if (g != null) g.drawBitmap(bitmap, x, y, new Paint());
	}
	
	/**
	 * Same as the first overload, with the threshold fixed at 128.
	 */
	public void setBitmap(int x, int y, Bitmap bitmap) { //x:right, y:top
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		String bitmapCommand = "BITMAP " + x + "," + y + "," + width / 8 + "," + height + ",1,";
		addCommand(bitmapCommand.getBytes());
		
		byte[] bitmapData = MHTCommand.convertToBMW(bitmap, 128);
		addCommand(bitmapData);
	}
	
	public void setPrintNumber(int number) {
		// Counts below 1, including 0 and negatives, become 1; the count goes in the second field
		// after a fixed 1.
		if (number < 1) number = 1;
		
		String printCommand = "PRINT 1," + number + "\r\n";
		addCommand(printCommand.getBytes());
	}
	
    public void initCanvas(int width, int height, boolean isTSPL){
    	_isTSPL = isTSPL;
    	Width = width;
    	Height = height;
    	try {
    		// A failure while closing is ignored so that the new stream is still made; the command
    		// buffer is not reset here.
    		if (_byteStream != null) _byteStream.close();
    		_byteStream = new ByteArrayOutputStream();
    	} catch (Exception e) {}
    	
    	// Width 60 and height 40 give SIZE 60 mm,40 mm followed by CR LF.
    	byte[] data = ("SIZE " + width + " mm," + height + " mm\r\n").getBytes();
        addCommand(data);
    }

    public void clearCanvas(){
        byte[] bytes = "CLS\r\n".getBytes();
        addCommand(bytes);
    }
    
    public void setDirection(int direction){
        byte[] bytes = ("DIRECTION " + direction + "\r\n").getBytes();
        addCommand(bytes);
    }

    public void setSpeed(int speed){
        byte[] bytes = ("SPEED " + speed + "\r\n").getBytes();
        addCommand(bytes);
    }
    
    public void setDensity(int density){
        byte[] bytes = ("DENSITY " + density + "\r\n").getBytes();
        addCommand(bytes);
    }
    
    //x:right, y:top
    public int setTextRight(Canvas g, int lmargin, int x, int y, String content, int fontsize, boolean isBold, boolean isItalic, boolean isUnderline, boolean isCanceled, boolean isArrow) {
    	// In TSPL mode the font size serves as both width and height and is returned as the line
    	// height; alignment 3 makes the text start at x+lmargin.
    	if (_isTSPL) {
    		setText(x+lmargin, y, fontsize, fontsize, 3, content);
    		return fontsize;
    	}
    	Bitmap text = Drawing.getText(content, fontsize, isBold, isItalic, isUnderline, isCanceled, isArrow);
    	setBitmap(g, lmargin, x, y, text);
    	return text.getHeight();
    }
    
    //x:right, y:top
    public int setTextLeft(Canvas g, int lmargin, int x, int y, String content, int fontsize, boolean isBold, boolean isItalic, boolean isUnderline, boolean isCanceled, boolean isArrow) {
    	if (_isTSPL) {
    		setText(x+lmargin, y, fontsize, fontsize, 1, content);
    		return fontsize;
    	}
    	Bitmap text = Drawing.getText(content, fontsize, isBold, isItalic, isUnderline, isCanceled, isArrow);
    	// The bitmap is shifted left by its own width, so x marks where the text ends.
    	setBitmap(g, lmargin, x - text.getWidth(), y, text);
    	return text.getHeight();
    }
    
    //x:right, y:top
    public int setTextCenter(Canvas g, int lmargin, int x, int y, String content, int fontsize, boolean isBold, boolean isItalic, boolean isUnderline, boolean isCanceled, boolean isArrow) {
    	if (_isTSPL) {
    		setText(x+lmargin, y, fontsize, fontsize, 2, content);
    		return fontsize;
    	}
    	Bitmap text = Drawing.getText(content, fontsize, isBold, isItalic, isUnderline, isCanceled, isArrow);
    	// The halving is integer division done before Math.ceil, so a 101-pixel-wide text is moved
    	// 50 to the left.
    	setBitmap(g, lmargin, (int) (x - Math.ceil(text.getWidth() / 2)), y, text);
    	return text.getHeight();
    }
    
    /**
     * Only content is encoded with _encoding; if that charset is unknown, the error is logged and
     * nothing is appended.
     */
    public void setText(int x, int y, int fontWidth, int fontHeight, String content) {
    	byte[] bytes = new byte[0];
		try {
			bytes = ("TEXT " + x + "," + y + ",\"" + _font + "\",0," + fontWidth + "," + fontHeight + ",0,\"" + content + "\"\r\n").getBytes(_encoding);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
        addCommand(bytes);
    }
    
    public int setText(int x, int y, int fontWidth, int fontHeight, int alignments, String content){
    	
    	try {
    		
    		byte[] contentBytes = content.getBytes(_encoding);
    	
    		// Scales fontWidth to units of 24: 48 gives w 2 and uw 24, anything from 12 to 35
    		// gives w 1, and below 12 gives w 0. w is passed as both width and height, so
    		// fontHeight only sets the return value.
    		int w = (int) Math.round(fontWidth / 24.0); 
    		int uw = (int) ((w*12.0)); 
    	
    		// Values other than 1, 2 and 3 leave x unchanged, just as 3 does.
    		switch (alignments) {
    			// Width is estimated from the encoded byte count, so a two-byte character counts
    			// as two units; with uw 24 a 5-byte string moves x left by 120, or by 60 for
    			// centering. 3 starts the text at x, as setTextRight's bitmap does.
    			case 1: x = x-(contentBytes.length*uw); break;
    			case 2: x = x-((contentBytes.length*uw)/2); break;
    			case 3: break;
    		} 
    	
	    	setText(x, y, w, w, content);
	        
    	} catch(Exception e) {
    		Log.e(TAG, Log.getStackTraceString(e));
    	}
    	
        return fontHeight;
    }
    
    //x:right, y:top
    public int setBarCode(Canvas g, int lmargin, int x, int y, int width, int height, int barcodeAlign, String content){
    	if (_isTSPL) {
    		byte[] bytes = new byte[0];
			try {
				// If the content cannot be encoded, nothing is appended, yet height is still
				// returned.
				bytes = ("BARCODE " + (x+lmargin) + "," + y + ",\"128\"," + height + ",2,0,1,2," + barcodeAlign + ",\"" + content + "\"\n").getBytes(_encoding);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
	        addCommand(bytes);
	        return height;
    	}
    	Bitmap barcode = Drawing.getBarcode(content, BarcodeFormat.CODE_128, height, width);
    	// A content that CODE 128 cannot encode (none, or outside its characters) gives no barcode
    	if (barcode == null) return 0;
    	switch (barcodeAlign) {
    	// With width 300 and a 240-pixel barcode, 2 moves x by 30 and 3 moves it by 60; other
    	// values keep x. A barcode wider than width moves x to the left.
    	case 2: x += (width-barcode.getWidth())/2; break;
    	case 3: x += width-barcode.getWidth(); break;
    	}
    	setBitmap(g, lmargin, x, y, barcode);    	
    	if (g != null) g.drawBitmap(barcode, x, y, new Paint());
    	// Returns the drawn bitmap's height rather than the height argument.
    	return barcode.getHeight();
    }
    
    public void setSound(int level, int interval){
        byte[] bytes = new byte[0];
		try {
			bytes = ("SOUND " + level + "," + interval + "\n").getBytes(_encoding);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
        addCommand(bytes);
    }

	/**
	 * Packs a bitmap at one bit per pixel, 8 pixels per byte, with the leftmost pixel in the top
	 * bit; rows go in order at width/8 bytes each.
	 */
	public static byte[] convertToBMW(Bitmap bmp, int concentration) {

		if (concentration <= 0 || concentration >= 255) {
			concentration = 128; // 논리적 한계값
		}

		int width = bmp.getWidth();
		int height = bmp.getHeight();
		byte bytes[] = new byte[width / 8 * height];
		int pixel = 0;
		int grey = 0;
		int red = 0;
		int green = 0;
		int blue = 0;
		int gray = 0;
		int[] p = new int[8]; // 0 or 1
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width / 8; j++) {
				for (int z = 0; z < 8; z++) {
					pixel = j * 8 + z;
					grey = bmp.getPixel(pixel, i);
					// Alpha is ignored, so a fully transparent pixel whose colour bits are 0 reads
					// as black.
					red = ((grey & 0x00FF0000) >> 16);
					green = ((grey & 0x0000FF00) >> 8);
					blue = (grey & 0x000000FF);
					// Weighted brightness: pure red gives 76, pure green 149 and pure blue 29, so
					// at threshold 128 only green becomes a 1 bit.
					gray = (int) (red * 0.299 + green * 0.587 + blue * 0.114);
					p[z] = gray <= concentration ? 0 : 1; // 어두운 점(한계값 이하)은 0비트, 밝은 점(한계값 초과)은 1비트
				}
				// Pixels dark, dark, then six light give 0b00111111, which is 63.
				byte value = (byte) (128 * p[0] + 64 * p[1] + 32 * p[2] + 16 * p[3] + 8 * p[4] + 4 * p[5] + 2 * p[6] + p[7]);
				bytes[width / 8 * i + j] = value;
			}
		}
		return bytes;
	}
}
