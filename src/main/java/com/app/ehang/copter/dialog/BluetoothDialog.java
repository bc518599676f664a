/*
 * Keeps two parallel lists: devices holds the BluetoothDevice objects and listAdapter holds the
 * text rows. The two are always appended together, so a row's position indexes its device. Each
 * search clears both lists, adds the paired devices, then starts discovery. A broadcast receiver
 * adds each device found and updates the status line when discovery ends. The receiver is
 * registered in onStart and unregistered in onStop, where discovery is also cancelled, so
 * discovery and its broadcasts are tied to the dialog being shown. Picking a row saves that
 * address, posts a CONNECTION_BLUETOOTH event with it, and closes the dialog.
 */
package com.app.ehang.copter.dialog;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.BluetoothHelper;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Lists the paired copters and those a search finds. Choosing one saves its address for the next
 * automatic connect and asks the home screen to connect to it (CONNECTION_BLUETOOTH).
 */
public class BluetoothDialog extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Requires Bluetooth hardware: getDefaultAdapter returns null without it, and adapter is used
     * here without a check.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Kept in the same order as listAdapter's rows; onItemClick relies on that to map a tapped
     * position to its device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private ArrayAdapter<String> listAdapter;
    private TextView tvState;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // Found devices go through addDevice, which drops duplicates by address, so a
                // paired device seen again by discovery keeps a single row.
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The no-device text shows only when neither the paired list nor discovery added
                // anything.
                tvState.setText(devices.isEmpty() ? R.string.bluetooth_no_device_text : R.string.bluetooth_dialog_title);
            }
        }
    };

    public BluetoothDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bluetooth);
        tvState = (TextView) findViewById(R.id.tv_bluetooth_state);
        ListView lvDevices = (ListView) findViewById(R.id.lv_bluetooth_devices);
        listAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        lvDevices.setAdapter(listAdapter);
        lvDevices.setOnItemClickListener(this);
        findViewById(R.id.btn_bluetooth_search).setOnClickListener(this);
        findViewById(R.id.btn_bluetooth_close).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getContext().registerReceiver(receiver, filter);
        // search uses listAdapter and tvState. A Dialog runs onCreate before onStart, so both are
        // set by then.
        search();
    }

    @Override
    protected void onStop() {
        // Cancelling before unregistering means no scan is left running once the dialog stops.
        adapter.cancelDiscovery();
        getContext().unregisterReceiver(receiver);
        super.onStop();
    }

    private void search() {
        devices.clear();
        listAdapter.clear();
        // enable() returns before the radio is on, so right afterwards the paired list and
        // discovery may find nothing. Pressing Search again retries.
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }
        // Cancelling first makes a repeated Search start a fresh scan instead of joining one
        // already running.
        adapter.cancelDiscovery();
        adapter.startDiscovery();
        tvState.setText(R.string.bluetooth_searching_text);
    }

    private void addDevice(BluetoothDevice device) {
        // Guards against a broadcast that carries no device extra.
        if (device == null) {
            return;
        }
        for (BluetoothDevice d : devices) {
            // Matched by address and not by identity, since each broadcast unparcels a new
            // BluetoothDevice object.
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        String name = device.getName();
        // A named device shows its name above its address on a second line; a device with no name
        // shows its address alone.
        listAdapter.add(name == null ? device.getAddress() : name + "\n" + device.getAddress());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes devices directly, because both lists grow in step.
        String address = devices.get(position).getAddress();
        // The same address is stored for the next automatic connect and also sent as the event's
        // argument.
        BluetoothHelper.saveNextAutoConnectBt(address);
        EventBus.getDefault().post(new MessageEvent(EventType.CONNECTION_BLUETOOTH, address));
        // Dismissing stops the dialog, so onStop cancels discovery and unregisters the receiver.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bluetooth_search:
                search();
                break;
            case R.id.btn_bluetooth_close:
                dismiss();
                break;
        }
    }
}
