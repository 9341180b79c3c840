package com.galmedex.print.sdk;

import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Part of the printer SDK stand-in (not the vendor's code): what the Bluetooth and network ports
 * share once their socket is open, its streams and the connect state each change of which goes
 * to the handler as a message.
 */
public abstract class StreamPort implements IPrinterPort {
    private final Handler handler;
    private int connectState = 103;
    protected InputStream in = null;
    protected OutputStream out = null;

    protected StreamPort(Handler handler) {
        this.handler = handler;
    }

    /** Opens the socket and sets in and out. */
    protected abstract void connect() throws Exception;

    protected abstract void disconnect() throws Exception;

    @Override
    public void open() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connect();
                    setConnectState(101);
                } catch (Exception e) {
                    setConnectState(102);
                }
            }
        }).start();
    }

    @Override
    public void close() {
        try {
            disconnect();
        } catch (Exception ignored) {
        }
        in = null;
        out = null;
        if (connectState != 102) setConnectState(103);
    }

    @Override
    public int write(byte[] data) {
        try {
            out.write(data);
            out.flush();
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public byte[] read() {
        return read(0);
    }

    /** What the printer has sent within timeout milliseconds, or null. */
    public byte[] read(int timeout) {
        try {
            long end = System.currentTimeMillis() + timeout;
            while (in.available() == 0 && System.currentTimeMillis() < end) Thread.sleep(10);
            if (in.available() == 0) return null;
            byte[] data = new byte[in.available()];
            return in.read(data) > 0 ? data : null;
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void setConnectState(int state) {
        if (connectState == state) return;
        connectState = state;
        if (handler != null) handler.obtainMessage(state).sendToTarget();
    }

    @Override
    public int getConnectState() {
        return connectState;
    }

    @Override
    public int getPrinterState() {
        return connectState == 101 ? 0 : connectState;
    }
}
