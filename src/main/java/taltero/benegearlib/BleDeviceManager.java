/*
 * Manages Bluetooth LE GATT connections to at most two devices, keyed by MAC address, and turns
 * queued requests into GATT operations. The public methods record work in shared concurrent maps.
 * connect opens a connection that reports to the BleGattCallback. The record-request methods fill
 * readRecords and deleteRecords, which the BleDataHandler started by initialize also holds.
 * setWorkMode and setExerciseParameters queue values to be written. The run loop works through
 * these maps about once a second: it reads notification descriptors, writes and rewrites pending
 * settings, polls characteristics until their keys appear in deviceInfos, and calls disconnect for
 * connections no map refers to. Outcomes and refusals go out as LocalBroadcastManager intents
 * carrying KEY_BLE_MACADDRESS.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("ConstantConditions")
public class BleDeviceManager implements Runnable {
    /**
     * Created in initialize and handed deviceInfos, readRecords and deleteRecords, so it sees the
     * same bundles this class fills. It stays null when initialize returns early, and
     * setWaveformEnabled and shutdown check for that.
     */
    BleDataHandler syncTask;
    Context context;
    volatile boolean running = true;
    /**
     * Per-address bundle that starts with KEY_BLE_SSID and KEY_BLE_MACADDRESS. run compares the
     * parameter and identity keys in it against pending work. Only connect creates an entry, and
     * only when the address has no pending read record, so a link opened just for a record read is
     * left out of run's characteristic polling.
     */
    ConcurrentHashMap<String, Bundle> deviceInfos = new ConcurrentHashMap<>();
    /**
     * Address to a map of characteristic UUID to a done flag. run stores false for each one whose
     * descriptor it asks for, and drops the address once every flag is true.
     */
    ConcurrentHashMap<String, HashMap<String, Boolean>> notifyPending = new ConcurrentHashMap<>();
    /**
     * One pending record read per address. KEY_READ_REC_STATUS is 1 when queued and 8 when a later
     * request was refused. A request for an address that already has an entry leaves that entry as
     * it is.
     */
    ConcurrentHashMap<String, Bundle> readRecords = new ConcurrentHashMap<>();
    /**
     * One pending record delete per address, built by requestDeleteRecord. Its status is 6 after a
     * refused request.
     */
    ConcurrentHashMap<String, Bundle> deleteRecords = new ConcurrentHashMap<>();
    /**
     * Raw map of address to Boolean. run removes an entry whose value is true. For any other entry
     * it sets false and reads the descriptor of one characteristic.
     */
    ConcurrentHashMap readPending = new ConcurrentHashMap();
    /**
     * Addresses given an empty Bundle by connect or the request methods. Its size is
     * getSessionCount, and autoConnect reconnects only addresses found here.
     */
    ConcurrentHashMap sessionBundles = new ConcurrentHashMap();
    /**
     * Requested work mode per address. run writes it on every pass while the entry exists.
     */
    ConcurrentHashMap<String, Integer> workModes = new ConcurrentHashMap<>();
    /**
     * Maps address to BluetoothGatt. disconnect handles a null value.
     */
    ConcurrentHashMap gattConnections = new ConcurrentHashMap();
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private ExecutorService executorService;
    /**
     * Addresses inside connect between the limit check and the end of connect. They count toward
     * the two-device limit and block autoConnect.
     */
    private ConcurrentHashMap connectingDevices = new ConcurrentHashMap();
    /**
     * Raw map of address to a Bundle of requested G, T and HRV time. run removes each key once
     * deviceInfos reports the same value, and removes the entry when all three keys are gone.
     */
    private ConcurrentHashMap exerciseParams = new ConcurrentHashMap();
    private HashMap spareMap = new HashMap();
    private HashMap flagsByAddress;
    /**
     * Keys are the service UUID strings whose characteristics run's notification pass considers.
     * Only the keys are looked up.
     */
    private HashMap monitoredServices = new HashMap();
    /**
     * Keys are the characteristic UUID strings run's notification pass considers, provided the
     * characteristic also has PROPERTY_NOTIFY.
     */
    private HashMap monitoredCharacteristics = new HashMap();
    /**
     * Built with this manager and run on the executor by initialize.
     */
    private Runnable pollTask = new RecordPollingTask(this);
    /**
     * One callback object serves every connection made by connect.
     */
    private BluetoothGattCallback gattCallback = new BleGattCallback(this);

    /**
     * initialize runs at once, so a usable manager needs a context that provides the Bluetooth
     * system service.
     */
    public BleDeviceManager(Context context, HashMap flagsByAddress) {
        this.context = context;
        this.flagsByAddress = flagsByAddress;

        initialize();
    }

    /**
     * Asks for the descriptor with the 0x2902 UUID of the characteristic. When that descriptor is
     * absent nothing is sent and nothing is recorded. The result arrives asynchronously through
     * the GATT callback.
     */
    private void readNotificationDescriptor(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattDescriptor clientConfig =
                characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (clientConfig != null)
            gatt.readDescriptor(clientConfig);
    }

    /**
     * Turns on local notification delivery for the descriptor's characteristic, then writes
     * ENABLE_NOTIFICATION_VALUE to the device. A null descriptor is ignored.
     */
    void enableNotification(BluetoothGatt gatt, BluetoothGattDescriptor clientConfig) {
        if (clientConfig != null) {
            gatt.setCharacteristicNotification(clientConfig.getCharacteristic(), true);
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(clientConfig);
            try {
                // Blocks the calling thread for 100 ms so the next GATT request is not issued
                // straight after this one. Android's BluetoothGatt refuses a new request while
                // another is still outstanding.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Issues a read on the first service whose UUID string equals serviceUuid, then on its first
     * characteristic whose UUID string equals characteristicUuid. The result comes back in the
     * GATT callback. If the address has no connection, or services have not been discovered,
     * nothing happens.
     */
    void readCharacteristic(String macAddress, String serviceUuid, String characteristicUuid) {
        if (gattConnections.containsKey(macAddress) && gattConnections.get(macAddress) != null &&
                ((BluetoothGatt) gattConnections.get(macAddress)).getServices() != null) {
            for (BluetoothGattService service : ((BluetoothGatt) gattConnections.get(macAddress)).getServices()) {
                // UUID.toString yields lowercase hex, so callers must pass UUIDs in lowercase or
                // no service will match.
                if (service.getUuid().toString().equals(serviceUuid)) {
                    if (service.getCharacteristics() == null)
                        return;
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equals(characteristicUuid)) {
                            ((BluetoothGatt) gattConnections.get(macAddress)).readCharacteristic(characteristic);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return;
                        }
                    }
                    // only the first matching service is searched
                    return;
                }
            }
        }
    }

    /**
     * Writes value to the named characteristic of the first matching service and waits 100 ms. If
     * the characteristic lacks PROPERTY_WRITE, the scan moves on to the next characteristic, then
     * gives up at the end of that service.
     */
    void writeCharacteristic(String macAddress, String serviceUuid, String characteristicUuid, String value) {
        if (gattConnections.containsKey(macAddress) && gattConnections.get(macAddress) != null &&
                ((BluetoothGatt) gattConnections.get(macAddress)).getServices() != null) {
            for (BluetoothGattService service : ((BluetoothGatt) gattConnections.get(macAddress)).getServices()) {
                if (service.getUuid().toString().equals(serviceUuid)) {
                    if (service.getCharacteristics() == null)
                        return;
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equals(characteristicUuid)) {
                            // Checks the write property bit. A read-only match with the same UUID
                            // is skipped and nothing is written.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                // setValue(String) stores the string's bytes, so the device
                                // receives text such as "*WM_EXE#".
                                characteristic.setValue(value);
                                ((BluetoothGatt) gattConnections.get(macAddress)).writeCharacteristic(characteristic);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // These two characteristics are read back right after each write,
                                // so the callback gets the device's state following the command.
                                if (characteristic.getUuid().toString().equals("197a2aa3-13ce-11e5-a56d-0002a5d5c51b")) {
                                    ((BluetoothGatt) gattConnections.get(macAddress)).readCharacteristic(characteristic);
                                }

                                if (characteristic.getUuid().toString().equals("197a5aa2-13ce-11e5-a56d-0002a5d5c51b")) {
                                    ((BluetoothGatt) gattConnections.get(macAddress)).readCharacteristic(characteristic);
                                }

                                return;
                            }
                        }
                    }
                    // only the first matching service is searched
                    return;
                }
            }
        }
    }

    /**
     * Returns early, with no executor and no handler, when the system has no Bluetooth service.
     * setWaveformEnabled then returns false.
     */
    public void initialize() {
        // Looks up the manager only once. If the system has no Bluetooth service, the executor and
        // handler are never created.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return;
            }
        }
        // The adapter is taken from BluetoothManager only on API 18 and later. Below that it stays
        // null, and connect then returns at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Asks the system to switch Bluetooth on. enable() is asynchronous, so the adapter can
        // still report disabled straight afterwards, and connect will refuse until it turns on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }

        // Fills the set of services run checks when it sets up notifications.
        monitoredServices.put("0000180d-0000-1000-8000-00805f9b34fb", "0000180d-0000-1000-8000-00805f9b34fb");
        monitoredServices.put("197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a1820-13ce-11e5-a56d-0002a5d5c51b");
        monitoredServices.put("197a1821-13ce-11e5-a56d-0002a5d5c51b", "197a1821-13ce-11e5-a56d-0002a5d5c51b");
        monitoredServices.put("0000fff0-0000-1000-8000-00805f9b34fb", "197a1820-13ce-11e5-a56d-0002a5d5c51b");

        // Fills the set of characteristics run checks when it sets up notifications.
        monitoredCharacteristics.put("00002a37-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb");
        monitoredCharacteristics.put("197a2aa1-13ce-11e5-a56d-0002a5d5c51b", "197a2aa1-13ce-11e5-a56d-0002a5d5c51b");
        monitoredCharacteristics.put("197a5aa1-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b");
        monitoredCharacteristics.put("197a2aa4-13ce-11e5-a56d-0002a5d5c51b", "197a2aa4-13ce-11e5-a56d-0002a5d5c51b");
        monitoredCharacteristics.put("197a2aa6-13ce-11e5-a56d-0002a5d5c51b", "197a2aa6-13ce-11e5-a56d-0002a5d5c51b");
        monitoredCharacteristics.put("0000fff4-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb");

        // A pool of two threads runs the data handler and the polling task side by side. run
        // itself is not submitted here.
        executorService = Executors.newFixedThreadPool(2);
        syncTask = new BleDataHandler(context, deviceInfos, readRecords, deleteRecords);
        executorService.execute(syncTask);
        executorService.execute(pollTask);
    }

    /**
     * Starts an asynchronous GATT connection. The result arrives through gattCallback, but the
     * BluetoothGatt is stored in gattConnections right away.
     */
    public void connect(String address) {

        // The limit is checked first, before the null and adapter checks. With two links open, or
        // two connects in flight, even a null address gets a KEY_MSG_CONNECTION_MAXIMUM_DEVICE
        // broadcast.
        if (connectingDevices.size() >= 2 || gattConnections.size() >= 2) {
            Intent i = new Intent();
            i.setAction("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG");
            i.putExtra("KEY_BLE_MACADDRESS", address);
            i.putExtra("KEY_MSG", "KEY_MSG_CONNECTION_MAXIMUM_DEVICE");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            return;
        }

        if (bluetoothManager == null) {
            return;
        }

        if (bluetoothAdapter == null) {
            return;
        }

        if (address == null)
            return;

        if (!bluetoothAdapter.isEnabled())
            return;

        // Marks the connect as in flight. Every return after this point, and the normal end,
        // removes the mark again.
        connectingDevices.put(address, address);

        BluetoothGatt mBluetoothGatt = null;

        // If the system already holds a GATT link to this address, disconnect is called first.
        // That also clears this address's deviceInfos, notifyPending and readPending entries.
        List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
        if (devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                if (device.getAddress().equals(address)) {
                    disconnect(device.getAddress());
                    break;
                }
            }
        }

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        // If the address yields no device, the in-flight mark is cleared and
        // KEY_MSG_CONNECT_ERROR_DEVICE_NOT_FOUND is broadcast.
        if (device == null) {
            if (connectingDevices.containsKey(address))
                connectingDevices.remove(address);

            Intent i = new Intent();
            i.setAction("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG");
            i.putExtra("KEY_BLE_MACADDRESS", address);
            i.putExtra("KEY_MSG", "KEY_MSG_CONNECT_ERROR_DEVICE_NOT_FOUND");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            return;
        }

        // On API 23 and later, TRANSPORT_LE forces an LE link. Older versions use the
        // three-argument overload. autoConnect is false here, so the system makes a direct
        // connection attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mBluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            mBluetoothGatt = device.connectGatt(context, false, gattCallback);

        if (mBluetoothGatt == null) {

            if (connectingDevices.containsKey(address))
                connectingDevices.remove(address);

            Intent i = new Intent();
            i.setAction("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG");
            i.putExtra("KEY_BLE_MACADDRESS", address);
            i.putExtra("KEY_MSG", "KEY_MSG_CONNECT_ERROR_CONNECTION_GATT_FAILED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);

            return;
        }

        // Storing the BluetoothGatt makes the address visible to run and to readCharacteristic and
        // writeCharacteristic. Services stay empty until discovery has been done.
        gattConnections.put(address, mBluetoothGatt);

        // A fresh deviceInfos entry with SSID and MAC is created only when neither a record read
        // nor device info exists. An existing entry keeps the values it has already collected.
        if (!readRecords.containsKey(address) && !deviceInfos.containsKey(address)) {

            deviceInfos.put(address, new Bundle());
            deviceInfos.get(address).putString("KEY_BLE_SSID", device.getName());
            deviceInfos.get(address).putString("KEY_BLE_MACADDRESS", address);
        }
        // Gives the address a session bundle, so autoConnect can reconnect it later.
        if (!sessionBundles.containsKey(address))
            sessionBundles.put(address, new Bundle());
        if (connectingDevices.containsKey(address))
            connectingDevices.remove(address);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queues a full record read with KEY_READ_TYPE 1 and broadcasts ACTION_READ_REC.
     * KEY_READ_REC_STATUS in the intent is 2 when the request is accepted and 1 when it is
     * refused.
     */
    public void requestReadRecord(String macAddress, byte type) {

        Intent intent = new Intent();
        intent.setAction("ACTION_READ_REC");
        intent.putExtra("KEY_BLE_MACADDRESS", macAddress);

        // If the low seven bits are zero and device info exists, type becomes 0x7F. For example,
        // 0x80 from a known device turns into 0x7F and is accepted, while 0x80 or 0x00 from an
        // unknown address keeps its value and is refused.
        type = (type & 0x7F) == 0 && deviceInfos.containsKey(macAddress) ? (byte) 0x7F : type;

        // Accepts any type with a low bit set. After normalisation, only 0x00 and 0x80 for an
        // address without device info reach the refusal branch.
        if ((type & 0xff) == 0xf1 || (type & 0x7F) > 0) {

            if (!deviceInfos.containsKey(macAddress) && !sessionBundles.containsKey(macAddress))
                sessionBundles.put(macAddress, new Bundle());
            // A read already pending for this address is not replaced. Its bundle and status stay
            // as they are, yet the intent still reports 2.
            if (!readRecords.containsKey(macAddress)) {

                readRecords.put(macAddress, new Bundle());

                readRecords.get(macAddress).putInt("KEY_READ_TYPE", 1);
                readRecords.get(macAddress).putByte("KEY_SENSOR_REC_INFO", type);
                if (deviceInfos.containsKey(macAddress)) {
                    readRecords.get(macAddress).putString("KEY_BLE_SSID", deviceInfos.get(macAddress).getString("KEY_BLE_SSID"));
                }
                // The first set bit in the order 0x04, 0x40, 0x10, 0x20, 0x08 picks KEY_REC_TYPE.
                // For example, 0x54 gives 0 and 0x50 gives 64. A type like 0x01 with none of these
                // bits leaves KEY_REC_TYPE unset.
                if ((type & 0x04) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 0);
                else if ((type & 0x40) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 64);
                else if ((type & 0x10) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 3);
                else if ((type & 0x20) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 17);
                else if ((type & 0x08) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 16);
                // type is a sign-extended byte, but the 0x80 mask leaves only 0x80 or 0. A set top
                // bit gives version 1 and a clear one gives version 2, so 0x7F gives 2 and 0x84
                // gives 1.
                if ((type & 0x80) > 0x01)
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 1);
                else
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 2);

                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 1);

            }

            // A status of 2 in the intent says the request was accepted. The actual work is done
            // by whatever consumes readRecords.
            intent.putExtra("KEY_READ_REC_STATUS", 2);

        } else {

            // A refused request marks any pending read with status 8. disconnect drops status-8
            // entries instead of rebuilding them.
            if (readRecords.containsKey(macAddress))
                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 8);

            // For an address without device info, any system-level GATT link to it is closed
            // through disconnect.
            if (!deviceInfos.containsKey(macAddress)) {
                List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                if (devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().equals(macAddress)) {
                            disconnect(device.getAddress());
                            break;
                        }
                    }
                }
            }

            // Status 1 in the intent means the request was refused.
            intent.putExtra("KEY_READ_REC_STATUS", 1);

        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Like requestReadRecord but with KEY_READ_TYPE 3, storing hour as KEY_READ_HOUR and recType
     * as KEY_SENSOR_TYPE. recType also changes how KEY_REC_TYPE is chosen.
     */
    public void requestReadRecordTyped(String macAddress, byte type, byte recType, int hour) {

        Intent intent = new Intent();
        intent.setAction("ACTION_READ_REC");
        intent.putExtra("KEY_BLE_MACADDRESS", macAddress);

        // Applies the same normalisation and acceptance as requestReadRecord. Type 0x00 or 0x80
        // with no device info is refused.
        type = (type & 0x7F) == 0 && deviceInfos.containsKey(macAddress) ? (byte) 0x7F : type;

        if ((type & 0xff) == 0xf1 || (type & 0x7F) > 0) {

            if (!deviceInfos.containsKey(macAddress) && !sessionBundles.containsKey(macAddress))
                sessionBundles.put(macAddress, new Bundle());
            if (!readRecords.containsKey(macAddress)) {

                readRecords.put(macAddress, new Bundle());

                // Type 3 is also what requestReadRecordByHour stores. Only KEY_SENSOR_TYPE tells
                // the two requests apart.
                readRecords.get(macAddress).putInt("KEY_READ_TYPE", 3);
                readRecords.get(macAddress).putInt("KEY_READ_HOUR", hour);
                readRecords.get(macAddress).putByte("KEY_SENSOR_REC_INFO", type);
                readRecords.get(macAddress).putByte("KEY_SENSOR_TYPE", recType);
                if (deviceInfos.containsKey(macAddress)) {
                    readRecords.get(macAddress).putString("KEY_BLE_SSID", deviceInfos.get(macAddress).getString("KEY_BLE_SSID"));
                }
                // With sensor type 0xB1 (or 0xC1) only bit 0x04 is mapped, to KEY_REC_TYPE 65 (or 81).
                // Any other bit leaves KEY_REC_TYPE unset.
                if ((recType & 0xff) == 0xB1) {
                    if ((type & 0x04) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 65);
                } else if ((recType & 0xff) == 0xC1) {
                    if ((type & 0x04) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 81);
                } else {
                    if ((type & 0x04) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 0);
                    else if ((type & 0x40) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 64);
                    else if ((type & 0x10) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 3);
                    else if ((type & 0x20) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 17);
                    else if ((type & 0x08) > 0)
                        readRecords.get(macAddress).putInt("KEY_REC_TYPE", 16);
                }
                // Bit 0x80 selects sensor version 1, otherwise version 2, as in the other request
                // methods.
                if ((type & 0x80) > 0x01)
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 1);
                else
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 2);

                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 1);

            }

            // The same broadcast rule as requestReadRecord: 2 for accepted and 1 for refused, sent
            // even when an older pending read was kept.
            intent.putExtra("KEY_READ_REC_STATUS", 2);

        } else {

            if (readRecords.containsKey(macAddress))
                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 8);

            if (!deviceInfos.containsKey(macAddress)) {
                List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                if (devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().equals(macAddress)) {
                            disconnect(device.getAddress());
                            break;
                        }
                    }
                }
            }

            intent.putExtra("KEY_READ_REC_STATUS", 1);

        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Queues a read with KEY_READ_TYPE 3 and KEY_READ_HOUR, with no sensor type. KEY_REC_TYPE is
     * chosen by the same bit order as requestReadRecord.
     */
    public void requestReadRecordByHour(String macAddress, byte type, int hour) {

        Intent intent = new Intent();
        intent.setAction("ACTION_READ_REC");
        intent.putExtra("KEY_BLE_MACADDRESS", macAddress);

        type = (type & 0x7F) == 0 && deviceInfos.containsKey(macAddress) ? (byte) 0x7F : type;

        if ((type & 0xff) == 0xf1 || (type & 0x7F) > 0) {

            if (!deviceInfos.containsKey(macAddress) && !sessionBundles.containsKey(macAddress))
                sessionBundles.put(macAddress, new Bundle());
            if (!readRecords.containsKey(macAddress)) {

                readRecords.put(macAddress, new Bundle());

                // hour is stored as given. No range is checked here.
                readRecords.get(macAddress).putInt("KEY_READ_TYPE", 3);

                readRecords.get(macAddress).putInt("KEY_READ_HOUR", hour);
                readRecords.get(macAddress).putByte("KEY_SENSOR_REC_INFO", type);
                if (deviceInfos.containsKey(macAddress)) {
                    readRecords.get(macAddress).putString("KEY_BLE_SSID", deviceInfos.get(macAddress).getString("KEY_BLE_SSID"));
                }

                if ((type & 0x04) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 0);
                else if ((type & 0x40) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 64);
                else if ((type & 0x10) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 3);
                else if ((type & 0x20) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 17);
                else if ((type & 0x08) > 0)
                    readRecords.get(macAddress).putInt("KEY_REC_TYPE", 16);
                if ((type & 0x80) > 0x01)
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 1);
                else
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 2);

                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 1);

            }

            intent.putExtra("KEY_READ_REC_STATUS", 2);

        } else {

            if (readRecords.containsKey(macAddress))
                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 8);

            if (!deviceInfos.containsKey(macAddress)) {
                List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                if (devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().equals(macAddress)) {
                            disconnect(device.getAddress());
                            break;
                        }
                    }
                }
            }

            intent.putExtra("KEY_READ_REC_STATUS", 1);

        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Queues G, T and HRV time for an already stored connection. A second call is ignored while an
     * earlier entry is pending. run writes the values until deviceInfos shows them and then drops
     * the entry.
     */
    public void setExerciseParameters(String macAddress, float G, int T, int hrvTime) {
        if (gattConnections.containsKey(macAddress)) {
            // Only the first request is kept. Later values are lost until run has removed the
            // entry.
            if (!exerciseParams.containsKey(macAddress)) {
                Bundle b = new Bundle();

                b.putFloat("KEY_EXERCISE_PARAMETER_G", G);
                b.putInt("KEY_EXERCISE_PARAMETER_T", T);
                b.putInt("KEY_EXERCISE_PARAMETER_HRV_TIME", hrvTime);

                exerciseParams.put(macAddress, b);
            }
        }
    }

    /**
     * Stores the mode only for a connected address with no mode yet. A later call with another
     * mode is ignored while the first entry exists.
     */
    public void setWorkMode(String macAddress, int workMode) {
        if (gattConnections.containsKey(macAddress)) {
            if (!workModes.containsKey(macAddress)) {
                workModes.put(macAddress, workMode);
            }
        }
    }

    /**
     * Queues a heart-rate-recovery read with KEY_READ_TYPE 2, KEY_REC_TYPE 0 and stopTime as
     * KEY_HR_RECOVERY_TIME. It broadcasts ACTION_HEART_RATE_RECOVERY with status 2 when accepted
     * and 1 when refused.
     */
    public void requestHeartRateRecovery(String macAddress, long stopTime, byte type) {
        Intent intent = new Intent();
        intent.setAction("ACTION_HEART_RATE_RECOVERY");
        intent.putExtra("KEY_BLE_MACADDRESS", macAddress);

        // The type 0xF1, or a type with bit 0x80 clear and bit 0x04 set, such as 0x04 or 0x0C, is
        // accepted.
        if (((type & 0x80) > 0x01 && (type & 0xff) == 0xf1) || ((type & 0x80) == 0x00 && (type & 0x04) > 0x01)) {
            // Unlike the record reads, a session bundle is added whether or not device info
            // exists.
            if (!sessionBundles.containsKey(macAddress))
                sessionBundles.put(macAddress, new Bundle());
            // A pending read of any kind for this address blocks this one, while the intent still
            // reports acceptance.
            if (!readRecords.containsKey(macAddress)) {
                readRecords.put(macAddress, new Bundle());

                readRecords.get(macAddress).putLong("KEY_HR_RECOVERY_TIME", stopTime);
                readRecords.get(macAddress).putInt("KEY_READ_TYPE", 2);
                readRecords.get(macAddress).putInt("KEY_REC_TYPE", 0);

                // Only 0xF1 can have bit 0x80 here and it gets version 1. Accepted types with the
                // bit clear, such as 0x04, get version 2.
                if ((type & 0x80) > 0x01)
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 1);
                else
                    readRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 2);

                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 1);
            }

            intent.putExtra("KEY_READ_REC_STATUS", 2);

        } else {
            // A refusal marks a pending read with status 8. Here the system GATT link is closed
            // even when device info exists, unlike the record-read methods.
            if (readRecords.containsKey(macAddress))
                readRecords.get(macAddress).putInt("KEY_READ_REC_STATUS", 8);

            // Uses bluetoothManager directly, so it depends on initialize having found the
            // Bluetooth service.
            List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
            if (devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    if (device.getAddress().equals(macAddress)) {
                        disconnect(device.getAddress());
                        break;
                    }
                }
            }

            intent.putExtra("KEY_READ_REC_STATUS", 1);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Passes the flag to the data handler and returns its answer. It returns false when initialize
     * never created one.
     */
    public boolean setWaveformEnabled(boolean enabled) {
        if (syncTask != null) {
            return syncTask.setWaveformEnabled(enabled);
        }

        return false;
    }

    /**
     * Clears the tracking maps, asks each stored BluetoothGatt to disconnect, stops the handler
     * and the executor, and ends the run loop.
     */
    public void shutdown() {
        deviceInfos.clear();
        notifyPending.clear();
        readRecords.clear();
        readPending.clear();
        sessionBundles.clear();
        connectingDevices.clear();
        if (gattConnections.size() > 0) {
            // gattConnections itself is not cleared here, so its BluetoothGatt objects stay stored
            // after their disconnect calls.
            for (BluetoothGatt gatt : (Collection<BluetoothGatt>) gattConnections.values()) {
                gatt.disconnect();
            }
        }
        if (syncTask != null)
            syncTask.stop();
        if (executorService != null)
            executorService.shutdown();
        // run checks this flag only at the top of each pass, so the loop ends after the current
        // pass and its 1 s sleep.
        running = false;
    }

    /**
     * Forgets per-address live state, then acts on the stored GATT link and broadcasts
     * taltero.bluetooth.ACTION_BLE_CONNECTED for any address that had an entry in gattConnections.
     * It always ends with a 100 ms pause, even for an unknown address.
     */
    public void disconnect(String address) {


        // Live state goes first, so the final check in run no longer counts this address as busy
        // once these entries are gone.
        if (deviceInfos.containsKey(address))
            deviceInfos.remove(address);
        if (notifyPending.containsKey(address))
            notifyPending.remove(address);
        if (readPending.containsKey(address))
            readPending.remove(address);

        // With a stored BluetoothGatt, only BluetoothGatt.disconnect is called and the map entry
        // stays, so the callback reports the state change.
        if (gattConnections.containsKey(address)) {
            if (gattConnections.get(address) != null) {
                ((BluetoothGatt) gattConnections.get(address)).disconnect();
            }
            else {
                // With a null entry, the mapping is removed and any pending record read is rebuilt
                // so it can start again.
                gattConnections.remove(address);

                // Status 8 means the read was refused, so it is dropped instead of rebuilt.
                if (deviceInfos.containsKey(address) || readRecords.containsKey(address)) {
                    //Nincs szükségem Gattre ennél a résznél ezért lehetek NULL
                    if (readRecords.containsKey(address) &&
                            readRecords.get(address).getInt("KEY_READ_REC_STATUS") == 8) {
                        readRecords.remove(address);
                    } else {
                        if (!sessionBundles.containsKey(address))
                            sessionBundles.put(address, new Bundle());

                        if (deviceInfos.containsKey(address)) {
                            String ssid = deviceInfos.get(address).getString("KEY_BLE_SSID");
                            deviceInfos.put(address, new Bundle());
                            deviceInfos.get(address).putString("KEY_BLE_SSID", ssid);
                            deviceInfos.get(address).putString("KEY_BLE_MACADDRESS", address);
                        }
                        if (readRecords.containsKey(address)) {
                            if (readRecords.get(address).getInt("KEY_READ_REC_STATUS") != 8) {
                                Bundle oldRecord = readRecords.get(address);
                                // For example, an old bundle with KEY_READ_TYPE 2, version 1 and a
                                // stop time becomes KEY_REC_TYPE 0, status 1, version 1, type 2
                                // and the same stop time. KEY_SENSOR_REC_INFO, KEY_READ_HOUR and
                                // the SSID are not carried over.
                                int sensorVersionTmp = oldRecord.getInt("KEY_SENSOR_VERSION");
                                // The new read bundle keeps the sensor version and the read type
                                // from the old one, with KEY_REC_TYPE 0 and status 1.
                                readRecords.put(address, new Bundle());

                                readRecords.get(address).putInt("KEY_REC_TYPE", 0);
                                readRecords.get(address).putInt("KEY_READ_REC_STATUS", 1);
                                readRecords.get(address).putInt("KEY_SENSOR_VERSION", sensorVersionTmp);

                                // Only read types 1, 2 and 3 are copied. Any other value leaves
                                // KEY_READ_TYPE unset in the new bundle.
                                if (oldRecord.getInt("KEY_READ_TYPE") == 2) {
                                    long stopTime = oldRecord.getLong("KEY_HR_RECOVERY_TIME");
                                    readRecords.get(address).putLong("KEY_HR_RECOVERY_TIME", stopTime);
                                    readRecords.get(address).putInt("KEY_READ_TYPE", 2);
                                } else if (oldRecord.getInt("KEY_READ_TYPE") == 1) {
                                    readRecords.get(address).putInt("KEY_READ_TYPE", 1);
                                }
                                else if (oldRecord.getInt("KEY_READ_TYPE") == 3) {
                                    readRecords.get(address).putInt("KEY_READ_TYPE", 3);
                                }
                            }
                        }
                    }
                }
            }
            // This broadcast is sent in both branches, for every address that had an entry in
            // gattConnections.
            Intent intent = new Intent();
            intent.setAction("taltero.bluetooth.ACTION_BLE_CONNECTED");
            intent.putExtra("KEY_BLE_MACADDRESS", address);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        }

        // Spaces this call from the next GATT action by the caller. The pause also happens when
        // the address was unknown.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a record delete and broadcasts ACTION_DELETE_REC with KEY_DELETE_REC_STATUS 2 when
     * accepted and 1 when refused. A delete already pending for the address is kept unchanged.
     */
    public void requestDeleteRecord(String macAddress, byte type) {
        Intent intent = new Intent();
        intent.setAction("ACTION_DELETE_REC");
        intent.putExtra("KEY_BLE_MACADDRESS", macAddress);

        // Applies the same normalisation and acceptance as the record reads. 0x00 or 0x80 with no
        // device info is refused, while 0x00 from a known device becomes 0x7F.
        type = (type & 0x7F) == 0 && deviceInfos.containsKey(macAddress) ? (byte) 0x7F : type;

        if ((type & 0xff) == 0xf1 || (type & 0x7F) > 0) {
            if (!deviceInfos.containsKey(macAddress) && !sessionBundles.containsKey(macAddress))
                sessionBundles.put(macAddress, new Bundle());

            if (!deleteRecords.containsKey(macAddress)) {
                deleteRecords.put(macAddress, new Bundle());

                deleteRecords.get(macAddress).putByte("KEY_SENSOR_REC_INFO", type);
                if (deviceInfos.containsKey(macAddress)) {
                    deleteRecords.get(macAddress).putString("KEY_BLE_SSID", deviceInfos.get(macAddress).getString("KEY_BLE_SSID"));
                }
                // KEY_DELETE_REC_STATUS is set to 1 only when bit 0x01 is set. For example, 0x7F
                // sets it and 0x04 leaves it unset.
                if ((type & 0x01) > 0)
                    deleteRecords.get(macAddress).putInt("KEY_DELETE_REC_STATUS", 1);

                // Bit 0x80 gives sensor version 1, otherwise version 2.
                if ((type & 0x80) > 0x01)
                    deleteRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 1);
                else
                    deleteRecords.get(macAddress).putInt("KEY_SENSOR_VERSION", 2);
            }

            intent.putExtra("KEY_DELETE_REC_STATUS", 2);

        } else {
            // A refused delete marks any pending delete with status 6.
            if (deleteRecords.containsKey(macAddress))
                deleteRecords.get(macAddress).putInt("KEY_DELETE_REC_STATUS", 6);
            // As with the reads, a system-level link to an address without device info is closed.
            if (!deviceInfos.containsKey(macAddress)) {
                List<BluetoothDevice> devices = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
                if (devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        if (device.getAddress().equals(macAddress)) {
                            disconnect(device.getAddress());
                            break;
                        }
                    }
                }
            }

            intent.putExtra("KEY_DELETE_REC_STATUS", 1);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns a new map of new Bundles holding only the SSID and MAC of each device in
     * deviceInfos. Changes the caller makes do not reach the shared bundles, and parameters and
     * identity values are not included.
     */
    public HashMap getDeviceInfos() {
        HashMap out = new HashMap();

        if (deviceInfos.size() > 0) {
            for (String key : deviceInfos.keySet()) {
                Bundle bu = new Bundle();
                bu.putString("KEY_BLE_SSID", deviceInfos.get(key).getString("KEY_BLE_SSID"));
                bu.putString("KEY_BLE_MACADDRESS", deviceInfos.get(key).getString("KEY_BLE_MACADDRESS"));
                out.put(key, bu);
            }
        }
        return out;
    }

    /**
     * Reconnects an address only if it has a session bundle and nothing at all is connected or
     * connecting. This is stricter than connect's limit of two.
     */
    public void autoConnect(String macAddress) {
        if (bluetoothAdapter.isEnabled()) {
            if (sessionBundles.containsKey(macAddress)) {
                // Requires zero open links and zero connects in flight, so with one device already
                // linked, no automatic reconnect happens.
                if (gattConnections.size() < 1 && connectingDevices.size() < 1 &&
                        !gattConnections.containsKey(macAddress) && !connectingDevices.containsKey(macAddress)) {
                    connect(macAddress);
                }
            }

        }
    }

    /**
     * Returns one new Bundle per pending read record, copying only its KEY_BLE_MACADDRESS.
     */
    public HashMap getRecordStates() {
        HashMap out = new HashMap();

        if (readRecords.size() > 0) {
            for (String key : readRecords.keySet()) {
                Bundle bu = new Bundle();
                bu.putString("KEY_BLE_MACADDRESS", readRecords.get(key).getString("KEY_BLE_MACADDRESS"));
                out.put(key, bu);
            }
        }
        return out;
    }

    /**
     * Counts addresses given a session by connect or the request methods. shutdown clears it.
     */
    public int getSessionCount() {
        return sessionBundles.size();
    }

    /**
     * Runs passes until shutdown clears running, sleeping 1 s between them. In order, each pass
     * handles notification setup, pending descriptor reads, work modes, exercise parameters,
     * characteristic polling for devices with info, and the release of unreferenced links.
     */
    public void run() {
        while (running) {
            try {

                // Notification setup works per address already in notifyPending. It needs a
                // connection whose services have been discovered.
                if (notifyPending.size() > 0) {

                    for (String key : notifyPending.keySet()) {

                        // When every flag for an address is true, the address is removed and
                        // skipped. An empty flag map goes on to scan again.
                        if (notifyPending.get(key).size() > 0) {
                            boolean didAll = true;
                            for (Boolean b : notifyPending.get(key).values()) {
                                if (!b)
                                    didAll = false;
                            }

                            if (didAll) {
                                notifyPending.remove(key);
                                continue;
                            }
                        }

                        // Only monitored services and notifiable monitored characteristics are
                        // considered. Each gets its flag set to false, then its descriptor is
                        // read.
                        if (gattConnections.containsKey(key)) {
                            BluetoothGatt mBluetoothGatt = (BluetoothGatt) gattConnections.get(key);
                            if (mBluetoothGatt != null && mBluetoothGatt.getServices() != null) {
                                for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                                    if (gattService == null || gattService.getCharacteristics() == null || !monitoredServices.containsKey(gattService.getUuid().toString()))
                                        continue;

                                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                                        if (gattCharacteristic == null || ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0) ||
                                                !monitoredCharacteristics.containsKey(gattCharacteristic.getUuid().toString()))
                                            continue;

                                        // If a characteristic is already flagged true, the rest of
                                        // that service's characteristics are skipped for this
                                        // pass.
                                        if (!notifyPending.containsKey(key))
                                            notifyPending.put(key, new HashMap());
                                        else if (notifyPending.get(key).containsKey(gattCharacteristic.getUuid().toString()))
                                            if (notifyPending.get(key).get(gattCharacteristic.getUuid().toString()))
                                                break;

                                        // Resets the flag before the read, so it stays false until
                                        // something marks it true. Without that, the address is
                                        // scanned again on the next pass.
                                        notifyPending.get(key).put(gattCharacteristic.getUuid().toString(), false);

                                        readNotificationDescriptor(mBluetoothGatt, gattCharacteristic);
                                    }
                                }
                            }
                        }
                    }
                }

                // A true value ends tracking. Otherwise the descriptor of the single notifiable
                // characteristic 197a5aa1 in service 197a1820 is read, and the value is set back
                // to false.
                if (readPending.size() > 0) {
                    for (String key : (Set<String>) readPending.keySet()) {
                        // The values must be Booleans. A null or another type would throw, and the
                        // outer catch would abandon the rest of this pass.
                        if ((Boolean) readPending.get(key)) {
                            readPending.remove(key);
                            continue;
                        }

                        if (gattConnections.containsKey(key)) {
                            BluetoothGatt mBluetoothGatt = (BluetoothGatt) gattConnections.get(key);
                            if (mBluetoothGatt != null && mBluetoothGatt.getServices() != null) {
                                for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                                    if (gattService == null || gattService.getCharacteristics() == null || !gattService.getUuid().toString().equals("197a1820-13ce-11e5-a56d-0002a5d5c51b"))
                                        continue;

                                    for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                                        if (gattCharacteristic == null || ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) <= 0) ||
                                                (!gattCharacteristic.getUuid().toString().equals("197a5aa1-13ce-11e5-a56d-0002a5d5c51b")))
                                            continue;

                                        // Marks the address as waiting before the descriptor read
                                        // is sent.
                                        readPending.put(key, false);

                                        readNotificationDescriptor(mBluetoothGatt, gattCharacteristic);
                                    }
                                }
                            }
                        }
                    }
                }

                // Every pass writes every stored mode again. Nothing here removes the entry after
                // a successful write.
                if (workModes.size() > 0) {
                    for (String key : workModes.keySet()) {
                        final int mode = workModes.get(key);

                        // Mode 1 sends "*WM_NOR#", mode 2 sends "*WM_EXE#", and any other value
                        // sends "*WM_NOR#". writeCharacteristic then reads 2aa3 back.
                        writeCharacteristic(key, "197a1820-13ce-11e5-a56d-0002a5d5c51b",
                                "197a2aa3-13ce-11e5-a56d-0002a5d5c51b", mode == 1 ? "*WM_NOR#" : mode == 2 ? "*WM_EXE#" : "*WM_NOR#");
                    }
                }

                // Parameters are sent only for addresses with device info, because the device's
                // reported values are compared against that bundle.
                if (exerciseParams.size() > 0) {
                    for (String key : (Set<String>) exerciseParams.keySet()) {
                        // An address without device info, such as one connected for a record
                        // read, keeps its entry until device info exists.
                        if (!deviceInfos.containsKey(key))
                            continue;

                        // G and T are compared with exact equality against deviceInfos. Only when
                        // both match are the two requested keys removed, otherwise they are
                        // written again on this pass.
                        if (((Bundle) exerciseParams.get(key)).containsKey("KEY_EXERCISE_PARAMETER_G") &&
                                ((Bundle) exerciseParams.get(key)).containsKey("KEY_EXERCISE_PARAMETER_T")) {
                            boolean gtChanged = true;

                            if (deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_G") &&
                                    deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_T")) {
                                // For example, requesting G 1.5 and T 30 while the device reports
                                // 1.5 and 30 removes both keys without writing.
                                if (deviceInfos.get(key).getFloat("KEY_EXERCISE_PARAMETER_G") ==
                                        ((Bundle) exerciseParams.get(key)).getFloat("KEY_EXERCISE_PARAMETER_G") &&
                                        deviceInfos.get(key).getInt("KEY_EXERCISE_PARAMETER_T") ==
                                                ((Bundle) exerciseParams.get(key)).getInt("KEY_EXERCISE_PARAMETER_T")) {
                                    gtChanged = false;
                                    ((Bundle) exerciseParams.get(key)).remove("KEY_EXERCISE_PARAMETER_G");
                                    ((Bundle) exerciseParams.get(key)).remove("KEY_EXERCISE_PARAMETER_T");
                                }
                            }

                            if (gtChanged) {
                                // G is multiplied by 10, truncated to an int and zero-padded to
                                // three digits. For example, G 1.5 and T 30 give
                                // "*ED_G=015#*ED_T=030#".
                                writeCharacteristic(key, "197a1820-13ce-11e5-a56d-0002a5d5c51b",
                                        "197a5aa2-13ce-11e5-a56d-0002a5d5c51b", "*ED_G=" + String.format("%03d", (int) (((Bundle) exerciseParams.get(key)).getFloat("KEY_EXERCISE_PARAMETER_G") * 10)) + "#" +
                                                "*ED_T=" + String.format("%03d", ((Bundle) exerciseParams.get(key)).getInt("KEY_EXERCISE_PARAMETER_T")) + "#");
                                Thread.sleep(100);
                            }

                        }
                        // HRV time is handled the same way. For example, 60 is sent as
                        // "*HRV_T=060#" until deviceInfos reports 60.
                        if (((Bundle) exerciseParams.get(key)).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME")) {
                            boolean hrvTimeChanged = true;
                            if (deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME")) {
                                if (deviceInfos.get(key).getInt("KEY_EXERCISE_PARAMETER_HRV_TIME") ==
                                        ((Bundle) exerciseParams.get(key)).getInt("KEY_EXERCISE_PARAMETER_HRV_TIME")) {
                                    hrvTimeChanged = false;
                                    ((Bundle) exerciseParams.get(key)).remove("KEY_EXERCISE_PARAMETER_HRV_TIME");
                                }
                            }

                            if (hrvTimeChanged) {
                                writeCharacteristic(key, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa2-13ce-11e5-a56d-0002a5d5c51b",
                                        "*HRV_T=" + String.format("%03d", ((Bundle) exerciseParams.get(key)).getInt("KEY_EXERCISE_PARAMETER_HRV_TIME")) + "#");
                                Thread.sleep(100);
                            }
                        }

                        if (((Bundle) exerciseParams.get(key)).containsKey("KEY_EXERCISE_PARAMETER_G") ||
                                ((Bundle) exerciseParams.get(key)).containsKey("KEY_EXERCISE_PARAMETER_T") ||
                                ((Bundle) exerciseParams.get(key)).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME"))
                            continue;

                        // one finished entry is removed per pass, then the loop stops
                        exerciseParams.remove(key);
                        break;
                    }
                }

                // For each device with info and a stored link, qualifying characteristics are read
                // one by one with a 500 ms pause, then RSSI is requested. A device with many
                // missing values can make one pass last several seconds.
                if (deviceInfos.size() > 0) {

                    for (String key : deviceInfos.keySet()) {

                        if (gattConnections.containsKey(key)) {

                            BluetoothGatt mBluetoothGatt = (BluetoothGatt) gattConnections.get(key);

                            if (mBluetoothGatt != null) {

                                List<BluetoothGattService> gattServices = mBluetoothGatt.getServices();

                                if (gattServices != null && gattServices.size() > 0) {

                                    for (BluetoothGattService gattService : gattServices) {

                                        // A service qualifies while any of its expected keys is
                                        // missing from deviceInfos. 197a1820 needs waveform bits,
                                        // G, T and HRV time, 0000180a needs the five identity
                                        // keys, and 0000180f is always read.
                                        if ((gattService.getUuid().toString().equals("197a1820-13ce-11e5-a56d-0002a5d5c51b") &&
                                                (!deviceInfos.get(key).containsKey("KEY_WAVEFORM_NUMBER_OF_BITS") ||
                                                        !deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_G") ||
                                                        !deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_T") ||
                                                        !deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME")))
                                                ||
                                                (gattService.getUuid().toString().equals("0000180a-0000-1000-8000-00805f9b34fb") &&
                                                        (!deviceInfos.get(key).containsKey("KEY_MANUFACTURER_NAME") ||
                                                                !deviceInfos.get(key).containsKey("KEY_MODEL_NUMBER") ||
                                                                !deviceInfos.get(key).containsKey("KEY_SERIAL_NUMBER") ||
                                                                !deviceInfos.get(key).containsKey("KEY_HARDWARE_REVISION") ||
                                                                !deviceInfos.get(key).containsKey("KEY_FIRMWARE_REVISION"))) ||
                                                gattService.getUuid().toString().equals("0000180f-0000-1000-8000-00805f9b34fb")
                                                ) {

                                            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                                            if (gattCharacteristics != null && gattCharacteristics.size() > 0) {

                                                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                                                    // Inside a qualifying service, the listed UUIDs are
                                                    // read. Those tied to parameter keys are read only
                                                    // while one of their keys is missing, and 2a19 and
                                                    // 197a2aa3 are read every time.
                                                    if (gattCharacteristic.getUuid().toString().equals("00002a19-0000-1000-8000-00805f9b34fb") ||
                                                            gattCharacteristic.getUuid().toString().equals("197a2aa3-13ce-11e5-a56d-0002a5d5c51b") ||
                                                            (gattCharacteristic.getUuid().toString().equals("197a5aa2-13ce-11e5-a56d-0002a5d5c51b") &&
                                                                    (!deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_G") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_T") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME"))) ||
                                                            (gattCharacteristic.getUuid().toString().equals("197a3aa1-13ce-11e5-a56d-0002a5d5c51b") &&
                                                                    (!deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_I") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_N"))) ||
                                                            (gattCharacteristic.getUuid().toString().equals("197a3aa2-13ce-11e5-a56d-0002a5d5c51b") &&
                                                                    (!deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_T1") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_T2") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_T3") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_T4"))) ||
                                                            (gattCharacteristic.getUuid().toString().equals("197a3ab0-13ce-11e5-a56d-0002a5d5c51b") &&
                                                                    (!deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_PD1") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_PD2") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_PD3") ||
                                                                            !deviceInfos.get(key).containsKey("KEY_PPG_PARAMETER_PD4"))) ||
                                                            gattCharacteristic.getUuid().toString().equals("00002a29-0000-1000-8000-00805f9b34fb") ||
                                                            gattCharacteristic.getUuid().toString().equals("00002a24-0000-1000-8000-00805f9b34fb") ||
                                                            gattCharacteristic.getUuid().toString().equals("00002a25-0000-1000-8000-00805f9b34fb") ||
                                                            gattCharacteristic.getUuid().toString().equals("00002a27-0000-1000-8000-00805f9b34fb") ||
                                                            gattCharacteristic.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")
                                                        ) {

                                                        // Values come back through the GATT callback. The
                                                        // 500 ms sleep gives each read time before the next
                                                        // request.
                                                        mBluetoothGatt.readCharacteristic(gattCharacteristic);

                                                        Thread.sleep(500);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // RSSI is requested on every pass for each polled device, even when
                            // its services have not been discovered yet.
                            if (mBluetoothGatt != null)
                                mBluetoothGatt.readRemoteRssi();
                        }
                    }
                }

                // A connection that no pending map, device info or read record refers to is
                // dropped through disconnect.
                if (gattConnections.size() > 0) {
                    // An address in none of the four maps is handed to disconnect. With a stored
                    // BluetoothGatt, that call only disconnects and keeps the entry, so the same
                    // address is visited again on later passes.
                    for (String key : (Set<String>) gattConnections.keySet()) {
                        if (!notifyPending.containsKey(key) && !readPending.containsKey(key) &&
                                !deviceInfos.containsKey(key) && !readRecords.containsKey(key))
                            disconnect(key);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Paces the loop at about one pass per second. An interrupt is printed and the
                // loop carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
