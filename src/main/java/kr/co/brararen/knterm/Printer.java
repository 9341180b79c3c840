/*
 * Sends label jobs to a printer over Bluetooth or over a TCP socket, depending on the form of the
 * saved printer_address setting. printJSN draws each child of a JSON layout (text, barcode or
 * image) through an MHTCommand onto a Drawing canvas, then hands the command to printMHT. printMHT
 * either queues a network job on the single-thread executor or sends the command bytes to the
 * cached Bluetooth PrinterInstance, connecting first when none is cached. Connection state lives
 * in static fields shared by all callers, and close() clears the Bluetooth part so the next print
 * reconnects. Cmf.__loading is raised while connecting or sending and lowered again by the
 * handlers.
 */
package kr.co.brararen.knterm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galmedex.print.sdk.PrinterInstance;
import com.zenrato.printer.ZenratoCmd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Printer
{
    /**
     * Callback for searchPrinter; onSuccess receives the Bluetooth device address after the
     * handler has stored the connected printer.
     */
    public static interface Listener
    {
        void onSuccess(String address);
    }

    private static class PrintHandler extends Handler
    {
        public PrintHandler(){
            super();
        }

        @Override
        public void handleMessage(Message msg)
        {

        }
    }

    /**
     * Downloaded images keyed by their full URL. Hashtable's synchronized methods let the download
     * thread in printJSN add entries. Failed downloads are not stored, so they are retried on the
     * next print.
     */
    public static Hashtable<String, Bitmap> _bmps = new Hashtable<String, Bitmap>();


    /**
     * Current Bluetooth connection helper; each search or reconnect closes the previous one before
     * replacing it.
     */
    public static BluetoothOperation _mhtOperation = null;
    /**
     * Printer from the last successful Bluetooth connection; null makes the next Bluetooth print
     * open a new connection.
     */
    public static PrinterInstance _mhtInstance = null;
    /**
     * Socket and stream for the network job in progress; the job's finally block closes both and
     * clears _s, so the next job connects again.
     */
    public static Socket _s = null;
    public static OutputStream _os = null;
    // Network jobs run one after another on this thread, so one job never uses another's socket
    private static final ExecutorService _jobs = Executors.newSingleThreadExecutor();

    /**
     * Starts interactive device selection. The chosen device and the Bluetooth-enable answer come
     * back through Settings.OnActivityResult, which calls open or chooseDevice on _mhtOperation,
     * and the outcome then arrives here as a message.
     */
    public static void searchPrinter(final Printer.Listener listener)
    {
        // Closing the old helper first leaves only one operation referenced by _mhtOperation.
        if(_mhtOperation != null) _mhtOperation.close();
        Cmf.__loading++;
        // The handler uses the calling thread's looper, so the callbacks below run on that thread.
        _mhtOperation = new BluetoothOperation(Cmf._context, new Handler(Looper.myLooper())
        {
            public void dispatchMessage(Message msg)
            {
                super.dispatchMessage(msg);
                switch (msg.what)
                {
                    // On 101 the printer is cached before the listener runs, so a listener that
                    // prints at once already finds _mhtInstance set.
                    case 101:
                        _mhtInstance = _mhtOperation.getPrinter();
                        listener.onSuccess(_mhtOperation.deviceAddress);
                        Cmf.toast("블루투스 연결 성공");
                        Cmf.__loading = 0;
                        break;
                    // On 102 and 103, close() drops the helper and the cached printer so no stale
                    // connection is reused; the counter is set to zero rather than decremented.
                    case 102:
                        Cmf.toast("블루투스 연결 실패");
                        close();
                        Cmf.__loading = 0;
                        break;
                    case 103:
                        close();
                        Cmf.__loading = 0;
                        break;
                }
            }
        });
        _mhtOperation.chooseDevice();
    }

    /**
     * Encodes the four values after 0x1b 'W' as 16-bit little-endian pairs, low byte first; for
     * example, xPixel 300 gives 0x2C then 0x01. Values above 65535 keep only their low 16 bits.
     */
    public static byte[] getPageRegion(int xPixel, int yPixel, int RegionWidth, int RegionHeight)
    {
        byte[] buf = new byte[10];
        buf[0] = 0x1b;
        buf[1] = 'W';
        buf[2] = (byte) (xPixel & 0xff);
        buf[3] = (byte) ((xPixel >> 8) & 0xff);
        buf[4] = (byte) (yPixel & 0xff);
        buf[5] = (byte) ((yPixel >> 8) & 0xff);
        buf[6] = (byte) (RegionWidth & 0xff);
        buf[7] = (byte) ((RegionWidth >> 8) & 0xff);
        buf[8] = (byte) (RegionHeight & 0xff);
        buf[9] = (byte) ((RegionHeight >> 8) & 0xff);

        return buf;
    }

    /**
     * Sends a prepared command to the printer named by printer_address; an empty address only
     * shows a toast.
     */
    public static void printMHT(final MHTCommand cmd)
    {
        try
        {
            String address = Cmf.gets("printer_address");
            if(address.length() == 0) {
                Cmf.toast("프린터주소를 입력해주세요");
                return;
            }

            // An IP address (no ':' as in a Bluetooth MAC) selects the network printer
            if(address.indexOf(':') < 0 && address.indexOf(".") > 0) {
                // Counted on the caller's thread and decremented by the job in its finally block.
                Cmf.__loading++;
                Runnable runnable = new Runnable() {
                    public void run() {
                        try {
                            // A new socket is opened whenever _s is null; connect waits at most
                            // 30000 ms on port 1470.
                            if (_s == null) {
                                _s = new Socket();

                                InetAddress serverAddr = InetAddress.getByName(address);

                                SocketAddress socketAddress = new InetSocketAddress(serverAddr, 1470);

                                _s.connect(socketAddress, 30000);

                                _os = _s.getOutputStream();
                            }
                            // The job is assembled in memory so the printer receives it in a
                            // single write.
                            ByteArrayOutputStream bs = new ByteArrayOutputStream();

                            bs.write(ZenratoCmd.initPrinter());

                            // Page Mode
                            bs.write(ZenratoCmd.setPageMode());

                            bs.write(MHTCommand._byteStream.toByteArray());

                            // Print data in buffer
                            bs.write(new byte[]{0x1b, 0x0c});

                            // Standard Mode
                            bs.write(ZenratoCmd.PM_setStdMode());

                            // Move to next black mark
                            bs.write(ZenratoCmd.feedToMark());

                            _os.write(bs.toByteArray());
                        } catch (Exception e) {
                            // This code runs on the executor thread, so the error toast is posted
                            // to the main looper.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Cmf.toast(e.toString());
                                }
                            });
                        } finally {
                            // Stream and socket are closed after every job, on success or failure,
                            // and _s is cleared so the next job reconnects.
                            try {
                                if (_os != null) {
                                    _os.close();
                                }
                                if (_s != null) {
                                    _s.close();
                                }
                                _s = null;
                            } catch (IOException ec) {
                                ec.printStackTrace();
                            }
                            // Decremented in finally so the loading counter is balanced on success
                            // and failure alike, on the main thread where it was counted.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    Cmf.__loading--;
                                }
                            });
                        }
                    }
                };
                // Returns at once; the print happens later on the executor thread, so its errors
                // never reach this method's catch.
                _jobs.execute(runnable);
            } else {
                // Bluetooth path: the cached printer is reused only while it is still connected.
                if (_mhtInstance != null)
                {
                    if (!_mhtInstance.isConnected())
                    {
                        Cmf.toast("프린터 연결 실패");
                        // close() nulls _mhtInstance, so the next print goes through the reconnect
                        // branch below.
                        close();
                    }
                    else
                    {
                        // init is sent before each job's command bytes.
                        _mhtInstance.init();
                        _mhtInstance.sendByteData(cmd.getCommand());
                    }
                }
                else
                {
                    // No cached printer: a connection to the saved address is opened, and printing
                    // happens in the handler once it reports 101.
                    if(_mhtOperation != null)
                        _mhtOperation.close();
                    Cmf.__loading++;
                    _mhtOperation = new BluetoothOperation(Cmf._context, new Handler(Looper.myLooper())
                    {
                        public void dispatchMessage(Message msg)
                        {
                            super.dispatchMessage(msg);
                            switch (msg.what)
                            {
                                case 101:
                                    _mhtInstance = _mhtOperation.getPrinter();
                                    // Waits 300 ms on the handler's thread after connecting,
                                    // before init and sending.
                                    Cmf.sleep(300);
                                    _mhtInstance.init();
                                    _mhtInstance.sendByteData(cmd.getCommand());
                                    Cmf.__loading = 0;
                                    break;
                                case 102:
                                    Cmf.toast("블루투스 연결 실패");
                                    close();
                                    Cmf.__loading = 0;
                                    break;
                                case 103:
                                    close();
                                    Cmf.__loading = 0;
                                    break;
                            }
                        }
                    });
                    // Connects straight to the saved address, without the device chooser used by
                    // searchPrinter.
                    _mhtOperation.openPrinter(Cmf.gets("printer_address"));
                }
            }
        }
        catch (Exception e)
        {
            // Any exception thrown on this thread drops the cached printer, so the next call
            // reconnects.
            Cmf.toast("프린터 연결 실패\n" + e.toString());
            _mhtInstance = null;
        }
    }

    /**
     * Prints with no bound controls, so every element uses its own text.
     */
    public static void printJSN(JSONObject jsn) throws Exception {
        printJSN(jsn, null);
    }
    /**
     * Draws each layout child onto a canvas of the given width and height and into an MHTCommand,
     * then prints. An element's value comes from the control whose key equals its alias, or else
     * from the element's text.
     */
    public static void printJSN(JSONObject jsn, LinkedHashMap<String, Control> controls) throws Exception
    {
        if(controls == null) controls = new LinkedHashMap<>();
        // lmargin from the printer_lmargin setting is passed to every draw call; lmargin1def and
        // tmargin1def are 0, so they leave sizes and positions unchanged.
        int lmargin = Cmf.parseInt(Cmf.gets("printer_lmargin"));
        int lmargin1def = 0;
        int tmargin1def = 0;

        int width = (int)jsn.get("width");
        int height = (int)jsn.get("height");
        JSONArray objs = jsn.getJSONArray("children");

        Canvas g = Drawing.init(width + lmargin1def, (height + tmargin1def));

        MHTCommand cmd = new MHTCommand();
        // Size is given in units of 8 pixels, and integer division truncates before Math.round, so
        // width 383 gives 47 and 384 gives 48. The flag is true unless printer_type is "ON", which
        // is also the default when the setting is unset.
        cmd.initCanvas(Math.round((width + lmargin1def) / 8), Math.round((height + tmargin1def) / 8), !Cmf.gets("printer_type", "ON").equals("ON"));
        cmd.clearCanvas();
        cmd.setDirection(0);

        for(int k=0; k < objs.length(); k++)
        {
            JSONObject obj = (JSONObject)objs.get(k);
            String alias = Cmf.get(obj, "alias");
            String type = Cmf.get(obj, "type");

            int align = 0;
            // Any align value other than the nine listed leaves align at 0, and a text element
            // with align 0 is not drawn by the switch below.
            switch(Cmf.get(obj, "align"))
            {
                case "left":
                case "topleft":
                case "middleleft":
                    align = 1;
                    break;
                case "center":
                case "topcenter":
                case "middlecenter":
                    align = 2;
                    break;
                case "right":
                case "topright":
                case "middleright":
                    align = 3;
                    break;
            }

            // The font string is a comma list with the size first; for example,
            // "12,bold,underline" gives size 12 with bold and underline set. The -1 limit keeps
            // empty trailing entries.
            String[] fonts = Cmf.get(obj, "font").split(",", -1);
            int fontsize = Cmf.parseInt(fonts[0].trim());
            boolean isBold = Cmf.indexOf(fonts, "bold", false) >= 0;
            boolean isItalic = Cmf.indexOf(fonts, "italic", false) >= 0;
            boolean isUnderline = Cmf.indexOf(fonts, "underline", false) >= 0;
            boolean isCanceled = Cmf.indexOf(fonts, "canceled", false) >= 0;
            boolean isArrow = Cmf.indexOf(fonts, "arrow", false) >= 0;

            int x = (Integer)obj.get("left") + lmargin1def;
            int y = (Integer)obj.get("top") + tmargin1def;
            int w = (Integer)obj.get("width");
            int h = (Integer)obj.get("height");

            // Amount formatting applies only to values taken from a control, not to the element's
            // own text.
            boolean isAmount = obj.has("isamount") && "true".equals(Cmf.get(obj, "isamount"));

            String value = "";
            if(!controls.containsKey(alias))
            {
                value = Cmf.get(obj, "text");
            }
            else
            {
                if(isAmount)
                    value = Cmf.toCurrency(Cmf.nvl(controls.get(alias).getValue(), ""));
                else
                    value = Cmf.nvl(controls.get(alias).getValue(), "");
            }

            if("BARCODE".equals(type))
            {
                cmd.setBarCode(g, lmargin, x, y, w, h, align, value);
            }
            else if("IMAGE".equals(type))
            {
                // Uses a one-element array so the download thread's Runnable can store its result.
                final Bitmap[] bmp = {null};
                // Built from the server_address setting and the element's iconimage; the URL also
                // serves as the cache key.
                final String url = "http://" + Cmf.gets("server_address") + "/img/" + Cmf.get(obj, "iconimage");
                if(_bmps.containsKey(url))
                {
                    bmp[0] = _bmps.get(url);
                }
                else
                {
                    Runnable runnable = new Runnable() {
                        public void run() {
                            bmp[0]  = Cmf.getBitmapFromURL(url);
                            if(bmp[0] != null) _bmps.put(url, bmp[0]);
                        }
                    };
                    // Downloads on a separate thread, since Android rejects network calls on the
                    // main thread, and join blocks until the download ends.
                    Thread t = new Thread(runnable);
                    t.start();
                    t.join();
                }

                // A null bitmap from a failed download is skipped without error.
                if(bmp[0] != null) cmd.setBitmap(g, lmargin, x, y, bmp[0]);
            }
            else
            {
                // Each case passes the anchor for its alignment: right uses the right edge x + w
                // with setTextLeft, left uses x with setTextRight, and center uses x + w / 2. With
                // left 100 and width 200, center anchors at 200 and right at 300.
                switch(align)
                {
                    case 3:
                        cmd.setTextLeft(g, lmargin, x + w, y, value, fontsize, isBold, isItalic, isUnderline, isCanceled, isArrow);
                        break;
                    case 1:
                        cmd.setTextRight(g, lmargin, x, y, value, fontsize, isBold, isItalic, isUnderline, isCanceled, isArrow);
                        break;
                    case 2:
                        cmd.setTextCenter(g, lmargin, x + (w / 2), y, value, fontsize, isBold, isItalic, isUnderline, isCanceled, isArrow);
                        break;
                }
            }
        }

        // Copy count comes from the qty control; it is 1 when there is no such control or its
        // value is null.
        cmd.setPrintNumber(controls.containsKey("qty")? Cmf.parseInt(Cmf.nvl(controls.get("qty").getValue(), "1")) : 1);

        // Hands the rendered Drawing._bmp to an image control, if the caller has one, before
        // sending.
        if(controls.containsKey("image")) controls.get("image").setValue(Drawing._bmp);

        printMHT(cmd);
    }

    /**
     * Clears only the Bluetooth state; each network job closes its own socket.
     */
    public static void close()
    {
        if(_mhtOperation != null) _mhtOperation.close();
        _mhtInstance = null;
    }
}
