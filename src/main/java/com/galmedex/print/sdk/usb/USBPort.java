/*
 * Drives a USB printer through the Android USB host API, implementing the printer port contract
 * with open, close, write, read and state queries. Opening checks the device's vendor and product
 * IDs, asks for USB permission through a broadcast if needed, then a background thread claims
 * interface 0 and picks its bulk endpoints. Connection changes go to the caller's Handler as
 * integer message codes. Printer state is either kept current by a polling reader thread that maps
 * reply bytes to a code, or fetched on demand by writing and reading directly. close() releases
 * the interface and resets both states, so open() can be called again.
 */
package com.galmedex.print.sdk.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.galmedex.print.sdk.IPrinterPort;
import com.galmedex.print.sdk.util.Utils;

import java.nio.ByteBuffer;

public class USBPort implements IPrinterPort {

    /**
     * Replaced by the device's product name in setProductName, so later log lines carry that name.
     */
    private String TAG = USBPort.class.getSimpleName();
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";
    /**
     * Largest payload handed to a single bulkTransfer in write(); longer data is split into chunks
     * of this size.
     */
    final static int MAX_USBFS_BUFFER_SIZE = 16384;
    /**
     * Set during connect from the device's vendor and product IDs; read only through isOldUSB().
     */
    private boolean isOldUSB;

    /**
     * Registered by open() only while permission is pending, and unregistered on the first
     * matching broadcast. It connects only when permission was granted for the same device this
     * port was built for; otherwise the connect state becomes 102.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    mContext.unregisterReceiver(mUsbReceiver);
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && mUsbDevice.equals(usbDevice)) {
                        connect();
                    } else {
                        setConnectState(102);
                        Log.e(TAG, "permission denied for device " + usbDevice);
                    }
                }
            }
        }
    };

    private final Context mContext;
    private UsbManager mUsbManager;
    private Handler mHandler;
    private ConnectThread mConnectThread;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Integer codes: 103 after construction and close, 102 on failure, 101 once the interface is
     * claimed.
     */
    private int connectState;
    /**
     * Integer code set to 105 by the constructor and close(), and updated by the reader thread or
     * by direct status queries.
     */
    private int printerState;

    public USBPort(Context context, UsbDevice usbDevice, Handler handler) {
        this.mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.mUsbDevice = usbDevice;
        this.mHandler = handler;
        this.connectState = 103;
        this.printerState = 105;
        setProductName();
        Utils.Log(TAG,"init\n");
    }

    @Override
    public void open() {
        Utils.Log(TAG,"open\n");
        // Reopening a port that is not in state 103 first releases the old connection, so the
        // interface is never claimed twice.
        if (connectState != 103) {
            close();
        }
        // Devices outside the accepted vendor/product list fail at once with state 102 and never
        // prompt for permission.
        if (isUsbPrinter(mUsbDevice)) {
            if (mUsbManager.hasPermission(mUsbDevice)) {
                connect();
            } else {
                // The PendingIntent fires ACTION_USB_PERMISSION, which mUsbReceiver is registered
                // for just before the request is made.
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                mContext.registerReceiver(mUsbReceiver, filter);
                mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
            }
        } else {
            setConnectState(102);
        }
    }

    private void connect() {
        Utils.Log(TAG,"start connect\n");
        // Connecting runs off the caller's thread, so open() returns before the result is known;
        // the outcome arrives later as a Handler message.
        mConnectThread = new ConnectThread();
        mConnectThread.start();
    }

    private class ConnectThread extends Thread {

