/*
 * Runs one background loop that drains a queue of Bluetooth intents and folds their extras into
 * per-address Bundle maps that the UI reads. There are three such maps: scan results, record
 * devices followed through advertisements, and connected devices. Producers call enqueue from any
 * thread, and run handles at most one intent per pass before sleeping 10 ms. Each pass also ages
 * the connection state of every known device and steps the signal level of each connected one.
 * Readings can go to a HeartRateRecorder on its own executor thread, finished record reads go to
 * the app's export worker, and UI work is posted to MainActivity's UI thread. The add and remove
 * methods keep each address list, its bundle map, the HR view series and the spinner adapter in
 * step, and the getters hand out the live collections.
 */
package taltero.com.benegearhrm.export;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.Draw.DrawHR;
import taltero.com.benegearhrm.Draw.DrawWaveform;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.dialogs.AdvHrDialog;
import taltero.com.benegearhrm.dialogs.BleDeviceDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns all the shared device state. A caller must give this Runnable its own thread, because the
 * constructor starts only the recorder. Intents enqueued before run starts wait in the queue.
 */
public class BleEventDispatcher implements Runnable {
    private Context context;

    /**
     * Loop condition for run; it starts true and is checked once per pass.
     */
    private boolean running;

    /**
     * Started on the executor in the constructor. Heart-rate and waveform bundles are appended to
     * its per-address lists only while it reports that it is recording.
     */
    private HeartRateRecorder recorder;

    /**
     * Single-thread pool whose only task here is the recorder loop.
     */
    private ExecutorService executor;

    /**
     * Unbounded blocking deque, so enqueue from any thread never waits. Run removes one entry per
     * pass, in arrival order.
     */
    private Queue<Intent> intentQueue;

    /**
     * Addresses in the order they were first seen in scans, backing the device dialog list. The
     * scan handler appends to it on the UI thread, not on the dispatcher thread.
     */
    private ArrayList<String> uiDeviceAddresses;

    /**
     * Latest scan extras per address; each new scan intent replaces the whole bundle for that
     * address.
     */
    private HashMap<String, Bundle> scanBundles;

    /**
     * Display order of record devices, kept in step with recordBundles by addRecordDevice and
     * removeRecordDevice.
     */
    private ArrayList<String> recordAddresses;

    /**
     * Per-address state for record devices, filled by the scan, advertisement, read-record and
     * delete-record handlers.
     */
    private HashMap<String, Bundle> recordBundles;

    /**
     * Display order of connected devices, paired with deviceBundles and with the spinner adapter
     * entries.
     */
    private ArrayList<String> connectedAddresses;

    /**
     * Per-address state of connected devices. The map is also the lock for the periodic counter
     * scan in run and for the put and remove in addDevice and removeDevice.
     */
    private HashMap<String, Bundle> deviceBundles;

    /**
     * Gets one series per device from addDevice and loses it in removeDevice.
     */
    private DrawHR hrView;

    /**
     * Fed only by waveform intents from the selected address, and cleared when that address
     * disconnects.
     */
    private DrawWaveform waveformView;

    /**
     * Entries are the SSID, a newline and the address. removeDevice finds an entry by searching
     * for the address inside that text.
     */
    private ArrayAdapter<CharSequence> deviceAdapter;

    private int defaultMode = 1;

    private long lastTime = 0;

    private LineChartData chartDataHolder = new LineChartData();

    private List dataList = new ArrayList<>();

    private Line chartSeries = new Line();

    /**
     * Reset to 0 by setSelectedAddress together with the chart series values.
     */
    private int pointIndex;

    /**
     * Empty until the first addDevice, which selects that device. It gates waveform samples, the
     * waveform-ready message and the disconnect clearing in run.
     */
    private String selectedAddress = "";

    /**
     * Status texts that the read and delete handlers write into the bundles for the in-progress
     * codes.
     */
    private String connectingLabel = "Connecting", connectedLabel = "Connected", readyLabel = "Ready",
            readLabel = "Read", deleteLabel = "Delete";

    /**
     * Null until startCeegSession. The advertisement handler writes the concentration and the two
     * side flags into it for the session address.
     */
    private Bundle sessionBundle;

    /**
     * Address whose advertisements drive sessionBundle. startCeegSession sets it and also
     * registers it as a record device, so a record bundle exists for it.
     */
    private String ceegAddress = "";

    /**
     * Builds every collection before anything can reach enqueue, then starts the recorder and
     * creates the HR view, adapter and waveform view with the given context.
     */
    public BleEventDispatcher(Context context) {
        running = true;
        this.context = context;
        intentQueue = new LinkedBlockingDeque<>();

        uiDeviceAddresses = new ArrayList<>();
        scanBundles = new HashMap<>();

        recordAddresses = new ArrayList<>();
        recordBundles = new HashMap<>();

        connectedAddresses = new ArrayList<>(); //UI connection list
        deviceBundles = new HashMap<>();    //Device Information Map

        // One pool thread runs the recorder loop apart from this dispatcher's thread.
        executor = Executors.newFixedThreadPool(1);
        recorder = new HeartRateRecorder(context);
        executor.execute(recorder);

        hrView = new DrawHR(context);

        // Items and drop-down rows use the same layout, with R.id.tv as the text field.
        deviceAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, R.id.tv);
        deviceAdapter.setDropDownViewResource(R.layout.spinner_item);

