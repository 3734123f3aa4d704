/*
 * Builds a list of supported Bluetooth devices for one sensor slot, given by the "i" argument.
 * Entries come from three sources: bonded devices on start, ACTION_FOUND broadcasts, and
 * BluetoothScanner callbacks handed to DeviceFoundTask. foundDevices and deviceAdapter are
 * appended together, so a tapped row's position indexes the matching device, which goes with the
 * slot to the host's SensorSelectListener. The scanner listener lives from onCreate to onDestroy.
 * The receiver, the scan and a 60-second timeout run from onStart to onStop.
 */
package app.fragments;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ble.BluetoothScanner;
import app.data.Sensor;
import util.ExportUtils;
import com.belnebex.android.tabletmeasure.R;

import java.util.ArrayList;
import java.util.Set;

public final class SelectSensorFragment extends Fragment implements Page {
    public static interface SensorSelectListener {
        void onSensorDeviceSelected(int sensorIndex, BluetoothDevice device);

        void onScanTimeout();
    }

    // Adapter for sensor devices
    public ArrayAdapter<String> deviceAdapter;
    /**
     * Same order as deviceAdapter's entries; the adapter holds only the display strings.
     */
    public ArrayList<BluetoothDevice> foundDevices;

    public BluetoothAdapter bluetoothAdapter;

    public Handler handler;
    /**
     * True from onStart until the timeout or onStop ends the scan, so the scanner is stopped and
     * the timeout removed only once.
     */
    public boolean scanning;

    public BluetoothScanner scanner;

    @Override
    public int getPageId() {
        return 11;
    }

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        handler = new Handler();
        scanning = false;

        scanner = BluetoothScanner.instance;
        // Added once here and removed in onDestroy, so it spans every start/stop cycle of the
        // fragment.
        scanner.listeners.add(scannerListener);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // found devices and their list entries
        foundDevices = new ArrayList<BluetoothDevice>();
        // Created with the fragment, so entries survive onStop/onStart and view recreation;
        // onViewCreated reattaches it to each new ListView.
        deviceAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);
        ExportUtils.trackScreen(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // inflate layout
        return inflater.inflate(R.layout.fragment_select_sensor, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanner.listeners.remove(scannerListener);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Slot 0 selects the first-sensor title; any other value selects the second.
        final int sensorIndex = getArguments().getInt("i");

        // get list view
        ListView list = view.findViewById(R.id.fragment_select_sensor_list);
        list.setAdapter(deviceAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position maps into foundDevices because both lists grow in step.
                BluetoothDevice selected = foundDevices.get(position);
                ((SensorSelectListener) getActivity()).onSensorDeviceSelected(sensorIndex,
                        selected);
            }
        });

        // set title text
        ((TextView) view.findViewById(R.id.fragment_select_sensor_title)).setText(
                sensorIndex == 0 ? R.string.select_first_sensor_title
                        : R.string.select_second_sensor_title);
    }

    @Override
    public void onStart() {
        super.onStart();

        // list already paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        // Entries stay from an earlier start, so a device already listed is not added again.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (Sensor.isSupportedDevice(device) && !foundDevices.contains(device)) {
                    deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                    foundDevices.add(device);
                }
            }
        }

        // listen for new devices & set timeout
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(receiver, filter);

        scanning = true;
        // 60000 ms is one minute. When it fires, timeoutRunnable stops the scan and reports
        // onScanTimeout; onStop removes it if it is still pending.
        handler.postDelayed(timeoutRunnable, 60000);
        scanner.startScan();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (scanning) {
            // stop scanning
            scanning = false;
            handler.removeCallbacks(timeoutRunnable);
            scanner.stopScan();
        }

        // Runs on every stop, whether or not scanning is still true.
        bluetoothAdapter.cancelDiscovery();
        getActivity().unregisterReceiver(receiver);
    }

    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            scanning = false;
            // Clears any other queued copy; afterwards onStop sees scanning false and does not
            // stop the scanner again.
            handler.removeCallbacks(timeoutRunnable);
            scanner.stopScan();
            ((SensorSelectListener) getActivity()).onScanTimeout();
        }
    };

    // BroadcastReceiver for ACTION_FOUND.
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Discovery can report a device more than once, so entries are dropped by address, as
            // DeviceFoundTask does for scanner results.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (!Sensor.isSupportedDevice(device)) {
                    return;
                }

                // check if already in list
                String address = device.getAddress();
                for (BluetoothDevice dev : foundDevices) {
                    if (dev.getAddress().equals(address)) {
                        return;
                    }
                }

                deviceAdapter.add(device.getName() + "\n" + device.getAddress());
                foundDevices.add(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // scanning done
            }
        }
    };

    public final BluetoothScanner.DeviceListener scannerListener = new BluetoothScanner.DeviceListener() {
        @Override
        public void onDeviceFound(final BluetoothDevice device) {
            // Posts the work to the UI thread, so the lists are changed there whatever thread the
            // scanner calls from.
            getActivity().runOnUiThread(new DeviceFoundTask(SelectSensorFragment.this, device));
        }
    };
}
