package com.galmedex.print.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.galmedex.print.sdk.bluetooth.BluetoothPort;
import com.galmedex.print.sdk.usb.USBPort;
import com.galmedex.print.sdk.util.Utils;
import com.galmedex.print.sdk.wifi.WiFiPort;
import kr.co.brararen.knterm.MHTCommand;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * The printer instance class. Send data to printer and receive data from
 * printer.
 *
 */
public class PrinterInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = PrinterInstance.class.getSimpleName();

    private final IPrinterPort myPrinter;
    private final Handler handler;

    /**
     * Print log, specifically for sending commands to the printer if true
     */
    public static boolean DEBUG = false;

    private String charsetName = "";

    /**
     * get encode.
     */
    public String getEncoding() {
        return charsetName;
    }

    /**
     * Set encode, the default is the phone system transcoding, if you need to
     * set other codes, such as GBK, System.out.println (Charset.defaultCharset ()); check the system comes with
     * code form.
     *
     * @param charsetName
     */
    public void setEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * USB connection to init me printer.
     *
     * @param context
     * @param usbDevice
     * @param handler
     */
    public PrinterInstance(Context context, UsbDevice usbDevice, Handler handler) {
        this.myPrinter = new USBPort(context, usbDevice, handler);
        this.handler = handler;
    }

    /**
     * WIFI connection to init me printer.
     *
     * @param address
     * @param port
     * @param handler
     */
    public PrinterInstance(String address, int port, Handler handler) {
        this.myPrinter = new WiFiPort(address, port, handler);
        this.handler = handler;
    }

    /**
     * Bluetooth connection to init me printer.
     *
     * @param context
     * @param bluetoothDevice
     * @param handler
     */
    public PrinterInstance(Context context, BluetoothDevice bluetoothDevice, Handler handler) {
        this.myPrinter = new BluetoothPort(context, bluetoothDevice, handler);
        this.handler = handler;
    }

    /**
     * Bluetooth connection to init me printer.
     *
     * @param context
     * @param MacAddress
     * @param handler
     * @see bluetoothDevice.getAddress()
     */
    public PrinterInstance(Context context, String MacAddress, Handler handler) {
        this.myPrinter = new BluetoothPort(context, MacAddress, handler);
        this.handler = handler;
    }

    /**
     * Get connect state of printer.
     *
     * @return
     * return true if printer connected
     */
    public boolean isConnected() {
        // 101 is the port's connected state
        return myPrinter.getConnectState() == 101;
    }

    /**
     * Over connect to printer.
     */
    public void openConnection() {
        myPrinter.open();
    }

    /**
     * Close connect to printer.
     */
    public void closeConnection() {
        myPrinter.close();
    }

    /**
     * Send print string to printer.
     *
     * @param msg  text to print
     * @return
     */
    public int printText(String msg) {
        byte[] bs = null;
        try {
            if ("".equals(charsetName)) {
                bs = msg.getBytes();
            } else {
                bs = msg.getBytes(charsetName);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sendByteData(bs);
    }

    /**
     * Send byte data to the printer.
     *
     * @param data  byte array
     * @return return number of bytes written, -1 on error
     */
    public int sendByteData(byte[] data) {
        if (data != null) {
            return myPrinter.write(data);
        }
        return -1;
    }

    /**
     * Pass the image to be printed
     *
     * @param image    the image to print
     */
    public int printEscImage(Bitmap image) {
        return sendByteData(Utils.escBitmapPrint(image));
    }

    /**
     * Send image to printer
     */
    @Deprecated
    public int printImage(Bitmap image, int left) {
        return sendByteData(Utils.bitmap2PrinterBytes(image, left));
    }

    /**
     * Print an image as a single label.
     *
     * @param image
     */
    public int printLabelImage(int width, int height, Bitmap image) {
        MHTCommand cmd = new MHTCommand();
        cmd.initCanvas(width, height, true);
        cmd.clearCanvas();
        cmd.setDirection(0);
        cmd.setBitmap(0, 0, 128, image);
        cmd.setPrintNumber(1);
        return sendByteData(cmd.getCommand());
    }

    public int printLabelImage(int width, int height, int direction, int number, int x, int y, Bitmap image) {
        MHTCommand cmd = new MHTCommand();
        cmd.initCanvas(width, height, true);
        cmd.clearCanvas();
        cmd.setDirection(direction);
        cmd.setBitmap(x, y, 128, image);
        cmd.setPrintNumber(number);
        return sendByteData(cmd.getCommand());
    }

    /**
     * Print label
     *
     * @param cmd MHTCommand
     */
    public int printLabel(MHTCommand cmd) {
        return sendByteData(cmd.getCommand());
    }

    /**
     * Print table
     */
    public int printTable(Table table) {
        return printText(table.getTableText());
    }

    /**
     * Print barcode
     *
     * @param code
     */
    public int printBarCode(Barcode code) {
        return sendByteData(code.getBarcodeData());
    }

    /**
     * Printer initialization
     */
    public void init() {
        setPrinter(0);
    }

    /**
     * Read data from the printer.
     *
     * @return recive data
     * return byte []
     */
    public byte[] read() {
        return myPrinter.read();
    }

    public byte[] read(int timeout) {
        if (myPrinter instanceof BluetoothPort) {
            return ((BluetoothPort) myPrinter).read(timeout);
        } else {
            return myPrinter.read();
        }
    }

    /**
     * Get the printer state reported by the port.
     */
    public int getPrinterStatus() {
        return myPrinter.getPrinterState();
    }

    /**
     * Query the printer status and return the reply as a hex string,
     * or an empty string if nothing was read.
     */
    public String getPrinterStatus2() {
        String status = "";
        try {
            byte[] b = new byte[]{};
            int length = myPrinter.write(b);
            Utils.Log("getPrinterStatus", "write result:" + length + "\n");
            if (length != -1) {
                for (int i = 0; i < 5; i++) {
                    Thread.sleep(50);
                    byte[] r = this.read();
                    if (r != null) {
                        status = Utils.bytesToHexString(r);
                        Utils.Log("getPrinterStatus", status + "\n");
                        return status;
                    }
                    Utils.Log("getPrinterStatus", (i + 1) + "" + "\n");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public interface SendBytesToReadCallBack {
        void callBytes(byte[] bytes);

        /**
         * @param error 1: no data read 2: exception 3: connection closed
         */
        void callError(int error);
    }

    /**
     * ( This method is not needed to be called on the main thread)
     * Send data and read to the printer.
     *
     * @param bs                      byte array
     * @param sleepTime               Read data sleep time
     * @param numberOfTry             Maximum reading times
     * @param sendBytesToReadCallBack
     */
    public synchronized void sendBytesToRead(final byte[] bs, int sleepTime, int numberOfTry, final SendBytesToReadCallBack sendBytesToReadCallBack) {
        if (sleepTime * numberOfTry > 20000) {
            sleepTime = 500;
            numberOfTry = 40;
        }
        try {
            //Clear residual data
            read();
            read();
            int Length = myPrinter.write(bs);
            if (Length != -1) {
                for (int i = 0; i < numberOfTry; i++) {
                    Thread.sleep(sleepTime);
                    if (myPrinter.getConnectState() != 101) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (sendBytesToReadCallBack != null) {
                                    sendBytesToReadCallBack.callError(3);
                                }
                            }
                        });
                        return;
                    }
                    final byte[] messageContent = read();
                    if (messageContent != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (sendBytesToReadCallBack != null) {
                                    sendBytesToReadCallBack.callBytes(messageContent);
                                }
                            }

                        });
                        return;
                    }
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sendBytesToReadCallBack != null) {
                        sendBytesToReadCallBack.callError(1);
                    }
                }
            });
        } catch (Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (sendBytesToReadCallBack != null) {
                        sendBytesToReadCallBack.callError(2);
                    }
                }
            });
        }
    }

    /**
     * Single parameter instructions
     *
     * @param type
     */
    public boolean setPrinter(int type) {
        byte[] data = null;
        switch (type) {
            case 0:

                data = new byte[]{0x1b, 0x40};
                break;
            case 1:
                data = new byte[]{0x00};
                break;
            case 2:
                data = new byte[]{0x0c};
                break;
            case 3:
                data = new byte[]{0x0a};
                break;
            case 4:
                data = new byte[]{0x0d};
                break;
            case 5:
                data = new byte[]{0x09};
                break;
            case 6:
                data = new byte[]{0x1b, 0x32};
                break;
        }
        sendByteData(data);
        return true;
    }

    /**
     * @param type
     * @param state
     */
    public boolean setPrinter(int type, int state) {
        byte[] data = new byte[3];
        switch (type) {
            case 0:
                data[0] = 0x1b;
                data[1] = 0x4a;
                break;
            case 1:
                data[0] = 0x1b;
                data[1] = 0x64;
                break;
            case 2:
                data[0] = 0x1b;
                data[1] = 0x21;
                break;
            case 3:
                data[0] = 0x1b;
                data[1] = 0x56;
                break;
            case 4:
                data[0] = 0x1b;
                data[1] = 0x2d;
                break;
            case 5:
                data[0] = 0x1b;
                data[1] = 0x63;
                break;
            case 6:
                data[0] = 0x1b;
                data[1] = 0x33;
                break;
            case 7:
                data[0] = 0x1b;
                data[1] = 0x20;
                break;
            case 8:
                data[0] = 0x1b;
                data[1] = 0x61;
                if (!(state <= 2 && state >= 0)) {
                    return false;
                }
                break;
            case 9:
                data[0] = 0x1b;
                data[1] = 0x45;
                break;
        }
        data[2] = (byte) state;
        sendByteData(data);
        return true;
    }

    /**
     * @param x
     * @param y
     */
    public void setCharacterMultiple(int x, int y) {
        // GS ! n: character size, width times in the high nibble and height times in the low
        byte[] data = {0x1d, 0x21, 0};
        if (!(x >= 0 && x <= 7 && y >= 0 && y <= 7)) {
            return;
        }
        data[2] = (byte) (x * 16 + y);
        sendByteData(data);
    }

    /**
     * @param nL
     * @param nH
     */
    public void setLeftMargin(int nL, int nH) {
        byte[] data = new byte[4];
        data[0] = 0x1d;
        data[1] = 0x4c;
        data[2] = (byte) nL;
        data[3] = (byte) nH;
        sendByteData(data);
    }

    /**
     * @param smallFont
     * @param isBold
     * @param isOverHeight
     * @param isOverWeight
     * @param isDeleteOn
     */
    public void setPrintModel(boolean smallFont, boolean isBold, boolean isOverHeight, boolean isOverWeight, boolean isDeleteOn) {
        // ESC ! n: print mode, as setPrinter(2, n)
        byte[] command = {0x1b, 0x21, 0};
        byte data = 0x00;
        if (smallFont) {
            data += 1;
        }
        if (isBold) {
            data += 8;
        }
        if (isOverHeight) {
            data += 16;
        }
        if (isOverWeight) {
            data += 32;
        }
        if (isDeleteOn) {
            data += 128;
        }
        command[2] = data;
        sendByteData(command);
    }

    /**
     * Cut paper
     */
    public void cutPaper() {
        byte[] command = {};
        sendByteData(command);
    }

    /**
     * ringBuzzer
     *
     * @param number rings number
     * @param time   duration of each ring
     */
    public void ringBuzzer(byte number, byte time) {
        byte[] buff = {
                0x1B, 0x42, number, time
        };
        sendByteData(buff);
    }


    /**
     * Open cash box
     *
     * @param left
     * @param right
     */
    public void openCashbox(boolean left, boolean right) {
        if (left) {
            byte[] command = {};
            sendByteData(command);
        }
        if (right) {
            byte[] command = {};
            sendByteData(command);
        }
    }

}
