/*
 * Handles each Bluetooth LE scan hit for the owning BleScanner. It offers the normalized address
 * to the scanner's worker for auto-connect. Then, for an address not yet in recentDevices, it
 * queues a bundle of the device, signal strength and advertising bytes on pendingMessages.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

/**
 * Callback to manage scan results
 */
class BleLeScanCallback implements BluetoothAdapter.LeScanCallback {

    final BleScanner scanner;

    BleLeScanCallback(final BleScanner parent) {
        this.scanner = parent;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] advData) {

        // Runs on every hit, repeats included, before the duplicate check.
        if (scanner.worker != null) {
            scanner.worker.autoConnect(scanner.normalizeAddress(device.getAddress()));
        }

        // Deduplicates on the raw address, not the normalized one given to autoConnect.
        if (!scanner.recentDevices.containsKey(device.getAddress())) {
            scanner.recentDevices.put(device.getAddress(), device.getAddress());

            Bundle scanData = new Bundle();
            scanData.putParcelable("KEY_BLE_DEVICE", device);
            scanData.putInt("KEY_BLE_RSSI", rssi);
            scanData.putByteArray("KEY_BLE_ADVERTISING_DATA", advData);
            scanner.pendingMessages.add(scanData);
        }
    }
}
