/*
 * Drives the bound service through scans, connections, advertising and failure cases, with
 * simulated sensors in range, and checks the broadcasts it sends. Each test sets sensor values,
 * calls the service, then waits in turn for matching broadcasts, which are taken out of the shared
 * received list so a later wait cannot match them again. The last test also counts executor
 * threads to check that turning Bluetooth off and destroying the service leave no worker threads
 * or scan callbacks behind.
 */
package taltero.benegearlib;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import standin.BleSensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The library as the app uses it: the service under Robolectric, stand-in sensors in range. */
public class BluetoothLeServiceTest extends ServiceTestBase {

    /**
     * Matches on both the action and KEY_BLE_MACADDRESS, waiting up to 15 seconds; the action and
     * address make up the failure message.
     */
    private Intent await(String action, String address) throws InterruptedException {
        return await(15, action + " from " + address,
                intent -> action.equals(intent.getAction()) && address.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")));
    }

    /**
     * Several ACTION_ADV_MSG intents can come from one address, and not all of them hold values,
     * so this also requires the given extra to be present.
     */
    private Intent awaitValues(String address, String key) throws InterruptedException {
        return await(15, key + " from " + address, intent -> "taltero.bluetooth.ACTION_ADV_MSG".equals(intent.getAction())
                && address.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")) && intent.hasExtra(key));
    }

    @Test
    public void scanConnectHeartRateAndDisconnect() throws InterruptedException {
        BleSensor sensor = new BleSensor("ECG-HR 1", "00:11:22:33:44:01").inRange();
        sensor.heartRate = 83;
        sensor.rrIntervals = new int[]{712, 745};

        // Scan mode 1 is set before the scan starts; the scan result names the sensor in
        // KEY_BLE_SSID.
        service.setScanMode(1);
        service.startScan();
        assertTrue(service.isScanning());
        assertEquals("ECG-HR 1", await("taltero.bluetooth.ACTION_SCAN_BLE", sensor.address).getStringExtra("KEY_BLE_SSID"));
        service.stopScan();

        // connect returns true at once; the connection itself is confirmed by the broadcast and by
        // the address as a key of getConnectedDevices.
        assertTrue(service.connect(sensor.address));
        await("taltero.bluetooth.ACTION_BLE_CONNECTED", sensor.address);
        assertTrue(service.getConnectedDevices().containsKey(sensor.address));
        Intent heartRate = await("ACTION_BLE_HEART_RATE_DATA", sensor.address);
        assertEquals(83, heartRate.getIntExtra("KEY_HR", 0));
        // The two RR intervals come through in order, as an int array.
        assertArrayEquals(new int[]{712, 745}, heartRate.getIntArrayExtra("KEY_RRI"));

        assertTrue(service.disconnect(sensor.address));
        await("taltero.bluetooth.ACTION_BLE_DISCONNECTED", sensor.address);
        assertFalse(sensor.isConnected());
    }

    @Test
    public void heartRateWithoutRrIntervalsAndBattery() throws InterruptedException {
        BleSensor sensor = new BleSensor("PPG-HR 2", "00:11:22:33:44:02").inRange();
        sensor.heartRate = 61;
        sensor.battery = 37;

        service.connect(sensor.address);
        Intent heartRate = await("ACTION_BLE_HEART_RATE_DATA", sensor.address);
        assertEquals(61, heartRate.getIntExtra("KEY_HR", 0));
        // With no RR intervals set, the extra is an empty array rather than absent, or .length
        // would throw.
        assertEquals(0, heartRate.getIntArrayExtra("KEY_RRI").length);
        assertEquals(37, await("ACTION_BLE_BATTERY_LEVEL", sensor.address).getIntExtra("KEY_BATTERY_LEVEL", 0));
    }

    @Test
    public void advertisingOfWatchedSensors() throws InterruptedException {
        BleSensor group = new BleSensor("ECG-G 3", "00:11:22:33:44:03").inRange();
        group.advertised.put(BleSensor.ADV_HR, 97);
        group.advertised.put(BleSensor.ADV_SQ, 88);
        group.battery = 55;
        group.recordFlags = 0x04;
        BleSensor hrv = new BleSensor("HRV 4", "00:11:22:33:44:04").inRange();
        hrv.sdnn = 41.25;
        hrv.nn50 = 300;
        hrv.recordFlags = 0x81;
        BleSensor eeg = new BleSensor("EEG 5", "00:11:22:33:44:05").inRange();
        eeg.delta = 45;
        eeg.theta = 1000000;

        service.setScanMode(1);
        service.startScan();
        // Each default is the opposite of the expected value, so a missing
        // KEY_BLE_RECORD_LOG_STATUS extra fails both asserts.
        assertTrue(await("taltero.bluetooth.ACTION_SCAN_BLE", group.address).getBooleanExtra("KEY_BLE_RECORD_LOG_STATUS", false));
        assertFalse(await("taltero.bluetooth.ACTION_SCAN_BLE", hrv.address).getBooleanExtra("KEY_BLE_RECORD_LOG_STATUS", true));

        service.connectSensor(group.address);
        service.connectSensor(hrv.address);
        service.connectDensityDevice(eeg.address);
        service.setScanMode(2);
        // Watching starts in scan mode 2; clearing drops the earlier scan broadcasts so that only
        // advertising received from here on is matched.
        received.clear();
        Intent advertised = await("taltero.bluetooth.ACTION_ADV_MSG", group.address);
        assertEquals(97, advertised.getIntExtra("KEY_ADV_HR", 0));
        assertEquals(88, advertised.getIntExtra("KEY_ADV_SQ", 0));
        assertEquals(55, advertised.getIntExtra("KEY_ADV_BATTERY", 0));
        // The status record's broadcast goes out first, with the same intent, so the values are awaited.
        advertised = awaitValues(hrv.address, "KEY_ADV_SDNN");
        assertEquals(41.25, advertised.getDoubleExtra("KEY_ADV_SDNN", 0), 1e-9);
        assertEquals(300, advertised.getIntExtra("KEY_ADV_NN50", 0));
        advertised = awaitValues(eeg.address, "KEY_ADV_DELTA");
        assertEquals(45, advertised.getIntExtra("KEY_ADV_DELTA", 0));
        // A value above 65535 checks that a wide advertised value arrives whole.
        assertEquals(1000000, advertised.getIntExtra("KEY_ADV_THETA", 0));

        service.disconnectSensor(group.address);
        // One hrv broadcast is awaited first so that group broadcasts already in flight are
        // delivered before the clear; the broadcasts gathered until the next hrv one must then
        // hold none from group.
        await("taltero.bluetooth.ACTION_ADV_MSG", hrv.address);
        received.clear();
        await("taltero.bluetooth.ACTION_ADV_MSG", hrv.address);
        for (Intent intent : received) {
            assertFalse(group.address.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")));
        }
    }

    @Test
    public void aScanResultWithoutScanRecordIsSeen() throws InterruptedException {
        BleSensor sensor = new BleSensor("PPG-HR 6", "00:11:22:33:44:06");
        // Set before inRange so the sensor is never seen with a scan record; the scan must still
        // report its name.
        sensor.noScanRecord = true;
        sensor.inRange();

        service.setScanMode(1);
        service.startScan();
        assertEquals("PPG-HR 6", await("taltero.bluetooth.ACTION_SCAN_BLE", sensor.address).getStringExtra("KEY_BLE_SSID"));
    }

    @Test
    public void aLostWaveformPacketIsFilledWithZeros() throws InterruptedException {
        BleSensor sensor = new BleSensor("ECG-HR 7", "00:11:22:33:44:07").inRange();

        // Waveform broadcasts are enabled before connecting, and the first frame must carry data
        // at index 1.
        service.setWaveformReady(true);
        service.connect(sensor.address);
        float[] frame = await("ACTION_BLE_WAVEFORM_MEASUREMENT", sensor.address).getFloatArrayExtra("KEY_WAVEFORM_DATA");
        assertTrue(frame[1] != 0);
        sensor.loseWaveformPacket = true;
        // Up to 20 more frames are read until one has zero at index 1; if none does, the final
        // assert fails on a frame that holds data.
        for (int i = 0; i < 20 && frame[1] != 0; i++) {
            frame = await("ACTION_BLE_WAVEFORM_MEASUREMENT", sensor.address).getFloatArrayExtra("KEY_WAVEFORM_DATA");
        }
        // A lost packet is expected as a frame of 12 zero samples.
        assertArrayEquals(new float[12], frame, 0);
    }

    @Test
    public void aDescriptorReadWithoutValueStopsNoOtherRead() throws InterruptedException {
        BleSensor sensor = new BleSensor("PPG-HR 8", "00:11:22:33:44:08").inRange();
        // Descriptor reads return no value, yet the battery read that follows must still be done
        // and broadcast.
        sensor.emptyDescriptorReads = true;
        sensor.battery = 52;

        service.connect(sensor.address);
        assertEquals(52, await("ACTION_BLE_BATTERY_LEVEL", sensor.address).getIntExtra("KEY_BATTERY_LEVEL", 0));
    }

    @Test
    public void scanWithoutABluetoothAdapter() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Built with create only, without startCommand or bind; startScan, stopScan and destroy
        // must all return without throwing.
        ServiceController<BluetoothLeService> noBluetooth = Robolectric.buildService(BluetoothLeService.class).create();

        noBluetooth.get().startScan();
        noBluetooth.get().stopScan();
        noBluetooth.destroy();
    }

    @Test
    public void bluetoothOffAndStopEndTheLibrarysThreadsAndScan() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        // With -1, poolThreads returns the first count it takes.
        int threads = poolThreads(-1);
        // Threads of earlier tests' stopped services may still be ending: count once they have.
        for (int settled = -1; settled != threads; threads = poolThreads(-1)) {
            settled = threads;
            Thread.sleep(1500);
        }

        adapter.disable(); // the library turns Bluetooth on again, with a new worker
        // Waits until Bluetooth is enabled again, as the comment above notes.
        while (!adapter.isEnabled()) {
            Thread.sleep(10);
        }
        // A replacement worker takes the old one's place, so the thread count is unchanged.
        assertEquals(threads, poolThreads(threads));

        service.setScanMode(1);
        service.startScan();
        assertFalse(scanner.getScanCallbacks().isEmpty());
        controller.destroy();
        // Destroying the service removes its scan callback and ends three executor threads.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertEquals(threads - 3, poolThreads(threads - 3));
    }

    /** The live threads of executors, once their count is the expected one or after five seconds. */
    private static int poolThreads(int expected) throws InterruptedException {
        int count = 0;
        for (int i = 0; i < 100; i++) {
            count = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.isAlive() && thread.getName().startsWith("pool-")) {
                    count++;
                }
            }
            if (expected < 0 || count == expected) {
                break;
            }
            Thread.sleep(50);
        }
        return count;
    }
}
