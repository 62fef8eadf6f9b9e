/*
 * Reads the record log of a simulated sensor through the service and checks the JSON the library
 * broadcasts. Each test fills the sensor's log with records timed relative to NOW, makes the
 * sensor seen by a scan, then calls readRecord or requestHeartRateRecovery. It waits for the
 * ACTION_READ_REC or ACTION_HEART_RATE_RECOVERY broadcast whose KEY_READ_REC_STATUS is 6 and
 * parses its KEY_REC_DATA array. The expected values trace the library's scaling, windowing by
 * hours and per-second expansion of recovered heart rate.
 */
package taltero.benegearlib;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.BleSensor;
import standin.BleSensor.Record;

import static org.junit.Assert.assertEquals;

/** The record-log exchange of the library with a stand-in sensor: the parse of each record type, read by hours, recovery. */
public class RecordLogTest extends ServiceTestBase {

    /**
     * Current time cut to whole seconds, e.g. 1234567 gives 1234000, so record times sent to the
     * sensor and parsed back compare exactly.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /** Waits for the broadcast of the given action and status from the sensor. */
    private Intent await(String action, String statusKey, int status) throws InterruptedException {
        // Status defaults to -1, so intents without the status extra never match; a read can take
        // long, hence 60 seconds.
        return await(60, action + " with " + statusKey + " " + status,
                intent -> action.equals(intent.getAction()) && intent.getIntExtra(statusKey, -1) == status);
    }

    /** The sensor is seen advertising its record flags, as the app's scan sees it. */
    private BleSensor seen(BleSensor sensor) throws InterruptedException {
        // A scan must see the sensor before the log is read; any broadcast carrying its address
        // within 10 seconds counts as seen.
        sensor.inRange();
        service.setScanMode(1);
        service.startScan();
        await(10, sensor.name + " seen", intent -> sensor.address.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")));
        return sensor;
    }

    /**
     * Finds records by KEY_REC_DATA_TYPE rather than by position, since the tests do not depend on
     * the order of types.
     */
    private static JSONObject record(JSONArray records, String type) throws Exception {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("KEY_REC_DATA_TYPE").equals(type)) {
                return records.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + type + " record in " + records);
    }

