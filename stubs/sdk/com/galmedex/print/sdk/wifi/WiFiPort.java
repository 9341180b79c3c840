package com.galmedex.print.sdk.wifi;

import android.os.Handler;

import com.galmedex.print.sdk.IPrinterPort;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the printer SDK's network port (not the vendor's code): a TCP socket to the
 * printer, opened on a worker thread; each change of connect state goes to the handler.
 */
public class WiFiPort implements IPrinterPort {
    private final String address;
    private final int port;
    private final Handler handler;
    private Socket socket = null;
    private int connectState = 103;

    public WiFiPort(String address, int port, Handler handler) {
        this.address = address;
        this.port = port;
        this.handler = handler;
    }

    @Override
    public void open() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(address, port), 5000);
                    socket = s;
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
            if (socket != null) socket.close();
        } catch (Exception ignored) {
        }
        socket = null;
        if (connectState != 102) setConnectState(103);
    }

    @Override
    public int write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return data.length;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public byte[] read() {
        try {
            InputStream in = socket.getInputStream();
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
