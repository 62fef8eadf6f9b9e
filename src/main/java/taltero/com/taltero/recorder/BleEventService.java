/*
 * Receives Bluetooth events as Intents, keeps per-device state in Bundles, and feeds the
 * heart-rate recorder, the waveform and heart-rate charts, and the device dialogs. Other code
 * calls enqueueEvent, and the run loop takes at most one Intent per pass. Each Intent updates one
 * of three address-keyed maps by its action string: scan results, recorder devices, or connected
 * BLE devices. Each pass of the loop also advances per-device counters that reset stale readings
 * after a disconnect and step an RSSI level up or down once a second. The add/remove methods keep
 * each address list, its map, the spinner entries and the chart series in step, while
 * startCeegSession prepares the settings Bundle that later advertising messages write into.
 */
package taltero.com.taltero.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import taltero.com.taltero.AppController;
import taltero.com.taltero.Draw.DrawHR;
import taltero.com.taltero.Draw.DrawWaveform;
import taltero.com.taltero.MainActivity;
import taltero.com.taltero.dialog.AdvHrDialog;
import taltero.com.taltero.dialog.BleDeviceDialog;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a polling loop on whatever thread executes run, and owns a separate single-thread
 * executor for the recorder. State is shared with UI callers through the getters, which hand out
 * the live lists and maps rather than snapshots. Only the BLE device map is locked, through
 * synchronized blocks on the map itself.
 */
public class BleEventService implements Runnable {
    private Context context;
    private ExecutorService executor;
    private boolean running = true;
    /**
     * Created and started in the constructor, then read by run to append heart-rate and waveform
     * Bundles and to patch advertising records when recovery data arrives.
     */
    private HrRecorder recordingEngine;
    private DrawHR hrDraw;
    private ArrayAdapter<CharSequence> spinnerAdapter;
    private DrawWaveform waveformDraw;
    /**
     * These five strings are the progress texts stored under KEY_READ_REC_STATUS_TV_STR and
     * KEY_DELETE_REC_STATUS_STR. The read and delete status branches in run pick them by status
     * code.
     */
    private String statusConnecting = "Connecting";
    private String statusConnected = "Connected";
    private String statusReady = "Ready";
    private String statusRead = "Read";
    private String statusDelete = "Delete";
    /**
     * Address of the device passed to startCeegSession, and empty before that. An advertising
     * message from this address is handled even when the address is not in the recorder map, and
     * only this address writes the concentration and left/right fields of ceegSettings.
     */
    private String engineAddress = "";
    /**
     * Stays null until startCeegSession runs. The advertising branch in run reads and writes it
     * only for engineAddress, so startCeegSession must be called before that device's delta or
     * theta values can be applied.
     */
    private Bundle ceegSettings;

    //the queue for bluetooth events
    private Queue<Intent> intentQueue = new LinkedBlockingDeque<>();

    /**
     * The scan list keeps the order in which addresses were first seen, and the map holds the
     * latest extras for each. The list is appended on the UI thread and the map is written on the
     * loop thread, so for a short time the map can hold an address the list does not yet show.
     */
    private ArrayList<String> scannedAddresses = new ArrayList<>();  //scanned device addresses
    private HashMap<String, Bundle> scanResults = new HashMap<>();  //scanned device results
    /**
     * Kept in step by addRecorderDevice and removeRecorderDevice: the list gives display order and
     * the map holds the SSID, advertising values and read/delete status for each address.
     */
    private ArrayList<String> recorderAddresses = new ArrayList<>();  //HR recorder list addresses
    private HashMap<String, Bundle> recorderDevices = new HashMap<>();  //HR recorder list devices and results
    /**
     * Kept in step with spinnerAdapter and the heart-rate chart series by addBleDevice and
     * removeBleDevice. The map is locked while run walks its keys. Those two methods also lock it
     * while putting or removing an entry, but not while reading it.
     */
    private ArrayList<String> bleDeviceAddresses = new ArrayList<>();  //ble device list addresses
    private HashMap<String, Bundle> bleDevices = new HashMap<>();  //ble device list results

    private int pendingMode = 1;

    private long lastUpdateTime = 0;
    private LineChartData hrLineData = new LineChartData();
    private List pendingItems = new ArrayList<>();
    /**
     * Cleared, and waveformIndex reset to 0, whenever setSelectedAddress picks a different device.
     */
    private Line waveformBuffer = new Line();
    private int waveformIndex = 0;
    /**
     * Empty until the first addBleDevice call fills it. It decides which device's waveform is
     * drawn and recorded, which disconnect clears the drawing, and which device can mark waveform
     * reception ready.
     */
    private String selectedAddress = "";

