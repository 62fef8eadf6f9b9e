/*
 * Handles Android LE scan results for a BleScanner. Every result can make the scanner's worker
 * auto-connect. A device address seen for the first time is queued once, as a Bundle of device,
 * RSSI and advertising bytes.
 */
package taltero.benegearlib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;

/**
 * Callback of ScanCallback class
 */
class BleScanCallback extends ScanCallback {

    final BleScanner scanManager;

    BleScanCallback(BleScanner manager) {
        this.scanManager = manager;
    }

    @TargetApi(21)
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        BluetoothDevice device = result.getDevice();

        if (scanManager.worker != null) {
            // autoConnect runs for every result, repeats included, with the normalized address.
            // The check below uses the raw address.
            scanManager.worker.autoConnect(scanManager.normalizeAddress(device.getAddress()));
        }

        // recentDevices keeps repeated results for one address from queuing more Bundles.
        if (!scanManager.recentDevices.containsKey(device.getAddress())) {

            scanManager.recentDevices.put(device.getAddress(), device.getAddress());

            Bundle bundle = new Bundle();
            bundle.putParcelable("KEY_BLE_DEVICE", device);
            bundle.putInt("KEY_BLE_RSSI", result.getRssi());
            // A result without a scan record is queued with empty advertising data.
            bundle.putByteArray("KEY_BLE_ADVERTISING_DATA", result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0]);

            scanManager.pendingMessages.add(bundle);
        }

    }
}
