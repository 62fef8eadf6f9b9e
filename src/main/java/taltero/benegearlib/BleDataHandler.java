/*
 * Decodes Bluetooth LE notifications from a family of body sensors on a worker thread and turns
 * them into local broadcasts. Callers on other threads hand over Bundles through enqueue. run
 * polls that queue, switches on the characteristic UUID string, and updates the per-device Bundles
 * in the three maps the constructor receives; the caller still holds those maps. Reading a record
 * is a multi-packet exchange on one characteristic: a 9-byte info response, then 20-byte data
 * packets collected into REC_INFO_DATA, then a 5-byte end marker that decodes the buffer into a
 * record Bundle kept in pendingRecords. sendRecordBroadcast turns all pending records of a device
 * into one JSON string and clears them. Timestamps relative to the sensor clock depend on GMT_TIME
 * and REC_INFO_SENSOR_TIME, which the sensor time case must store first.
 */
package taltero.benegearlib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import taltero.benegearlib.util.ArrayUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * run loops until stop is called, so an instance is used by handing it to a Thread of its own. The
 * record decoding in run and the public sendRecordBroadcast both work on pendingRecords, a plain
 * HashMap, and take no lock around it.
 */
public class BleDataHandler implements Runnable {
    /**
     * Volatile so that stop, called from another thread, is seen by the loop in run on its next
     * check; the loop only tests it at the top of each pass.
     */
    private volatile boolean running = true;
    private Context context;
    /**
     * Keyed by MAC address, with Bundle values that are cast on every access. It holds the
     * waveform configuration, the device information strings, and the PPG and exercise parameters.
     * Most cases write into an existing entry, so the caller has to create the Bundle for a device
     * before its packets arrive.
     */
    private ConcurrentHashMap deviceInfos;
    /**
     * Per-device record-read progress keyed by MAC address. The caller supplies request fields
     * such as KEY_READ_TYPE, KEY_REC_TYPE, KEY_SENSOR_TYPE, KEY_SENSOR_VERSION and
     * KEY_HR_RECOVERY_TIME, and run writes back KEY_READ_REC_STATUS, timestamps and the raw
     * REC_INFO_DATA buffer between packets.
     */
    private ConcurrentHashMap readStates;
    /**
     * Per-device record-delete progress keyed by MAC address. The record data case only updates it
     * when an entry for the MAC already exists.
     */
    private ConcurrentHashMap deleteStates;
    /**
     * A LinkedBlockingDeque is thread-safe, so enqueue may be called from Bluetooth callback
     * threads while run polls from its own thread. It has no capacity bound here, so bundles pile
     * up if run falls behind.
     */
    private Queue bundleQueue = new LinkedBlockingDeque<>();
    /**
     * Maps a MAC address to a HashMap from sequential Integer index to a decoded record Bundle.
     * Indexes are taken from the inner map's size at insert time, so they run 0..n-1, which is
     * what the index loops in sendRecordBroadcast depend on.
     */
    private HashMap pendingRecords = new HashMap();
    /**
     * False by default, so waveform measurement packets are dropped until setWaveformEnabled(true)
     * is called.
     */
    private boolean waveformEnabled = false;

    public BleDataHandler(Context context, ConcurrentHashMap deviceInfos, ConcurrentHashMap readStates, ConcurrentHashMap deleteStates) {
        this.context = context;
        this.deviceInfos = deviceInfos;
        this.readStates = readStates;
        this.deleteStates = deleteStates;
    }

    /**
     * Converts signed ADC counts to volts as count × vRef / 2^bit / gain. Example: bit 12, gain 4,
     * count 1024 gives 1024 × 2.5 / 4096 / 4 = 0.15625. The output array has the same length as
     * the input, and the input is not changed.
     */
    private float[] scaleWaveform(int gain, int bit, float[] rawDataArray) {
        float[] floatDataArray = new float[rawDataArray.length];
        float vRef = 2.5F;
        for (int c = 0; c < rawDataArray.length; c++) {
            // 1.0F / gain is float division, so a gain of 128 scales by 1/128 instead of
            // truncating to zero as integer division would.
            floatDataArray[c] = rawDataArray[c] * (vRef / (float)Math.pow(2.0, bit)) * (1.0F / gain);
        }
        return floatDataArray;
    }

    /**
     * Only clears the flag. run finishes its current pass, including the 10 ms sleep, before it
     * exits, and bundles still in the queue are left unprocessed.
     */
    public void stop() {
        this.running = false;
    }

    /**
     * Never blocks; the bundle is handled later on the run thread in arrival order. It is expected
     * to carry KEY_BLE_MACADDRESS, KEY_BLE_CHARACTERISTIC and KEY_BLE_RECEIVE_DATA.
     */
    public void enqueue(Bundle bundle) {
        this.bundleQueue.add(bundle);
    }

    /* Called by the thread which receives record data */
    public void sendRecordBroadcast(String macAddress) {
        // The action depends on KEY_READ_TYPE: 2 sends the heart-rate-recovery action, anything
        // else the generic read-record action. readStates must hold a Bundle for macAddress,
        // because the cast result is dereferenced directly and a missing entry throws
        // NullPointerException.
        Intent intent = new Intent();
        if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2)
            intent.setAction("ACTION_HEART_RATE_RECOVERY");
        else
            intent.setAction("ACTION_READ_REC");
        intent.putExtra("KEY_BLE_MACADDRESS", macAddress);

