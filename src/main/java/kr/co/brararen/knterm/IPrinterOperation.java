/*
 * Contract for a printer connection: get the printer instance, open it from an Intent result,
 * close it, and let the user pick a device.
 */
package kr.co.brararen.knterm;

import android.content.Intent;

import com.galmedex.print.sdk.PrinterInstance;

public interface IPrinterOperation {
    PrinterInstance getPrinter();
    void open(Intent data);
    void close();
    void chooseDevice();
}