    /**
     * The count must match exactly; values are compared within 1e-4 to allow for float scaling.
     */
    private static void assertValues(JSONArray values, double... expected) throws Exception {
        assertEquals(expected.length, values.length());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], values.getDouble(i), 1e-4);
        }
    }

    @Test
    public void readsEachRecordTypeOfTheLog() throws Exception {
        BleSensor sensor = new BleSensor("ECG-R 1", "00:11:22:33:55:01");
        // The log holds one record of each of six types.
        sensor.recordFlags = 0x7C;
        sensor.log.add(Record.heartRate(NOW - 600_000, 70, 71, 73));
        sensor.log.add(Record.hrv(NOW - 500_000, 60, 800, 900, 700, 4125, 3310, 12, 7, 150000, 90000));
        sensor.log.add(Record.waveform(3, NOW - 400_000, 100, -100, 2000));
        sensor.log.add(Record.waveform(5, NOW - 300_000, 50, -50));
        sensor.log.add(Record.exercise(NOW - 200_000, 25, 7, 3, 4, 9));
        sensor.log.add(Record.steps(NOW - 100_000, 60, 10, 20, 30));
        seen(sensor);

        service.readRecord(sensor.address, 24);
        JSONArray records = new JSONArray(await("ACTION_READ_REC", "KEY_READ_REC_STATUS", 6).getStringExtra("KEY_REC_DATA"));

        JSONObject hr = record(records, "HR");
        assertEquals(NOW - 600_000, hr.getLong("KEY_REC_START_TIME"));
        assertValues(hr.getJSONArray("KEY_REC_DATA"), 70, 71, 73);
        JSONObject hrv = record(records, "HRV").getJSONArray("KEY_REC_DATA").getJSONObject(0);
        // The raw SDNN 4125 is expected back as 41.25, so it is divided by 100 when parsed.
        assertEquals(800, hrv.getInt("KEY_HRV_DATA_MEAN_RRI"));
        assertEquals(41.25, hrv.getDouble("KEY_HRV_DATA_SDNN"), 1e-9);
        assertEquals(7, hrv.getInt("KEY_HRV_DATA_PNN50"));
        assertEquals(900, hrv.getDouble("KEY_HRV_DATA_HF"), 1e-9);
        // Waveform samples are expected as raw counts times 2500/65536, e.g. 100 gives about
        // 3.8147.
        double mv = 2500.0 / 65536;
        assertValues(record(records, "NW").getJSONArray("KEY_REC_DATA"), 100 * mv, -100 * mv, 2000 * mv);
        // The stop time lies 24 ms after the start for this three-sample record.
        assertEquals(NOW - 400_000 + 24, record(records, "NW").getLong("KEY_REC_STOP_TIME"));
        assertValues(record(records, "ANW").getJSONArray("KEY_REC_DATA"), 50 * mv, -50 * mv);
        JSONObject ed = record(records, "ED");
        assertValues(ed.getJSONArray("KEY_REC_DATA"), 3, 4);
        assertEquals(9, ed.getInt("KEY_REC_DATA_ED_COUNTER"));
        // The raw value 25 is expected as a G of 2.5.
        assertEquals(2.5, ed.getDouble("KEY_REC_DATA_ED_G"), 1e-6);
        JSONObject steps = record(records, "STEP");
        assertValues(steps.getJSONArray("KEY_REC_DATA"), 10, 20, 30);
        // The step sum is the record's own first value, 60, which here equals 10 + 20 + 30.
        assertEquals(60, steps.getInt("KEY_REC_DATA_STEP_SUM"));
    }

    @Test
    public void readsEegAndTemperatureSensorsByTheirSensorType() throws Exception {
        BleSensor eeg = new BleSensor("EEG-R 2", "00:11:22:33:55:02");
        eeg.sensorType = 0xB1;
        // These two sensors are told apart by sensorType, not by record flags.
        eeg.log.add(Record.eeg(NOW - 120_000, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        BleSensor temperature = new BleSensor("TEMP-R 3", "00:11:22:33:55:03");
        temperature.sensorType = 0xC1;
        temperature.log.add(Record.temperature(NOW - 60_000, 30, 3650, 3660));
        seen(eeg);
        seen(temperature);

        service.readRecord(eeg.address, 1);
        JSONObject record = record(new JSONArray(await("ACTION_READ_REC", "KEY_READ_REC_STATUS", 6).getStringExtra("KEY_REC_DATA")), "EEG");
        JSONObject powers = record.getJSONArray("KEY_REC_DATA").getJSONObject(0);
        assertEquals(1, powers.getInt("KEY_EEG_DATA_DELTA_POWER"));
        assertEquals(9, powers.getInt("KEY_EEG_DATA_GAMMA_POWER"));
        // The EEG record's stop time is 2000 ms after its start.
        assertEquals(NOW - 120_000 + 2000, record.getLong("KEY_REC_STOP_TIME"));

        service.readRecord(temperature.address, 1);
        record = record(new JSONArray(await("ACTION_READ_REC", "KEY_READ_REC_STATUS", 6).getStringExtra("KEY_REC_DATA")), "TEMP");
        assertValues(record.getJSONArray("KEY_REC_DATA"), 3650, 3660);
        assertEquals(30, record.getInt("KEY_REC_DATA_INTERVAL"));
    }

    @Test
    public void readByHoursKeepsOnlyTheRecordsWithinTheHoursBeforeTheNewest() throws Exception {
        BleSensor sensor = new BleSensor("ECG-R 4", "00:11:22:33:55:04");
        // Worked window: the newest record is at NOW − 30 min, so 2 hours back reaches NOW − 2.5
        // h. The record at NOW − 2 h is kept, and the one at NOW − 3 h is dropped.
        sensor.log.add(Record.heartRate(NOW - 3 * 3_600_000, 50));
        sensor.log.add(Record.heartRate(NOW - 2 * 3_600_000, 60));
        sensor.log.add(Record.heartRate(NOW - 1_800_000, 70));
        seen(sensor);

        service.readRecord(sensor.address, 2);
        JSONArray records = new JSONArray(await("ACTION_READ_REC", "KEY_READ_REC_STATUS", 6).getStringExtra("KEY_REC_DATA"));
        assertEquals(2, records.length());
        // The kept records come newest first: 70, then 60.
        assertValues(records.getJSONObject(0).getJSONArray("KEY_REC_DATA"), 70);
        assertValues(records.getJSONObject(1).getJSONArray("KEY_REC_DATA"), 60);
    }

    @Test
    public void heartRateRecoveryGivesBackTheSecondsFromTheLostTime() throws Exception {
        BleSensor sensor = new BleSensor("ECG-R 8", "00:11:22:33:55:08");
        int[] bpm = new int[40];
        for (int i = 0; i < bpm.length; i++) {
            bpm[i] = 60 + i;
        }
        // 40 one-second values from NOW − 40 s; value i is 60 + i.
        sensor.log.add(Record.heartRate(NOW - 40_000, bpm));
        seen(sensor);

        // The lost time NOW − 10 s is 30 seconds into the record, so recovery starts at 60 + 30 =
        // 90 and runs to 99, the record's end.
        service.requestHeartRateRecovery(sensor.address, NOW - 10_000);
        JSONArray records = new JSONArray(await("ACTION_HEART_RATE_RECOVERY", "KEY_READ_REC_STATUS", 6).getStringExtra("KEY_REC_DATA"));
        assertEquals(NOW - 10_000, records.getJSONObject(0).getLong("KEY_REC_START_TIME"));
        assertValues(records.getJSONObject(0).getJSONArray("KEY_REC_DATA"), 90, 91, 92, 93, 94, 95, 96, 97, 98, 99);
    }

    @Test
    public void heartRateRecoveryGivesEachValueForEachSecondOfItsInterval() throws Exception {
        BleSensor sensor = new BleSensor("ECG-R 9", "00:11:22:33:55:09");
        int[] bpm = new int[30];
        for (int i = 0; i < bpm.length; i++) {
            bpm[i] = 60 + i;
        }
        // One value every 2 seconds, so recovery gives each value twice, once per second; the list
        // ends at the last value, 60 + 29 = 89.
        sensor.log.add(Record.heartRateEvery(2, NOW - 100_000, bpm));
        seen(sensor);

        service.requestHeartRateRecovery(sensor.address, NOW - 44_000);
        JSONArray records = new JSONArray(await("ACTION_HEART_RATE_RECOVERY", "KEY_READ_REC_STATUS", 6).getStringExtra("KEY_REC_DATA"));
        assertValues(records.getJSONObject(0).getJSONArray("KEY_REC_DATA"), 82, 82, 83, 83, 84, 84, 85, 85, 86, 86, 87, 87, 88, 88, 89, 89);
    }

    @Test
    public void exerciseParametersSetDuringARecordReadKeepTheOtherSensorsRead() throws Exception {
        BleSensor sensor = new BleSensor("ECG-R 10", "00:11:22:33:55:10");
        sensor.log.add(Record.heartRate(NOW - 60_000, 70, 71));
        BleSensor other = new BleSensor("PPG-HR 11", "00:11:22:33:55:11").inRange();
        other.battery = 44;
        seen(sensor);

        service.readRecord(sensor.address, 24);
        // Status 3 comes before the final status 6, so the parameters are set while this read is
        // still under way.
        await("ACTION_READ_REC", "KEY_READ_REC_STATUS", 3);
        service.setExerciseParameter(sensor.address, 2.0f, 5, 60);
        await("ACTION_READ_REC", "KEY_READ_REC_STATUS", 6);
        // A connection made after the read must still read the other sensor's battery.
        service.connect(other.address);
        Intent battery = await(30, "battery of " + other.address, intent -> "ACTION_BLE_BATTERY_LEVEL".equals(intent.getAction())
                && other.address.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")));
        assertEquals(44, battery.getIntExtra("KEY_BATTERY_LEVEL", 0));
    }
}
