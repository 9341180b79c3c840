package com.galmedex.print.sdk;

/**
 * Stand-in for the printer SDK's port interface (not the vendor's code): one link to a printer.
 * Connect states are 101 connected, 102 failed and 103 closed.
 */
public interface IPrinterPort {
    void open();

    void close();

    int write(byte[] data);

    byte[] read();

    int getConnectState();

    int getPrinterState();
}
