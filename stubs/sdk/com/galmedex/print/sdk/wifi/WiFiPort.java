package com.galmedex.print.sdk.wifi;

import android.os.Handler;

import com.galmedex.print.sdk.StreamPort;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the printer SDK's network port (not the vendor's code): a TCP socket to the
 * printer, opened on a worker thread.
 */
public class WiFiPort extends StreamPort {
    private final String address;
    private final int port;
    private Socket socket = null;

    public WiFiPort(String address, int port, Handler handler) {
        super(handler);
        this.address = address;
        this.port = port;
    }

    @Override
    protected void connect() throws Exception {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(address, port), 5000);
        in = s.getInputStream();
        out = s.getOutputStream();
        socket = s;
    }

    @Override
    protected void disconnect() throws Exception {
        if (socket != null) socket.close();
        socket = null;
    }
}