    /**
     * Builds the recorder, the two chart helpers and the spinner adapter. The recorder starts
     * running at once on its own executor thread, so it is already live before run is started
     * anywhere.
     */
    public BleEventService(Context context){
        this.context = context;
        // The pool has a single thread and only the recorder is handed to it, so the recorder gets
        // a dedicated thread separate from the one that runs this loop.
        executor= Executors.newFixedThreadPool(1);
        recordingEngine= new HrRecorder(context);
        executor.execute(recordingEngine);
        hrDraw = new DrawHR(context);
        // Entries are plain text in the form ssid, newline, address, as addBleDevice builds them.
        // The same item layout serves for both the closed and the drop-down view.
        spinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.tv);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        waveformDraw = new DrawWaveform(context);
    }

    /**
     * Loops until running becomes false. Each pass first updates every BLE device's counters under
     * the map lock, then handles at most one queued Intent, then sleeps 10 ms. Any exception
     * thrown while handling an Intent is printed and the loop moves on, so one malformed event
     * only loses that event.
     */
    @Override
    public void run(){
        while (running){
            try{
                // The lock is held across the whole key walk, so addBleDevice and removeBleDevice
                // wait instead of changing the key set while it is iterated.
                if (bleDevices.size() > 0) synchronized (bleDevices){
                    Set<String> bles = bleDevices.keySet();
                    for (String address : bles){
                        // Bundle.getBoolean returns false for a missing key, so a device added but
                        // never reported connected is treated as disconnected and starts counting
                        // toward the reset.
                        if (!bleDevices.get(address).getBoolean("KEY_BLE_CONN_STATUS")){     //disconnected
                            if (bleDevices.get(address).containsKey("KEY_BLE_CHECK_DISCONNECTED_COUNTER")){
                                // One increment per loop pass with a 10 ms sleep, so reaching 1000
                                // takes about 1000 × 10 ms = 10 s, plus the time spent on each
                                // pass handling its event.
                                if (bleDevices.get(address).getInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER") < 1000){     //wait 10s
                                    bleDevices.get(address).putInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER", bleDevices.get(address).getInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER")+1);
                                }else{
                                    // Once the counter reaches 1000 it stops growing, and these
                                    // three zero writes repeat on every pass until a connect event
                                    // removes the counter.
                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 0);        //rssi level reset
                                    bleDevices.get(address).putInt("KEY_HR", 0);                    //HR value reset
                                    bleDevices.get(address).putInt("KEY_BATTERY_LEVEL", 0);     //battery reset
                                }
                            }else{
                                // First pass after a disconnect: the counter starts at 1, so later
                                // passes count up toward the 1000-pass limit.
                                bleDevices.get(address).putInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER", 1);
                            }
                        }else{      //connected
                            // Connected devices use a separate counter, created at 1 on the first
                            // connected pass and checked once it exists.
                            if (!bleDevices.get(address).containsKey("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER")){
                                bleDevices.get(address).putInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER", 1);
                            }else{
                                // At 100 passes of about 10 ms each, the level is re-evaluated
                                // roughly once a second and the counter restarts at 1.
                                if (bleDevices.get(address).getInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER") == 100){     //III: calculate rssi level every second
                                    bleDevices.get(address).putInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER", 1);
                                    //IV: check rssi level
                                    if (bleDevices.get(address).containsKey("KEY_BLE_RSSI_LEVEL") && bleDevices.get(address).containsKey("KEY_BLE_RSSI")){
                                        // Steps the 0 to 5 level by at most one per second, with
                                        // different thresholds for going up and coming down.
                                        // Example: at level 3 a reading of -75 dBm stays 3,
                                        // because it is neither below -90 nor above -70. At -65 it
                                        // rises to 4, and to drop back from 4 it must fall below
                                        // -80.
                                        switch ((bleDevices.get(address).getInt("KEY_BLE_RSSI_LEVEL"))){
                                            case 0:
                                                // From level 0 the only move is up, once RSSI is
                                                // above -95.
                                                if (bleDevices.get(address).getInt("KEY_BLE_RSSI") > -95){
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 1);
                                                }
                                                break;
                                            case 1:
                                                // Level 1 drops only below -100 and climbs above
                                                // -90, so readings from -100 to -90 hold it at 1.
                                                if (bleDevices.get(address).getInt("KEY_BLE_RSSI") < -100){
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 0);
                                                }else {
                                                    if (bleDevices.get(address).getInt("KEY_BLE_RSSI") > -90){
                                                        bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 2);
                                                    }
                                                }
                                                break;
                                            case 2:
                                                if (bleDevices.get(address).getInt("KEY_BLE_RSSI") < -95){
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 1);
                                                }else {
                                                    if (bleDevices.get(address).getInt("KEY_BLE_RSSI") > -80){
                                                        bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 3);
                                                    }
                                                }
                                                break;
                                            case 3:
                                                if (bleDevices.get(address).getInt("KEY_BLE_RSSI") < -90){
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 2);
                                                }else {
                                                    if (bleDevices.get(address).getInt("KEY_BLE_RSSI") > -70){
                                                        bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 4);
                                                    }
                                                }
                                                break;
                                            case 4:
                                                if (bleDevices.get(address).getInt("KEY_BLE_RSSI") < -80){
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 3);
                                                }else {
                                                    if (bleDevices.get(address).getInt("KEY_BLE_RSSI") > -60){
                                                        bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 5);
                                                    }
                                                }
                                                break;
                                            case 5:
                                                if (bleDevices.get(address).getInt("KEY_BLE_RSSI") < -70){
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 4);
                                                }else {
                                                    // Level 5 is the top of the scale: anything at or
                                                    // above -70 rewrites 5, and the level never rises
                                                    // past 5.
                                                    bleDevices.get(address).putInt("KEY_BLE_RSSI_LEVEL", 5);
                                                }
                                                break;
                                            // Levels outside 0 to 5 are left as they are, since no
                                            // case matches them.
                                            default:
                                                break;
                                        }
                                    }
                                }else{
                                    // Counts passes between checks. The RSSI level is only
                                    // re-evaluated when this reaches exactly 100.
                                    bleDevices.get(address).putInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER", bleDevices.get(address).getInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER")+1);
                                }
                            }
                        }
                    }
                }

                // Only one Intent is taken per pass, so with the 10 ms sleep the queue drains at
                // roughly 100 events a second at most.
                if (intentQueue.size() > 0){
                    final Intent intent = intentQueue.poll();
                    // This continue skips the sleep at the bottom of the loop, so a null Intent or
                    // a missing action leads straight into the next pass.
                    if (intent == null || intent.getAction() == null) continue;
                    // Scan results go into the scan map and list, and refresh any matching
                    // recorder device entry.
                    if (intent.getAction().equals("taltero.bluetooth.ACTION_SCAN_BLE")){
                        //I: add device
                        if (!scanResults.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            // The list append is posted to the UI thread, but scanResults is
                            // written on this thread right after. A second scan of the same
                            // address therefore finds it in the map, and each address is appended
                            // once until loadDevices clears both.
                            MainActivity.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    scannedAddresses.add(intent.getStringExtra("KEY_BLE_MACADDRESS"));
                                    // Lets an open device dialog redraw its list after the new
                                    // address is appended.
                                    if (BleDeviceDialog.getCurrent() != null){
                                        BleDeviceDialog.getCurrent().refreshDeviceList();
                                    }
                                }
                            });
                        }
                        //II: update device
                        scanResults.put(intent.getStringExtra("KEY_BLE_MACADDRESS"), intent.getExtras());

                        //III: update Recorder device
                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            // A scan of a known recorder refreshes its SSID, address and RSSI.
                            // RSSI falls back to 0 when the extra is missing.
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            recorderDevices.get(address).putString("KEY_BLE_SSID", intent.getStringExtra("KEY_BLE_SSID"));
                            recorderDevices.get(address).putString("KEY_BLE_MACADDRESS", intent.getStringExtra("KEY_BLE_MACADDRESS"));
                            recorderDevices.get(address).putInt("KEY_BLE_RSSI", intent.getIntExtra("KEY_BLE_RSSI", 0));
                            // The log status is copied only when the scan carries it, so a scan
                            // without it keeps the previously stored value.
                            if (intent.getExtras().containsKey("KEY_BLE_RECORD_LOG_STATUS")) recorderDevices.get(address).putBoolean("KEY_BLE_RECORD_LOG_STATUS", intent.getBooleanExtra("KEY_BLE_RECORD_LOG_STATUS", false));        //update advertising record status
                        }

                    }else if (intent.getAction().equals("taltero.bluetooth.ACTION_ADV_MSG")){
                        //III: update Recorder device
                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")) || engineAddress.equals(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            // Handles advertised readings from a known recorder, or from the
                            // device started by startCeegSession.
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            if (intent.getExtras().containsKey("KEY_BLE_RECORD_LOG_STATUS")){   //update advertising record status
                                recorderDevices.get(address).putBoolean("KEY_BLE_RECORD_LOG_STATUS", intent.getBooleanExtra("KEY_BLE_RECORD_LOG_STATUS", false));
                            }

                            recorderDevices.get(address).putString("KEY_BLE_SSID", intent.getStringExtra("KEY_BLE_SSID"));
                            recorderDevices.get(address).putString("KEY_BLE_MACADDRESS", intent.getStringExtra("KEY_BLE_MACADDRESS"));
                            recorderDevices.get(address).putInt("KEY_BLE_RSSI", intent.getIntExtra("KEY_BLE_RSSI", 0));
                            // Each advertised reading is copied only when present. Missing ones
                            // keep their previous value in the recorder Bundle rather than being
                            // reset to 0.
                            if (intent.getExtras().containsKey("KEY_ADV_BATTERY")) recorderDevices.get(address).putInt("KEY_ADV_BATTERY", intent.getIntExtra("KEY_ADV_BATTERY", 0));   //advertising data
                            if (intent.getExtras().containsKey("KEY_ADV_SQ")) recorderDevices.get(address).putInt("KEY_ADV_SQ", intent.getIntExtra("KEY_ADV_SQ", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_HR")) recorderDevices.get(address).putInt("KEY_ADV_HR", intent.getIntExtra("KEY_ADV_HR", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_STEP")) recorderDevices.get(address).putInt("KEY_ADV_STEP", intent.getIntExtra("KEY_ADV_STEP", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_EXERCISE_TIME")) recorderDevices.get(address).putInt("KEY_ADV_EXERCISE_TIME", intent.getIntExtra("KEY_ADV_EXERCISE_TIME", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_SDNN")) recorderDevices.get(address).putDouble("KEY_ADV_SDNN", intent.getDoubleExtra("KEY_ADV_SDNN", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_RMSSD")) recorderDevices.get(address).putDouble("KEY_ADV_RMSSD", intent.getDoubleExtra("KEY_ADV_RMSSD", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_PNN50")) recorderDevices.get(address).putInt("KEY_ADV_PNN50", intent.getIntExtra("KEY_ADV_PNN50", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_NN50")) recorderDevices.get(address).putInt("KEY_ADV_NN50", intent.getIntExtra("KEY_ADV_NN50", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_LF")) recorderDevices.get(address).putDouble("KEY_ADV_LF", intent.getDoubleExtra("KEY_ADV_LF", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_HF")) recorderDevices.get(address).putDouble("KEY_ADV_HF", intent.getDoubleExtra("KEY_ADV_HF", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_SPO2")) recorderDevices.get(address).putInt("KEY_ADV_SPO2", intent.getIntExtra("KEY_ADV_SPO2", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_PTT")) recorderDevices.get(address).putInt("KEY_ADV_PTT", intent.getIntExtra("KEY_ADV_PTT", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_TEMPERATURE")) recorderDevices.get(address).putDouble("KEY_ADV_TEMPERATURE", intent.getDoubleExtra("KEY_ADV_TEMPERATURE", 0));
                            // For the device in engineAddress, the delta value also drives
                            // ceegSettings.
                            if (intent.getExtras().containsKey("KEY_ADV_DELTA")) {
                                recorderDevices.get(address).putInt("KEY_ADV_DELTA", intent.getIntExtra("KEY_ADV_DELTA", 0));
                                if (engineAddress.equals(address)){
                                    // The delta is stored as the concentration either way, and
                                    // only the status flag depends on the threshold. Example: with
                                    // a threshold of 50, a delta of 30 sets the status true, while
                                    // 50 or 70 sets it false.
                                    if (intent.getIntExtra("KEY_ADV_DELTA", 0) < ceegSettings.getInt("CEEG_ConcentrationThreshold")){
                                        ceegSettings.putInt("CEEG_Concentration", intent.getIntExtra("KEY_ADV_DELTA", 0));
                                        ceegSettings.putBoolean("CEEG_ENGINE_STATUS", true);
                                    }else{
                                        ceegSettings.putInt("CEEG_Concentration", intent.getIntExtra("KEY_ADV_DELTA", 0));
                                        ceegSettings.putBoolean("CEEG_ENGINE_STATUS", false);
                                    }
                                }
                            }
                            if (intent.getExtras().containsKey("KEY_ADV_THETA")) {
                                recorderDevices.get(address).putInt("KEY_ADV_THETA", intent.getIntExtra("KEY_ADV_THETA", 0));
                                if (engineAddress.equals(address)){
                                    // Only the exact values 1000000 and 2000000 change the
                                    // left/right flags, and they set opposite flags. Any other
                                    // theta value leaves both flags as they were.
                                    if (intent.getIntExtra("KEY_ADV_THETA", 0) == 1000000){
                                        ceegSettings.putBoolean("CEEG_LEFT_STATUS", true);
                                        ceegSettings.putBoolean("CEEG_RIGHT_STATUS", false);
                                    }else{
                                        if (intent.getIntExtra("KEY_ADV_THETA", 0) == 2000000){
                                            ceegSettings.putBoolean("CEEG_LEFT_STATUS", false);
                                            ceegSettings.putBoolean("CEEG_RIGHT_STATUS", true);
                                        }
                                    }
                                }
                            }
                            if (intent.getExtras().containsKey("KEY_ADV_ALPHA")) recorderDevices.get(address).putInt("KEY_ADV_ALPHA", intent.getIntExtra("KEY_ADV_ALPHA", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_BETA")) recorderDevices.get(address).putInt("KEY_ADV_BETA", intent.getIntExtra("KEY_ADV_BETA", 0));
                            if (intent.getExtras().containsKey("KEY_ADV_GAMMA")) recorderDevices.get(address).putInt("KEY_ADV_GAMMA", intent.getIntExtra("KEY_ADV_GAMMA", 0));
                        }

                    }else if (intent.getAction().equals("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG")){
                        //I: notify waveform reception ready
                        if (selectedAddress.contains(intent.getStringExtra("KEY_BLE_MACADDRESS")) && intent.getStringExtra("KEY_MSG").equals("KEY_MSG_WAVEFORM_RECEPTION_READY")){
                            // Marks the Bluetooth service's waveform as ready. The check uses
                            // contains on selectedAddress, not equals, and needs the message to be
                            // the waveform-ready one.
                            AppController.getInstance().getBluetoothService().setWaveformReady(true);
                        }
                    }else if (intent.getAction().equals("taltero.bluetooth.ACTION_BLE_CONNECTED")){
                        //I: set ble device connected status to true
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            // Connect events only update devices already added through
                            // addBleDevice. Addresses not in the map are ignored.
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_BLE_CONN_STATUS", true);
                            // Starting at 5 means the level falls one step a second toward the
                            // real signal. Example: at -85 dBm, 5 drops to 4 (below -70), then to
                            // 3 (below -80), then holds at 3 (not below -90).
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_BLE_RSSI_LEVEL", 5);   //set rssi level

                            if (bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).containsKey("KEY_BLE_CHECK_DISCONNECTED_COUNTER")){     //reset disconnected counter
                                // Removing the counter makes the next disconnect restart the 10 s
                                // wait from 1, and stops the repeated zero writes.
                                bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove("KEY_BLE_CHECK_DISCONNECTED_COUNTER");
                            }
                        }
                    }else if (intent.getAction().equals("taltero.bluetooth.ACTION_BLE_DISCONNECTED")){
                        //I: set ble device connected status to FALSE
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            // Only the connection flag changes here. The stored HR, battery and
                            // RSSI level stay until the run loop's counter reaches 1000.
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_BLE_CONN_STATUS", false);
                        }
                        //II: reset waveformDraw
                        if (selectedAddress.equals(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            // Only a disconnect of the selected device clears the waveform
                            // drawing.
                            waveformDraw.clearSamples();
                        }
                    }else if (intent.getAction().equals("ACTION_BLE_HEART_RATE_DATA")){
                        //I: update HR data
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            Bundle extras = intent.getExtras();
                            // The latest HR is kept for display, and the incoming extras are
                            // appended to the recorder as well.
                            if (extras.containsKey("KEY_HR")) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_HR", extras.getInt("KEY_HR"));

                            // Readings are recorded only while recording is on and the recorder
                            // has a record set for this address. Each reading is stamped with the
                            // wall-clock time at which this loop handled it.
                            if (recordingEngine.isRecording() && recordingEngine.getHrRecords().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                                extras.putLong("KEY_TIME", Calendar.getInstance().getTimeInMillis());
                                recordingEngine.getHrRecords().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).get(recordingEngine.keyHr).add(extras);
                            }
                        }
                    }else if (intent.getAction().equals("ACTION_BLE_BATTERY_LEVEL")){
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            Bundle extras = intent.getExtras();
                            // Battery level is stored only for known BLE devices, and only when
                            // the extra is present.
                            if (extras.containsKey("KEY_BATTERY_LEVEL")) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_BATTERY_LEVEL", extras.getInt("KEY_BATTERY_LEVEL"));
                        }
                    }else if (intent.getAction().equals("ACTION_BLE_RSSI")){
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            Bundle extras = intent.getExtras();
                            // RSSI arrives as a byte extra and is widened to an int. This is the
                            // value the per-second level check reads.
                            if (extras.containsKey("KEY_BLE_RSSI")) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_BLE_RSSI", extras.getByte("KEY_BLE_RSSI"));
                        }
                    }else if (intent.getAction().equals("ACTION_BLE_SIGNAL_QUALITY")){
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            Bundle extras = intent.getExtras();
                            // Signal quality is stored as is, and only when the extra is present.
                            if (extras.containsKey("KEY_SIGNAL_QUALITY")) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_SIGNAL_QUALITY", extras.getInt("KEY_SIGNAL_QUALITY"));
                        }
                    }else if (intent.getAction().equals("ACTION_BLE_WAVEFORM_DEFAULT_SETUP")){
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            Bundle extras = intent.getExtras();
                            // These four values are read without a presence check. A missing int
                            // extra becomes 0 and a missing string becomes null, as Bundle's
                            // getters return for absent keys.
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_WAVEFORM_DATA_RATE", extras.getInt("KEY_WAVEFORM_DATA_RATE"));
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_WAVEFORM_GAIN", extras.getInt("KEY_WAVEFORM_GAIN"));
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_WAVEFORM_NUMBER_OF_BITS", extras.getInt("KEY_WAVEFORM_NUMBER_OF_BITS"));
                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_WAVEFORM_MODE", extras.getString("KEY_WAVEFORM_MODE"));
                        }
                    }else if (intent.getAction().equals("ACTION_BLE_WAVEFORM_MEASUREMENT") ){       //draw waveform
                        // Only the selected device's waveform is drawn. It must also still be in
                        // the BLE map, so data for a device that has been removed is dropped.
                        if (selectedAddress.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")) && bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            Bundle extras = intent.getExtras();
                            float[] newSamples = extras.getFloatArray("KEY_WAVEFORM_DATA");
                            // One redraw request is posted to the UI thread per sample, so a
                            // packet of n samples queues n invalidate calls after adding n
                            // samples.
                            for (int i=0; i<newSamples.length; i++){
                                waveformDraw.addSample(newSamples[i]);
                                MainActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        waveformDraw.invalidate();
                                    }
                                });
                            }

                            // Waveform packets are recorded under the recorder's waveform key for
                            // this address, with the same gating and time stamp as HR readings.
                            if (recordingEngine.isRecording() && recordingEngine.getHrRecords().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){     //record waveform
                                extras.putLong("KEY_TIME", Calendar.getInstance().getTimeInMillis());
                                recordingEngine.getHrRecords().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).get(recordingEngine.keyWaveform).add(extras);
                            }
                        }
                    }
                    else if (intent.getAction().equals("ACTION_DEVICE_INFORMATION")){
                        // Device information strings are copied only when present, so an Intent
                        // carrying some of them leaves the others unchanged.
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            if (intent.getExtras().containsKey("KEY_MANUFACTURER_NAME")) bleDevices.get(address).putString("KEY_MANUFACTURER_NAME", intent.getStringExtra("KEY_MANUFACTURER_NAME"));
                            if (intent.getExtras().containsKey("KEY_MODEL_NUMBER")) bleDevices.get(address).putString("KEY_MODEL_NUMBER", intent.getStringExtra("KEY_MODEL_NUMBER"));
                            if (intent.getExtras().containsKey("KEY_SERIAL_NUMBER")) bleDevices.get(address).putString("KEY_SERIAL_NUMBER", intent.getStringExtra("KEY_SERIAL_NUMBER"));
                            if (intent.getExtras().containsKey("KEY_HARDWARE_REVISION")) bleDevices.get(address).putString("KEY_HARDWARE_REVISION", intent.getStringExtra("KEY_HARDWARE_REVISION"));
                            if (intent.getExtras().containsKey("KEY_FIRMWARE_REVISION")) bleDevices.get(address).putString("KEY_FIRMWARE_REVISION", intent.getStringExtra("KEY_FIRMWARE_REVISION"));
                        }
                    }
                    else if (intent.getAction().equals("ACTION_READ_REC")){
                        // The address may belong to either map. Every update below is applied to
                        // each map that holds it.
                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")) || bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){      //check known address
                            if (intent.getExtras().containsKey("KEY_READ_REC_STATUS")){
                                // Status codes: 1 means failure and 6 means done, 2 to 5 step the
                                // progress text, and any other code changes nothing here.
                                switch (intent.getIntExtra("KEY_READ_REC_STATUS", 0)){
                                    case 1:     //fail or done
                                    case 6:
                                        // Clearing the reading flag for both 1 and 6 ends the
                                        // in-progress state before the result is reported.
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", false);     //done reading
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", false);     //done reading

                                        // Failure shows a popup naming the device. The SSID is
                                        // empty if neither Bundle has one stored.
                                        if (intent.getIntExtra("KEY_READ_REC_STATUS", 0) == 1){      //fail
                                            String ssid = "";
                                            if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            // When both maps hold the address, the BLE device's
                                            // SSID wins because it is read second.
                                            if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            MainActivity.getInstance().showPopup(context.getResources().getDrawable(R.mipmap.fork_icon), ssid + " " + context.getString(R.string.ReadRecordFailed));
                                        }else{      //success
                                            String ssid = "";
                                            if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");

                                            // The success payload carries the SSID, the address
                                            // and the raw record data for the background task to
                                            // process.
                                            Bundle bundle = new Bundle();
                                            bundle.putString("KEY_BLE_SSID", ssid);
                                            bundle.putString("KEY_BLE_MACADDRESS", intent.getStringExtra("KEY_BLE_MACADDRESS"));
                                            bundle.putString("KEY_REC_DATA", intent.getStringExtra("KEY_REC_DATA"));

                                            // These two loops block this thread until the
                                            // background task exists and accepts the Bundle.
                                            // Meanwhile no queued event or device counter is
                                            // processed.
                                            while(AppController.getInstance().getBackgroundTask() == null){}      //wait for background task ready
                                            while(!AppController.getInstance().getBackgroundTask().enqueue(bundle)){}
                                        }
                                        break;
                                    case 2:     //connecting
                                        // Connecting is the only progress code that sets the
                                        // reading flag to true. Codes 3 to 5 only change the text.
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                                            recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", true);      //reading
                                            recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusConnecting);
                                        }

                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", true);      //reading
                                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusConnecting);
                                        }
                                        break;
                                    case 3:     //connected
                                        // Connected, ready and reading each replace the progress
                                        // text in whichever maps hold the address.
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusConnected);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusConnected);
                                        break;
                                    case 4:     //ready
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusReady);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusReady);
                                        break;
                                    case 5:     //reading
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusRead);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", statusRead);
                                        break;
                                }
                                // Runs after the switch, so a read type that is present replaces
                                // whatever progress text the status code just set.
                                if (intent.getExtras().containsKey("KEY_READ_REC_TYPE")){       //process text view string
                                    if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", intent.getStringExtra("KEY_READ_REC_TYPE"));
                                    if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", intent.getStringExtra("KEY_READ_REC_TYPE"));
                                }
                            }
                        }
                    }
                    else if (intent.getAction().equals("ACTION_DELETE_REC")){
                        // The extras of every delete event are printed to standard output before
                        // any checks.
                        System.out.println(intent.getExtras().toString());
                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")) || bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){      //check known address
                            if (intent.getExtras().containsKey("KEY_DELETE_REC_STATUS")){
                                // Delete codes differ from read codes: 1 is failure and 7 is done,
                                // while 6 here means deleting rather than done.
                                switch (intent.getIntExtra("KEY_DELETE_REC_STATUS", 0)){
                                    case 1:     //fail or done
                                    case 7:
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", false);     //done deleting
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", false);     //done deleting
                                        // Unlike a successful read, a successful delete only shows
                                        // a popup and sends nothing to the background task.
                                        if (intent.getIntExtra("KEY_DELETE_REC_STATUS", 0) == 1){
                                            String ssid = "";
                                            if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            MainActivity.getInstance().showPopup(context.getResources().getDrawable(R.mipmap.fork_icon), ssid + " " + context.getString(R.string.DeleteRecordFailed));
                                        }else{
                                            String ssid = "";
                                            if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) ssid = bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            MainActivity.getInstance().showPopup(context.getResources().getDrawable(R.mipmap.fork_icon), ssid + " " + context.getString(R.string.DeleteRecordSuccess));
                                        }
                                        break;
                                    case 2:     //connecting
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                                            recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", true);
                                            recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusConnecting);
                                        }
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", true);
                                            bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusConnecting);
                                        }
                                        break;
                                    case 3:     //connected
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusConnected);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusConnected);
                                        break;
                                    case 4:     //ready
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusReady);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusReady);
                                        break;
                                    case 5:     //reading
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusRead);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusRead);
                                        break;
                                    case 6:     //deleting
                                        if (recorderDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusDelete);
                                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) bleDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", statusDelete);
                                        break;
                                }
                            }
                        }
                    }
                    else if (intent.getAction().equals("ACTION_HEART_RATE_RECOVERY")){
                        // The extras are printed first. Recovered per-second HR values then
                        // overwrite the advertising record, and the open chart when it shows the
                        // same device.
                        System.out.println(intent.getExtras().toString());

                        //I: get action corresponding data
                        if (intent.getExtras().containsKey("KEY_BLE_MACADDRESS") && recordingEngine.getAdvRecords().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            if (intent.getExtras().containsKey("KEY_REC_DATA")){
                                // Malformed JSON throws here and is caught by the outer handler,
                                // so a bad payload drops the whole event and patches nothing.
                                JSONArray jsonArray = new JSONArray(intent.getStringExtra("KEY_REC_DATA"));
                                for (int j=0; j<jsonArray.length(); j++){
                                    JSONObject recJsonObject = jsonArray.getJSONObject(j);
                                    if (recJsonObject.has("KEY_REC_START_TIME")){
                                        // Records that started before the advertising recording
                                        // began are skipped whole, since their offsets would be
                                        // negative.
                                        if (recJsonObject.getLong("KEY_REC_START_TIME") >= recordingEngine.getAdvStartTime()){   //check if recovery to start time
                                            // Offset in whole seconds from the recording start,
                                            // truncated. Example: a start time of 6500 ms with a
                                            // recording start of 1000 ms gives 5500 / 1000 = 5, so
                                            // the first value goes to index 5.
                                            int recoverRecSecondPos = (int)((recJsonObject.getLong("KEY_REC_START_TIME") - recordingEngine.getAdvStartTime())/1000);
                                            // Values are applied in order, one per second slot,
                                            // starting at the computed offset.
                                            for (int i=0; i<recJsonObject.getJSONArray("KEY_REC_DATA").length(); i++){
                                                //recover data
                                                if (AdvHrDialog.getCurrent() != null && AdvHrDialog.getCurrent().getChartView().getHrValueMap().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                                                    // The open chart, when it holds this sensor, is patched
                                                    // at the same index before the index advances. If the
                                                    // chart list is shorter, only the recorder list is
                                                    // patched for that slot.
                                                    synchronized (AdvHrDialog.getCurrent().getChartView().getHrValueMap()){
                                                        if (recoverRecSecondPos < AdvHrDialog.getCurrent().getChartView().getHrValueMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).size()){
                                                            AdvHrDialog.getCurrent().getChartView().getHrValueMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove(recoverRecSecondPos);
                                                            AdvHrDialog.getCurrent().getChartView().getHrValueMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).add(recoverRecSecondPos, recJsonObject.getJSONArray("KEY_REC_DATA").getInt(i));
                                                        }
                                                    }
                                                }
                                                // Removing and re-adding at the same index replaces
                                                // that slot. Once the index reaches the recorder
                                                // list's size it stops advancing, so the remaining
                                                // values are not written to the recorder list.
                                                if (recoverRecSecondPos < recordingEngine.getAdvRecords().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).size()){
                                                    recordingEngine.getAdvRecords().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove(recoverRecSecondPos);
                                                    recordingEngine.getAdvRecords().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).add(recoverRecSecondPos, recJsonObject.getJSONArray("KEY_REC_DATA").getInt(i));
                                                    recoverRecSecondPos++;
                                                }
                                            }
                                            //II: reset lost timer
                                            if (recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).containsKey(recordingEngine.keyAdvLostHrTime)){
                                                // After a record is applied, the lost-HR marker is
                                                // removed from this device's recorder Bundle.
                                                recorderDevices.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove(recordingEngine.keyAdvLostHrTime);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (intent.getAction().equals("197a3aa1-13ce-11e5-a56d-0002a5d5c51b")){     //PPG parameter
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_I")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_I", intent.getIntExtra("KEY_PPG_PARAMETER_I", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_N")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_N", intent.getIntExtra("KEY_PPG_PARAMETER_N", 0));
                        }
                    }
                    else if (intent.getAction().equals("197a3aa2-13ce-11e5-a56d-0002a5d5c51b")){     //PPG parameter
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            // Copies T1 to T4, each only when present, for a known BLE device.
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_T1")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_T1", intent.getIntExtra("KEY_PPG_PARAMETER_T1", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_T2")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_T2", intent.getIntExtra("KEY_PPG_PARAMETER_T2", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_T3")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_T3", intent.getIntExtra("KEY_PPG_PARAMETER_T3", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_T4")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_T4", intent.getIntExtra("KEY_PPG_PARAMETER_T4", 0));
                        }
                    }
                    else if (intent.getAction().equals("197a3ab0-13ce-11e5-a56d-0002a5d5c51b")){     //PPG parameter
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            // Copies PD1 to PD4, each only when present, for a known BLE device.
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD1")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_PD1", intent.getIntExtra("KEY_PPG_PARAMETER_PD1", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD2")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_PD2", intent.getIntExtra("KEY_PPG_PARAMETER_PD2", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD3")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_PD3", intent.getIntExtra("KEY_PPG_PARAMETER_PD3", 0));
                            if (intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD4")) bleDevices.get(address).putInt("KEY_PPG_PARAMETER_PD4", intent.getIntExtra("KEY_PPG_PARAMETER_PD4", 0));
                        }
                    }
                    else if (intent.getAction().equals("ACTION_EXERCISE_PARAMETER_SETUP")){
                        if (bleDevices.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))){
                            String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                            // G is stored as a float, while T and the HRV time are stored as ints.
                            // Each is copied only when present.
                            if (intent.getExtras().containsKey("KEY_EXERCISE_PARAMETER_G")) bleDevices.get(address).putFloat("KEY_EXERCISE_PARAMETER_G", intent.getFloatExtra("KEY_EXERCISE_PARAMETER_G", 0f));
                            if (intent.getExtras().containsKey("KEY_EXERCISE_PARAMETER_T")) bleDevices.get(address).putInt("KEY_EXERCISE_PARAMETER_T", intent.getIntExtra("KEY_EXERCISE_PARAMETER_T", 0));
                            if (intent.getExtras().containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME")) bleDevices.get(address).putInt("KEY_EXERCISE_PARAMETER_HRV_TIME", intent.getIntExtra("KEY_EXERCISE_PARAMETER_HRV_TIME", 0));
                        }
                    }
                }

            }
            catch (Exception e){e.printStackTrace();}

            // This 10 ms sleep sets the pace of everything above: about 1 s per 100 passes for the
            // RSSI check and about 10 s for the disconnect reset.
            try{Thread.sleep(10);}
            catch(InterruptedException e){e.printStackTrace();}
        }
    }

    /**
     * Producers on any thread may call this. The deque is created without a capacity, so add does
     * not reject events, and they wait until the loop takes them one per pass.
     */
    public void enqueueEvent(Intent intent){
        this.intentQueue.add(intent);
    }

    /**
     * Returns the live list that the run loop appends to on the UI thread, so callers see
     * additions as they happen.
     */
    public ArrayList<String> getScannedAddresses(){
        return scannedAddresses;
    }
    public HashMap<String, Bundle> getScanResults(){
        return scanResults;
    }
    /**
     * Replaces the scan lists with already known devices and marks each one as connected. Type 5
     * takes the receiver's device list; any other value takes the service's connected devices.
     * Nothing is loaded when the service is absent or the chosen list is empty.
     */
    public void loadDevices(int type){     //load all devices
        // Clearing both first means earlier scan entries are dropped even when nothing gets loaded
        // afterwards.
        scannedAddresses.clear();
        scanResults.clear();

        // For type 5 the guard checks that the Bluetooth service exists and that the receiver has
        // device data, then copies the receiver's entries.
        if (type == 5){
            if (AppController.getInstance().getBluetoothService() != null && AppController.getInstance().getReceiver().getDeviceData().size() > 0){
                HashMap<String, Bundle> devices = AppController.getInstance().getReceiver().getDeviceData();
                Set<String> addresses = devices.keySet();
                for (String address : addresses){
                    scannedAddresses.add(address);
                    scanResults.put(address, devices.get(address));
                    // Each loaded Bundle is stored as returned by the source map and then flagged
                    // as connected.
                    scanResults.get(address).putBoolean("KEY_BLE_CONN_STATUS", true);
                }
            }
        }else {
            if (AppController.getInstance().getBluetoothService() != null && AppController.getInstance().getBluetoothService().getConnectedDevices().size() > 0){
                HashMap<String, Bundle> devices = AppController.getInstance().getBluetoothService().getConnectedDevices();
                Set<String> addresses = devices.keySet();
                for (String address : addresses){
                    scannedAddresses.add(address);
                    scanResults.put(address, devices.get(address));
                    scanResults.get(address).putBoolean("KEY_BLE_CONN_STATUS", true);
                }
            }
        }
    }

    public ArrayList<String> getBleDeviceAddresses(){
        return bleDeviceAddresses;
    }
    public HashMap<String, Bundle> getBleDevices(){
        return bleDevices;
    }
    /**
     * A duplicate address is ignored. A new one gets a Bundle holding only its SSID, a chart
     * series, a list entry and a spinner entry.
     */
    public void addBleDevice(final String ssid, String address){
        if (!bleDevices.containsKey(address)){
            Bundle bundle = new Bundle();
            bundle.putString("KEY_BLE_SSID", ssid);

            hrDraw.addSeries(address);
            bleDeviceAddresses.add(address);
            // Put under the same lock the run loop holds while it walks the keys.
            synchronized (bleDevices){
                bleDevices.put(address, bundle);
            }

            // The address is part of the text because removeBleDevice finds the spinner entry by
            // searching for the address in it.
            spinnerAdapter.add(ssid + "\n" + address);

            // The first device added becomes the selected one, and later additions leave the
            // selection alone.
            if (selectedAddress.equals("")) selectedAddress = address;      //init selected BLE address
        }
    }
    /**
     * Does nothing for an unknown address. Otherwise it removes the first matching list entry, the
     * first spinner entry containing the address, the map entry under lock, and the chart series.
     */
    public void removeBleDevice(final String address){
        if (bleDevices.containsKey(address)){

            for (int id=0; id<bleDeviceAddresses.size(); id++){
                if (bleDeviceAddresses.get(id).equals(address)){
                    bleDeviceAddresses.remove(id);
                    break;
                }
            }
            // Matching uses contains on the displayed text, so the first entry whose text includes
            // the address is the one removed.
            for (int id=0; id<spinnerAdapter.getCount(); id++){
                if (spinnerAdapter.getItem(id).toString().contains(address)){
                    spinnerAdapter.remove(spinnerAdapter.getItem(id));
                    break;
                }
            }

            synchronized (bleDevices){
                bleDevices.remove(address);
            }

            hrDraw.removeSeries(address);
        }
    }
    public DrawHR getHrDraw(){

        return hrDraw;
    }
    public DrawWaveform getWaveformDraw(){
        return waveformDraw;
    }
    public ArrayAdapter getSpinnerAdapter(){
        return spinnerAdapter;
    }
    /**
     * Switching devices empties the local waveform buffer and restarts its index at 0. The drawn
     * samples are left as they are.
     */
    public void setSelectedAddress(String address){
        selectedAddress = address;
        waveformBuffer.getValues().clear();
        waveformIndex = 0;
    }

    public ArrayList<String> getRecorderAddresses(){
        return recorderAddresses;
    }
    public HashMap<String, Bundle> getRecorderDevices(){
        return  recorderDevices;
    }
    /**
     * A duplicate address is ignored. A new one starts with only its SSID, and advertising
     * messages fill in the rest.
     */
    public void addRecorderDevice(final String ssid, String address){
        if (!recorderDevices.containsKey(address)){
            recorderAddresses.add(address);
            recorderDevices.put(address, new Bundle());
            recorderDevices.get(address).putString("KEY_BLE_SSID", ssid);
        }
    }
    /**
     * Removes the first matching list entry and then the map entry, keeping the two in step.
     */
    public void removeRecorderDevice(String address){
        if (recorderDevices.containsKey(address)){
            for (int index=0; index<recorderAddresses.size(); index++){
                if (recorderAddresses.get(index).equals(address)) {
                    recorderAddresses.remove(index);
                    break;
                }
            }
            recorderDevices.remove(address);
        }
    }
    /**
     * Reports false when no recorder exists. Otherwise it returns whatever the recorder reports.
     */
    public boolean isRecording(){       //HR recorder
        if (recordingEngine != null){
            return recordingEngine.isRecording();
        }
        return false;
    }
    public long getRecordStartTime(){
        if (recordingEngine != null){
            return recordingEngine.getStartTime();
        }
        return 0;
    }
    /**
     * Returns true once the call is passed to the recorder, without checking that recording
     * actually started.
     */
    public boolean startRecording(){       //start HR recorder
        if (recordingEngine != null){
            recordingEngine.startRecording();
            return true;
        }
        return false;
    }
    public boolean stopRecording(){        //stop HR recorder
        if (recordingEngine != null){
            recordingEngine.stopRecording();
            return true;
        }
        return false;
    }


    /**
     * The advertising recorder has its own start time and state, separate from the HR recorder's.
     */
    public boolean isAdvRecording(){       //advertising recorder
        if (recordingEngine != null){
            return recordingEngine.isAdvRecording();
        }
        return false;
    }
    public long getAdvStartTime(){
        if (recordingEngine != null){
            return recordingEngine.getAdvStartTime();
        }
        return 0;
    }
    /**
     * Like startRecording, this returns true as soon as the request has been passed on.
     */
    public boolean startAdvRecording(){       //start advertising recorder
        if (recordingEngine != null){
            recordingEngine.startAdvRecording();
            return true;
        }
        return false;
    }
    public boolean stopAdvRecording(){        //stop advertising recorder
        if (recordingEngine != null){
            recordingEngine.stopAdvRecording();
            return true;
        }
        return false;
    }

    public HrRecorder getRecordingEngine(){
        return recordingEngine;
    }

    /**
     * Registers the device as a recorder if it is not one already, points engineAddress at it, and
     * replaces any previous settings with fresh defaults. The shown code always returns true.
     */
    public boolean startCeegSession(String ssid, String address, int threshold){
        addRecorderDevice(ssid, address);
        engineAddress = address;

        // A new Bundle on each call means concentration and side flags from an earlier session are
        // not carried over.
        ceegSettings = new Bundle();
        ceegSettings.putString("KEY_BLE_SSID", ssid);
        ceegSettings.putString("KEY_BLE_MACADDRESS", address);
        ceegSettings.putInt("CEEG_ConcentrationThreshold", threshold);
        ceegSettings.putBoolean("CEEG_ENGINE_STATUS", false);
        ceegSettings.putBoolean("CEEG_LEFT_STATUS", false);
        ceegSettings.putBoolean("CEEG_RIGHT_STATUS", false);

        return true;
    }

    /**
     * Returns the live Bundle, which the run loop keeps rewriting on its own thread as delta and
     * theta values arrive. It is null before startCeegSession is called.
     */
    public Bundle getCeegSettings(){
        return ceegSettings;
    }
}
