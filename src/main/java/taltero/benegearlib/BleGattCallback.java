/*
 * Turns Android GATT callbacks into work for one shared BleDeviceManager, and every piece of state
 * it touches lives in that manager's maps, keyed by device MAC address. Notifications, successful
 * reads and RSSI readings are wrapped in Bundles and passed to the manager's syncTask queue.
 * Writes to a command characteristic move per-device read-record and delete-record sessions
 * forward by changing the status ints stored in their Bundles. A successful connect stores the
 * BluetoothGatt and starts service discovery. Any disconnect or connection failure closes the gatt
 * and either ends a finished session or re-sends the matching read or delete request. Service
 * discovery then marks the session as connected, and descriptor reads either switch notifications
 * on or record that they are already on.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Callback of BluetoothGattCallback class
 */
class BleGattCallback extends BluetoothGattCallback {

    /**
     * Shared with the rest of the library; this callback reads and changes its maps (deviceInfos,
     * workModes, readRecords, deleteRecords, gattConnections, notifyPending, readPending,
     * sessionBundles) directly, always using gatt.getDevice().getAddress() as the key.
     */
    final BleDeviceManager deviceManager;

    BleGattCallback(BleDeviceManager manager) {
        this.deviceManager = manager;
    }

    /**
     * Handles notifications. When there is no syncTask, or the value is null or empty, the
     * notification is dropped without any other effect.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if (deviceManager.syncTask != null && characteristic.getValue() != null && characteristic.getValue().length > 0) {

            // For this one characteristic on a device known to deviceInfos, a read of a second
            // characteristic is requested until KEY_WAVEFORM_NUMBER_OF_BITS appears in that
            // device's info Bundle. The key is not stored here, so every such notification before
            // that point triggers another read request.
            if (characteristic.getUuid().toString().equals("197a2aa1-13ce-11e5-a56d-0002a5d5c51b")
                    && deviceManager.deviceInfos.containsKey(gatt.getDevice().getAddress())) {

                if (!deviceManager.deviceInfos.get(gatt.getDevice().getAddress()).containsKey("KEY_WAVEFORM_NUMBER_OF_BITS")) {
                    deviceManager.readCharacteristic(gatt.getDevice().getAddress(),
                            "197a1820-13ce-11e5-a56d-0002a5d5c51b",
                            "197a2aa3-13ce-11e5-a56d-0002a5d5c51b");
                }
            }

            // The notification is queued even when a read was just requested. The three keys are
            // the same ones used in onCharacteristicRead and onReadRemoteRssi, so the queue
            // consumer can treat all three sources alike.
            Bundle bundle = new Bundle();
            bundle.putString("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
            bundle.putString("KEY_BLE_CHARACTERISTIC", characteristic.getUuid().toString());
            bundle.putByteArray("KEY_BLE_RECEIVE_DATA", characteristic.getValue());
            deviceManager.syncTask.enqueue(bundle);
        }
    }

    /**
     * Only reads that succeed and return a non-empty value are handled. Others are ignored, and
     * nothing is queued.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS && deviceManager.syncTask != null && characteristic.getValue() != null
                && characteristic.getValue().length > 0) {

            // The comparison below reads byte 1, so it relies on a value of two or more bytes.
            // Because && binds tighter than ||, the test is (bit clear and mode 1) or (bit set and
            // mode 2). Example: controlBytes[1] = 0x03 has bit 0 set, so with a stored mode of 2
            // the workModes entry is removed, and with mode 1 it is kept.
            if (deviceManager.workModes.containsKey(gatt.getDevice().getAddress())
                    && characteristic.getUuid().toString().equals("197a2aa3-13ce-11e5-a56d-0002a5d5c51b")) {

                byte[] controlBytes = characteristic.getValue();

                //Switch property of WaveForm by control
                if ((controlBytes[1] & 0x01) == 0 && deviceManager.workModes.get(gatt.getDevice().getAddress()) == 1
                        || (controlBytes[1] & 0x01) == 1 && deviceManager.workModes.get(gatt.getDevice().getAddress()) == 2) {
                    deviceManager.workModes.remove(gatt.getDevice().getAddress());
                }
            }

            // The read result is queued whether or not the workModes entry was removed above.
            Bundle bundle = new Bundle();
            bundle.putString("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
            bundle.putString("KEY_BLE_CHARACTERISTIC", characteristic.getUuid().toString());
            bundle.putByteArray("KEY_BLE_RECEIVE_DATA", characteristic.getValue());
            deviceManager.syncTask.enqueue(bundle);
        }
    }

    /**
     * The write status is not checked. The value held by the characteristic is decoded as the
     * command text that was sent. Only the command characteristic is handled, and only while the
     * device has a read or delete session.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (characteristic.getUuid().toString().equals("197a5aa1-13ce-11e5-a56d-0002a5d5c51b")
                && (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                || deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress()))) {

            try {
                // The String constructor that takes a charset name declares
                // UnsupportedEncodingException, which is why the catch below is required.
                String string = new String(characteristic.getValue(), "UTF-8");

                // Any of these read commands, or "*next#", sets read status 3 and delete status 2.
                // Both are updated when the address is in both session maps.
                if (string.equals("*hr_read#") || string.equals("*nw_read#")
                        || string.equals("*anw_read#") || string.equals("*ei_read#")
                        || string.equals("*hrv_read#") || string.equals("*step_read#")
                        || string.equals("*eeg_read#") || string.equals("*next#")
                        || string.equals("*gw_read#") || string.equals("*temp_read#")) {

                    if (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())) {

                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_READ_REC_STATUS", 3);
                    }

                    if (deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())) {

                        deviceManager.deleteRecords.get(gatt.getDevice().getAddress()).putInt("KEY_DELETE_REC_STATUS", 2);
                    }

                } else if (string.equals("*down#")) {

                    // "*down#" first clears the hour stop time, then decides the next step. Sensor
                    // type 177 ends at once with the record broadcast. For other sensors, the
                    // KEY_SENSOR_REC_INFO bits are tested in a fixed order: 0x04, 0x40, 0x10,
                    // 0x20, then 0x08. The first set bit picks KEY_REC_TYPE and sets status 2.
                    // Example: flags 0x28 fail the first three tests, so 0x20 matches and the type
                    // becomes 17.
                    deviceManager.readRecords.get(gatt.getDevice().getAddress()).remove("REC_INFO_HOUR_STOP_TIME");

                    // getByte returns a signed byte, and & 0xff lifts it into the range 0..255.
                    // Without the mask the same byte would read as -79 and could never equal 177.
                    if ((deviceManager.readRecords.get(gatt.getDevice().getAddress()).getByte("KEY_SENSOR_TYPE") & 0xff) == 177) {

                        // KEY_SEND_REC_STATUS is a once-only flag, so repeated "*down#" writes
                        // send the record broadcast a single time per session Bundle.
                        if (!deviceManager.readRecords.get(gatt.getDevice().getAddress()).containsKey("KEY_SEND_REC_STATUS")) {
                            deviceManager.readRecords.get(gatt.getDevice().getAddress()).putBoolean("KEY_SEND_REC_STATUS", true);
                            deviceManager.syncTask.sendRecordBroadcast(gatt.getDevice().getAddress());
                        }
                    } else if ((deviceManager.readRecords.get(gatt.getDevice().getAddress()).getByte("KEY_SENSOR_REC_INFO") & 4) > 0) {
                        // Choose the next record type from the sensor's record flags
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_REC_TYPE", 0);
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_READ_REC_STATUS", 2);

                    } else if ((deviceManager.readRecords.get(gatt.getDevice().getAddress()).getByte("KEY_SENSOR_REC_INFO") & 0x40) > 0) {
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_REC_TYPE", 64);
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_READ_REC_STATUS", 2);

                    } else if ((deviceManager.readRecords.get(gatt.getDevice().getAddress()).getByte("KEY_SENSOR_REC_INFO") & 0x10) > 0) {

                        // With flag 0x10 the type alternates. If the current type is 3 it becomes
                        // 5, and any other value becomes 3. So the first pass picks 3, the next
                        // pass with the same flags picks 5, then 3 again.
                        if (deviceManager.readRecords.get(gatt.getDevice().getAddress()).getInt("KEY_REC_TYPE")
                                == 3) {
                            deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_REC_TYPE", 5);
                        } else {

                            deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_REC_TYPE", 3);
                        }
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_READ_REC_STATUS", 2);

                    } else if ((deviceManager.readRecords.get(gatt.getDevice().getAddress()).getByte("KEY_SENSOR_REC_INFO") & 0x20) > 0) {
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_REC_TYPE", 17);
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_READ_REC_STATUS", 2);

                    } else if ((deviceManager.readRecords.get(gatt.getDevice().getAddress()).getByte("KEY_SENSOR_REC_INFO") & 8) > 0) {
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_REC_TYPE", 16);
                        deviceManager.readRecords.get(gatt.getDevice().getAddress()).putInt("KEY_READ_REC_STATUS", 2);

                    } else {
                        // None of the tested flags are set, so reading is over and the broadcast
                        // is sent, guarded by the same once-only flag as above.
                        if (!deviceManager.readRecords.get(gatt.getDevice().getAddress()).containsKey("KEY_SEND_REC_STATUS")) {
                            deviceManager.readRecords.get(gatt.getDevice().getAddress()).putBoolean("KEY_SEND_REC_STATUS", true);
                            deviceManager.syncTask.sendRecordBroadcast(gatt.getDevice().getAddress());
                        }
                    }
                } else if (string.equals("*fin#")) {
                    // "*fin#" sets the delete status from the sensor version: version 1 gives
                    // status 1 and version 2 gives status 2. Any other version leaves the status
                    // unchanged.
                    if (deviceManager.deleteRecords.get(gatt.getDevice().getAddress()).getInt("KEY_SENSOR_VERSION") == 1) {
                        deviceManager.deleteRecords.get(gatt.getDevice().getAddress()).putInt("KEY_DELETE_REC_STATUS", 1);
                    } else if (deviceManager.deleteRecords.get(gatt.getDevice().getAddress()).getInt("KEY_SENSOR_VERSION") == 2) {
                        deviceManager.deleteRecords.get(gatt.getDevice().getAddress()).putInt("KEY_DELETE_REC_STATUS", 2);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // A decoding failure is only printed, and no session state changes.
                e.printStackTrace();
            }

        }

    }

    /**
     * A successful status goes through the connect and disconnect branches. Any other status runs
     * the cleanup-and-restart path in the else branch, whatever newState is.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The gatt is stored before discovery so the manager can find it by address.
                // onServicesDiscovered stores it again.
                deviceManager.gattConnections.put(gatt.getDevice().getAddress(), gatt);

                // The connected broadcast is sent only for devices in deviceInfos. Read and delete
                // sessions announce themselves from onServicesDiscovered instead.
                if (deviceManager.deviceInfos.containsKey(gatt.getDevice().getAddress())) {

                    Intent intent = new Intent();
                    intent.setAction("taltero.bluetooth.ACTION_BLE_CONNECTED");
                    intent.putExtra("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
                    LocalBroadcastManager.getInstance(deviceManager.context).sendBroadcast(intent);
                }

                // The result arrives in onServicesDiscovered, which finishes setting up the
                // session.
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // The connection and both pending-notification entries are removed before close(),
                // so nothing else looks up this gatt after it is closed.
                if (deviceManager.gattConnections.containsKey(gatt.getDevice().getAddress()))
                    deviceManager.gattConnections.remove(gatt.getDevice().getAddress());

                if (deviceManager.notifyPending.containsKey(gatt.getDevice().getAddress()))
                    deviceManager.notifyPending.remove(gatt.getDevice().getAddress());

                if (deviceManager.readPending.containsKey(gatt.getDevice().getAddress()))
                    deviceManager.readPending.remove(gatt.getDevice().getAddress());

                gatt.close();

                // Only addresses tracked by one of these three maps get the finish-or-restart
                // handling. Unknown devices go straight to the disconnect broadcast check.
                if (deviceManager.deviceInfos.containsKey(gatt.getDevice().getAddress())
                        || deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                        || deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())) {

                    // Read status 8 and delete status 6 count as finished: the session entry is
                    // dropped and nothing is re-sent. The read case is tested first, so when both
                    // maps hold the address, a finished read hides the delete session from this
                    // chain.
                    if (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                            && deviceManager.readRecords.get(gatt.getDevice().getAddress())
                            .getInt("KEY_READ_REC_STATUS")
                            == 8) {

                        deviceManager.readRecords.remove(gatt.getDevice().getAddress());

                    } else if (deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())
                            && deviceManager.deleteRecords.get(gatt.getDevice().getAddress())
                            .getInt("KEY_DELETE_REC_STATUS")
                            == 6) {

                        deviceManager.deleteRecords.remove(gatt.getDevice().getAddress());

                    } else {

                        // Reaching this point means the session was interrupted. The
                        // sessionBundles entry marks the address as reconnecting, and
                        // onServicesDiscovered removes it.
                        if (!deviceManager.sessionBundles.containsKey(gatt.getDevice().getAddress())) {
                            deviceManager.sessionBundles.put(gatt.getDevice().getAddress(), new Bundle());
                        }

                        if (deviceManager.deviceInfos.containsKey(gatt.getDevice().getAddress())) {

                            // The device's info is replaced by a fresh Bundle holding only name
                            // and address. Earlier values such as KEY_WAVEFORM_NUMBER_OF_BITS are
                            // lost, so onCharacteristicChanged will request that read again after
                            // reconnecting.
                            deviceManager.deviceInfos.put(gatt.getDevice().getAddress(), new Bundle());
                            deviceManager.deviceInfos.get(gatt.getDevice().getAddress()).
                                    putString("KEY_BLE_SSID", gatt.getDevice().getName());
                            deviceManager.deviceInfos.get(gatt.getDevice().getAddress()).
                                    putString("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
                        }

                        if (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                                && deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                .getInt("KEY_READ_REC_STATUS")
                                != 8) {

                            // For read type 2, the stored timestamp is copied before the entry is
                            // removed. The heart-rate recovery request is then re-sent with that
                            // timestamp and byte 4.
                            if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                    .getInt("KEY_READ_TYPE") == 2) {

                                long timestamp = deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                        .getLong("KEY_HR_RECOVERY_TIME");

                                deviceManager.readRecords.remove(gatt.getDevice().getAddress());
                                deviceManager.requestHeartRateRecovery(gatt.getDevice().getAddress(),
                                        timestamp, (byte) 4);// Continue to request hr

                                if (deviceManager.syncTask != null) {
                                    deviceManager.syncTask.clearRecords(gatt.getDevice().getAddress());
                                }

                            } else if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                    .getInt("KEY_READ_TYPE") == 1
                                    || deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                    .getInt("KEY_READ_TYPE") == 3) {

                                // For read types 1 and 3, the type and hour must be copied before
                                // the entry is removed. The hour stays 0 for type 1. Read types
                                // other than 1, 2 and 3 leave the entry in place, and nothing is
                                // re-sent.
                                int hour = 0;

                                if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                        .getInt("KEY_READ_TYPE") == 3) {

                                    hour = deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                            .getInt("KEY_READ_HOUR");
                                }

                                int readType = deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                        .getInt("KEY_READ_TYPE");

                                deviceManager.readRecords.remove(gatt.getDevice().getAddress());

                                if (readType == 1) {

                                    deviceManager.requestReadRecord(gatt.getDevice().getAddress(), (byte) 124);// Start to read record

                                } else if (readType == 3) {
                                    deviceManager.requestReadRecordByHour(gatt.getDevice().getAddress(), (byte) 124, hour);// Start to read record by hour
                                }

                                if (deviceManager.syncTask != null) {
                                    deviceManager.syncTask.clearRecords(gatt.getDevice().getAddress());
                                }
                            }

                        }// Read record

                        // The delete session is removed and started again with byte 1. In the same
                        // call, both a read restart and a delete restart can happen when both maps
                        // held the address.
                        if (deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())
                                && deviceManager.deleteRecords.get(gatt.getDevice().getAddress())
                                .getInt("KEY_DELETE_REC_STATUS")
                                != 6) {

                            deviceManager.deleteRecords.remove(gatt.getDevice().getAddress());
                            deviceManager.requestDeleteRecord(gatt.getDevice().getAddress(),
                                    (byte) 1);// Start to delete record

                        }//Delete record
                    }
                }

                // This check runs after the restarts above. An address that finished its session,
                // or was never in a session, gets the disconnected broadcast here.
                if (!(deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                        || deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress()))) {// No read or delete pending

                    Intent intent = new Intent();
                    intent.setAction("taltero.bluetooth.ACTION_BLE_DISCONNECTED");
                    intent.putExtra("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
                    LocalBroadcastManager.getInstance(deviceManager.context).sendBroadcast(intent);
                }

            }
        } else {

            // The failure path repeats the disconnect handling step for step. The gatt is closed
            // and the same finish-or-restart rules apply, so a failed connection attempt during a
            // session is retried the same way a dropped one is.
            if (deviceManager.gattConnections.containsKey(gatt.getDevice().getAddress()))
                deviceManager.gattConnections.remove(gatt.getDevice().getAddress());

            if (deviceManager.notifyPending.containsKey(gatt.getDevice().getAddress()))
                deviceManager.notifyPending.remove(gatt.getDevice().getAddress());

            if (deviceManager.readPending.containsKey(gatt.getDevice().getAddress()))
                deviceManager.readPending.remove(gatt.getDevice().getAddress());

            gatt.close();

            if (deviceManager.deviceInfos.containsKey(gatt.getDevice().getAddress())
                    || deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                    || deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())) {

                // Finished sessions, at read status 8 or delete status 6, are discarded here just
                // as on a clean disconnect.
                if (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                        && deviceManager.readRecords.get(gatt.getDevice().getAddress())
                        .getInt("KEY_READ_REC_STATUS")
                        == 8) {

                    deviceManager.readRecords.remove(gatt.getDevice().getAddress());

                } else if (deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())
                        && deviceManager.deleteRecords.get(gatt.getDevice().getAddress())
                        .getInt("KEY_DELETE_REC_STATUS")
                        == 6) {

                    deviceManager.deleteRecords.remove(gatt.getDevice().getAddress());

                } else {

                    // The reconnect marker and the reset of the device-info Bundle work as in the
                    // disconnect branch. onServicesDiscovered clears the marker once services are
                    // found again.
                    if (!deviceManager.sessionBundles.containsKey(gatt.getDevice().getAddress())) {
                        deviceManager.sessionBundles.put(gatt.getDevice().getAddress(), new Bundle());
                    }

                    if (deviceManager.deviceInfos.containsKey(gatt.getDevice().getAddress())) {

                        deviceManager.deviceInfos.put(gatt.getDevice().getAddress(), new Bundle());
                        deviceManager.deviceInfos.get(gatt.getDevice().getAddress()).
                                putString("KEY_BLE_SSID", gatt.getDevice().getName());
                        deviceManager.deviceInfos.get(gatt.getDevice().getAddress()).
                                putString("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
                    }

                    // Interrupted reads are re-sent from the stored read type and its saved
                    // parameters. The entry must be read before it is removed.
                    if (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                            && deviceManager.readRecords.get(gatt.getDevice().getAddress())
                            .getInt("KEY_READ_REC_STATUS")
                            != 8) {

                        if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                .getInt("KEY_READ_TYPE") == 2) {

                            long timestamp = deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                    .getLong("KEY_HR_RECOVERY_TIME");

                            deviceManager.readRecords.remove(gatt.getDevice().getAddress());
                            deviceManager.requestHeartRateRecovery(gatt.getDevice().getAddress(),
                                    timestamp, (byte) 4);// Continue to request hr

                            if (deviceManager.syncTask != null) {
                                deviceManager.syncTask.clearRecords(gatt.getDevice().getAddress());
                            }

                        } else if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                .getInt("KEY_READ_TYPE") == 1
                                || deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                .getInt("KEY_READ_TYPE") == 3) {

                            int hour = 0;

                            if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                    .getInt("KEY_READ_TYPE") == 3) {

                                hour = deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                        .getInt("KEY_READ_HOUR");
                            }

                            int readType = deviceManager.readRecords.get(gatt.getDevice().getAddress())
                                    .getInt("KEY_READ_TYPE");

                            deviceManager.readRecords.remove(gatt.getDevice().getAddress());

                            if (readType == 1) {

                                deviceManager.requestReadRecord(gatt.getDevice().getAddress(), (byte) 124);// Start to read record

                            } else if (readType == 3) {
                                deviceManager.requestReadRecordByHour(gatt.getDevice().getAddress(), (byte) 124, hour);// Start to read record by hour
                            }

                            if (deviceManager.syncTask != null) {
                                deviceManager.syncTask.clearRecords(gatt.getDevice().getAddress());
                            }
                        }

                    }// Read record

                    // An unfinished delete is restarted with byte 1 after its old entry is
                    // dropped.
                    if (deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())
                            && deviceManager.deleteRecords.get(gatt.getDevice().getAddress())
                            .getInt("KEY_DELETE_REC_STATUS")
                            != 6) {

                        deviceManager.deleteRecords.remove(gatt.getDevice().getAddress());
                        deviceManager.requestDeleteRecord(gatt.getDevice().getAddress(),
                                (byte) 1);// Start to delete record

                    }//Delete record
                }
            }

            // As in the disconnect branch, this is announced only when no read or delete entry
            // remains for the address.
            if (!(deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())
                    || deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress()))) {// No read or delete pending

                Intent intent = new Intent();
                intent.setAction("taltero.bluetooth.ACTION_BLE_DISCONNECTED");
                intent.putExtra("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
                LocalBroadcastManager.getInstance(deviceManager.context).sendBroadcast(intent);
            }
        }
    }

    /**
     * The first descriptor byte decides the action. A value of 0 asks the manager to turn
     * notifications on. A value of 1 records that they are on and may broadcast readiness.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        // Only the first byte of the descriptor value is inspected. Values other than 0 and 1, a
        // failed read and an empty value cause no action.
        byte[] value = descriptor.getValue();
        if (status != BluetoothGatt.GATT_SUCCESS || value == null || value.length == 0)
            return;

        if (value[0] == 0) { // Enable notification
            deviceManager.enableNotification(gatt, descriptor);

        } else if (value[0] == 1) {// Notification is enabled
            // The flag is stored per characteristic UUID only when an inner map exists.
            // onServicesDiscovered creates that map for connections that have no read or delete
            // session.
            if (deviceManager.notifyPending.containsKey(gatt.getDevice().getAddress())) {
                deviceManager.notifyPending.get(gatt.getDevice().getAddress()).put(descriptor.getCharacteristic().getUuid().toString(), true);
            }

            // For read and delete sessions, readPending turns true once notifications on the
            // command characteristic are confirmed. onServicesDiscovered sets it to false.
            if (deviceManager.readPending.containsKey(gatt.getDevice().getAddress())
                    && descriptor.getCharacteristic().getUuid().toString().equals("197a5aa1-13ce-11e5-a56d-0002a5d5c51b"))
                deviceManager.readPending.put(gatt.getDevice().getAddress(), true);

            // Waveform readiness is broadcast only once notifications on this characteristic are
            // confirmed on, not when they are first requested.
            if (descriptor.getCharacteristic().getUuid().toString().equals("197a2aa1-13ce-11e5-a56d-0002a5d5c51b")) {
                Intent intent = new Intent();
                intent.setAction("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG");
                intent.putExtra("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
                intent.putExtra("KEY_MSG", "KEY_MSG_WAVEFORM_RECEPTION_READY");
                LocalBroadcastManager.getInstance(deviceManager.context).sendBroadcast(intent);
            }

        }

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);

        // RSSI is passed through the same queue as characteristic data, using the pseudo
        // characteristic name "UUID_RSSI". The cast keeps only the low 8 bits, which holds a
        // negative dBm value such as -70. The status is not checked. Without a sync task the
        // value is dropped, as in the other callbacks.
        if (deviceManager.syncTask != null) {
            Bundle bundle = new Bundle();
            bundle.putString("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());
            bundle.putString("KEY_BLE_CHARACTERISTIC", "UUID_RSSI");
            bundle.putByteArray("KEY_BLE_RECEIVE_DATA", new byte[]{(byte) rssi});
            deviceManager.syncTask.enqueue(bundle);
        }
    }

    /**
     * Failed discovery is ignored and no broadcast is sent. On success, the device becomes one of
     * three kinds: a read session, a delete session, or a plain connection. One local broadcast
     * carrying the address follows.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Intent intent = new Intent();
            intent.putExtra("KEY_BLE_MACADDRESS", gatt.getDevice().getAddress());

            // The reconnect marker set on disconnect is cleared here, since services are available
            // again.
            if (deviceManager.sessionBundles.containsKey(gatt.getDevice().getAddress())) {//Reconnect
                deviceManager.sessionBundles.remove(gatt.getDevice().getAddress());
            }

            deviceManager.gattConnections.put(gatt.getDevice().getAddress(), gatt);

            // For a read session, readPending stays false until onDescriptorRead confirms the
            // command notifications. The action name depends on read type 2. The broadcast carries
            // status 3, while the stored session status becomes 1.
            if (deviceManager.readRecords.containsKey(gatt.getDevice().getAddress())) {
                deviceManager.readPending.put(gatt.getDevice().getAddress(), false);

                if (deviceManager.readRecords.get(gatt.getDevice().getAddress())
                        .getInt("KEY_READ_TYPE") == 2) {
                    intent.setAction("ACTION_HEART_RATE_RECOVERY");
                    intent.putExtra("KEY_READ_REC_STATUS", 3);
                } else {
                    intent.setAction("ACTION_READ_REC");
                    intent.putExtra("KEY_READ_REC_STATUS", 3);
                }

                // The device name is stored in the session Bundle under KEY_BLE_SSID, next to the
                // status.
                deviceManager.readRecords.get(gatt.getDevice().getAddress()).putString(
                        "KEY_BLE_SSID", gatt.getDevice().getName());// Put bluetooth SSID
                deviceManager.readRecords.get(gatt.getDevice().getAddress())
                        .putInt("KEY_READ_REC_STATUS", 1);

            } else if (deviceManager.deleteRecords.containsKey(gatt.getDevice().getAddress())) {
                // A delete session follows the same pattern. It broadcasts delete status 3, stores
                // status 1, and readPending waits for the command notification.
                deviceManager.readPending.put(gatt.getDevice().getAddress(), false);
                intent.setAction("ACTION_DELETE_REC");
                intent.putExtra("KEY_DELETE_REC_STATUS", 3);

                deviceManager.deleteRecords.get(gatt.getDevice().getAddress()).putString(
                        "KEY_BLE_SSID", gatt.getDevice().getName());// Put bluetooth SSID
                deviceManager.deleteRecords.get(gatt.getDevice().getAddress())
                        .putInt("KEY_DELETE_REC_STATUS", 1);
            } else {
                // A new empty map replaces any earlier one, so notification flags from a previous
                // connection start over, and onDescriptorRead fills them in.
                deviceManager.notifyPending.put(gatt.getDevice().getAddress(), new HashMap<String, Boolean>());
            }

            LocalBroadcastManager.getInstance(deviceManager.context).sendBroadcast(intent);

        }
    }

}
