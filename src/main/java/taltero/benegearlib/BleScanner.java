package taltero.benegearlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * <p>
 * BleScanner.</p>
 *
 */
public class BleScanner implements Runnable {

    /**
     * Used for the Bluetooth system service lookup in init() and for every LocalBroadcastManager
     * send.
     */
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private ScanCallback scanCallback;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;

    /* SDK >=18 */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Volatile because stop() may be called from a thread other than the one running run(); the
     * loop reads it once per pass.
     */
    private volatile boolean running = true;
    /**
     * Counted in loop passes, not milliseconds: with the 10 ms sleep, 100 passes are at least one
     * second, and the 21000 set by init() on newer platforms is at least 210 seconds.
     */
    private int scanPeriod = 100;
    /**
     * This object's own record of whether it asked for a scan, not a query of the platform.
     */
    private boolean scanning = false;
    /**
     * Marks a scan that run() started because the worker had sessions, so that run() stops only
     * scans it started itself.
     */
    private boolean autoScanStarted = false;
    /**
     * Passed to startScan on the platform scanner whenever it is non-empty or the mode is 0x02.
     */
    private List filters = new ArrayList();

    /**
     * LinkedBlockingDeque is thread-safe, so other threads can add Bundles while run() polls one
     * per pass.
     */
    Queue pendingMessages = new LinkedBlockingDeque();
    /**
     * run() empties it whenever scanCounter is a multiple of 100, which while scanning happens
     * once every 100 passes, and on every pass while the counter stays at such a value.
     */
    HashMap recentDevices = new HashMap();
    /**
     * 1 sends scan broadcasts only, 2 sends advertising broadcasts for watched or target
     * addresses, 3 sends both; any other value makes run() parse messages but send nothing.
     */
    private int mode;
    /**
     * Counts passes since the last scan restart; it only grows while scanning is true.
     */
    private int scanCounter = 0;
    private boolean active = true;
    private String advTypeKey = "KEY_ADV_TYPE";
    private String advDataKey = "KEY_ADV_DATA";
    //Location of the Heart Rate in the advertising data
    private int hrTypeCode = 0x03;
    private int spareTypeCode = 0x17;
    /**
     * The advertising section map is keyed by type byte plus length byte, so a 16-byte record
     * found under 0x18 (24) came from a section with length byte 17 and type byte 7.
     */
    private int recordTypeCode = 0x18;
    /**
     * Runs on executor's single thread; null until init() reaches its end, and every public method
     * that uses it checks for that first.
     */
    BleDeviceManager worker;
    /**
     * Replaced with a new single-thread pool by every init() call; shut down together with the
     * worker by stop() and by the rebuild in run().
     */
    private ExecutorService executor;
    /**
     * Address to the sensor type byte b[9] of the last marker record seen; written only together
     * with flagsByAddress.
     */
    private HashMap sensorTypeByAddress = new HashMap();
    /**
     * Address to the flags byte b[10] of the last marker record; the same map object is handed to
     * each new BleDeviceManager, so its entries survive a rebuild.
     */
    private HashMap flagsByAddress = new HashMap();
    /**
     * Stored exactly as given and compared in mode 2 with device.getAddress(), so it must already
     * be in colon form.
     */
    private String targetAddress;
    /**
     * Used as a set, with the normalized address as both key and value.
     */
    private HashMap watchedAddresses = new HashMap();

    /**
     * <p>
     * BleScanner constructor</p>
     *
     * @param context a {@link android.content.Context} object.
     */
    public BleScanner(Context context) {
        // init() runs here, so the worker thread is already started when the constructor returns.
        this.context = context;
        init();
    }

