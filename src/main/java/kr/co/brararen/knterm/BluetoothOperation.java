package kr.co.brararen.knterm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.galmedex.print.sdk.PrinterInstance;

/**
 * Bluetooth printer link. chooseDevice asks for Bluetooth to be turned on (request code 2) or
 * opens the list of paired devices (request code 1); Settings hands the answers back to
 * chooseDevice and open. The printer's port reports 101 (connected), 102 (failed) and 103
 * (closed) to the handler.
 */
public class BluetoothOperation implements IPrinterOperation {
    private final Context _context;
    private final Handler _handler;
    private PrinterInstance _printer = null;
    /**
     * Empty until openPrinter runs. It holds the last address asked for even if that connection
     * then fails.
     */
    public String deviceAddress = "";

    public BluetoothOperation(Context context, Handler handler) {
        _context = context;
        _handler = handler;
    }

    @Override
    public void chooseDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            // With no Bluetooth hardware, the handler gets 102, the same code the port sends for a
            // failed connection.
            _handler.obtainMessage(102).sendToTarget();
        } else if (!adapter.isEnabled()) {
            ((Activity) _context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
        } else {
            ((Activity) _context).startActivityForResult(new Intent(_context, BluetoothDeviceList.class), 1);
        }
    }

    @Override
    public void open(Intent data) {
        openPrinter(data.getStringExtra(BluetoothDeviceList.ADDRESS));
    }

    /**
     * Replaces _printer without touching the previous instance. An earlier connection is closed
     * only through close.
     */
    public void openPrinter(String address) {
        deviceAddress = address;
        _printer = new PrinterInstance(_context, address, _handler);
        _printer.openConnection();
    }

    @Override
    public PrinterInstance getPrinter() {
        return _printer;
    }

    @Override
    public void close() {
        // Can be called when nothing is open. Afterwards getPrinter returns null until the next
        // openPrinter.
        if (_printer != null) _printer.closeConnection();
        _printer = null;
    }
}
