/*
 * Lists each paired Bluetooth device as its name above its address. A tap finishes the activity
 * with RESULT_OK and that row's address under ADDRESS.
 */
package kr.co.brararen.knterm;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The paired Bluetooth devices to choose a printer from; the chosen address goes back in ADDRESS.
 */
public class BluetoothDeviceList extends ListActivity {
    public static final String ADDRESS = "address";
    /**
     * Kept parallel to the adapter's rows, so index i holds the address of row i and
     * onListItemClick can turn a position straight into an address.
     */
    private final ArrayList<String> _addresses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        // getBondedDevices gives only paired devices, so with none paired the list is empty and no
        // row can be chosen.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            names.add(device.getName() + "\n" + device.getAddress());
            _addresses.add(device.getAddress());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        setResult(RESULT_OK, new Intent().putExtra(ADDRESS, _addresses.get(position)));
        finish();
    }
}