    /**
     * <p>
     * broadcastScan.</p>
     *
     * @param device a {@link android.bluetooth.BluetoothDevice} object.
     * @param rssi a int.
     * @param payload a {@link java.util.HashMap} object.
     */
    private void broadcastScan(BluetoothDevice device, int rssi, HashMap payload) {
        // Exactly one Intent is sent per call; it always holds name, MAC address and RSSI and may
        // also hold the record log status.
        Intent intent = new Intent();
        intent.setAction("taltero.bluetooth.ACTION_SCAN_BLE");
        intent.putExtra("KEY_BLE_SSID", device.getName());
        intent.putExtra("KEY_BLE_MACADDRESS", device.getAddress());
        intent.putExtra("KEY_BLE_RSSI", rssi);
        // Only sections whose type plus length equals recordTypeCode are checked; without one, the
        // Intent goes out with the three basic extras only.
        if (payload.containsKey(this.recordTypeCode)) {
            ArrayList<byte[]> values = (ArrayList<byte[]>) payload.get(this.recordTypeCode);
            for (byte[] b : values) {
                // Records ending in the fixed marker bytes carry the device status flags
                if (b.length == 16 && (b[15] & 0xff) == 234 && (b[14] & 0xff) == 218 && (b[13] & 0xff) == 12
                        && (b[12] & 0xff) == 65 && (b[11] & 0xff) == 28) {
                    // Later marker records from the same address overwrite both entries.
                    flagsByAddress.put(device.getAddress(), b[10]);
                    sensorTypeByAddress.put(device.getAddress(), b[9]);
                    // The status extra is added only when a worker exists and knows the address
                    // from neither its device infos nor its record states; otherwise the Intent
                    // carries no status key at all.
                    if (worker != null && !worker.getDeviceInfos().containsKey(device.getAddress())
                            && !worker.getRecordStates().containsKey(device.getAddress())) {
                        // True when the flags byte is exactly 0xF1 or has any of the bits in 0x7C
                        // set: for 0x04, 0x04 & 0x7C is 4, so true; for 0x81, 0x81 & 0x7C is 0 and
                        // 0x81 is not 0xF1, so false.
                        if ((b[10] & 0xff) == 0x00f1 || (b[10] & 0x007c) > 0) {
                            intent.putExtra("KEY_BLE_RECORD_LOG_STATUS", true);
                        } else {
                            intent.putExtra("KEY_BLE_RECORD_LOG_STATUS", false);
                        }
                    }
                }
            }
        }
        // If several marker records were found, the last one's status is the value that is sent.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * <p>
     * broadcastAdvertising.</p>
     *
     * @param device a {@link android.bluetooth.BluetoothDevice} object.
     * @param rssi a int.
     * @param payload a {@link java.util.HashMap} object.
     */
    private void broadcastAdvertising(BluetoothDevice device, int rssi, HashMap payload) {
        // A single Intent is reused for every broadcast this method sends, so an extra set for one
        // record stays on later broadcasts unless a later record writes the same key.
        Intent intent = new Intent();
        intent.setAction("taltero.bluetooth.ACTION_ADV_MSG");
        if (payload.containsKey(this.hrTypeCode)) {
            ArrayList<byte[]> values = (ArrayList<byte[]>) payload.get(this.hrTypeCode);
            for (byte[] b : values) {
                // Records of two bytes or fewer are skipped. The heart rate is the first byte,
                // unsigned, sent as an int as in the record branch.
                if (b.length > 2) {
                    intent.putExtra("KEY_BLE_SSID", device.getName());
                    intent.putExtra("KEY_BLE_MACADDRESS", device.getAddress());
                    intent.putExtra("KEY_BLE_RSSI", rssi);
                    intent.putExtra("KEY_ADV_HR", b[0] & 0xff);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        }
        // Each record in the list produces its own broadcast at the end of the loop body, whatever
        // branch it matched.
        if (payload.containsKey(this.recordTypeCode)) {
            ArrayList<byte[]> values = (ArrayList<byte[]>) payload.get(this.recordTypeCode);
            for (byte[] b : values) {
                intent.putExtra("KEY_BLE_SSID", device.getName());
                intent.putExtra("KEY_BLE_MACADDRESS", device.getAddress());
                intent.putExtra("KEY_BLE_RSSI", rssi);
                // Records ending in the fixed marker bytes carry status, battery and two typed values
                if (b.length == 16 && (b[15] & 0xff) == 234 && (b[14] & 0xff) == 218 && (b[13] & 0xff) == 12
                        && (b[12] & 0xff) == 65 && (b[11] & 0xff) == 28) {
                    // Flags and sensor type are always stored together, so an address present in
                    // flagsByAddress also has an entry in sensorTypeByAddress. The record methods
                    // rely on this when they cast both without null checks.
                    flagsByAddress.put(device.getAddress(), b[10]);
                    sensorTypeByAddress.put(device.getAddress(), b[9]);
                    // Same status rule as in broadcastScan, so the status key can be missing from
                    // this Intent too.
                    if (worker != null && !worker.getDeviceInfos().containsKey(device.getAddress())
                            && !worker.getRecordStates().containsKey(device.getAddress())) {
                        if ((b[10] & 0xff) == 0x00f1 || (b[10] & 0x007c) > 0) {
                            intent.putExtra("KEY_BLE_RECORD_LOG_STATUS", true);
                        } else {
                            intent.putExtra("KEY_BLE_RECORD_LOG_STATUS", false);
                        }
                    }
                    // Battery level is the unsigned byte just before the two typed entries.
                    intent.putExtra("KEY_ADV_BATTERY", b[8] & 0xff);
                    // Each entry is three value bytes followed by a type byte, read from the end
                    int offset = 7;
                    // With offset starting at 7, the first entry has its type at b[7] and values
                    // in b[4..6], the second its type at b[3] and values in b[0..2]; the next step
                    // makes offset -1 and ends the loop, so a record yields at most two values.
                    while (offset > 1) {
                        // Every case copies its value bytes starting at offset - 3, so a one-byte
                        // value is the first byte of the entry and any further bytes follow it.
                        switch (b[offset] & 0xff) {
                            case 49: {
                                byte bytes[] = new byte[1];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                int i = bytes[0] & 0xff;
                                intent.putExtra("KEY_ADV_HR", i);
                                offset = offset - 4;
                            }
                            break;
                            case 50: {
                                byte bytes[] = new byte[2];
                                // Two bytes, low byte first: values 0x10 and 0x27 give 16 + 39 *
                                // 256 = 10000 steps.
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                int i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                intent.putExtra("KEY_ADV_STEP", i);
                                offset = offset - 4;
                            }
                            break;
                            case 48: {
                                byte bytes[] = new byte[1];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                int i = bytes[0] & 0xff;
                                intent.putExtra("KEY_ADV_SQ", i);
                                offset = offset - 4;
                            }
                            break;
                            case 53: {
                                byte bytes[] = new byte[1];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                int i = bytes[0] & 0xff;
                                intent.putExtra("KEY_ADV_SPO2", i);
                                offset = offset - 4;
                            }
                            break;
                            case 55: {
                                byte bytes[] = new byte[2];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                int i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                intent.putExtra("KEY_ADV_PTT", i);
                                offset = offset - 4;
                            }
                            break;
                            case 54: {
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                double i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                // Three bytes, low byte first, scaled by 1/100: 0x6A 0x0E 0x00
                                // give 106 + 14 * 256 = 3690, sent as 36.9.
                                i /= 100;
                                intent.putExtra("KEY_ADV_TEMPERATURE", i);
                                offset = offset - 4;
                            }
                            break;
                            case 98: {
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                // The third byte is pNN50 on its own; the loop below then builds
                                // NN50 from the first two bytes only, so 0x05 0x01 0x1E give pNN50
                                // 30 and NN50 5 + 256 = 261.
                                int i = bytes[2] & 0xff;
                                intent.putExtra("KEY_ADV_PNN50", i);
                                //Little-endian
                                i = 0;
                                int base = 0;
                                for (int j = 0; j < bytes.length - 1; j++) {
                                    i += (bytes[j] & 0xff) * Math.pow(2, base++ * 8);
                                }
                                intent.putExtra("KEY_ADV_NN50", i);
                                offset = offset - 4;
                            }
                            break;
                            case 97: {
                                // Types 97, 96, 101 and 100 use the same three-byte, divide-by-100
                                // scheme as the temperature entry, each under its own key.
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                double i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                i /= 100;
                                intent.putExtra("KEY_ADV_RMSSD", i);
                                offset = offset - 4;
                            }
                            break;
                            case 96: {
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                double i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                i /= 100;
                                intent.putExtra("KEY_ADV_SDNN", i);
                                offset = offset - 4;
                            }
                            break;
                            case 101: {
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                double i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                i /= 100;
                                intent.putExtra("KEY_ADV_HF", i);
                                offset = offset - 4;
                            }
                            break;
                            case 100: {
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                double i = 0;
                                int base = 0;
                                for (byte bb : bytes) {
                                    i += (bb & 0xff) * Math.pow(2, base++ * 8);
                                }
                                i /= 100;
                                intent.putExtra("KEY_ADV_LF", i);
                                offset = offset - 4;
                            }
                            break;
                            case 80: {
                                byte bytes[] = new byte[3];
                                System.arraycopy(b, offset - 3, bytes, 0, bytes.length);
                                //Little-endian
                                int i = 0;
                                int base = 0;
                                // The first two bytes are a count and the third a multiplier: 0x0A
                                // 0x00 0x3C give 10 * 60 = 600.
                                for (int j = 0; j < bytes.length - 1; j++) {
                                    i += (bytes[j] & 0xff) * Math.pow(2, base++ * 8);
                                }
                                byte baseTime = bytes[2];
                                intent.putExtra("KEY_ADV_EXERCISE_TIME", i * (baseTime & 0xff));
                                offset = offset - 4;
                            }
                            break;
                            default:
                                // An unknown type still steps back four bytes, so one unknown
                                // entry does not stop the other from being read.
                                offset = offset - 4;
                        }
                    }
                } else if (device.getName().contains("HRV") && b.length == 16) {
                    // Reached only for 16-byte records without the marker from names containing
                    // "HRV"; getName() is not null here because run() drops devices without a
                    // name. Layout: HF b[0..2], LF b[3..5], pNN50 b[6], NN50 b[7..8], RMSSD
                    // b[9..11], SDNN b[12..14], delay b[15], each multi-byte value low byte first.
                    int i = 0;
                    int base = 0;
                    byte bytes[] = new byte[3];
                    System.arraycopy(b, base, bytes, 0, bytes.length);
                    //Little-endian
                    base = 0;
                    for (byte bb : bytes) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    // Dividing by 100.0 makes the extra a double: a raw 12345 is sent as 123.45.
                    intent.putExtra("KEY_ADV_HF", i / 100.0);
                    byte bytes2[] = new byte[3];
                    System.arraycopy(b, 3, bytes2, 0, bytes2.length);
                    //Little-endian
                    i = 0;
                    base = 0;
                    for (byte bb : bytes2) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_LF", i / 100.0);
                    // Unlike the other HRV fields, pNN50 is a single unsigned byte sent without
                    // scaling.
                    intent.putExtra("KEY_ADV_PNN50", b[6] & 0xff);
                    byte bytes3[] = new byte[2];
                    System.arraycopy(b, 7, bytes3, 0, bytes3.length);
                    //Little-endian
                    i = 0;
                    base = 0;
                    for (byte bb : bytes3) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_NN50", i);
                    i = 0;
                    base = 0;
                    byte bytes4[] = new byte[3];
                    System.arraycopy(b, 9, bytes4, 0, bytes4.length);
                    //Little-endian
                    for (byte bb : bytes4) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_RMSSD", i / 100.0);
                    i = 0;
                    base = 0;
                    byte bytes5[] = new byte[3];
                    System.arraycopy(b, 12, bytes5, 0, bytes5.length);
                    //Little-endian
                    for (byte bb : bytes5) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_SDNN", i / 100.0);
                    // The last byte of the record is read as an unsigned delay value.
                    intent.putExtra("KEY_ADV_DELAY_TIME", b[15] & 0xff);
                } else if (device.getName().contains("EEG") && b.length == 16) {
                    // EEG records hold five three-byte little-endian integers at offsets 0, 3, 6,
                    // 9 and 12, sent unscaled as gamma, beta, alpha, theta and delta; b[15] is not
                    // read.
                    int i = 0;
                    int base = 0;
                    byte bytes[] = new byte[3];
                    System.arraycopy(b, base, bytes, 0, bytes.length);
                    //Little-endian
                    base = 0;
                    for (byte bb : bytes) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_GAMMA", i);
                    byte bytes2[] = new byte[3];
                    System.arraycopy(b, 3, bytes2, 0, bytes2.length);
                    //Little-endian
                    i = 0;
                    base = 0;
                    for (byte bb : bytes2) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_BETA", i);

                    i = 0;
                    base = 0;
                    byte bytes3[] = new byte[3];
                    System.arraycopy(b, 6, bytes3, 0, bytes3.length);
                    //Little-endian
                    for (byte bb : bytes3) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_ALPHA", i);
                    i = 0;
                    base = 0;
                    byte bytes4[] = new byte[3];
                    System.arraycopy(b, 9, bytes4, 0, bytes4.length);
                    //Little-endian
                    for (byte bb : bytes4) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_THETA", i);
                    i = 0;
                    base = 0;
                    byte bytes5[] = new byte[3];
                    System.arraycopy(b, 12, bytes5, 0, bytes5.length);
                    //Little-endian
                    for (byte bb : bytes5) {
                        i += (bb & 0xff) * Math.pow(2, base++ * 8);
                    }
                    intent.putExtra("KEY_ADV_DELTA", i);
                }
                // Sent once per record, even when the record matched no branch; it then holds only
                // name, MAC address and RSSI plus anything left from earlier records.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * <p>
     * normalizeAddress.</p>
     *
     * @param address a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     */
    final String normalizeAddress(String address) {
        // Only a 12-character string without colons is rewritten, so "A1B2C3D4E5F6" becomes
        // "A1:B2:C3:D4:E5:F6"; null, other lengths and colon forms come back unchanged.
        String normal = address;
        if (!(address == null || address.length() != 12 || address.contains(":"))) {
            StringBuilder buffer = new StringBuilder();
            // Takes the six two-character pairs in order and puts a colon after each pair except
            // the last.
            for (int i = 0; i < 6; ++i) {
                buffer.append(address.substring(i * 2, 2 + i * 2));
                if (i < 5) {
                    buffer.append(":");
                }
            }
            normal = buffer.toString();
        }
        return normal;
    }

    /**
     * <p>
     * initCallbacks.</p>
     */
    private void initCallbacks() {
        // SDK 21 and up uses the scanner callback, 18 to 20 the adapter-level callback; below 18
        // neither is created, so startScan and stopScan do nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            scanCallback = new BleScanCallback(this);
        } else if (Build.VERSION.SDK_INT >= 18) {
            leScanCallback = new BleLeScanCallback(this);
        }
    }

    /**
     * <p>
     * init.</p>
     */
    public void init() {
        // Callbacks are created before the adapter work, so they exist even when the early return
        // below is taken.
        initCallbacks();
        if (Build.VERSION.SDK_INT > 23) {
            // Above 23 the restart interval grows from 100 to 21000 loop passes.
            this.scanPeriod = 21000;
        }
        if (bluetoothManager == null) {
            bluetoothManager = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE));
            // Returning here leaves adapter, scanner, mode and worker as they were; on the first
            // call the worker stays null, so worker-guarded methods return false and mode stays 0,
            // which broadcasts nothing.
            if (bluetoothManager == null) {
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= 18) {
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (Build.VERSION.SDK_INT >= 21) {
            if (bluetoothAdapter != null) {
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
                if (Build.VERSION.SDK_INT >= 23) {
                    // SDK 23 and up scans in low-latency mode and reports every match; 21 and 22
                    // use the default settings.
                    this.scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build();
                } else {
                    this.scanSettings = new ScanSettings.Builder().build();
                }
            }
        }

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // enable() only requests the switch and returns before the adapter is on, so startScan
            // may still find it disabled for a while.
            bluetoothAdapter.enable();
        }

        // Every init() resets the mode to 0x01, including the rebuild in run(), so a mode chosen
        // earlier with setMode has to be set again after a rebuild.
        this.mode = 0x01;
        // A fresh pool and worker are made each time; the worker gets the same flagsByAddress map,
        // so flags already collected stay usable.
        this.executor = Executors.newFixedThreadPool(1);
        this.worker = new BleDeviceManager(context, flagsByAddress);
        this.executor.execute(worker);
    }

    /**
     * <p>
     * setMode.</p>
     *
     * @param mode a int.
     */
    public void setMode(int mode) {
        // Read by run() when it dispatches the next message and by startScan when it chooses
        // filters.
        this.mode = mode;
    }
    //Add address to watch for

    /**
     * <p>
     * addWatchedAddress.</p>
     *
     * @param address a {@link java.lang.String} object.
     */
    public void addWatchedAddress(String address) {
        // Normalized so it matches the colon form that device.getAddress() returns, which run()
        // compares against.
        address = normalizeAddress(address);
        watchedAddresses.put(address, address);
    }

    /**
     * <p>
     * setExerciseParameters.</p>
     *
     * @param address a {@link java.lang.String} object.
     * @param g a float.
     * @param t a int.
     * @param hrvTime a int.
     * @return a boolean.
     */
    public boolean setExerciseParameters(String address, float g, int t, int hrvTime) {
        boolean success = false;
        if (worker != null) {
            // Success only means a worker existed and was handed the request; nothing here checks
            // that the device is known.
            address = normalizeAddress(address);
            worker.setExerciseParameters(address, g, t, hrvTime);
            success = true;
        }
        return success;
    }

    /**
     * <p>
     * readRecord.</p>
     *
     * @param address a {@link java.lang.String} object.
     * @param hours a int.
     * @return a boolean.
     */
    public boolean readRecord(String address, int hours) {
        boolean success = false;
        address = normalizeAddress(address);
        // Succeeds only after a marker record from this address has stored its flags.
        // requestHeartRateRecovery and deleteRecord need the same.
        if (worker != null && flagsByAddress.containsKey(address)) {
            // Both values are the Byte objects stored by the broadcast methods; the (byte) casts
            // unbox them.
            worker.requestReadRecordTyped(address, (byte) flagsByAddress.get(address), (byte) sensorTypeByAddress.get(address), hours);
            success = true;
        }
        return success;
    }

    /**
     * <p>
     * requestHeartRateRecovery.</p>
     *
     * @param address a {@link java.lang.String} object.
     * @param stopTime a long.
     * @return a boolean.
     */
    public boolean requestHeartRateRecovery(String address, long stopTime) {
        boolean success = false;
        address = normalizeAddress(address);
        if (worker != null && flagsByAddress.containsKey(address)) {
            // Only the flags byte is passed here, not the sensor type.
            worker.requestHeartRateRecovery(address, stopTime, (byte) flagsByAddress.get(address));
            success = true;
        }
        return success;
    }

    /**
     * <p>
     * setWaveformEnabled.</p>
     *
     * @param enabled a boolean.
     * @return a boolean.
     */
    public boolean setWaveformEnabled(boolean enabled) {
        boolean success = false;
        if (worker != null) {
            // The result is whatever the worker reports; without a worker it is false.
            success = worker.setWaveformEnabled(enabled);
        }
        return success;
    }

    /**
     * <p>
     * stop.</p>
     */
    public void stop() {
        // The loop ends after its current pass. The scan is stopped and the worker and its
        // executor are shut down first.
        stopScan();
        if (this.worker != null) {
            worker.shutdown();
            executor.shutdown();
        }
        // Set last, so the loop can still see the worker and executor being shut down before it
        // exits at its next check.
        running = false;
    }

    /**
     * <p>
     * removeWatchedAddress.</p>
     *
     * @param address a {@link java.lang.String} object.
     */
    public void removeWatchedAddress(String address) {
        address = normalizeAddress(address);
        // The address is normalized the same way as in addWatchedAddress, so either form removes
        // the stored entry.
        if (watchedAddresses.containsKey(address)) {
            watchedAddresses.remove(address);
        }
    }

    /**
     * <p>
     * setWorkMode.</p>
     *
     * @param address a {@link java.lang.String} object.
     * @param mode a int.
     * @return a boolean.
     */
    public boolean setWorkMode(String address, int mode) {
        boolean success = false;
        if (worker != null) {
            address = normalizeAddress(address);
            // Address normalized before the call, as in the other worker requests that take an
            // address.
            worker.setWorkMode(address, mode);
            success = true;
        }
        return success;
    }

    /**
     * <p>
     * startScan.</p>
     */
    public void startScan() {
        // Set before any checks, so it reads true even when the adapter is missing or off and no
        // scan started.
        scanning = true;
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= 21) {
                if (leScanner == null) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
                if (leScanner != null) {
                    if (scanCallback != null) {
                        // A null filter list is used only when no filters exist and the mode is
                        // not 0x02; in mode 0x02 the list is passed even when empty.
                        if (filters.size() == 0 && this.mode != 0x02) {
                            leScanner.startScan(null, scanSettings, scanCallback);
                        } else {
                            leScanner.startScan(filters, scanSettings, scanCallback);
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (bluetoothAdapter != null) {
                    if (leScanCallback != null) {
                        // The adapter-level scan on SDK 18 to 20 takes no filters or settings.
                        bluetoothAdapter.startLeScan(leScanCallback);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * deleteRecord.</p>
     *
     * @param address a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean deleteRecord(String address) {
        boolean success = false;
        address = normalizeAddress(address);
        if (worker != null && flagsByAddress.containsKey(address)) {
            worker.requestDeleteRecord(address, (byte) flagsByAddress.get(address));
            success = true;
        }
        return success;
    }

    /**
     * <p>
     * stopScan.</p>
     */
    public void stopScan() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // The flag is cleared only when the adapter is present and enabled; otherwise it keeps
            // its previous value.
            scanning = false;
            if (Build.VERSION.SDK_INT >= 21) {
                if (leScanner != null) {
                    if (scanCallback != null) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (bluetoothAdapter != null) {
                    if (leScanCallback != null) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * connectTo.</p>
     *
     * @param address a {@link java.lang.String} object.
     */
    public void connectTo(String address) {
        if (worker != null) {
            // Unlike the other address-taking methods, the address is passed on without
            // normalizing.
            worker.connect(address);
        }
    }

    /**
     * <p>
     * disconnect.</p>
     *
     * @param address a {@link java.lang.String} object.
     */
    public void disconnect(String address) {
        if (worker != null) {
            worker.disconnect(address);
        }
    }

    /**
     * <p>
     * isScanning.</p>
     *
     * @return a boolean.
     */
    public boolean isScanning() {
        // Reflects the last startScan or stopScan call on this object, with the caveats noted in
        // both.
        return scanning;
    }

    /**
     * <p>
     * isDiscovering.</p>
     *
     * @return a boolean.
     */
    public boolean isDiscovering() {
        // Reports the adapter's classic device discovery, which is separate from the LE scan
        // tracked by scanning.
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * <p>
     * getDeviceInfos.</p>
     *
     * @return a {@link java.util.HashMap} object.
     */
    public HashMap getDeviceInfos() {
        if (worker != null) {
            // Returns whatever the worker returns, or null when init() never got far enough to
            // create a worker.
            return worker.getDeviceInfos();
        } else {
            return null;
        }
    }

    /**
     * <p>
     * setTargetAddress.</p>
     *
     * @param targetAddress a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean setTargetAddress(String targetAddress) {
        this.targetAddress = targetAddress;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void run() {

        // Each pass does the adapter check, scan control, counter work and at most one message,
        // then sleeps 10 ms.
        while (running) {
            // A disabled adapter triggers a full rebuild. The old worker and its executor are shut
            // down before init() creates a new executor and worker and tries to enable the adapter
            // again.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                if (worker != null) {
                    worker.shutdown();
                    executor.shutdown();
                }
                // Clearing these makes init() fetch the manager, adapter and scanner again instead
                // of keeping the old ones.
                bluetoothManager = null;
                bluetoothAdapter = null;
                scanning = false;
                init();
            }
            if (worker != null) {
                // When the worker reports sessions and no scan is running, a scan is started and
                // marked automatic; otherwise a scan marked automatic is stopped.
                if (worker.getSessionCount() > 0 && !scanning) {
                    autoScanStarted = true;
                    startScan();
                } else {
                    if (autoScanStarted) {
                        stopScan();
                        autoScanStarted = false;
                    }
                }
            }
            // The counter runs from 0 to scanPeriod, so with scanPeriod 100 the scan is stopped
            // and started again on about every hundred-and-first scanning pass.
            if (scanning && scanCounter == scanPeriod) {
                stopScan();
                startScan();
                scanCounter = 0;
            } else if (scanning) {
                ++scanCounter;
            }
            if ((scanCounter % 100) == 0) {
                recentDevices.clear();
            }
            // Only one Bundle is taken per pass, so a backlog drains at about one message per 10
            // ms.
            if (pendingMessages.size() > 0) {
                Bundle msg = (Bundle) pendingMessages.poll();
                if (msg == null || !msg.containsKey("KEY_BLE_DEVICE")) {
                    // continue skips the sleep, so rejected messages are drained back to back on
                    // the following passes.
                    continue;
                }
                BluetoothDevice device = (BluetoothDevice) msg.getParcelable("KEY_BLE_DEVICE");
                // Devices without a name, or whose name contains none of the seven listed
                // substrings, are dropped; this also makes the later getName() calls safe from
                // null.
                if (device == null || device.getName() == null
                        || !(device.getName().contains("ECG") || device.getName().contains("PPG") || device.getName().contains("HRV") || device.getName().contains("EEG")
                        || device.getName().contains("Footpod") || device.getName().contains("AFG") || device.getName().contains("TEMP"))) {
                    continue;
                }
                int rssi = msg.getInt("KEY_BLE_RSSI");
                byte[] advertisingBytes = msg.getByteArray("KEY_BLE_ADVERTISING_DATA");
                // advType's starting value is never read, since each section assigns it before
                // use.
                int offset = 0;
                int advLength = 0;
                int advType = 3;
                HashMap advSections = new HashMap();
                // Split the advertising data into length-type-data sections, keyed by type plus length
                while (offset < advertisingBytes.length) {
                    // Each section starts with a length byte that counts the type byte plus the
                    // data bytes.
                    advLength = advertisingBytes[offset] & 0xff;
                    // Stops at a zero length byte such as trailing padding, or when the section
                    // would run past the array: with 10 bytes and a length of 2 at offset 8, 8 + 2
                    // = 10 ends the loop.
                    if (advLength == 0 || offset + advLength >= advertisingBytes.length) {
                        break;
                    }
                    // For a section 05 10 a b c d at offset 0: advLength is 5, offset moves to 1
                    // for type 0x10, advData takes the four bytes from index 2, and offset ends at
                    // 6, the next length byte.
                    advType = advertisingBytes[++offset] & 0xff;
                    byte[] advData = new byte[advLength - 1];
                    System.arraycopy(advertisingBytes, offset + 1, advData, 0, advData.length);
                    offset += 1 + advData.length;
                    // Keys are type plus length, 0x10 + 5 = 21 in that example, so sections whose
                    // type and length add to the same number share one list, kept in arrival
                    // order.
                    if (!advSections.containsKey(advType + advLength)) {
                        advSections.put(advType + advLength, new ArrayList());
                        ArrayList advBytes = (ArrayList) advSections.get(advType + advLength);
                        advBytes.add(advData);
                    } else {
                        ArrayList advBytes = (ArrayList) advSections.get(advType + advLength);
                        advBytes.add(advData);
                    }
                }
                switch (this.mode) {
                    case 1:
                        broadcastScan(device, rssi, advSections);
                        break;
                    case 2:
                        // Mode 2 accepts a watched address or the target address; mode 3 below
                        // checks watched addresses only.
                        if (this.watchedAddresses.containsKey(device.getAddress()) || (targetAddress != null && targetAddress.equals(device.getAddress()))) {
                            broadcastAdvertising(device, rssi, advSections);
                        }
                        break;
                    case 3:
                        // In mode 3 every accepted device gets a scan broadcast, and watched ones
                        // also get advertising broadcasts.
                        broadcastScan(device, rssi, advSections);
                        if (this.watchedAddresses.containsKey(device.getAddress())) {
                            broadcastAdvertising(device, rssi, advSections);
                        }
                        break;
                }
            }
            try {
                // Catching the interrupt only prints it; the loop keeps going until running is
                // false.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