        // Takes the first branch whenever the MAC has an inner map, even an empty one. After
        // clearRecords, for example, the broadcast carries the string "[]" instead of the
        // no-records status.
        if (pendingRecords.containsKey(macAddress)) {

            ///<summary>
            ///Resolve records data into json string format
            ///</summary>
            HashMap hashMap = (HashMap)pendingRecords.get(macAddress);
            // Collects one JSON object per pending record, in index order. The int h is autoboxed
            // to Integer, which matches the Integer keys that put(size(), …) creates.
            JSONArray jsonArray = new JSONArray();
            // The recovery form only exports the start time and the per-second int values. Records
            // lacking either key are skipped silently rather than producing an empty object.
            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2) {
                intent.putExtra("KEY_READ_REC_STATUS", 6);
                long sensorHeartRateRecoveryTime = ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME");
                for (int h = 0; h < hashMap.size(); h++) {
                    JSONObject jsonObject = new JSONObject();
                    if (((Bundle)hashMap.get(h)).containsKey("REC_INFO_START_TIME") && ((Bundle)hashMap.get(h)).containsKey("REC_INFO_DATA")) {
                        try {
                            jsonObject.put("KEY_REC_START_TIME", ((Bundle)hashMap.get(h)).getLong("REC_INFO_START_TIME"));
                            JSONArray recordData = new JSONArray();
                            // Emits the int array as decoded at the end marker. For heart-rate
                            // records it holds one value per second, already trimmed to the
                            // recovery time.
                            for (int p = 0; p < ((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA").length; p++) {
                                recordData.put(((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA")[p]);
                            }
                            jsonObject.put("KEY_REC_DATA", recordData);
                            jsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // The full form exports start, stop, a type label, an interval, type-specific
                // extras and the data array for each record. A JSONException from any put drops
                // only that record, because the catch sits inside the loop.
                intent.putExtra("KEY_READ_REC_STATUS", 6);
                for (int h = 0; h < hashMap.size(); h++) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("KEY_REC_START_TIME", ((Bundle)hashMap.get(h)).getLong("REC_INFO_START_TIME"));
                        jsonObject.put("KEY_REC_STOP_TIME", ((Bundle)hashMap.get(h)).getLong("REC_INFO_STOP_TIME"));
                        // Codes 0 and 128 both become "HR", and the other listed codes get their
                        // own labels. An unlisted code leaves KEY_REC_DATA_TYPE out of the object
                        // while the rest of the record is still exported.
                        if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 0 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 128) {
                            jsonObject.put("KEY_REC_DATA_TYPE", "HR");
                        } else {
                            if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 64)
                                jsonObject.put("KEY_REC_DATA_TYPE", "HRV");
                            else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 3)
                                jsonObject.put("KEY_REC_DATA_TYPE", "NW");
                            else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 5)
                                jsonObject.put("KEY_REC_DATA_TYPE", "ANW");
                            else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 17)
                                jsonObject.put("KEY_REC_DATA_TYPE", "STEP");
                            else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 16)
                                jsonObject.put("KEY_REC_DATA_TYPE", "ED");
                            else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 65)
                                jsonObject.put("KEY_REC_DATA_TYPE", "EEG");
                            else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 81)
                                jsonObject.put("KEY_REC_DATA_TYPE", "TEMP");
                        }
                        // Waveform types 3 and 5 take the interval from REC_INFO_HZ. Heart-rate
                        // types report 1 because the end-marker decoder expanded every stored
                        // value into one entry per second. All other types pass REC_INFO_INTERVAL
                        // through.
                        if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 3 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 5)
                            jsonObject.put("KEY_REC_DATA_INTERVAL", ((Bundle)hashMap.get(h)).getInt("REC_INFO_HZ"));
                        else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 0 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 128)
                            jsonObject.put("KEY_REC_DATA_INTERVAL", 1);
                        else
                            jsonObject.put("KEY_REC_DATA_INTERVAL", ((Bundle)hashMap.get(h)).getInt("REC_INFO_INTERVAL"));
                        // ED gain is stored in tenths: a stored 25 is exported as 2.5. The counter
                        // is the last element of the int array, so the array must not be empty
                        // here.
                        if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 16) {
                            jsonObject.put("KEY_REC_DATA_ED_G", ((float)((Bundle)hashMap.get(h)).getInt("REC_INFO_ED_G") / 10.0F));
                            jsonObject.put("KEY_REC_DATA_ED_T", ((Bundle)hashMap.get(h)).getInt("REC_INFO_ED_T"));
                            jsonObject.put("KEY_REC_DATA_ED_COUNTER", ((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA")[((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA").length - 1]);
                        }
                        // The step total comes from header bytes 12-15, copied into the record at
                        // the end marker.
                        if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 17) {
                            jsonObject.put("KEY_REC_DATA_STEP_SUM", ((Bundle)hashMap.get(h)).getInt("REC_INFO_STEP_SUM"));
                        }
                        JSONArray recordData = new JSONArray();
                        // Types exported as plain int arrays. For ED the loop stops before the
                        // last element because it was already exported as the counter: data
                        // [4,7,9,3] gives KEY_REC_DATA [4,7,9] and counter 3.
                        if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 0 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 128 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 16 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 17 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 81) {
                            for (int p = 0; p < ((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA").length; p++) {
                                //the last ED value is the counter, not a data value
                                if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 16 && p == ((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA").length - 1)
                                    break;
                                recordData.put(((Bundle)hashMap.get(h)).getIntArray("REC_INFO_DATA")[p]);
                            }
                        } else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 3 || ((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 5) {
                            // Waveform samples are already scaled floats from the end-marker step
                            // and are copied as they are.
                            float[] arrayOfFloat = ((Bundle)hashMap.get(h)).getFloatArray("REC_INFO_DATA");
                            for (float f : arrayOfFloat) {
                                recordData.put(f);
                            }
                        } else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 64) {
                            // HRV entries are Bundles in a Parcelable array. Each becomes a JSON
                            // object with the same keys, so the consumer sees the same field names
                            // as the decoder wrote.
                            for (Parcelable p : ((Bundle)hashMap.get(h)).getParcelableArray("REC_INFO_DATA")) {
                                Bundle nowHRVBundle = (Bundle)p;
                                JSONObject dataPoint = new JSONObject();
                                dataPoint.put("KEY_HRV_DATA_MEAN_RRI", nowHRVBundle.getInt("KEY_HRV_DATA_MEAN_RRI"));
                                dataPoint.put("KEY_HRV_DATA_MAX_RRI", nowHRVBundle.getInt("KEY_HRV_DATA_MAX_RRI"));
                                dataPoint.put("KEY_HRV_DATA_MIN_RRI", nowHRVBundle.getInt("KEY_HRV_DATA_MIN_RRI"));
                                dataPoint.put("KEY_HRV_DATA_SDNN", nowHRVBundle.getDouble("KEY_HRV_DATA_SDNN"));
                                dataPoint.put("KEY_HRV_DATA_RMSSD", nowHRVBundle.getDouble("KEY_HRV_DATA_RMSSD"));
                                dataPoint.put("KEY_HRV_DATA_NN50", nowHRVBundle.getInt("KEY_HRV_DATA_NN50"));
                                dataPoint.put("KEY_HRV_DATA_PNN50", nowHRVBundle.getInt("KEY_HRV_DATA_PNN50"));
                                dataPoint.put("KEY_HRV_DATA_LF", nowHRVBundle.getDouble("KEY_HRV_DATA_LF"));
                                dataPoint.put("KEY_HRV_DATA_HF", nowHRVBundle.getDouble("KEY_HRV_DATA_HF"));
                                recordData.put(dataPoint);
                            }
                            // HRV records carry no stop time of their own, so it is derived here
                            // as start + interval seconds × entries. Example: interval 60, 5
                            // entries gives start + 300000 ms.
                            long recStartTime = ((Bundle)hashMap.get(h)).getLong("REC_INFO_START_TIME");
                            int dataIndexCount = recordData.length();
                            int recInterval = ((Bundle)hashMap.get(h)).getInt("REC_INFO_INTERVAL");
                            jsonObject.put("KEY_REC_STOP_TIME", recStartTime + recInterval * dataIndexCount * 1000);
                        } else if (((Bundle)hashMap.get(h)).getInt("REC_INFO_DATA_TYPE") == 65) {
                            for (Parcelable p : ((Bundle)hashMap.get(h)).getParcelableArray("REC_INFO_DATA")) {
                                Bundle nowEEGBundle = (Bundle) p;
                                JSONObject dataPoint = new JSONObject();
                                dataPoint.put("KEY_EEG_DATA_DELTA_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_DELTA_POWER"));
                                dataPoint.put("KEY_EEG_DATA_THETA_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_THETA_POWER"));
                                dataPoint.put("KEY_EEG_DATA_ALPHA_LOW_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_ALPHA_LOW_POWER"));
                                dataPoint.put("KEY_EEG_DATA_ALPHA_MID_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_ALPHA_MID_POWER"));
                                dataPoint.put("KEY_EEG_DATA_ALPHA_HIGH_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_ALPHA_HIGH_POWER"));
                                dataPoint.put("KEY_EEG_DATA_BETA_LOW_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_BETA_LOW_POWER"));
                                dataPoint.put("KEY_EEG_DATA_BETA_MID_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_BETA_MID_POWER"));
                                dataPoint.put("KEY_EEG_DATA_BETA_HIGH_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_BETA_HIGH_POWER"));
                                dataPoint.put("KEY_EEG_DATA_GAMMA_POWER", nowEEGBundle.getInt("KEY_EEG_DATA_GAMMA_POWER"));
                                recordData.put(dataPoint);
                            }
                            // EEG stop time uses the same rule as HRV: start + REC_INFO_INTERVAL ×
                            // entries × 1000 ms.
                            long recStartTime = ((Bundle)hashMap.get(h)).getLong("REC_INFO_START_TIME");
                            int dataIndexCount = recordData.length();
                            int recInterval = ((Bundle)hashMap.get(h)).getInt("REC_INFO_INTERVAL");
                            jsonObject.put("KEY_REC_STOP_TIME", recStartTime + recInterval * dataIndexCount * 1000);
                        }
                        // Set even when no branch above filled recordData, so unknown types still
                        // export an empty array.
                        jsonObject.put("KEY_REC_DATA", recordData);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 8);
            // The whole record list travels as a single JSON string extra, not as nested Bundles.
            intent.putExtra("KEY_REC_DATA", jsonArray.toString());
            pendingRecords.remove(macAddress);

            ///<summary>
            ///No record data has been collected
            ///</summary>
        } else {
            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 8);
            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2)
                intent.putExtra("KEY_READ_REC_STATUS", 1);
            else if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 1 || ((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 3)
                intent.putExtra("KEY_READ_REC_STATUS", 1);

        }

        // Sent in both branches, so every call produces exactly one broadcast for the MAC.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent); //send broadcast
    }

    /**
     * Always returns true; the flag only gates the waveform measurement case in run.
     */
    public boolean setWaveformEnabled(boolean enabled) {
        waveformEnabled = enabled;
        return true;
    }

    /**
     * Empties the inner map but keeps its key in pendingRecords. A MAC without an entry is
     * ignored.
     */
    public void clearRecords(String macAddress) {
        if (pendingRecords.containsKey(macAddress)) {
            ((HashMap)pendingRecords.get(macAddress)).clear();
        }
    }

    @Override
    public void run() {
        // Each pass handles at most one bundle and then sleeps 10 ms. A steady stream is therefore
        // drained at roughly one bundle per pass.
        while (this.running) {
            if (bundleQueue.size() > 0) {
                // poll returns null on an empty queue. The check below guards against that even
                // though size was just seen as positive.
                Bundle bundle = (Bundle)bundleQueue.poll();
                if (bundle == null) continue; //if dequeue fail, don't go further

                // The switch on characteristic throws NullPointerException when
                // KEY_BLE_CHARACTERISTIC is absent. Nothing catches it, so run ends.
                String macAddress = bundle.getString("KEY_BLE_MACADDRESS");
                String characteristic = bundle.getString("KEY_BLE_CHARACTERISTIC");
                byte[] to_handle_data = bundle.getByteArray("KEY_BLE_RECEIVE_DATA");
                // Cases that fill the shared intent set this, and it is broadcast once at the end.
                // Cases that send their own intents leave it false.
                Boolean needNotify = false;
                // Built for every bundle and pre-filled with the MAC. Unhandled characteristics
                // simply discard it.
                Intent intent = new Intent();
                intent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                switch (characteristic) {
                    case "UUID_RSSI": { //rssi data
                        intent.setAction("ACTION_BLE_RSSI");
                        // The first byte is passed as a byte extra, keeping its signed value.
                        intent.putExtra("KEY_BLE_RSSI", to_handle_data[0]);
                        needNotify = true;
                        break;
                    }
                    // Parses the standard Bluetooth Heart Rate Measurement layout. Bit 0 of the
                    // flags byte selects a 16-bit rate, and bit 3 means two energy bytes follow
                    // and are skipped. Example [0x10, 72, 0x20, 0x03]: rate 72, then one RR value
                    // 0x20 + 0x03 × 256 = 800.
                    case "00002a37-0000-1000-8000-00805f9b34fb": { //heart rate data
                        int header = (int)to_handle_data[0] & 0xff;
                        int hr = 0;
                        int pointer = 1;
                        if ((header & 1) > 0) {
                            // Little-endian 16-bit value: low byte plus high byte × 256.
                            hr = (int)(((int)to_handle_data[pointer] & 0xff) + ((int)to_handle_data[pointer + 1] & 0xff) * Math.pow(2, 8));
                            pointer += 2;
                        } else {
                            hr = (int)to_handle_data[pointer] & 0xff;
                            pointer += 1;
                        }
                        if ((header & 8) > 0) {
                            pointer += 2;
                        }
                        // Every remaining byte pair is read as an RR interval without checking an
                        // RR flag bit. An odd trailing byte is dropped by the integer division,
                        // and the values are passed on unconverted.
                        int[] rri = new int[(to_handle_data.length - pointer) / 2];
                        for (int i = 0; i < rri.length; i++) {
                            rri[i] = (int)((((int)to_handle_data[pointer] & 0xff) + ((int)to_handle_data[pointer + 1] & 0xff) * Math.pow(2, 8)));
                            pointer += 2;
                        }
                        intent.setAction("ACTION_BLE_HEART_RATE_DATA");
                        intent.putExtra("KEY_HR", hr);
                        intent.putExtra("KEY_RRI", rri);
                        needNotify = true;
                        break;
                    }
                    case "197a2aa1-13ce-11e5-a56d-0002a5d5c51b": { //get waveform measurement
                        // All three guards must hold for a broadcast: waveform enabled, a device
                        // entry holding KEY_WAVEFORM_NUMBER_OF_BITS (stored by the default-setup
                        // case), and a non-empty packet.
                        if (waveformEnabled) {
                            if (deviceInfos.containsKey(macAddress)) {
                                if (((Bundle)deviceInfos.get(macAddress)).containsKey("KEY_WAVEFORM_NUMBER_OF_BITS") && to_handle_data.length > 0) {
                                    intent.setAction("ACTION_BLE_WAVEFORM_MEASUREMENT");
                                    int numberOfValue = 0;
                                    int gain = 1;
                                    int number_of_bits = ((Bundle) deviceInfos.get(macAddress)).getInt("KEY_WAVEFORM_NUMBER_OF_BITS");
                                    int dataRate = 20;
                                    // The upper nibble of byte 0 selects the sample rate and the
                                    // lower nibble the gain, which is 2^code for codes 0-7.
                                    // Example: byte 0x23 gives 250 Hz and gain 8. Codes outside
                                    // the tables keep 20 Hz and gain 1.
                                    int sampleRateByte = (to_handle_data[0] & 0xF0) >> 4;
                                    if (sampleRateByte == 0x00)
                                        dataRate = 20;
                                    else if (sampleRateByte == 0x01)
                                        dataRate = 125;
                                    else if (sampleRateByte == 0x02)
                                        dataRate = 250;
                                    else if (sampleRateByte == 0x03)
                                        dataRate = 25;
                                    else if (sampleRateByte == 0x04)
                                        dataRate = 500;
                                    else if (sampleRateByte == 0x05)
                                        dataRate = 50;
                                    else if (sampleRateByte == 0x06)
                                        dataRate = 100;
                                    else if (sampleRateByte == 0x08)
                                        dataRate = 1000;

                                    //Gain Setting
                                    int gainByte = to_handle_data[0] & 0x0F;
                                    // The same gain table is used by the default-setup case and,
                                    // as floats, by the record header decoder.
                                    if (gainByte == 0x00)
                                        gain = 1;
                                    else if (gainByte == 0x01)
                                        gain = 2;
                                    else if (gainByte == 0x02)
                                        gain = 4;
                                    else if (gainByte == 0x03)
                                        gain = 8;
                                    else if (gainByte == 0x04)
                                        gain = 16;
                                    else if (gainByte == 0x05)
                                        gain = 32;
                                    else if (gainByte == 0x06)
                                        gain = 64;
                                    else if (gainByte == 0x07)
                                        gain = 128;

                                    ((Bundle) deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_DATA_RATE", dataRate); //save waveform information
                                    ((Bundle) deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_GAIN", gain); //save waveform information

                                    // Byte 1 carries the packet counter, so samples start at byte
                                    // 2. Bytes are joined into one bit string because samples may
                                    // straddle byte boundaries. Example with 12 bits: 0xAB 0xCD
                                    // 0xEF gives the samples 0xABC and 0xDEF.
                                    String binaryData = "";
                                    for (int i = 2; i < to_handle_data.length; i++)
                                        binaryData = binaryData + String.format("%8s", Integer.toBinaryString(to_handle_data[i] & 0xFF)).replace(' ', '0');

                                    // The sample count is floored, so leftover bits are dropped:
                                    // 18 payload bytes are 144 bits, which at 10 bits gives 14
                                    // samples and 4 unused bits.
                                    float[] specificDataArray = new float[binaryData.length() / number_of_bits];
                                    // For the first packet of a device, the expected counter is
                                    // seeded with that packet's own counter, so it never counts as
                                    // a loss.
                                    if (!((Bundle) deviceInfos.get(macAddress)).containsKey("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER")) { //if first time, expect this packet
                                        ((Bundle) deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER", (to_handle_data[1] & 0xF0) >> 4);
                                    }
                                    // The loss count uses the 4-bit counter modulo 16. Example:
                                    // expected 14, received 2 gives (2 − 14 + 16) % 16 = 4 missing
                                    // packets (14, 15, 0, 1). Expecting 15 and receiving 2 gives 3
                                    // by either branch.
                                    int lostIndex = 0; //number of lost packets
                                    if (((Bundle) deviceInfos.get(macAddress)).getInt("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER") != ((to_handle_data[1] & 0xF0) >> 4)) { //check if packet lost
                                        if (((Bundle) deviceInfos.get(macAddress)).getInt("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER") == 15) { //counter is over 15
                                            lostIndex = ((to_handle_data[1] & 0xF0) >> 4) + 1;
                                        } else { //check the lost packet
                                            lostIndex = (((to_handle_data[1] & 0xF0) >> 4) - ((Bundle) deviceInfos.get(macAddress)).getInt("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER") + 16) % 16;
                                        }
                                    }
                                    // specificDataArray is still all zeros here, so this call only
                                    // yields an array of the packet's sample count. Each filler
                                    // broadcast below therefore sends that many zeros per lost
                                    // packet.
                                    float[] packageDataArray = scaleWaveform(((Bundle) deviceInfos.get(macAddress)).getInt("KEY_WAVEFORM_GAIN"), number_of_bits, specificDataArray);
                                    for (int p = 0; p < lostIndex; p++) { //fill up the lost data
                                        intent.putExtra("KEY_WAVEFORM_DATA", new float[packageDataArray.length]);
                                        // The filler is sent as a copy of the shared intent,
                                        // because the intent itself is reused below for the real
                                        // samples.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(intent)); //send a copy, as the intent is reused for the packet itself
                                    }
                                    // Stores the next expected counter, wrapping from 15 to 0.
                                    if (((to_handle_data[1] & 0xF0) >> 4) < 15) { //packet counter +1
                                        ((Bundle) deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER", ((to_handle_data[1] & 0xF0) >> 4) + 1);
                                    } else if (((to_handle_data[1] & 0xF0) >> 4) == 15) { //reset
                                        ((Bundle) deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_MEASUREMENT_PACKET_NUMBER", 0);
                                    }

                                    // split binary data chunk into each individual binary number data for conversion later on
                                    for (int q = 0; q + number_of_bits <= binaryData.length(); q += number_of_bits) {
                                        // convert binary number into integer
                                        specificDataArray[numberOfValue] = Integer.parseInt(binaryData.substring(q, q + number_of_bits), 2);
                                        // values at or above the sign bit are negative (two's complement)
                                        if (specificDataArray[numberOfValue] >= Math.pow(2, (number_of_bits - 1))) {
                                            // Two's complement for the configured width. Example
                                            // at 12 bits: 0xDEF = 3567 is at least 2048, so it
                                            // becomes 3567 − 4096 = −529.
                                            specificDataArray[numberOfValue] -= (float) (int) Math.pow(2.0, number_of_bits);
                                        }
                                        numberOfValue++;
                                    }
                                    try {
                                        // Rescales the now filled samples with the gain just saved
                                        // to deviceInfos. The result replaces the zero array that
                                        // the filler broadcasts left in KEY_WAVEFORM_DATA.
                                        packageDataArray = scaleWaveform(((Bundle) deviceInfos.get(macAddress)).getInt("KEY_WAVEFORM_GAIN"), number_of_bits, specificDataArray);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    intent.putExtra("KEY_WAVEFORM_DATA", packageDataArray);
                                    needNotify = true;
                                }
                            }
                        }
                        break;
                    }
                    // Decodes the sensor's waveform configuration with the same rate and gain
                    // tables as the measurement case. The upper nibble of byte 1 selects the bit
                    // depth and bit 0 the mode. Example: byte 1 = 0x41 gives 12 bits and exercise
                    // mode. Unlisted depth codes keep 8 bits.
                    case "197a2aa3-13ce-11e5-a56d-0002a5d5c51b": { //get default Waveform setup
                        int dataRate = 20;
                        int gain = 1;
                        int numberOfBits = 8;

                        int sampleRateByte = (to_handle_data[0] & 0xF0) >> 4;
                        if (sampleRateByte == 0x00)
                            dataRate = 20;
                        else if (sampleRateByte == 0x01)
                            dataRate = 125;
                        else if (sampleRateByte == 0x02)
                            dataRate = 250;
                        else if (sampleRateByte == 0x03)
                            dataRate = 25;
                        else if (sampleRateByte == 0x04)
                            dataRate = 500;
                        else if (sampleRateByte == 0x05)
                            dataRate = 50;
                        else if (sampleRateByte == 0x06)
                            dataRate = 100;
                        else if (sampleRateByte == 0x08)
                            dataRate = 1000;

                        //Gain Setting
                        int gainByte = to_handle_data[0] & 0x0F;
                        if (gainByte == 0x00)
                            gain = 1;
                        else if (gainByte == 0x01)
                            gain = 2;
                        else if (gainByte == 0x02)
                            gain = 4;
                        else if (gainByte == 0x03)
                            gain = 8;
                        else if (gainByte == 0x04)
                            gain = 16;
                        else if (gainByte == 0x05)
                            gain = 32;
                        else if (gainByte == 0x06)
                            gain = 64;
                        else if (gainByte == 0x07)
                            gain = 128;

                        //Number of bits setting
                        int bitsByte = (to_handle_data[1] & 0xff) >> 4;
                        if (bitsByte == 1)
                            numberOfBits = 8;
                        else if (bitsByte == 2)
                            numberOfBits = 10;
                        else if (bitsByte == 4)
                            numberOfBits = 12;
                        else if (bitsByte == 8)
                            numberOfBits = 14;
                        else if (bitsByte == 9)
                            numberOfBits = 16;
                        else if (bitsByte == 10)
                            numberOfBits = 18;

                        // The configuration is only saved for a known device, but the broadcast
                        // below is sent either way. Saving it is what later unlocks waveform
                        // measurement decoding for this MAC.
                        if (deviceInfos.containsKey(macAddress)) {
                            ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_DATA_RATE", dataRate); //save waveform information
                            ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_GAIN", gain); //save waveform information
                            ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_WAVEFORM_NUMBER_OF_BITS", numberOfBits); //save waveform information
                        }
                        intent.setAction("ACTION_BLE_WAVEFORM_DEFAULT_SETUP");
                        intent.putExtra("KEY_WAVEFORM_DATA_RATE", dataRate);
                        intent.putExtra("KEY_WAVEFORM_GAIN", gain);
                        intent.putExtra("KEY_WAVEFORM_NUMBER_OF_BITS", numberOfBits);
                        // The two tests cover both values of bit 0, so a mode extra is always
                        // present.
                        if ((to_handle_data[1] & 1) == 0)
                            intent.putExtra("KEY_WAVEFORM_MODE", "KEY_WAVEFORM_NORMAL");
                        else if ((to_handle_data[1] & 1) == 1)
                            intent.putExtra("KEY_WAVEFORM_MODE", "KEY_WAVEFORM_EXERCISE");
                        needNotify = true;
                        break;
                    }
                    case "197a2aa6-13ce-11e5-a56d-0002a5d5c51b": { //signal quality
                        intent.setAction("ACTION_BLE_SIGNAL_QUALITY");
                        // Masked to an unsigned 0-255 int before being sent.
                        intent.putExtra("KEY_SIGNAL_QUALITY", (int)to_handle_data[0] & 0xff);
                        needNotify = true;
                        break;
                    }
                    case "00002a19-0000-1000-8000-00805f9b34fb": { //battery level data
                        intent.setAction("ACTION_BLE_BATTERY_LEVEL");
                        // The standard Battery Level value, read as an unsigned byte.
                        intent.putExtra("KEY_BATTERY_LEVEL", ((int)to_handle_data[0] & 0xff));
                        needNotify = true;
                        break;
                    }
                    // Record packets are told apart only by length: 9 is an info response, 20 a
                    // data packet, 5 an end marker, and other lengths are ignored. The read
                    // handling and the delete handling below run independently, so a MAC present
                    // in both maps has the packet applied to both.
                    case "197a5aa1-13ce-11e5-a56d-0002a5d5c51b": { //get record data
                        // Every record packet of any length zeroes the two read counters, but only
                        // while the MAC has a read state.
                        if (this.readStates.containsKey(macAddress)) {
                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_TIME_COUNTER", 0); ///A packet is received, reset the time counter
                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_COUNTER", 0);

                            if (to_handle_data.length == 9) { //record information response
                            ///<summary>
                            ///Byte 1-2: data number
                            ///Byte 3: data type of record
                            ///Byte 4-7: data length
                            ///All bytes sum up to zero
                            ///</summary>
                                if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == ((int)to_handle_data[3] & 0xff)) { //the data type of record matched
                                    // Byte arithmetic wraps modulo 256, so the check passes when
                                    // all nine bytes sum to a multiple of 256. A sum of 0x1F4
                                    // leaves 0xF4 and the response is ignored.
                                    byte sum = 0x00;
                                    for (byte b : to_handle_data) {
                                        sum += b;
                                    }
                                    if (sum == 0x00) {
                                        // Bytes 1-2 form a little-endian record count. A positive
                                        // value announces a record; zero means no record is left
                                        // for this type.
                                        if ((int) ((to_handle_data[1] & 0xff) + (to_handle_data[2] & 0xff) * Math.pow(2, 8)) > 0) {
                                            //the data number does not follow the previous one, skip this response
                                            if (((Bundle)readStates.get(macAddress)).containsKey("REC_INFO_DATA_NUMBER") && ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_NUMBER") - 1 != (to_handle_data[1] & 0xff) + (to_handle_data[2] & 0xff) * Math.pow(2, 8)) {
                                                continue;
                                            }
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_DATA_NUMBER", (int) ((to_handle_data[1] & 0xff) + (to_handle_data[2] & 0xff) * Math.pow(2, 8)));
                                            //byte 1 and byte 2 are DATA_NUMBER

                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_DATA_LEN", (int)((to_handle_data[4] & 0xff) + (to_handle_data[5] & 0xff) * Math.pow(2, 8) + (to_handle_data[6] & 0xff) * Math.pow(2, 16) + (to_handle_data[7] & 0xff) * Math.pow(2, 24)));// byte 4 ~byte 7 are DATA_LEN
                                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 4);

                                            // The progress broadcast uses the recovery action for
                                            // read type 2. Otherwise it uses the read action plus
                                            // a type label where the sensor type allows one.
                                            Intent recIntent = new Intent();
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2) {
                                                recIntent.setAction("ACTION_HEART_RATE_RECOVERY");
                                                recIntent.putExtra("KEY_READ_REC_STATUS", 4);
                                            } else {
                                                recIntent.setAction("ACTION_READ_REC");
                                                recIntent.putExtra("KEY_READ_REC_STATUS", 4);
                                                // Sensor type 177 is only labelled for record type
                                                // 65, and 193 only for 81; any other sensor uses the
                                                // HR family table. A combination outside these
                                                // tables sends no KEY_READ_REC_TYPE extra.
                                                if ((((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_TYPE") & 0xff) == 177) {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 65)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "EEG");
                                                } else if ((((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_TYPE") & 0xff) == 193) {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 81)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "TEMP");
                                                } else {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "HR");
                                                    else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 64)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "HRV");
                                                    else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 3)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "NW");
                                                    else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 5)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "ANW");
                                                    else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 17)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "STEP");
                                                    else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16)
                                                        recIntent.putExtra("KEY_READ_REC_TYPE", "ED");
                                                }
                                            }
                                            recIntent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(recIntent);
                                        } else {
                                            //the record data is empty
                                            ((Bundle)readStates.get(macAddress)).remove("REC_INFO_DATA_NUMBER");
                                            ((Bundle)readStates.get(macAddress)).remove("REC_INFO_HOUR_STOP_TIME");

                                            // For read types 1 and 3, a per-type mask clears bits
                                            // in KEY_SENSOR_REC_INFO and the status moves on. Type
                                            // 3 leaves the byte unchanged. Sensor types 177 and
                                            // 193 use one shared mask for EEG and temperature.
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 1 || ((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 3) {
                                                byte infoByte = ((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_REC_INFO");
                                                if (((((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_TYPE") & 0xff) != 177) &&
                                                        ((((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_TYPE") & 0xff) != 193)) {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0) {  //Heart Rate
                                                        infoByte = (byte) (infoByte & 0x78);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 64) {  //HRV
                                                        infoByte = (byte) (infoByte & 0x3c);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 3) {  //Normal Waveform
                                                        //Do Nothing
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 5) {  //Activity Waveform
                                                        infoByte = (byte) (infoByte & 0x6c);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 17) {  //Step
                                                        infoByte = (byte) (infoByte & 0x5c);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16) {  //ED
                                                        infoByte = (byte) (infoByte & 0x74);
                                                    }
                                                } else {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 65 || ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 81) {  //EEG or Temp
                                                        infoByte = (byte) (infoByte & 0x7b);
                                                    }
                                                }
                                                ((Bundle)readStates.get(macAddress)).putByte("KEY_SENSOR_REC_INFO", infoByte);
                                                ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 6);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2) {
                                                // A recovery read ends here and broadcasts whatever
                                                // is pending, or status 1 if nothing is.
                                                sendRecordBroadcast(macAddress);
                                            }
                                        }
                                    }
                                } else {  //Error Response - Data type of record wrong
                                    // A type mismatch only affects read types 1 and 3. The first
                                    // mismatch creates the counter at 0, later ones increment it,
                                    // and when it already reads 10 (the 11th mismatch) this type
                                    // is abandoned.
                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 1 || ((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 3) {
                                        if (((Bundle)readStates.get(macAddress)).containsKey("KEY_READ_TYPE_COUNTER")) { //check if KEY_READ_TYPE_COUNTER existed
                                            //the 11th times, ignore the record data
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE_COUNTER") == 10) {
                                                ((Bundle)readStates.get(macAddress)).remove("KEY_READ_TYPE_COUNTER");

                                                // Giving up on a type clears that type's bits with
                                                // the same masks as the empty-record path and resets
                                                // the count and hour cutoff, so the next type starts
                                                // fresh.
                                                byte infoByte = ((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_REC_INFO");
                                                if (((((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_TYPE") & 0xff) != 177) &&
                                                        ((((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_TYPE") & 0xff) != 193)) {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0) {  //Heart Rate
                                                        infoByte = (byte) (infoByte & 0x78);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 64) {  //HRV
                                                        infoByte = (byte) (infoByte & 0x3c);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 3) {  //Normal Waveform
                                                        //Do Nothing
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 5) {  //Activity Waveform
                                                        infoByte = (byte) (infoByte & 0x6c);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 17) {  //Step
                                                        infoByte = (byte) (infoByte & 0x5c);
                                                    } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16) {  //ED
                                                        infoByte = (byte) (infoByte & 0x74);
                                                    }
                                                } else {
                                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 65 || ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 81) {  //EEG or Temp
                                                        infoByte = (byte) (infoByte & 0x7b);
                                                    }
                                                }

                                                ((Bundle)readStates.get(macAddress)).remove("REC_INFO_DATA_NUMBER");
                                                ((Bundle)readStates.get(macAddress)).remove("REC_INFO_HOUR_STOP_TIME");
                                                ((Bundle)readStates.get(macAddress)).putByte("KEY_SENSOR_REC_INFO", infoByte);
                                                ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 6);
                                            } else {
                                                ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 2); //Data Type of Record wrong
                                                ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_TYPE_COUNTER", ((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE_COUNTER") + 1);
                                            }
                                        } else {
                                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_TYPE_COUNTER", 0);
                                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 2); //Data Type of Record wrong
                                        }
                                    }
                                }
                            } else if (to_handle_data.length == 20) {
                                // Every 20-byte packet first announces progress. This happens
                                // before the packet is checked, so even rejected packets trigger
                                // it.
                                Intent recIntent = new Intent();
                                if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2) {
                                    recIntent.setAction("ACTION_HEART_RATE_RECOVERY");
                                    recIntent.putExtra("KEY_READ_REC_STATUS", 5);
                                } else {
                                    recIntent.setAction("ACTION_READ_REC");
                                    recIntent.putExtra("KEY_READ_REC_STATUS", 5);
                                }
                                recIntent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(recIntent);

                                //need to check if KEY_REC_TYPE is correct
                                if (((int)to_handle_data[0] & 0xff) == 0) { //header packet
                                    // A leading counter of 0 marks a header. It is accepted when
                                    // its type equals KEY_REC_TYPE, or when it is 128 while type 0
                                    // was requested. Layout: byte 1 type, byte 2 bits per value,
                                    // bytes 3-5 a 24-bit length, bytes 6-7 type-specific, bytes
                                    // 8-11 a timestamp.
                                    if (((int)to_handle_data[1] & 0xff) == ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") ||
                                            ((((int)to_handle_data[1] & 0xff) == 128 && ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0))) {
                                        ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 5); //receiving record data

                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", ((int) to_handle_data[0] & 0xff)); //Packet Counter
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_DATA_TYPE", ((int) to_handle_data[1] & 0xff)); //Record Data Type
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_DATA_BITS", ((int) to_handle_data[2] & 0xff)); //Bits Per Value
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_DATA_LEN", (int) (((int) to_handle_data[3] & 0xff) + ((int) to_handle_data[4] & 0xff) * Math.pow(2, 8) + ((int) to_handle_data[5] & 0xff) * Math.pow(2, 16))); //Record Data Length
                                        // For ED, bytes 6 and 7 are the G setting in tenths and a
                                        // threshold time.
                                        if (((int) to_handle_data[1] & 0xff) == 16) {
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_ED_G", ((int) to_handle_data[6] & 0xff)); //Sensor G
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_ED_T", ((int) to_handle_data[7] & 0xff)); //threshold time
                                        }
                                        else if (((int) to_handle_data[1] & 0xff) == 3 || ((int) to_handle_data[1] & 0xff) == 5) {
                                            // For waveform records, only the low byte of bytes 6-7
                                            // is used after the byte casts: its low nibble is the
                                            // gain and its high nibble the rate code. Example:
                                            // 0x42 gives gain 4.0 and 500 Hz.
                                            int dataHZ = ((int) to_handle_data[6] & 0xff) + ((int) to_handle_data[7] & 0xff) * (int) Math.pow(2, 8);
                                            //bit 0-3 : is gain
                                            byte gainByte = (byte)((byte) dataHZ & 0x0f);
                                            if (gainByte == 0x00)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 1.0F);
                                            else if (gainByte == 0x01)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 2.0F);
                                            else if (gainByte == 0x02)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 4.0F);
                                            else if (gainByte == 0x03)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 8.0F);
                                            else if (gainByte == 0x04)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 16.0F);
                                            else if (gainByte == 0x05)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 32.0F);
                                            else if (gainByte == 0x06)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 64.0F);
                                            else if (gainByte == 0x07)
                                                ((Bundle)readStates.get(macAddress)).putFloat("REC_INFO_GAIN", 128.0F);

                                            //bit 4-7: is sample rate;
                                            byte hzByte = (byte)(((byte) dataHZ & 0xf0) >> 4);
                                            if (hzByte == 0x00)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 20);
                                            else if (hzByte == 0x01)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 125);
                                            else if (hzByte == 0x02)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 250);
                                            else if (hzByte == 0x03)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 25);
                                            else if (hzByte == 0x04)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 500);
                                            else if (hzByte == 0x05)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 50);
                                            else if (hzByte == 0x06)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 100);
                                            else if (hzByte == 0x08)
                                                ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_HZ", 1000);
                                        }
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_INTERVAL", (int) ((to_handle_data[6] & 0xff) + (to_handle_data[7] & 0xff) * Math.pow(2, 8))); //Data Interval

                                        // ED (type 16) is skipped here because its start and stop
                                        // come from the reference timestamps in the branch below.
                                        if (((int) to_handle_data[1] & 0xff) != 16) {
                                            int recTimeStamp = (int) ((to_handle_data[8] & 0xff) + (to_handle_data[9] & 0xff) * Math.pow(2, 8) + (to_handle_data[10] & 0xff) * Math.pow(2, 16) + (to_handle_data[11] & 0xff) * Math.pow(2, 24));
                                            // A zero timestamp makes the record end at the phone
                                            // time saved when the sensor time was read. Example:
                                            // interval 1 s and length 600 give a start 600000 ms
                                            // before GMT_TIME.
                                            if (recTimeStamp == 0) { //no record time, count back from the phone time
                                                ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("GMT_TIME") - ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL") * ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_LEN") * 1000);
                                            } else {
                                                // Values past the second epoch constant are taken as
                                                // seconds since the first and converted to absolute
                                                // milliseconds. Smaller values count on the sensor
                                                // clock: start = GMT_TIME − (sensor time −
                                                // timestamp) × 1000. Sensor time 5000 and timestamp
                                                // 4000 give 1000000 ms before GMT_TIME.
                                                if (recTimeStamp + 946684800l > 1262304000l) //seconds since 2000/1/1, later than 2010/1/1
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_START_TIME", (recTimeStamp + 946684800l) * 1000l);  //946684800 = 2000/1/1 00:00:00  //1262304000 = 2010/1/1 00:00:00
                                                else //relative to the sensor clock
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("GMT_TIME") - (((Bundle)readStates.get(macAddress)).getLong("REC_INFO_SENSOR_TIME") - recTimeStamp) * 1000l);
                                            }
                                        }

                                        // A heart-rate record ends at start + interval × length
                                        // seconds. If a recovery read asked for a time after that
                                        // end, the pending records are broadcast at once.
                                        if (((int) to_handle_data[1] & 0xff) == 0 || ((int) to_handle_data[1] & 0xff) == 128) {
                                            ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_STOP_TIME", ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") + ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL") * ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_LEN") * 1000);
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2 && ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME") > ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_STOP_TIME")) {
                                                sendRecordBroadcast(macAddress);
                                            }
                                        } else if (((int) to_handle_data[1] & 0xff) == 16 || ((int) to_handle_data[1] & 0xff) == 64) {
                                            // ED and HRV headers carry start and end timestamps in
                                            // bytes 8-11 and 12-15. When both are zero, only the
                                            // REF keys are set to GMT_TIME, and
                                            // REC_INFO_START_TIME keeps whatever value it already
                                            // had.
                                            int recStartRefTimeStamp = (int) ((to_handle_data[8] & 0xff) + (to_handle_data[9] & 0xff) * Math.pow(2, 8) + (to_handle_data[10] & 0xff) * Math.pow(2, 16) + (to_handle_data[11] & 0xff) * Math.pow(2, 24));
                                            int recEndRefTimeStamp = (int) ((to_handle_data[12] & 0xff) + (to_handle_data[13] & 0xff) * Math.pow(2, 8) + (to_handle_data[14] & 0xff) * Math.pow(2, 16) + (to_handle_data[15] & 0xff) * Math.pow(2, 24));
                                            if (recStartRefTimeStamp == 0 && recEndRefTimeStamp == 0) {
                                                ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_REF_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("GMT_TIME"));
                                                ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_REF_STOP_TIME", ((Bundle)readStates.get(macAddress)).getLong("GMT_TIME"));
                                            } else {
                                                if (recStartRefTimeStamp + 946684800l > 1262304000l) { //seconds since 2000/1/1, later than 2010/1/1
                                                    //946684800 = 2000/1/1 00:00:00
                                                    //1262304000 = 2010/1/1 00:00:00
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_START_TIME", (recStartRefTimeStamp + 946684800l) * 1000l);
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_STOP_TIME", (recEndRefTimeStamp + 946684800l) * 1000l);
                                                } else { //relative to the sensor clock
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("GMT_TIME") - (((Bundle)readStates.get(macAddress)).getLong("REC_INFO_SENSOR_TIME") - recStartRefTimeStamp) * 1000l);
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_STOP_TIME", ((Bundle)readStates.get(macAddress)).getLong("GMT_TIME") - (((Bundle)readStates.get(macAddress)).getLong("REC_INFO_SENSOR_TIME") - recEndRefTimeStamp) * 1000l);
                                                }
                                            }
                                        } else if (((int) to_handle_data[1] & 0xff) == 17) {
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_STEP_SUM", (int) ((to_handle_data[12] & 0xff) + (to_handle_data[13] & 0xff) * Math.pow(2, 8) + (to_handle_data[14] & 0xff) * Math.pow(2, 16) + (to_handle_data[15] & 0xff) * Math.pow(2, 24)));
                                        }

                                        // Payload in a header starts after the header fields: byte
                                        // 16 for ED and step, byte 12 otherwise. It is appended to
                                        // any buffer already in the read state.
                                        int start;
                                        if (((int) to_handle_data[1] & 0xff) == 16 || ((int) to_handle_data[1] & 0xff) == 17) {
                                            start = 16;
                                        } else {
                                            start = 12;
                                        }
                                        ByteArrayOutputStream handledDataArrayStream = new ByteArrayOutputStream();
                                        try {
                                            if (((Bundle)readStates.get(macAddress)).containsKey("REC_INFO_DATA")) {
                                                handledDataArrayStream.write(((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA"));
                                            }
                                            handledDataArrayStream.write(to_handle_data, start, to_handle_data.length - start);
                                            ((Bundle)readStates.get(macAddress)).putByteArray("REC_INFO_DATA", handledDataArrayStream.toByteArray());
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_REC_STATUS") == 5) {
                                    //Filling 0 if packets lost
                                    ByteArrayOutputStream handledDataArrayStream = new ByteArrayOutputStream();
                                    // Continuation packets are only accepted while a header has
                                    // put the read into status 5; otherwise they are dropped after
                                    // the progress broadcast.
                                    try {
                                        handledDataArrayStream.write(((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA"));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Each skipped counter adds a 19-byte zero block, so offsets
                                    // stay aligned. Example: stored 3, received 6 adds two blocks,
                                    // one each for 4 and 5. A repeated counter is treated as a
                                    // full wrap, and about 255 blocks are inserted before it
                                    // matches.
                                    while (((Bundle)readStates.get(macAddress)).getInt("REC_INFO_PACKET_COUNTER") + 1 != ((int)to_handle_data[0] & 0xff)) {
                                        byte[] dataContent = new byte[19];
                                        try {
                                            handledDataArrayStream.write(dataContent);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        // The stored counter goes from 254 to −1, so the following
                                        // +1 comparison expects 0.
                                        if (((Bundle)readStates.get(macAddress)).getInt("REC_INFO_PACKET_COUNTER") < 254) {
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_PACKET_COUNTER") + 1);
                                        } else {
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", -1);
                                        }
                                    }
                                    // 255 is stored as −1 for the same wrap rule the fill loop
                                    // uses.
                                    if (((int)to_handle_data[0] & 0xff) != 255)
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", (int) to_handle_data[0] & 0xff);
                                    else {
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", -1);
                                    }
                                    // The counter byte is dropped and only the 19 data bytes are
                                    // appended.
                                    handledDataArrayStream.write(to_handle_data, 1, 19);

                                    //heart rate recovery: the data from the recovery time on is complete
                                    if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2 && ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0 && ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") < ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME") && ((Bundle)readStates.get(macAddress)).getInt("KEY_SENSOR_VERSION") == 2 && !((Bundle)readStates.get(macAddress)).getString("KEY_BLE_SSID").contains("ECG125")) {
                                        // Expected values are the seconds from the recovery time
                                        // to the record stop, plus one. With 8-bit values and a
                                        // stop 59000 ms after the recovery time, 60 received bytes
                                        // complete the data.
                                        long dataLength_ms = 1 + (((Bundle)readStates.get(macAddress)).getLong("REC_INFO_STOP_TIME") - ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME")) / 1000l;
                                        int receivedDataLength = handledDataArrayStream.toByteArray().length;
                                        if (dataLength_ms == ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_BITS") / 8 * receivedDataLength) {
                                            Bundle nowBundle = new Bundle();
                                            nowBundle.putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME"));
                                            int bytesCount = ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_BITS") / 8;
                                            // The data read below is the REC_INFO_DATA stored in
                                            // the read state, which does not yet include the
                                            // packet just appended to the local stream.
                                            int dataCount = bytesCount > 0 ? ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesCount : 0;
                                            int sampleCount = ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL");
                                            int[] recordValues = new int[sampleCount * dataCount];
                                            int numOfData = 0;
                                            for (int p = 0; p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length; p++) {
                                                for (int t = 0; t < bytesCount; t++) {
                                                    int singleData = 0;
                                                    for (int u = 0; u < ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL"); u++) {
                                                        byte[] dataBufferArray = ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA");
                                                        p += t;
                                                        if (p >= dataBufferArray.length || numOfData >= recordValues.length)
                                                            break;
                                                        // With 8-bit values, each stored byte is written
                                                        // REC_INFO_INTERVAL times. Interval 2 and bytes
                                                        // [70,72] give [70,70,72,72] before the reversal.
                                                        singleData = (int) ((dataBufferArray[p] & 0xff) * Math.pow(2, (t * 8))); //the same value for each second of the interval
                                                        recordValues[numOfData] = singleData;
                                                        numOfData++;
                                                    }
                                                }
                                            }
                                            // For requested type 128 the record is stored without
                                            // any REC_INFO_DATA array.
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") != 128) {
                                                nowBundle.putIntArray("REC_INFO_DATA", ArrayUtils.reverse(recordValues)); //switch forward data to backward
                                            }
                                            // The new record gets the next index, and
                                            // sendRecordBroadcast immediately serializes and
                                            // clears all records pending for the MAC.
                                            if (!pendingRecords.containsKey(macAddress))
                                                pendingRecords.put(macAddress, new HashMap());
                                            ((HashMap)pendingRecords.get(macAddress)).put(((HashMap)pendingRecords.get(macAddress)).size(), nowBundle);

                                            sendRecordBroadcast(macAddress);
                                        } else {
                                            ((Bundle)readStates.get(macAddress)).putByteArray("REC_INFO_DATA", handledDataArrayStream.toByteArray());
                                        }
                                    } else { //condition of others
                                        ((Bundle)readStates.get(macAddress)).putByteArray("REC_INFO_DATA", handledDataArrayStream.toByteArray());
                                    }
                                }
                            } else if (to_handle_data.length == 5) { //end of a record file
                                try {
                                    // Decoding with a charset name can throw
                                    // UnsupportedEncodingException, an IOException, which the
                                    // catch below handles.
                                    String str = new String(to_handle_data, "UTF-8");
                                    if (str.equals("*end#")) { //End of a record file is received

                                        Bundle nowBundle = new Bundle();
                                        //the record data is older than the requested hours
                                        boolean ignoreRecordData = false;

                                        //For heart rate recovery
                                        if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 2) {
                                            //record data is start before heart rate recovery time, start from the heart rate recovery time
                                            if (((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") < ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME")) {
                                                nowBundle.putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME"));
                                            } else { //record data is start after heart rate recovery time
                                                nowBundle.putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME"));
                                            }
                                        } else {
                                            // For read type 3, the first record sets a cutoff of
                                            // its start minus KEY_READ_HOUR hours. Later records
                                            // starting at or before it are flagged to be dropped.
                                            // Example: 24 hours puts the cutoff 86400000 ms before
                                            // the first start.
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_READ_TYPE") == 3) {
                                                if (!((Bundle)readStates.get(macAddress)).containsKey("REC_INFO_HOUR_STOP_TIME")) {
                                                    ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_HOUR_STOP_TIME", ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") - ((Bundle)readStates.get(macAddress)).getInt("KEY_READ_HOUR") * 3600000);
                                                } else {
                                                    ignoreRecordData = ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") <= ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_HOUR_STOP_TIME");
                                                }
                                            }

                                            nowBundle.putLong("REC_INFO_START_TIME", ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME"));
                                            // The stop time is copied only for HR and ED. HRV and
                                            // EEG stops are derived in sendRecordBroadcast, and
                                            // the waveform stop is computed below.
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0 ||
                                                    ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 128 ||
                                                    ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16)
                                                nowBundle.putLong("REC_INFO_STOP_TIME", ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_STOP_TIME"));
                                            nowBundle.putInt("REC_INFO_DATA_TYPE", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_TYPE"));

                                            // Waveform records store the sample rate in the
                                            // interval field.
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 3 || ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 5) {
                                                nowBundle.putInt("REC_INFO_INTERVAL", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_HZ")); //Sample Rate
                                            } else {
                                                nowBundle.putInt("REC_INFO_INTERVAL", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL"));
                                            }
                                            // Header fields specific to ED and step are moved into
                                            // the record and removed, so the next record does not
                                            // inherit them.
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16) {
                                                nowBundle.putInt("REC_INFO_ED_G", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_ED_G"));
                                                nowBundle.putInt("REC_INFO_ED_T", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_ED_T"));
                                                ((Bundle)readStates.get(macAddress)).remove("REC_INFO_ED_G");
                                                ((Bundle)readStates.get(macAddress)).remove("REC_INFO_ED_T");
                                            }
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 17) {
                                                nowBundle.putInt("REC_INFO_STEP_SUM", ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_STEP_SUM"));
                                                ((Bundle)readStates.get(macAddress)).remove("REC_INFO_STEP_SUM");
                                            }
                                        }

                                        // For HRV and EEG, the header's byte 2 is used directly as
                                        // the byte length of one entry; other types divide the bit
                                        // width by 8. Example: 16 bits give 2 bytes, and an HRV
                                        // header of 21 gives 21-byte entries.
                                        int bytesEachData = 0;
                                        if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 64 ||
                                                ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 65) {
                                            bytesEachData = ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_BITS");
                                        } else {
                                            bytesEachData = ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_BITS") / 8;
                                        }

                                        // The header's length field counts these header bytes as
                                        // well, so subtracting them gives the expected payload
                                        // size.
                                        int headerBytes = 11;
                                        if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16) {
                                            headerBytes = 15;
                                        }

                                        // Without a length, buffered bytes or a valid entry size,
                                        // no data is decoded. The record is still stored without
                                        // REC_INFO_DATA.
                                        if (((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_LEN") > 0 && ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length > 0 && bytesEachData > 0) {
                                            int nowExpected = ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_LEN") - headerBytes;
                                            // The buffer is cut to the expected size, which drops
                                            // zero padding from the last packet or from gap fills.
                                            // Math.max keeps a negative expectation at an empty
                                            // array. Example: length 611 keeps 600 of 608 received
                                            // bytes.
                                            byte[] dataBuffer = new byte[Math.max(0, Math.min(((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length, nowExpected))];
                                            System.arraycopy(((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA"), 0, dataBuffer, 0, dataBuffer.length);
                                            ((Bundle)readStates.get(macAddress)).putByteArray("REC_INFO_DATA", dataBuffer);

                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0 ||
                                                    ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 128) {
                                                // Each value is expanded into REC_INFO_INTERVAL
                                                // copies, one per second. With 2-byte values, the
                                                // inner loop reads p and p + 1 little-endian and the
                                                // outer p++ moves to the next pair: [0x48, 0x00]
                                                // gives 72.
                                                int dataCount = ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesEachData;
                                                int[] recordValues = new int[((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL") * dataCount];
                                                int numOfData = 0;
                                                for (int p = 0; p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length && numOfData < recordValues.length; p++) {
                                                    int singleData = 0;
                                                    for (int t = 0; t < bytesEachData; t++) {
                                                        byte[] dataBufferArray = ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA");
                                                        p += t;
                                                        if (p >= dataBufferArray.length)
                                                            break;
                                                        singleData = (int) (singleData + (dataBufferArray[p] & 0xff) * Math.pow(2, (t * 8)));
                                                    }
                                                    //one value for each second of the interval
                                                    for (int t = 0; t < ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_INTERVAL") && numOfData < recordValues.length; t++) {
                                                        recordValues[numOfData] = singleData;
                                                        numOfData++;
                                                    }
                                                }
                                                // For sensor version 2 without "ECG125" in the SSID,
                                                // the order is reversed for every type except 128,
                                                // as in the early recovery path.
                                                if (((Bundle)readStates.get(macAddress)).getInt("KEY_SENSOR_VERSION") == 2 && !((Bundle)readStates.get(macAddress)).getString("KEY_BLE_SSID").contains("ECG125") && ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") != 128) {
                                                    recordValues = ArrayUtils.reverse(recordValues); //switch forward data to backward
                                                }
                                                //delete the record data before the heart rate recovery time
                                                int[] recoveredValues;
                                                // Drops one value per second between the record
                                                // start and the recovery time. Example: a start 100
                                                // s earlier drops the first 100 values. If the drop
                                                // would use up the array, it is kept whole. getLong
                                                // returns 0 for a missing key, so a read without a
                                                // recovery time trims nothing.
                                                if (((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") < ((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME")) {
                                                    int deleteDataCount = (int) ((((Bundle)readStates.get(macAddress)).getLong("KEY_HR_RECOVERY_TIME") - ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME")) / 1000l);
                                                    if (deleteDataCount < recordValues.length) {
                                                        recoveredValues = new int[recordValues.length - deleteDataCount];
                                                        System.arraycopy(recordValues, deleteDataCount, recoveredValues, 0, recoveredValues.length);
                                                    } else {
                                                        recoveredValues = recordValues;
                                                    }
                                                } else {
                                                    recoveredValues = recordValues;
                                                }
                                                nowBundle.putIntArray("REC_INFO_DATA", recoveredValues);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 3 || ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 5) {
                                                //Calculate total waveform data
                                                float[] floatDataArray = new float[((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesEachData];
                                                int p = 0;
                                                int numOfData = 0;
                                                // The second test stops before a partial sample at
                                                // the end, so every stored float comes from a whole
                                                // sample.
                                                while (p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length && p + bytesEachData <= ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length) { //make sure each data is complete
                                                    float singleData = 0.0F;
                                                    for (int t = 0; t < bytesEachData; t++) {
                                                        byte[] dataBufferArray = ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA");
                                                        p += t;
                                                        if (p >= dataBufferArray.length)
                                                            break;
                                                        singleData = (float) ((dataBufferArray[p] & 0xff) * Math.pow(2, (t * 8)) + singleData);
                                                    }
                                                    float scaledData = 0.038146973F * (singleData >= Math.pow(2, ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_BITS") - 1)
                                                            ? (float) (singleData - Math.pow(2, ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_DATA_BITS")))
                                                            : singleData);
                                                    floatDataArray[numOfData] = 1.0F / ((Bundle)readStates.get(macAddress)).getFloat("REC_INFO_GAIN") * scaledData;
                                                    p++;
                                                    numOfData++;
                                                }
                                                // Stop = start + samples × 1000 / rate. Example: 500
                                                // samples at 250 Hz end 2000 ms after the start.
                                                nowBundle.putLong("REC_INFO_STOP_TIME", ((Bundle)readStates.get(macAddress)).getLong("REC_INFO_START_TIME") + floatDataArray.length * 1000L / ((Bundle)readStates.get(macAddress)).getInt("REC_INFO_HZ"));
                                                nowBundle.putFloatArray("REC_INFO_DATA", floatDataArray);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16 || ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 17) {
                                                // ED and step values are assembled little-endian
                                                // like the other int types, but are neither expanded
                                                // per second nor reversed.
                                                int[] recordValues = new int[((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesEachData];
                                                int p = 0;
                                                int numOfData = 0;
                                                while (p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length && numOfData < recordValues.length) {
                                                    int singleData = 0;
                                                    for (int t = 0; t < bytesEachData; t++) {
                                                        byte[] dataBufferArray = ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA");
                                                        p += t;
                                                        if (p >= dataBufferArray.length)
                                                            break;
                                                        singleData = (int) (singleData + (dataBufferArray[p] & 0xff) * Math.pow(2, (t * 8)));
                                                    }
                                                    recordValues[numOfData] = singleData;
                                                    p++;
                                                    numOfData++;
                                                }
                                                nowBundle.putIntArray("REC_INFO_DATA", recordValues);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 64) {
                                                //Calculate HRV data
                                                Bundle[] hrvDataArray = new Bundle[((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesEachData];
                                                int numOfData = 0;
                                                for (int p = 0; p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length; p += bytesEachData) {
                                                    if (p + Math.max(bytesEachData, 21) <= ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length) {
                                                        Bundle nowHRVBundle = new Bundle();
                                                        nowHRVBundle.putInt("KEY_HRV_DATA_MEAN_RRI",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 1]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowHRVBundle.putInt("KEY_HRV_DATA_MAX_RRI",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 2]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 3]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowHRVBundle.putInt("KEY_HRV_DATA_MIN_RRI",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 4]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 5]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowHRVBundle.putDouble("KEY_HRV_DATA_SDNN",
                                                                (double) ((double) (((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 6]) & 0xff) +
                                                                                ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 7]) & 0xff) *
                                                                                        (double) Math.pow(2, 8))) + ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 8]) & 0xff) *
                                                                                (double) Math.pow(2, 16)))) / 100.0))));
                                                        nowHRVBundle.putDouble("KEY_HRV_DATA_RMSSD",
                                                                (double) ((double) (((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 9]) & 0xff) +
                                                                                ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 10]) & 0xff) *
                                                                                        (double) Math.pow(2, 8))) + ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 11]) & 0xff) *
                                                                                (double) Math.pow(2, 16)))) / 100.0))));
                                                        nowHRVBundle.putInt("KEY_HRV_DATA_NN50",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 12]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 13]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowHRVBundle.putInt("KEY_HRV_DATA_PNN50",
                                                                ((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 14]) & 0xff));
                                                        nowHRVBundle.putDouble("KEY_HRV_DATA_LF",
                                                                (double) ((double) (((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 15]) & 0xff) +
                                                                                ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 16]) & 0xff) *
                                                                                        (double) Math.pow(2, 8))) + ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 17]) & 0xff) *
                                                                                (double) Math.pow(2, 16)))) / 100.0))));
                                                        nowHRVBundle.putDouble("KEY_HRV_DATA_HF",
                                                                (double) ((double) (((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 18]) & 0xff) +
                                                                                ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 19]) & 0xff) *
                                                                                        (double) Math.pow(2, 8))) + ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 20]) & 0xff) *
                                                                                (double) Math.pow(2, 16)))) / 100.0))));
                                                        hrvDataArray[numOfData] = nowHRVBundle;
                                                        numOfData++;
                                                    }
                                                }
                                                // Trimmed to the entries actually decoded, because
                                                // short trailing entries were skipped.
                                                nowBundle.putParcelableArray("REC_INFO_DATA", Arrays.copyOf(hrvDataArray, numOfData));
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 65) {
                                                //Calculate EEG data
                                                Bundle[] eegDataArray = new Bundle[((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesEachData];
                                                int numOfData = 0;
                                                for (int p = 0; p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length; p += bytesEachData) {
                                                    if (p + Math.max(bytesEachData, 18) <= ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length) {
                                                        Bundle nowEEGBundle = new Bundle();
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_DELTA_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 1]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_THETA_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 2]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 3]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_ALPHA_LOW_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 4]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 5]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_ALPHA_MID_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 6]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 7]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_ALPHA_HIGH_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 8]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 9]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_BETA_LOW_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 10]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 11]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_BETA_MID_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 12]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 13]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_BETA_HIGH_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 14]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 15]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        nowEEGBundle.putInt("KEY_EEG_DATA_GAMMA_POWER",
                                                                (int) ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 16]) & 0xff) +
                                                                        ((((int) (((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA")[p + 17]) & 0xff) *
                                                                                (int) Math.pow(2, 8))))));
                                                        eegDataArray[numOfData] = nowEEGBundle;
                                                        numOfData++;
                                                    }
                                                }
                                                nowBundle.putParcelableArray("REC_INFO_DATA", Arrays.copyOf(eegDataArray, numOfData));
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 81) {
                                                //Calculate Temp data
                                                int[] recordValues = new int[((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length / bytesEachData];
                                                int p = 0;
                                                int numOfData = 0;
                                                while (p < ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA").length && numOfData < recordValues.length) {
                                                    int singleData = 0;
                                                    for (int t = 0; t < bytesEachData; t++) {
                                                        byte[] dataBufferArray = ((Bundle)readStates.get(macAddress)).getByteArray("REC_INFO_DATA");
                                                        p += t;
                                                        if (p >= dataBufferArray.length)
                                                            break;
                                                        singleData = (int) (singleData + (dataBufferArray[p] & 0xff) * Math.pow(2, (t * 8)));
                                                    }
                                                    recordValues[numOfData] = singleData;
                                                    p++;
                                                    numOfData++;
                                                }
                                                ArrayUtils.reverse(recordValues);
                                                nowBundle.putIntArray("REC_INFO_DATA", recordValues);
                                            }

                                            // A record outside the hour window is built but not
                                            // stored, so it never reaches the broadcast JSON.
                                            if (!ignoreRecordData) { //a record older than the requested hours is left out
                                                if (!pendingRecords.containsKey(macAddress))
                                                    pendingRecords.put(macAddress, new HashMap());
                                                ((HashMap)pendingRecords.get(macAddress)).put(((HashMap)pendingRecords.get(macAddress)).size(), nowBundle);
                                            }
                                        }
                                        ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", 0);//reset these
                                        ((Bundle)readStates.get(macAddress)).putByteArray("REC_INFO_DATA", new byte[0]);//reset these
                                        ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 7);

                                        // Dropping a record outside the window ends reading of
                                        // this type, using the same mask-and-advance step as an
                                        // empty log. Here HR, EEG and temperature share one mask.
                                        if (ignoreRecordData) {
                                            ((Bundle)readStates.get(macAddress)).putInt("REC_INFO_PACKET_COUNTER", 0);//reset these
                                            ((Bundle)readStates.get(macAddress)).putByteArray("REC_INFO_DATA", new byte[0]);//reset these
                                            byte infoByte = ((Bundle)readStates.get(macAddress)).getByte("KEY_SENSOR_REC_INFO");
                                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 0 || //Heart Rate
                                                    ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 65 || //EEG
                                                    ((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 81) {  //Temp
                                                infoByte = (byte)(infoByte & 0x78);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 64) {  //HRV
                                                infoByte = (byte)(infoByte & 0x3c);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 3) {  //Normal Waveform
                                                //Do Nothing
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 5) {  //Activity Waveform
                                                infoByte = (byte)(infoByte & 0x6c);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 17) {  //Step
                                                infoByte = (byte)(infoByte & 0x5c);
                                            } else if (((Bundle)readStates.get(macAddress)).getInt("KEY_REC_TYPE") == 16) {  //ED
                                                infoByte = (byte)(infoByte & 0x74);
                                            }
                                            ((Bundle)readStates.get(macAddress)).putByte("KEY_SENSOR_REC_INFO", infoByte);
                                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 6);
                                            ((Bundle)readStates.get(macAddress)).remove("REC_INFO_DATA_NUMBER");
                                            ((Bundle)readStates.get(macAddress)).remove("REC_INFO_HOUR_STOP_TIME");
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The delete flow watches the same characteristic, zeroes its retry
                        // counter on every packet and moves KEY_DELETE_REC_STATUS forward,
                        // broadcasting each step under ACTION_DELETE_REC.
                        if (this.deleteStates.containsKey(macAddress)) {
                            ((Bundle)deleteStates.get(macAddress)).putInt("KEY_DELETE_REC_COUNTER", 0);
                            if (to_handle_data.length == 9) { //record information response
                                // Only info responses whose type byte is 15 count for deletion,
                                // and they use the same zero-sum checksum as reads. A positive
                                // count means records remain, and zero means the log is empty.
                                if (((int)to_handle_data[3] & 0xff) == 15) { //byte[3]: data type
                                    byte sum = 0x00;
                                    for (byte b : to_handle_data) {
                                        sum += b;
                                    }
                                    if (sum == 0x00) {
                                        if ((int) ((to_handle_data[1] & 0xff) + (to_handle_data[2] & 0xff) * Math.pow(2, 8)) > 0) {
                                            ((Bundle)deleteStates.get(macAddress)).putInt("KEY_DELETE_REC_STATUS", 3);

                                            Intent recIntent = new Intent();
                                            recIntent.setAction("ACTION_DELETE_REC");
                                            recIntent.putExtra("KEY_DELETE_REC_STATUS", 4);
                                            recIntent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(recIntent);
                                        } else { //the record log is empty: the delete is done
                                            ((Bundle)deleteStates.get(macAddress)).putInt("KEY_DELETE_REC_STATUS", 6);

                                            Intent recIntent = new Intent();
                                            recIntent.setAction("ACTION_DELETE_REC");
                                            recIntent.putExtra("KEY_DELETE_REC_STATUS", 7);
                                            recIntent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(recIntent);
                                        }
                                    }
                                }
                            } else if (to_handle_data.length == 20) {
                                ((Bundle)deleteStates.get(macAddress)).putInt("KEY_DELETE_REC_STATUS", 4);
                                Intent recIntent = new Intent();
                                recIntent.setAction("ACTION_DELETE_REC");
                                recIntent.putExtra("KEY_DELETE_REC_STATUS", 5);
                                recIntent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(recIntent);
                            } else if (to_handle_data.length == 5) { //end of a record file
                                try {
                                    String str = new String(to_handle_data, "UTF-8");
                                    if (str.equals("*end#")) { //End of a record file is received
                                        ((Bundle)deleteStates.get(macAddress)).putInt("KEY_DELETE_REC_STATUS", 5);

                                        Intent recIntent = new Intent();
                                        recIntent.setAction("ACTION_DELETE_REC");
                                        recIntent.putExtra("KEY_DELETE_REC_STATUS", 6);
                                        recIntent.putExtra("KEY_BLE_MACADDRESS", macAddress);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(recIntent);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    // The phone time is paired with the sensor's 32-bit little-endian seconds
                    // counter. Both later convert timestamps relative to the sensor clock into
                    // absolute times. Sensor version 2 moves the read to status 2, other versions
                    // to 3.
                    case "197a5aa0-13ce-11e5-a56d-0002a5d5c51b": { //get sensor time
                        if (this.readStates.containsKey(macAddress)){
                            ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_COUNTER", 0);
                            ((Bundle)readStates.get(macAddress)).putLong("GMT_TIME", Calendar.getInstance().getTimeInMillis());
                            ((Bundle)readStates.get(macAddress)).putLong("REC_INFO_SENSOR_TIME", (long) (((int) to_handle_data[0] & 0xff) +
                                    ((int) to_handle_data[1] & 0xff) * Math.pow(2, 8) +
                                    ((int) to_handle_data[2] & 0xff) * Math.pow(2, 16) +
                                    ((int) to_handle_data[3] & 0xff) * Math.pow(2, 24)));
                            if (((Bundle)readStates.get(macAddress)).getInt("KEY_SENSOR_VERSION") == 2) {
                                ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 2);
                            } else {
                                ((Bundle)readStates.get(macAddress)).putInt("KEY_READ_REC_STATUS", 3);
                            }
                        }
                        break;
                    }
                    case "00002a29-0000-1000-8000-00805f9b34fb": //Manufacturer name
                        // The standard device information strings are decoded as UTF-8 and saved.
                        // If deviceInfos has no entry for the MAC, the NullPointerException is
                        // caught before needNotify is set, so nothing is broadcast.
                        try {
                            intent.setAction("ACTION_DEVICE_INFORMATION");
                            intent.putExtra("KEY_MANUFACTURER_NAME", new String(to_handle_data, "UTF-8"));
                            ((Bundle)deviceInfos.get(macAddress)).putString("KEY_MANUFACTURER_NAME", new String(to_handle_data, "UTF-8")); //save data
                            needNotify = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "00002a24-0000-1000-8000-00805f9b34fb": //Model number
                        try {
                            intent.setAction("ACTION_DEVICE_INFORMATION");
                            intent.putExtra("KEY_MODEL_NUMBER", new String(to_handle_data, "UTF-8"));
                            ((Bundle)deviceInfos.get(macAddress)).putString("KEY_MODEL_NUMBER", new String(to_handle_data, "UTF-8")); //save data
                            needNotify = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "00002a25-0000-1000-8000-00805f9b34fb": //Serial number
                        try {
                            intent.setAction("ACTION_DEVICE_INFORMATION");
                            intent.putExtra("KEY_SERIAL_NUMBER", new String(to_handle_data, "UTF-8"));
                            ((Bundle)deviceInfos.get(macAddress)).putString("KEY_SERIAL_NUMBER", new String(to_handle_data, "UTF-8")); //save data
                            needNotify = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "00002a27-0000-1000-8000-00805f9b34fb": //Hardware revision
                        try {
                            intent.setAction("ACTION_DEVICE_INFORMATION");
                            intent.putExtra("KEY_HARDWARE_REVISION", new String(to_handle_data, "UTF-8"));
                            ((Bundle)deviceInfos.get(macAddress)).putString("KEY_HARDWARE_REVISION", new String(to_handle_data, "UTF-8")); //save data
                            needNotify = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "00002a26-0000-1000-8000-00805f9b34fb": //Firmware revision
                        try {
                            intent.setAction("ACTION_DEVICE_INFORMATION");
                            intent.putExtra("KEY_FIRMWARE_REVISION", new String(to_handle_data, "UTF-8"));
                            ((Bundle)deviceInfos.get(macAddress)).putString("KEY_FIRMWARE_REVISION", new String(to_handle_data, "UTF-8")); //save data
                            needNotify = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "197a3aa1-13ce-11e5-a56d-0002a5d5c51b": //get PPG parameter I and N
                        try {
                            String str = new String(to_handle_data, "UTF-8");
                            // Expects the form "*I=<int>,N=<int>#", for example "*I=12,N=3#",
                            // which gives I 12 and N 3.0. Text that fails to parse is caught and
                            // nothing is broadcast.
                            if (str.contains("*I=") && str.contains(",N=") && str.contains("#")) {
                                // I
                                int pd_I = Integer.valueOf(str.substring(str.indexOf("*I=") + 3, str.indexOf(",N=", str.indexOf("*I=") + 3)));
                                // N
                                float pd_N = (float)Integer.valueOf(str.substring(str.indexOf(",N=") + 3, str.indexOf("#", str.indexOf(",N=") + 3)));
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_PPG_PARAMETER_I", pd_I); //save PPG
                                ((Bundle)deviceInfos.get(macAddress)).putFloat("KEY_PPG_PARAMETER_N", pd_N); //save PPG
                                intent.setAction("ACTION_PPG_PARAMETER_SETUP");
                                intent.putExtra("KEY_PPG_PARAMETER_I", pd_I);
                                intent.putExtra("KEY_PPG_PARAMETER_N", pd_N);
                                needNotify = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "197a3aa2-13ce-11e5-a56d-0002a5d5c51b": //get PPG parameter T
                        try {
                            String str = new String(to_handle_data, "UTF-8");
                            // The split is counted over the whole string, so exactly four
                            // comma-separated parts are required, as in "*T=1,2,3,4#".
                            if (str.contains("*T=") && str.contains("#") && str.split(",").length == 4) {
                                String subStr = str.substring(str.indexOf("*T=") + 3, str.indexOf("#", str.indexOf("*T=") + 3));
                                String[] splitValueArray = subStr.split(",");
                                // T
                                int pd_T1 = Integer.valueOf(splitValueArray[0]);
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_PPG_PARAMETER_T1", pd_T1); //save PPG
                                int pd_T2 = Integer.valueOf(splitValueArray[1]);
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_PPG_PARAMETER_T2", pd_T2); //save PPG
                                int pd_T3 = Integer.valueOf(splitValueArray[2]);
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_PPG_PARAMETER_T3", pd_T3); //save PPG
                                int pd_T4 = Integer.valueOf(splitValueArray[3]);
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_PPG_PARAMETER_T4", pd_T4);
                                intent.setAction("ACTION_PPG_PARAMETER_SETUP");
                                intent.putExtra("KEY_PPG_PARAMETER_T1", pd_T1);
                                intent.putExtra("KEY_PPG_PARAMETER_T2", pd_T2);
                                intent.putExtra("KEY_PPG_PARAMETER_T3", pd_T3);
                                intent.putExtra("KEY_PPG_PARAMETER_T4", pd_T4);
                                needNotify = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "197a3ab0-13ce-11e5-a56d-0002a5d5c51b": //get PPG parameter pd
                        try {
                            String str = new String(to_handle_data, "UTF-8");
                            // The four values before the first "#" are parsed as floats, as in
                            // "1.5,2,3,4#". The comma count is taken over the whole string, so
                            // commas after "#" change it.
                            if (str.contains("#") && str.split(",").length == 4) {
                                String subStr = str.substring(0, str.indexOf("#"));
                                String[] splitValueArray = subStr.split(",");
                                // pd
                                float pd_pd1 = Float.valueOf(splitValueArray[0]);
                                ((Bundle)deviceInfos.get(macAddress)).putFloat("KEY_PPG_PARAMETER_PD1", pd_pd1); //save PPG
                                float pd_pd2 = Float.valueOf(splitValueArray[1]);
                                ((Bundle)deviceInfos.get(macAddress)).putFloat("KEY_PPG_PARAMETER_PD2", pd_pd2); //save PPG
                                float pd_pd3 = Float.valueOf(splitValueArray[2]);
                                ((Bundle)deviceInfos.get(macAddress)).putFloat("KEY_PPG_PARAMETER_PD3", pd_pd3); //save PPG
                                float pd_pd4 = Float.valueOf(splitValueArray[3]);
                                ((Bundle)deviceInfos.get(macAddress)).putFloat("KEY_PPG_PARAMETER_PD4", pd_pd4);
                                intent.setAction("ACTION_PPG_PARAMETER_SETUP");
                                intent.putExtra("KEY_PPG_PARAMETER_PD1", pd_pd1);
                                intent.putExtra("KEY_PPG_PARAMETER_PD2", pd_pd2);
                                intent.putExtra("KEY_PPG_PARAMETER_PD3", pd_pd3);
                                intent.putExtra("KEY_PPG_PARAMETER_PD4", pd_pd4);
                                needNotify = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "197a5aa2-13ce-11e5-a56d-0002a5d5c51b": { //get Exercise parameter
                        boolean needSet = true;
                        try {
                            String str = new String(to_handle_data, "UTF-8");
                            // Accepts "*ED_G=<int>#*ED_T=<int>#", with G in tenths, or
                            // "*HRV_T=<int>#". Example: "*ED_G=25#*ED_T=30#" gives G 2.5 and T 30,
                            // read between the first and second "#".
                            if (str.contains("*ED_G=") && str.contains("#*ED_T=")) {
                                float exercise_G = (float)Integer.valueOf(str.substring(str.indexOf("*ED_G=") + 6, str.indexOf("#"))) / (float)10.0;
                                int exercise_T = Integer.valueOf(str.substring(str.indexOf("#*ED_T=") + 7, str.indexOf("#", str.indexOf("#") + 1)));
                                intent.putExtra("KEY_EXERCISE_PARAMETER_G", exercise_G);
                                intent.putExtra("KEY_EXERCISE_PARAMETER_T", exercise_T);
                                ((Bundle)deviceInfos.get(macAddress)).putFloat("KEY_EXERCISE_PARAMETER_G", exercise_G); //save Exercise setting
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_EXERCISE_PARAMETER_T", exercise_T); //save Exercise setting
                            } else if (str.contains("*HRV_T=")) {
                                int exercise_HRV_T = Integer.valueOf(str.substring(str.indexOf("*HRV_T=") + 7, str.indexOf("#")));
                                intent.putExtra("KEY_EXERCISE_PARAMETER_HRV_TIME", exercise_HRV_T);
                                ((Bundle)deviceInfos.get(macAddress)).putInt("KEY_EXERCISE_PARAMETER_HRV_TIME", exercise_HRV_T); //save Exercise setting
                            } else {
                                // Text in neither form leaves the action unset, and nothing is
                                // broadcast.
                                needSet = false;
                            }
                            if (needSet) {
                                intent.setAction("ACTION_EXERCISE_PARAMETER_SETUP");
                                needNotify = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Characteristics not listed here are ignored, and their prepared intent is
                    // discarded.
                    default:
                        break;
                }

                if (needNotify)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent); //send broadcast
            }
            try {
                // The sleep keeps the loop from spinning while the queue is empty. An interrupt is
                // only logged; the loop continues until stop clears the flag.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
