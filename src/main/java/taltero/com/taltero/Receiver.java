/*
 * BroadcastReceiver that registers itself with the app's LocalBroadcastManager for a fixed set of
 * Bluetooth action strings. Each received intent goes to a BleEventService running on its own
 * one-thread pool. The other public methods forward to that handler, and those that return a value
 * fall back to null, false, 0 or an empty list when it is null. The charts reach device data,
 * advertising devices and recording state through these methods, for example DrawHR's loop through
 * getDeviceData and DrawAdvHR's through getAdvDevices.
 */
package taltero.com.taltero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;

import taltero.com.taltero.Draw.DrawHR;
import taltero.com.taltero.Draw.DrawWaveform;
import taltero.com.taltero.recorder.BleEventService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Receiver extends BroadcastReceiver {

    private Context context;
    private IntentFilter intentFilter;
    private BleEventService dataHandler;
    private ExecutorService executor;

    public Receiver(Context context) {

        this.context = context;
        // Actions are matched as exact strings, prefixed or not; a local registration hears only
        // broadcasts sent through the same LocalBroadcastManager.
        intentFilter = new IntentFilter();
        intentFilter.addAction("taltero.bluetooth.ACTION_SCAN_BLE");
        intentFilter.addAction("taltero.bluetooth.ACTION_ADV_MSG");
        intentFilter.addAction("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG");

        intentFilter.addAction("taltero.bluetooth.ACTION_BLE_CONNECTED");
        intentFilter.addAction("taltero.bluetooth.ACTION_BLE_DISCONNECTED");

        intentFilter.addAction("ACTION_BLE_RSSI");
        intentFilter.addAction("ACTION_BLE_HEART_RATE_DATA");
        intentFilter.addAction("ACTION_BLE_WAVEFORM_DEFAULT_SETUP");
        intentFilter.addAction("ACTION_BLE_WAVEFORM_MEASUREMENT");
        intentFilter.addAction("ACTION_BLE_SIGNAL_QUALITY");
        intentFilter.addAction("ACTION_BLE_BATTERY_LEVEL");
        intentFilter.addAction("ACTION_READ_REC");
        intentFilter.addAction("ACTION_DELETE_REC");

        intentFilter.addAction("ACTION_DEVICE_INFORMATION");
        intentFilter.addAction("ACTION_HEART_RATE_RECOVERY");
        intentFilter.addAction("ACTION_EXERCISE_PARAMETER_SETUP");
        intentFilter.addAction("ACTION_PPG_PARAMETER_SETUP");
        // Registration happens before dataHandler is assigned, which is why onReceive checks it
        // for null.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);

        //Create a background thread to process incoming result
        executor = Executors.newFixedThreadPool(1);
        // The handler runs as a Runnable on this pool, and onReceive feeds it through
        // enqueueEvent.
        this.dataHandler = new BleEventService(context);
        executor.execute(dataHandler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action are dropped without reaching the handler.
        if (dataHandler != null && intent != null && intent.getAction() != null) {
            dataHandler.enqueueEvent(intent);
        }
    }

    public ArrayList<String> getScanDeviceList() {
        if (dataHandler != null) {
            return dataHandler.getScannedAddresses();
        } else {
            return null;
        }
    }

    public HashMap<String, Bundle> getScanDeviceInfo() {
        if (dataHandler != null) {
            return dataHandler.getScanResults();
        } else {
            return null;
        }
    }

    public void loadDevices(int type) {
        if (dataHandler != null) {
            dataHandler.loadDevices(type);
        }
    }

    /**
     * true only means a handler was there to take the request; the handler's own outcome is not
     * reported.
     */
    public boolean addDevice(final String name, final String address) {
        if (dataHandler != null) {
            dataHandler.addBleDevice(name, address);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeDevice(String address) {
        if (dataHandler != null) {
            dataHandler.removeBleDevice(address);
            return true;
        } else {
            return false;
        }
    }

    public ArrayList<String> getHrmDevices() {
        if (dataHandler != null) {
            return dataHandler.getBleDeviceAddresses();
        } else {
            return null;
        }
    }

    /**
     * This is the map DrawHR samples KEY_HR from each second.
     */
    public HashMap<String, Bundle> getDeviceData() {
        if (dataHandler != null) {
            return dataHandler.getBleDevices();
        } else {
            return null;
        }
    }

    public DrawHR getHrmChart() {
        if (dataHandler != null) {
            return dataHandler.getHrDraw();
        } else {
            return null;
        }
    }

    public DrawWaveform getWaveformChart() {
        if (dataHandler != null) {
            return dataHandler.getWaveformDraw();
        } else {
            return null;
        }
    }

    public ArrayAdapter getDeviceSpinnerAdapter() {
        if (dataHandler != null) {
            return dataHandler.getSpinnerAdapter();
        } else {
            return null;
        }
    }

    public void setWaveformDevice(String curAddr) {
        if (dataHandler != null) {
            dataHandler.setSelectedAddress(curAddr);
        }

    }

    public boolean addSecondaryDevice(final String name, final String address) {
        if (dataHandler != null) {
            dataHandler.addRecorderDevice(name, address);
            return true;
        } else {
            return false;
        }
    }

    public boolean removeSecondaryDevice(final String address) {
        if (dataHandler != null) {
            dataHandler.removeRecorderDevice(address);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unlike the other getters, this falls back to an empty list, not null.
     */
    public ArrayList getAdvDeviceList() {
        if (dataHandler != null) {
            return dataHandler.getRecorderAddresses();
        } else {
            return new ArrayList();
        }
    }

    /**
     * These are the recorder devices whose KEY_ADV_HR values DrawAdvHR samples.
     */
    public HashMap<String, Bundle> getAdvDevices() {
        if (dataHandler != null) {
            return dataHandler.getRecorderDevices();
        } else {
            return null;
        }
    }

    public boolean isRecording() {
        if (dataHandler != null) {
            return dataHandler.isRecording();
        } else {
            return false;
        }
    }

    public long getRecordStartTime() {
        if (dataHandler != null) {
            return dataHandler.getRecordStartTime();
        } else {
            return 0;
        }
    }

    /**
     * Unlike addDevice, this returns the handler's own result.
     */
    public boolean startRecord() {
        if (dataHandler != null) {
            return dataHandler.startRecording();
        } else {
            return false;
        }
    }

    public boolean stopRecord() {
        if (dataHandler != null) {
            return dataHandler.stopRecording();
        } else {
            return false;
        }
    }

    /**
     * Reports the handler's isAdvRecording state.
     */
    public boolean isGroupRecording() {
        if (dataHandler != null) {
            return dataHandler.isAdvRecording();
        } else {
            return false;
        }
    }

    /**
     * Calls startAdvRecording on the handler and returns its result.
     */
    public boolean startGroupRecord() {
        if (dataHandler != null) {
            return dataHandler.startAdvRecording();
        } else {
            return false;
        }
    }

    /**
     * Calls stopAdvRecording on the handler and returns its result.
     */
    public boolean stopGroupRecord() {
        if (dataHandler != null) {
            return dataHandler.stopAdvRecording();
        } else {
            return false;
        }
    }

    /**
     * Returns the handler directly; DrawAdvHR uses it for the advertising start time and the
     * recording engine's stored records.
     */
    public BleEventService getDataHandler() {
        return dataHandler;
    }

    /**
     * The threshold is 10 times (progress + 1). Progress 0 gives 10, and progress 2 gives 30.
     */
    public boolean addProgressDevice(String name, String address, int progress) {
        if (dataHandler != null) {
            // No range check is made here: progress -1 gives 0 and lower values go negative.
            dataHandler.startCeegSession(name, address, 10 * (progress + 1));
            return true;
        } else {
            return false;
        }
    }

    public Bundle getCeegDevice() {
        if (dataHandler != null) {
            // Returns the handler's settings bundle, or null when there is no handler.
            return dataHandler.getCeegSettings();
        } else {
            return null;
        }
    }
}