        waveformView = new DrawWaveform(context);
    }

    /**
     * Each pass first updates the counters and signal levels of every known device, then handles
     * at most one queued intent, chosen by its action string, then sleeps 10 ms. Any exception
     * inside a pass is printed and the loop moves on to the next pass. A malformed intent is
     * therefore dropped without stopping the dispatcher, and any updates it made before failing
     * remain.
     */
    @Override
    public void run() {
        while(running) {
            try {
                // The size check skips the lock when no device is known. While the lock is held,
                // addDevice and removeDevice cannot change the map during the iteration.
                if(deviceBundles.size() > 0) synchronized (deviceBundles) {
                    for(String address : deviceBundles.keySet()) {
                        // A disconnected device counts passes starting from 1. Once the count
                        // reaches 1000, about ten seconds of 10 ms passes, its signal level, HR
                        // and battery are zeroed on every later pass until a connect event removes
                        // the counter.
                        if(!deviceBundles.get(address).getBoolean("KEY_BLE_CONN_STATUS")) {
                            if(deviceBundles.get(address).containsKey("KEY_BLE_CHECK_DISCONNECTED_COUNTER")) {
                                // The counter stops at 1000 and does not grow further while the
                                // device stays disconnected.
                                if(deviceBundles.get(address).getInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER") < 1000)
                                    deviceBundles.get(address).putInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER",
                                            deviceBundles.get(address).getInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER") + 1);
                                else {
                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 0);
                                    deviceBundles.get(address).putInt("KEY_HR", 0);
                                    deviceBundles.get(address).putInt("KEY_BATTERY_LEVEL", 0);
                                }
                            } else
                                deviceBundles.get(address).putInt("KEY_BLE_CHECK_DISCONNECTED_COUNTER", 1);
                        } else {
                            // A connected device's counter starts at 1 and wraps back to 1 at 100,
                            // so its level is re-evaluated about once every 100 passes.
                            if(!deviceBundles.get(address).containsKey("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER")) {
                                deviceBundles.get(address).putInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER", 1);
                            } else {
                                if(deviceBundles.get(address).getInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER") == 100) {
                                    deviceBundles.get(address).putInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER", 1);
                                    // The level moves at most one step per evaluation, and only
                                    // when both a level and a raw RSSI are present. Going up and
                                    // going down use different thresholds, so a reading near a
                                    // border does not flip the level back and forth. Example: a
                                    // device at level 5 reading -85 falls to 4 and then to 3 over
                                    // two evaluations. It then stays at 3, because -85 is neither
                                    // below -90 nor above -70.
                                    if(deviceBundles.get(address).containsKey("KEY_BLE_RSSI_LEVEL") &&
                                            deviceBundles.get(address).containsKey("KEY_BLE_RSSI"))
                                        switch (deviceBundles.get(address).getInt("KEY_BLE_RSSI_LEVEL")) {
                                            // Level 0 can only rise, once the reading is above
                                            // -95.
                                            case 0:
                                                if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") > -95)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 1);
                                                break;
                                            // Example: at level 1, a reading of -92 keeps the
                                            // level at 1, while -85 moves it to 2.
                                            case 1:
                                                if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") < -100)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 0);
                                                else if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") > -90)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 2);
                                                break;
                                            case 2:
                                                if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") < -95)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 1);
                                                else if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") > -80)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 3);
                                                break;
                                            case 3:
                                                if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") < -90)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 2);
                                                else if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") > -70)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 4);
                                                break;
                                            case 4:
                                                if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") < -80)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 3);
                                                else if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") > -60)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 5);
                                                break;
                                            // The top level can only fall, below -70. Its else
                                            // branch writes 5 again, which changes nothing.
                                            case 5:
                                                if(deviceBundles.get(address).getInt("KEY_BLE_RSSI") < -70)
                                                    deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 4);
                                                else deviceBundles.get(address).putInt("KEY_BLE_RSSI_LEVEL", 5);
                                                break;
                                        }
                                } else
                                    deviceBundles.get(address).putInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER",
                                            deviceBundles.get(address).getInt("KEY_BLE_CHECK_RSSI_LEVEL_COUNTER") + 1);
                            }
                        }
                    }
                }

                // Dequeue Intent
                if(intentQueue.size() > 0) {
                    // The size check above means an empty queue costs no poll and the pass goes
                    // straight to the sleep.
                    Intent intent = intentQueue.poll();
                    if(intent != null && intent.getAction() != null) {
                        // Scan BLE
                        if(intent.getAction().equals("taltero.bluetooth.ACTION_SCAN_BLE")) {
                            // The duplicate check uses scanBundles, which this thread updates at
                            // once, not the list the UI thread appends to later. Repeated scans of
                            // one address therefore add it only once, even before the posted
                            // append has run.
                            if(!scanBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                MainActivity.getInstance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uiDeviceAddresses.add(intent.getStringExtra("KEY_BLE_MACADDRESS"));
                                        if(BleDeviceDialog.getCurrent() != null) {
                                            BleDeviceDialog.getCurrent().refreshList();
                                        }
                                    }
                                });
                            }
                            // Stored on every scan, so the bundle always reflects the latest
                            // advertisement from that address.
                            scanBundles.put(intent.getStringExtra("KEY_BLE_MACADDRESS"), intent.getExtras());

                            // A scanned device that is also a record device gets its name, address
                            // and RSSI refreshed. The log-status flag is copied only when the scan
                            // carried it.
                            if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                recordBundles.get(address).putString("KEY_BLE_SSID", intent.getStringExtra("KEY_BLE_SSID"));
                                recordBundles.get(address).putString("KEY_BLE_MACADDRESS", intent.getStringExtra("KEY_BLE_MACADDRESS"));
                                recordBundles.get(address).putInt("KEY_BLE_RSSI", intent.getIntExtra("KEY_BLE_RSSI", 0));
                                if(intent.getExtras().containsKey("KEY_BLE_RECORD_LOG_STATUS"))
                                    recordBundles.get(address).putBoolean("KEY_BLE_RECORD_LOG_STATUS", intent.getBooleanExtra("KEY_BLE_RECORD_LOG_STATUS", false));
                            }
                        } else if(intent.getAction().equals("taltero.bluetooth.ACTION_ADV_MSG")) {
                            // Accepted only for record devices or the session address. Each
                            // optional metric below is copied only when present, so a message
                            // without it leaves the earlier value in place.
                            if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")) || ceegAddress.equals(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                if(intent.getExtras().containsKey("KEY_BLE_RECORD_LOG_STATUS"))
                                    recordBundles.get(address).putBoolean("KEY_BLE_RECORD_LOG_STATUS", intent.getBooleanExtra("KEY_BLE_RECORD_LOG_STATUS", false));

                                // Name, address and RSSI are always written; a missing RSSI extra
                                // stores 0.
                                recordBundles.get(address).putString("KEY_BLE_SSID", intent.getStringExtra("KEY_BLE_SSID"));
                                recordBundles.get(address).putString("KEY_BLE_MACADDRESS", intent.getStringExtra("KEY_BLE_MACADDRESS"));
                                recordBundles.get(address).putInt("KEY_BLE_RSSI", intent.getIntExtra("KEY_BLE_RSSI", 0));
                                // Integer metrics are read with getIntExtra and fractional ones
                                // with getDoubleExtra, so senders must use the matching extra
                                // types.
                                if(intent.getExtras().containsKey("KEY_ADV_BATTERY"))
                                    recordBundles.get(address).putInt("KEY_ADV_BATTERY", intent.getIntExtra("KEY_ADV_BATTERY", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_SQ"))
                                    recordBundles.get(address).putInt("KEY_ADV_SQ", intent.getIntExtra("KEY_ADV_SQ", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_HR"))
                                    recordBundles.get(address).putInt("KEY_ADV_HR", intent.getIntExtra("KEY_ADV_HR", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_STEP"))
                                    recordBundles.get(address).putInt("KEY_ADV_STEP", intent.getIntExtra("KEY_ADV_STEP", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_EXERCISE_TIME"))
                                    recordBundles.get(address).putInt("KEY_ADV_EXERCISE_TIME", intent.getIntExtra("KEY_ADV_EXERCISE_TIME", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_SDNN"))
                                    recordBundles.get(address).putDouble("KEY_ADV_SDNN", intent.getDoubleExtra("KEY_ADV_SDNN", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_RMSSD"))
                                    recordBundles.get(address).putDouble("KEY_ADV_RMSSD", intent.getDoubleExtra("KEY_ADV_RMSSD", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_PNN50"))
                                    recordBundles.get(address).putInt("KEY_ADV_PNN50", intent.getIntExtra("KEY_ADV_PNN50", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_NN50"))
                                    recordBundles.get(address).putInt("KEY_ADV_NN50", intent.getIntExtra("KEY_ADV_NN50", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_LF"))
                                    recordBundles.get(address).putDouble("KEY_ADV_LF", intent.getDoubleExtra("KEY_ADV_LF", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_HF"))
                                    recordBundles.get(address).putDouble("KEY_ADV_HF", intent.getDoubleExtra("KEY_ADV_HF", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_SPO2"))
                                    recordBundles.get(address).putInt("KEY_ADV_SPO2", intent.getIntExtra("KEY_ADV_SPO2", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_PTT"))
                                    recordBundles.get(address).putInt("KEY_ADV_PTT", intent.getIntExtra("KEY_ADV_PTT", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_TEMPERATURE"))
                                    recordBundles.get(address).putDouble("KEY_ADV_TEMPERATURE", intent.getDoubleExtra("KEY_ADV_TEMPERATURE", 0));
                                // For the session device, the delta value also becomes the
                                // concentration and is compared with the session threshold.
                                if(intent.getExtras().containsKey("KEY_ADV_DELTA")) {
                                    recordBundles.get(address).putInt("KEY_ADV_DELTA", intent.getIntExtra("KEY_ADV_DELTA", 0));
                                    if(ceegAddress.equals(address)) {
                                        // Only a value strictly below the threshold turns the
                                        // engine flag on. With a threshold of 40, a delta of 35
                                        // sets the flag true and a delta of 40 sets it false; the
                                        // concentration is stored in both cases.
                                        if(intent.getIntExtra("KEY_ADV_DELTA", 0) < sessionBundle.getInt("CEEG_ConcentrationThreshold")) {
                                            sessionBundle.putInt("CEEG_Concentration", intent.getIntExtra("KEY_ADV_DELTA", 0));
                                            sessionBundle.putBoolean("CEEG_ENGINE_STATUS", true);
                                        } else {
                                            sessionBundle.putInt("CEEG_Concentration", intent.getIntExtra("KEY_ADV_DELTA", 0));
                                            sessionBundle.putBoolean("CEEG_ENGINE_STATUS", false);
                                        }
                                    }
                                }
                                // For the session device, theta also sets the two side flags.
                                if(intent.getExtras().containsKey("KEY_ADV_THETA")) {
                                    recordBundles.get(address).putInt("KEY_ADV_THETA", intent.getIntExtra("KEY_ADV_THETA", 0));
                                    if(ceegAddress.equals(address)) {
                                        // Exactly 1000000 sets left true and right false, and
                                        // exactly 2000000 does the opposite. Any other theta
                                        // leaves both flags as they were.
                                        if(intent.getIntExtra("KEY_ADV_THETA", 0) == 1000000) {
                                            sessionBundle.putBoolean("CEEG_LEFT_STATUS", true);
                                            sessionBundle.putBoolean("CEEG_RIGHT_STATUS", false);
                                        }  else if(intent.getIntExtra("KEY_ADV_THETA", 0) == 2000000) {
                                            sessionBundle.putBoolean("CEEG_LEFT_STATUS", false);
                                            sessionBundle.putBoolean("CEEG_RIGHT_STATUS", true);
                                        }
                                    }
                                }
                                if(intent.getExtras().containsKey("KEY_ADV_ALPHA"))
                                    recordBundles.get(address).putInt("KEY_ADV_ALPHA", intent.getIntExtra("KEY_ADV_ALPHA", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_BETA"))
                                    recordBundles.get(address).putInt("KEY_ADV_BETA", intent.getIntExtra("KEY_ADV_BETA", 0));
                                if(intent.getExtras().containsKey("KEY_ADV_GAMMA"))
                                    recordBundles.get(address).putInt("KEY_ADV_GAMMA", intent.getIntExtra("KEY_ADV_GAMMA", 0));
                            }
                        } else if(intent.getAction().equals("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG")) {
                            // Matches when the selected address contains the reported address as
                            // text. Only the waveform-ready message is acted on, by setting
                            // waveform ready on the Bluetooth service.
                            if(selectedAddress.contains(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                if (intent.getStringExtra("KEY_MSG").equals("KEY_MSG_WAVEFORM_RECEPTION_READY")) {
                                    AppController.getInstance().getBluetoothService().setWaveformReady(true);
                                }
                            }
                        } else if(intent.getAction().equals("taltero.bluetooth.ACTION_BLE_CONNECTED")) {
                            // Only addresses added through addDevice are tracked; connect events
                            // for others are ignored.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_BLE_CONN_STATUS", true);
                                // A new connection starts at the top signal level until the
                                // periodic ladder moves it.
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_BLE_RSSI_LEVEL", 5);

                                // Dropping the counter makes a later disconnect restart the count
                                // at 1 instead of resuming the old count.
                                if(deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).containsKey("KEY_BLE_CHECK_DISCONNECTED_COUNTER"))
                                    deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove("KEY_BLE_CHECK_DISCONNECTED_COUNTER");
                            }
                        } else if(intent.getAction().equals("taltero.bluetooth.ACTION_BLE_DISCONNECTED")) {
                            // Clearing the flag makes the next periodic check start counting
                            // disconnected passes.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_BLE_CONN_STATUS", false);
                            }

                            // The waveform view holds only the selected device's samples, so they
                            // are cleared when that device drops.
                            if(selectedAddress.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                waveformView.clearSamples();
                        } else if(intent.getAction().equals("ACTION_BLE_HEART_RATE_DATA")) {
                            // The current HR is kept in the device bundle for display. An intent
                            // without KEY_HR changes nothing there.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                Bundle bundle = intent.getExtras();

                                if(bundle.containsKey("KEY_HR"))
                                    deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_HR", bundle.getInt("KEY_HR"));

                                // During a recording, the intent's extras get the wall-clock
                                // receive time and are appended to the recorder's HR list for the
                                // address. The recorder map must already hold that address.
                                if(recorder.isRecording() && recorder.getHrRecordMap().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                    bundle.putLong("KEY_TIME", Calendar.getInstance().getTimeInMillis());
                                    recorder.getHrRecordMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).get("KEY_HR").add(bundle);
                                }
                            }
                        } else if(intent.getAction().equals("ACTION_BLE_BATTERY_LEVEL")) {
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                Bundle bundle = intent.getExtras();
                                if(bundle.containsKey("KEY_BATTERY_LEVEL"))
                                    deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_BATTERY_LEVEL", bundle.getInt("KEY_BATTERY_LEVEL"));
                            }
                        } else if(intent.getAction().equals("ACTION_BLE_RSSI")) {
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                Bundle bundle = intent.getExtras();
                                // Read with getByte, so the extra is expected as a byte. A signed
                                // value such as -70 widens to the int -70 that the level ladder
                                // compares.
                                if(bundle.containsKey("KEY_BLE_RSSI"))
                                    deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_BLE_RSSI", bundle.getByte("KEY_BLE_RSSI"));
                            }
                        } else if(intent.getAction().equals("ACTION_BLE_SIGNAL_QUALITY")) {
                            // Signal quality is stored for display only; no method in this class
                            // reads it.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                Bundle bundle = intent.getExtras();
                                if(bundle.containsKey("KEY_SIGNAL_QUALITY"))
                                    deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_SIGNAL_QUALITY", bundle.getInt("KEY_SIGNAL_QUALITY"));
                            }
                        } else if(intent.getAction().equals("ACTION_BLE_WAVEFORM_DEFAULT_SETUP")) {
                            // All four settings are written without presence checks, so an absent
                            // number becomes 0 and an absent mode becomes null.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                Bundle bundle = intent.getExtras();
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_WAVEFORM_DATA_RATE", bundle.getInt("KEY_WAVEFORM_DATA_RATE"));
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_WAVEFORM_GAIN", bundle.getInt("KEY_WAVEFORM_GAIN"));
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putInt("KEY_WAVEFORM_NUMBER_OF_BITS", bundle.getInt("KEY_WAVEFORM_NUMBER_OF_BITS"));
                                deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_WAVEFORM_MODE", bundle.getString("KEY_WAVEFORM_MODE"));
                            }
                        } else if(intent.getAction().equals("ACTION_BLE_WAVEFORM_MEASUREMENT")) {
                            // Samples are accepted only from the selected device, and only while
                            // it is still in deviceBundles.
                            if(selectedAddress.equals(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                    Bundle bundle = intent.getExtras();
                                    float[] buffer = bundle.getFloatArray("KEY_WAVEFORM_DATA");
                                    // Each sample is added on this thread and a redraw is posted
                                    // for each one, so a buffer of 20 floats queues 20 invalidate
                                    // calls.
                                    for(int i = 0; i < buffer.length; i++) {
                                        waveformView.addSample(buffer[i]);
                                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                waveformView.invalidate();
                                            }
                                        });
                                    }

                                    // While recording, the whole buffer bundle gets a timestamp
                                    // and is appended to the recorder's waveform list for the
                                    // address.
                                    if(recorder.isRecording() && recorder.getHrRecordMap().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                        bundle.putLong("KEY_TIME", Calendar.getInstance().getTimeInMillis());
                                        recorder.getHrRecordMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).get("KEY_WAVEFORM").add(bundle);
                                    }
                                }
                        } else if(intent.getAction().equals("ACTION_DEVICE_INFORMATION")) {
                            // Device information strings are copied only when present, so partial
                            // messages merge with earlier ones.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                if(intent.getExtras().containsKey("KEY_MANUFACTURER_NAME"))
                                    deviceBundles.get(address).putString("KEY_MANUFACTURER_NAME", intent.getStringExtra("KEY_MANUFACTURER_NAME"));
                                if(intent.getExtras().containsKey("KEY_MODEL_NUMBER"))
                                    deviceBundles.get(address).putString("KEY_MODEL_NUMBER", intent.getStringExtra("KEY_MODEL_NUMBER"));
                                if(intent.getExtras().containsKey("KEY_SERIAL_NUMBER"))
                                    deviceBundles.get(address).putString("KEY_SERIAL_NUMBER", intent.getStringExtra("KEY_SERIAL_NUMBER"));
                                if(intent.getExtras().containsKey("KEY_HARDWARE_REVISION"))
                                    deviceBundles.get(address).putString("KEY_HARDWARE_REVISION", intent.getStringExtra("KEY_HARDWARE_REVISION"));
                                if(intent.getExtras().containsKey("KEY_FIRMWARE_REVISION"))
                                    deviceBundles.get(address).putString("KEY_FIRMWARE_REVISION", intent.getStringExtra("KEY_FIRMWARE_REVISION"));
                            }
                        } else if(intent.getAction().equals("ACTION_READ_REC")) {
                            // The status is applied to whichever of the record and device maps
                            // holds the address, or to both. Codes 1 and 6 end the read: 1 reports
                            // failure and 6 hands the data to the export worker. Codes 2 to 5
                            // only update the label. Any other code changes nothing.
                            if((recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")) || deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                    && intent.getExtras().containsKey("KEY_READ_REC_STATUS")) {
                                switch (intent.getIntExtra("KEY_READ_REC_STATUS", 0)) {
                                    case 1:
                                    case 6:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", false);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", false);

                                        // Code 1 shows the fork_icon drawable next to the device
                                        // name and the read-failed text.
                                        if(intent.getIntExtra("KEY_READ_REC_STATUS", 0) == 1) {
                                            String ssid = "";
                                            if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            // When both maps hold the address, the device bundle's
                                            // name wins because it is read second.
                                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            MainActivity.getInstance().showRecordResult(context.getResources().getDrawable(R.mipmap.fork_icon),
                                                    ssid + " " + context.getString(R.string.ReadRecordFailed));
                                        } else {
                                            String ssid = "";
                                            if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");

                                           // Code 6 packages the name, the address and the raw
                                           // record text for the export worker.
                                           Bundle bundle = new Bundle();
                                            bundle.putString("KEY_BLE_SSID", ssid);
                                            bundle.putString("KEY_BLE_MACADDRESS", intent.getStringExtra("KEY_BLE_MACADDRESS"));
                                            bundle.putString("KEY_REC_DATA", intent.getStringExtra("KEY_REC_DATA"));

                                            // Busy-wait until the worker exists and accepts the record
                                            while (AppController.getInstance().getExportWorker() == null) { }
                                            // While these loops spin, this thread handles no other
                                            // intent and runs no periodic check. The whole
                                            // dispatcher waits until the export worker takes the
                                            // bundle.
                                            while (!AppController.getInstance().getExportWorker().enqueue(bundle)) { }
                                        }
                                        break;
                                    // Code 2 also sets the in-progress flag to true, and codes 1
                                    // and 6 set it back to false.
                                    case 2:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", true);
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", connectingLabel);
                                        }
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_READ_REC_STATUS", true);
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", connectingLabel);
                                        }
                                        break;
                                    case 3:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", connectedLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", connectedLabel);
                                        break;
                                    case 4:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", readyLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", readyLabel);
                                        break;
                                    case 5:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", readLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", readLabel);
                                        break;
                                }

                                // Runs after the switch, so a record type sent with any status
                                // code replaces the label that the code just set.
                                if(intent.getExtras().containsKey("KEY_READ_REC_TYPE")) {
                                    if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                        recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", intent.getStringExtra("KEY_READ_REC_TYPE"));
                                    if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                        deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_READ_REC_STATUS_TV_STR", intent.getStringExtra("KEY_READ_REC_TYPE"));
                                }
                            }
                        } else if(intent.getAction().equals("ACTION_DELETE_REC")) {
                            // The full extras are printed to standard output before any check.
                            System.out.println(intent.getExtras().toString());
                            if((recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")) || deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                    && intent.getExtras().containsKey("KEY_DELETE_REC_STATUS")) {
                                // Same pattern as a read, with one more step: 1 ends in failure, 7
                                // ends in success with the tick icon, 2 sets the in-progress flag
                                // and the first label, and 3 to 6 set labels. Any other code
                                // changes nothing.
                                switch (intent.getIntExtra("KEY_DELETE_REC_STATUS", 0)) {
                                    case 1:
                                    case 7:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", false);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", false);

                                        if(intent.getIntExtra("KEY_DELETE_REC_STATUS", 0) == 1) {
                                            String ssid = "";
                                            if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            MainActivity.getInstance().showRecordResult(context.getResources().getDrawable(R.mipmap.fork_icon),
                                                    ssid + " " + context.getString(R.string.DeleteRecordFailed));
                                        } else {
                                            // On success the device bundle's name again wins over
                                            // the record bundle's name when both exist.
                                            String ssid = "";
                                            if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                                ssid = deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).getString("KEY_BLE_SSID");
                                            MainActivity.getInstance().showRecordResult(context.getResources().getDrawable(R.mipmap.tick_icon),
                                                    ssid + " " + context.getString(R.string.DeleteRecordSuccess));
                                        }
                                        break;
                                    case 2:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", true);
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", connectingLabel);
                                        }
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putBoolean("KEY_DELETE_REC_STATUS", true);
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", connectingLabel);
                                        }
                                        break;
                                    case 3:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", connectedLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", connectedLabel);
                                        break;
                                    case 4:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", readyLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", readyLabel);
                                        break;
                                    case 5:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", readLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", readLabel);
                                        break;
                                    // Code 6 sets the Delete label before code 7 ends the
                                    // operation.
                                    case 6:
                                        if(recordBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", deleteLabel);
                                        if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS")))
                                            deviceBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).putString("KEY_DELETE_REC_STATUS_STR", deleteLabel);
                                        break;
                                }
                            }
                        } else if(intent.getAction().equals("ACTION_HEART_RATE_RECOVERY")) {
                            // Handling needs three things: an address key, an address that the
                            // recorder's advertisement map holds, and a record payload.
                            System.out.println(intent.getExtras().toString());
                            if(intent.getExtras().containsKey("KEY_BLE_MACADDRESS") && recorder.getAdvHrMap().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))
                                    && intent.getExtras().containsKey("KEY_REC_DATA")) {
                                // The payload is a JSON array of blocks. Each block has a start
                                // time on the same clock as the recorder's advertisement start
                                // time, and a KEY_REC_DATA array of values. A parse error ends
                                // this intent through the outer catch, and values already written
                                // stay.
                                JSONArray recArray = new JSONArray(intent.getStringExtra("KEY_REC_DATA"));
                                for(int j = 0; j < recArray.length(); j++) {
                                    JSONObject dataBlockObj = recArray.getJSONObject(j);
                                    // Blocks without a start time are skipped.
                                    if(dataBlockObj.has("KEY_REC_START_TIME")) {
                                        // Only blocks that start after the advertisement recording started
                                        if(dataBlockObj.getLong("KEY_REC_START_TIME") >= recorder.getAdvStartTime()) {
                                            // The offset in whole seconds is the list index of the
                                            // block's first value. Example: with an advertisement
                                            // start of 5000 and a block start of 17500, 12500 /
                                            // 1000 truncates to index 12, so the block's values
                                            // overwrite entries 12, 13 and onward.
                                            int start = (int) ((dataBlockObj.getLong("KEY_REC_START_TIME") - recorder.getAdvStartTime())  / 1000);
                                            // Each block value replaces one entry. The remove
                                            // followed by an add at the same index keeps the list
                                            // length unchanged.
                                            for(int index = 0; index < dataBlockObj.getJSONArray("KEY_REC_DATA").length(); index++) {
                                                // The open chart is updated only when it holds this sensor's series.
                                                if(AdvHrDialog.getCurrent() != null && AdvHrDialog.getCurrent().getChartView().getHrValueMap().containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                                    // The chart map is locked while its list changes.
                                                    // The chart entry is replaced at the same index
                                                    // before the recorder's entry.
                                                    synchronized(AdvHrDialog.getCurrent().getChartView().getHrValueMap()) {
                                                        // Chart entries past the end of the chart list are
                                                        // not appended.
                                                        if(start < AdvHrDialog.getCurrent().getChartView().getHrValueMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).size()) {
                                                            AdvHrDialog.getCurrent().getChartView().getHrValueMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove(start);
                                                            AdvHrDialog.getCurrent().getChartView().getHrValueMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).add(start, dataBlockObj.getJSONArray("KEY_REC_DATA").getInt(index));
                                                        }
                                                    }
                                                }

                                                // The index advances only when the recorder list had
                                                // an entry there. Once it reaches the list's size,
                                                // the rest of the block's values are dropped.
                                                // Example: with 14 entries and a start of 12, two
                                                // values are written and the rest are skipped.
                                                if(start < recorder.getAdvHrMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).size()) {
                                                    recorder.getAdvHrMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove(start);
                                                    recorder.getAdvHrMap().get(intent.getStringExtra("KEY_BLE_MACADDRESS")).add(start,
                                                            dataBlockObj.getJSONArray("KEY_REC_DATA").getInt(index));
                                                    start++;
                                                }
                                            }

                                            // Clear the lost-HR marker
                                            if(recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).containsKey("KEY_ADV_LOST_HR_TIME"))
                                                recordBundles.get(intent.getStringExtra("KEY_BLE_MACADDRESS")).remove("KEY_ADV_LOST_HR_TIME");
                                        }
                                    }
                                }
                            }
                        } else if(intent.getAction().equals("ACTION_PPG_PARAMETER_SETUP")) {
                            // Only the keys present in the intent are copied into the device
                            // bundle.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_I"))
                                    deviceBundles.get(address).putInt("KEY_PPG_PARAMETER_I", intent.getIntExtra("KEY_PPG_PARAMETER_I", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_N"))
                                    deviceBundles.get(address).putFloat("KEY_PPG_PARAMETER_N", intent.getFloatExtra("KEY_PPG_PARAMETER_N", 0));
                            }
                            // T1 to T4 are read as ints and PD1 to PD4 as floats. An extra sent
                            // with a different type reads as 0 and is stored as 0.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_T1"))
                                    deviceBundles.get(address).putInt("KEY_PPG_PARAMETER_T1", intent.getIntExtra("KEY_PPG_PARAMETER_T1", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_T2"))
                                    deviceBundles.get(address).putInt("KEY_PPG_PARAMETER_T2", intent.getIntExtra("KEY_PPG_PARAMETER_T2", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_T3"))
                                    deviceBundles.get(address).putInt("KEY_PPG_PARAMETER_T3", intent.getIntExtra("KEY_PPG_PARAMETER_T3", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_T4"))
                                    deviceBundles.get(address).putInt("KEY_PPG_PARAMETER_T4", intent.getIntExtra("KEY_PPG_PARAMETER_T4", 0));
                            }
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD1"))
                                    deviceBundles.get(address).putFloat("KEY_PPG_PARAMETER_PD1", intent.getFloatExtra("KEY_PPG_PARAMETER_PD1", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD2"))
                                    deviceBundles.get(address).putFloat("KEY_PPG_PARAMETER_PD2", intent.getFloatExtra("KEY_PPG_PARAMETER_PD2", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD3"))
                                    deviceBundles.get(address).putFloat("KEY_PPG_PARAMETER_PD3", intent.getFloatExtra("KEY_PPG_PARAMETER_PD3", 0));
                                if(intent.getExtras().containsKey("KEY_PPG_PARAMETER_PD4"))
                                    deviceBundles.get(address).putFloat("KEY_PPG_PARAMETER_PD4", intent.getFloatExtra("KEY_PPG_PARAMETER_PD4", 0));
                            }
                        } else if(intent.getAction().equals("ACTION_EXERCISE_PARAMETER_SETUP")) {
                            // G is stored as a float and T and HRV time as ints, each only when
                            // present.
                            if(deviceBundles.containsKey(intent.getStringExtra("KEY_BLE_MACADDRESS"))) {
                                String address = intent.getStringExtra("KEY_BLE_MACADDRESS");
                                if(intent.getExtras().containsKey("KEY_EXERCISE_PARAMETER_G"))
                                    deviceBundles.get(address).putFloat("KEY_EXERCISE_PARAMETER_G", intent.getFloatExtra("KEY_EXERCISE_PARAMETER_G", 0));
                                if(intent.getExtras().containsKey("KEY_EXERCISE_PARAMETER_T"))
                                    deviceBundles.get(address).putInt("KEY_EXERCISE_PARAMETER_T", intent.getIntExtra("KEY_EXERCISE_PARAMETER_T", 0));
                                if(intent.getExtras().containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME"))
                                    deviceBundles.get(address).putInt("KEY_EXERCISE_PARAMETER_HRV_TIME", intent.getIntExtra("KEY_EXERCISE_PARAMETER_HRV_TIME", 0));
                            }
                        }
                    } else {
                        // Poll again without sleeping
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The 10 ms pause limits dispatch to about one intent per 10 ms, so a burst of 100
                // intents takes about a second to drain. An interrupt is printed and does not end
                // the loop.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callable from any thread because the queue is a blocking deque. The intent is handled later
     * on the dispatcher thread, in arrival order.
     */
    public void enqueue(Intent intent) {
        this.intentQueue.add(intent);
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the dispatcher's own state.
     */
    public ArrayList<String> getScannedAddresses() {
        return this.uiDeviceAddresses;
    }

    /**
     * Also the live map, which the scan handler keeps replacing entries in.
     */
    public HashMap<String, Bundle> getScannedBundles() {
        return this.scanBundles;
    }

    /**
     * Rebuilds the scan list from devices already known, not from scan results. Mode 5 takes the
     * receiver's device data, and any other mode takes the Bluetooth service's connected devices.
     * Each bundle taken over is marked connected. Both collections are cleared first, so without a
     * Bluetooth service they end up empty.
     */
    public void reloadDevices(int mode) {
        uiDeviceAddresses.clear();
        scanBundles.clear();
        switch (mode) {
            // Mode 5 still requires the Bluetooth service to exist, even though it reads its data
            // from the receiver.
            case 5:
                if(AppController.getInstance().getBluetoothService() != null && AppController.getInstance().getReceiver().getDeviceData().size() > 0) {
                    HashMap<String, Bundle> map = AppController.getInstance().getReceiver().getDeviceData();
                    for(String address : map.keySet()) {
                        uiDeviceAddresses.add(address);
                        scanBundles.put(address, map.get(address));
                        scanBundles.get(address).putBoolean("KEY_BLE_CONN_STATUS", true);
                    }
                }
                break;
            default:
                if(AppController.getInstance().getBluetoothService() != null && AppController.getInstance().getBluetoothService().getConnectedDevices().size() > 0) {
                    HashMap<String, Bundle> map = AppController.getInstance().getBluetoothService().getConnectedDevices();
                    for(String address : map.keySet()) {
                        uiDeviceAddresses.add(address);
                        scanBundles.put(address, map.get(address));
                        scanBundles.get(address).putBoolean("KEY_BLE_CONN_STATUS", true);
                    }
                }
                break;
        }
    }

    /**
     * Live list in the same order as the adapter entries.
     */
    public ArrayList<String> getConnectedAddresses() {
        return this.connectedAddresses;
    }

    /**
     * Live map. Callers that iterate it while run is active can share its lock, as run and the add
     * and remove methods do.
     */
    public HashMap<String, Bundle> getDeviceBundles() {
        return this.deviceBundles;
    }

    /**
     * Registers a connected device once: its HR series, list entry, bundle holding the name, and
     * adapter entry. A repeated address does nothing, so a new SSID for a known address is not
     * recorded.
     */
    public void addDevice(String ssid, String address) {
        if(!deviceBundles.containsKey(address)) {
            Bundle bundle = new Bundle();
            bundle.putString("KEY_BLE_SSID", ssid);
            hrView.addSeries(address);
            connectedAddresses.add(address);
            // Only the map insert is locked, which keeps the periodic scan in run from iterating
            // during the change.
            synchronized (deviceBundles) {
                deviceBundles.put(address, bundle);
            }
            deviceAdapter.add(ssid + "\n" + address);
            // The first device added becomes the selected one when nothing is selected yet.
            if(selectedAddress.equals("")) {
                selectedAddress = address;
            }
        }
    }

    /**
     * Undoes addDevice for a known address and ignores unknown ones. It removes the first matching
     * list entry and the first adapter entry whose text contains the address, then the bundle
     * under the lock, then the HR series. The selected address is left unchanged.
     */
    public void removeDevice(String address) {
        if(deviceBundles.containsKey(address)) {
            for(int i = 0; i < connectedAddresses.size(); i++) {
                if(connectedAddresses.get(i).equals(address)) {
                    connectedAddresses.remove(i);
                    break;
                }
            }

            for(int i = 0; i < deviceAdapter.getCount(); i++) {
                if(deviceAdapter.getItem(i).toString().contains(address)) {
                    deviceAdapter.remove(deviceAdapter.getItem(i));
                    break;
                }
            }

            synchronized (deviceBundles) {
                deviceBundles.remove(address);
            }
            hrView.removeSeries(address);
        }
    }

    public DrawHR getHrView() {
        return this.hrView;
    }

    public DrawWaveform getWaveformView() {
        return this.waveformView;
    }

    /**
     * Raw-typed access to the same adapter that addDevice and removeDevice edit.
     */
    public ArrayAdapter getDeviceAdapter() {
        return this.deviceAdapter;
    }

    /**
     * Switching devices empties the chart series and restarts its point index. The waveform view
     * is not cleared here.
     */
    public void setSelectedAddress(String address) {
        this.selectedAddress = address;
        // Erase older data
        chartSeries.getValues().clear();
        pointIndex = 0;

    }

    public ArrayList<String> getRecordAddresses() {
        return this.recordAddresses;
    }

    public HashMap<String, Bundle> getRecordBundles() {
        return this.recordBundles;
    }

    /**
     * Adds a record device once, with a bundle holding only its name; the scan and advertisement
     * handlers fill in the rest. A repeated address keeps its old bundle and name.
     */
    public void addRecordDevice(String ssid, String address) {
        if(!recordBundles.containsKey(address)) {
            recordAddresses.add(address);
            recordBundles.put(address, new Bundle());
            recordBundles.get(address).putString("KEY_BLE_SSID", ssid);
        }
    }

    /**
     * Removes both the list entry and the bundle, so the address no longer passes the
     * record-device checks in run.
     */
    public void removeRecordDevice(String address) {
        if(recordBundles.containsKey(address)) {
            for (int i = 0; i < recordAddresses.size(); i++) {
                if (recordAddresses.get(i).equals(address)) {
                    recordAddresses.remove(i);
                    break;
                }
            }
            recordBundles.remove(address);
        }
    }

    /**
     * False when there is no recorder.
     */
    public boolean isRecording() {
        return recorder != null ? recorder.isRecording() : false;
    }

    /**
     * Returns 0 when there is no recorder.
     */
    public long getRecordStartTime() {
        return recorder != null ? recorder.getStartTime() : 0;
    }

    /**
     * Returns true once the request has been passed to the recorder; the result does not show
     * whether recording actually began.
     */
    public boolean startRecording() {
        if(recorder != null) {
            recorder.startRecording();
            return true;
        }

        return false;
    }

    /**
     * Same return rule as startRecording.
     */
    public boolean stopRecording() {
        if(recorder != null) {
            recorder.stopRecording();
            return true;
        }

        return false;
    }

    // Advertisement recording
    public boolean isAdvRecording() {
        // The advertisement wrappers follow the recording wrappers. The advertisement start time
        // is also the base for block offsets in the heart-rate recovery handler.
        return recorder != null ? recorder.isAdvRecording() : false;
    }

    public long getAdvStartTime() {
        return recorder != null ? recorder.getAdvStartTime() : 0;
    }

    public boolean startAdvRecording() {
        if(recorder != null) {
            recorder.startAdvRecording();
            return true;
        }

        return false;
    }

    public boolean stopAdvRecording() {
        if(recorder != null) {
            recorder.stopAdvRecording();
            return true;
        }

        return false;
    }

    /**
     * Direct access for callers that need the recorder's maps.
     */
    public HeartRateRecorder getRecorder() {
        return this.recorder;
    }

    /**
     * Registers the device as a record device and makes it the session address. It then replaces
     * any earlier session bundle with one holding the threshold and all three flags set to false,
     * and always returns true.
     */
    public boolean startCeegSession(String ssid, String address, int threshold) {
        addRecordDevice(ssid, address);
        ceegAddress = address;
        // Later advertisement handling writes into this new bundle, so a caller still holding the
        // previous one sees no further updates.
        sessionBundle = new Bundle();
        sessionBundle.putString("KEY_BLE_SSID", ssid);
        sessionBundle.putString("KEY_BLE_MACADDRESS", address);

        sessionBundle.putInt("CEEG_ConcentrationThreshold", threshold);
        sessionBundle.putBoolean("CEEG_ENGINE_STATUS", false);
        sessionBundle.putBoolean("CEEG_LEFT_STATUS", false);
        sessionBundle.putBoolean("CEEG_RIGHT_STATUS", false);

        return true;
    }

    /**
     * Null before the first session starts.
     */
    public Bundle getSessionBundle() {
        return sessionBundle;
    }
}