        @Override
        public void run() {
            // Stays true unless the device was opened and interface 0 was claimed; any exception
            // thrown while probing leaves it true.
            boolean isException = true;
            if (mUsbManager.hasPermission(mUsbDevice)) {
                isOldUSB = 0x067B == mUsbDevice.getVendorId() && 0x2305 == mUsbDevice.getProductId();
                try {
                    usbInterface = mUsbDevice.getInterface(0);
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint end = usbInterface.getEndpoint(i);
                        // Only bulk endpoints count; if several bulk endpoints share a direction,
                        // the last one found wins.
                        if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (end.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = end;
                            } else if (end.getDirection() == UsbConstants.USB_DIR_IN) {
                                inEndpoint = end;
                            }
                        }
                    }
                    // When interface 0 has no bulk IN endpoint, its first endpoint is used for
                    // reads instead.
                    if (inEndpoint == null) {
                        inEndpoint = usbInterface.getEndpoint(0);
                    }
                    connection = mUsbManager.openDevice(mUsbDevice);
                    // The second argument forces the claim, detaching any kernel driver bound to
                    // the interface.
                    if (connection != null && connection.claimInterface(usbInterface, true)) {
                        isException = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            synchronized (this) {
                mConnectThread = null;
            }
            if (isException) {
                Utils.Log(TAG, "connect failed\n");
                // Setting 102 before close() keeps it, because close() only resets to 103 when the
                // state is not already 102.
                setConnectState(102);
                close();
            } else {
                Utils.Log(TAG, "connect success\n");
                setConnectState(101);
                // Only when the product name is the empty string is a background reader started to
                // keep printerState current; otherwise getPrinterState queries the printer on each
                // call.
                if ("".equals(productName)) {
                    try {
                        startThreadToReadData();
                        if (connection != null) {
                            Utils.Log(TAG, "start send command to get printer status\n");
                            write(new byte[]{});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private String productName = null;
    private void setProductName() {
        // UsbDevice.getProductName exists only from API 21; on older systems productName stays
        // null.
        if (mUsbDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            productName = mUsbDevice.getProductName();
            TAG = productName;
            Utils.Log(productName,"productName："+productName+"\n");
        }
    }

    @Override
    public void close() {
        Utils.Log(TAG,"start close\n");
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the usual case once permission was handled, so that exception
            // is ignored.
            mContext.unregisterReceiver(mUsbReceiver); // still registered while permission is asked
        } catch (IllegalArgumentException e) {
        }
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            // Clearing the connection also makes the reader thread's loop exit on its next check.
            connection = null;
            Utils.Log(TAG,"close success\n");
        }
        mConnectThread = null;
        setPrinterState(105);
        if (connectState != 102) {
            setConnectState(103);
        }
    }

    @Override
    public int write(byte[] data) {
        // Chunks go out in order under the port's lock, so concurrent writes do not interleave;
        // the result is the sum of bytes each transfer reported, or -1 when there is no connection
        // or nothing was sent.
        Utils.Log(TAG,"start write length is:"+data.length+"\n");
        synchronized (this) {
            if (connection == null) {
                return -1;
            }
            int transferredLength = 0;
            int successSendLength = 0;
            // number of packets needed to send the data in chunks of MAX_USBFS_BUFFER_SIZE
            if (data.length % MAX_USBFS_BUFFER_SIZE == 0) {
                transferredLength = data.length / MAX_USBFS_BUFFER_SIZE;
            } else {
                // Example: 40000 bytes gives 40000 / 16384 = 2 remainder 7232, so 3 packets; empty
                // data gives 0 packets and a result of -1.
                transferredLength = data.length / MAX_USBFS_BUFFER_SIZE + 1;
            }
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            for (int i = 0; i < transferredLength; i++) {
                byte[] packet;
                if (i + 1 == transferredLength) {
                    // The last packet holds the remainder, e.g. 40000 - 16384 * 2 = 7232 bytes;
                    // when the length divides evenly it is a full chunk.
                    packet = new byte[data.length - MAX_USBFS_BUFFER_SIZE * (transferredLength - 1)];
                } else {
                    packet = new byte[MAX_USBFS_BUFFER_SIZE];
                }
                byteBuffer.get(packet, 0, packet.length);
                int transferred = connection.bulkTransfer(outEndpoint, packet, packet.length, 3000);
                Utils.Log(TAG,"write transferredLength:" + transferred + "\n");
                // A failed chunk returns a negative count, which is clamped to zero so the total
                // counts only bytes that went out.
                successSendLength += Math.max(transferred, 0);
            }
            return successSendLength == 0 ? -1 : successSendLength;
        }
    }

    @Override
    public byte[] read() {
        return read(2000);
    }

    /**
     * Makes one bulk read of at most 64 bytes; a short reply is copied into an array of its exact
     * length, and a timeout, error or missing connection returns null.
     */
    private byte[] read(int timeout) {
        Utils.Log(TAG,"start read timeout:"+timeout+"\n");
        byte[] retData = null;
        if (connection != null) {
            retData = new byte[64];
            int len = connection.bulkTransfer(inEndpoint, retData, retData.length, timeout);
            if (len > 0) {
                if (len == 64) {
                    return retData;
                } else {
                    byte[] tempData = new byte[len];
                    System.arraycopy(retData, 0, tempData, 0, len);
                    return tempData;
                }
            }
        }
        Utils.Log(TAG,"read end data is null\n");
        return null;
    }

    public boolean isOldUSB() {
        return isOldUSB;
    }

    /**
     * Accepts only the four vendor/product ID pairs listed here; any other device is rejected by
     * open().
     */
    public static boolean isUsbPrinter(UsbDevice usbDevice) {
        int vid = usbDevice.getVendorId();
        int pid = usbDevice.getProductId();
        return (0x0480 == vid && 0x5720 == pid) || (0x0483 == vid && 0x5720 == pid) || (0x0FE6 == vid && 0x811E == pid) || (0x28E9 == vid && 0x0285 == pid);
    }

    /**
     * Only a real change is stored and posted, with the new code as the message's what field, so
     * repeated failures send a single message.
     */
    private synchronized void setConnectState(int state) {
        if (connectState != state) {
            connectState = state;
            if (mHandler != null) {
                mHandler.obtainMessage(connectState).sendToTarget();
            }
        }
    }

    private synchronized void setPrinterState(int state) {
        if (printerState != state) {
            printerState = state;
        }
    }

    @Override
    public int getConnectState() {
        return connectState;
    }

    @Override
    public int getPrinterState() {
        // With the reader thread running, the cached state is returned; otherwise the printer is
        // asked directly.
        if ("".equals(productName)) {
            return printerState;
        } else {
            return getNewPrinterState();
        }
    }

    /**
     * When the cached state is 107 or 105, polls every 50 ms up to 30 times, about 1.5 seconds in
     * all, and returns as soon as the reader thread changes it; any other state is returned at
     * once.
     */
    public int getOldPrinterState() {
        try {
            int oldPrintStatus = printerState;
            Utils.Log(TAG,"oldPrintStatus:"+oldPrintStatus+"\n");
            if (oldPrintStatus == 107 || oldPrintStatus == 105) {
                for (int i = 0; i < 30; i++) {
                    if (oldPrintStatus != printerState) {
                        Utils.Log(TAG,"printerState change new printer status is :"+printerState+"\n");
                        return printerState;
                    }
                    Utils.Log(TAG,"get printer status loop i:"+(i + 1)+"\n");
                    Thread.sleep(50);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.Log(TAG,"return printerState:"+printerState+"\n");
        return printerState;
    }

    public int getNewPrinterState() {
        try {
            // A short read first drains any pending reply so that the read after the write sees
            // the response to this query.
            byte[] oldData = read(100);
            Utils.Log(TAG,"getPrinterStatus，read oldData:" + Utils.bytesToHexString(oldData) + "\n");
            if (write(new byte[]{}) != -1) {
                byte[] data = read(100);
                if (data != null) {
                    String result = Utils.bytesToHexString(data);
                    Utils.Log(TAG,"getPrinterStatus，printer return:" + result + "\n");
                    // The hex text of the whole reply must match one of these strings exactly;
                    // anything else falls through to 105.
                    switch (result) {
                        case "12":
                        case "001212":
                            return 107;
                        case "001612":
                            return 106;
                        case "32":
                        case "201212":
                        case "201612":
                        case "201252":
                            return 108;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Utils.Log(TAG,"getPrinterStatus，query fail\n");
        return 105;
    }

    private byte[] cacheReadBytes;

    /**
     * The 1024-byte buffer is shared by every pass of the reader loop. The loop has no delay of
     * its own, each pass waiting up to 100 ms in bulkTransfer, and it ends once close() clears the
     * connection.
     */
    private void startThreadToReadData() {
        Utils.Log(TAG,"startThreadToReadData\n");
        cacheReadBytes = new byte[1024];
        new Thread(() -> {
            while (true) {
                if (inEndpoint == null || connection == null) {
                    break;
                }
                readPacketData();
            }
        }).start();
    }

    private void readPacketData() {
        try {
            if (connection == null) {
                return;
            }
            // Each pass is one 100 ms bulk read; a timeout returns a non-positive length and
            // leaves the state unchanged.
            int len = connection.bulkTransfer(inEndpoint, cacheReadBytes, cacheReadBytes.length, 100);
            if (len > 0) {
                byte[] data = new byte[len];
                System.arraycopy(cacheReadBytes, 0, data, 0, len);
                String result = Utils.bytesToHexString(data);
                int newState = -1;
                Utils.Log(TAG,"readPacketData："+result+"\n");
                int length = result.length();
                // longer replies: only the last two bytes carry the status
                if (length >= 6) {
                    result = result.substring(length - 4, length);
                }
                // First maps the reply text to an intermediate index; unmatched text leaves it at
                // -1.
                switch (result) {
                    case "00":
                        newState = 0;
                        break;
                    case "1E":
                        newState = 1;
                        break;
                    case "32":
                        newState = 2;
                        break;
                    case "72":
                        newState = 3;
                        break;
                    case "1252":
                        newState = 4;
                        break;
                    case "1652":
                        newState = 5;
                        break;
                    case "01":
                        newState = 6;
                        break;
                    case "02":
                        newState = 9;
                        break;
                    case "03":
                        newState = 10;
                        break;
                    case "36":
                        newState = 11;
                        break;
                    case "12":
                        newState = 7;
                        break;
                    case "1612":
                        newState = 12;
                        break;
                    case "1212":
                        newState = 8;
                        break;
                }
                // The indices are then grouped into three printer state codes; -1 matches no case,
                // so unknown replies keep the previous state.
                switch (newState) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        setPrinterState(108);
                        break;
                    case 6:
                    case 7:
                    case 8:
                        setPrinterState(107);
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        setPrinterState(106);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
