/*
 * Listens on the app's LocalBroadcastManager for the Bluetooth service's events and passes each
 * one to a BleEventDispatcher, which the constructor starts on a thread of its own. Every other
 * method forwards to that dispatcher: device lists and data bundles, the chart views and spinner
 * adapter, recording control and session setup. Screens reach it through
 * AppController.getReceiver, and the chart views poll getDeviceData and getAdvDeviceDataMap once a
 * second.
 */
package taltero.com.benegearhrm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;

import taltero.com.benegearhrm.Draw.DrawHR;
import taltero.com.benegearhrm.Draw.DrawWaveform;
import taltero.com.benegearhrm.export.BleEventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Broadcast Receiver of the events sent out by the bluetooth service.
 * Hands each received broadcast to the processor.
 */
public class Receiver extends BroadcastReceiver {

    private IntentFilter filter;
    private Context context;
    private BleEventDispatcher processor;
    private ExecutorService executor;

    public Receiver(Context context) {
        this.context = context;
        filter = new IntentFilter();
        // The actions go into the filter before registration. Only local broadcasts whose action
        // matches one of these strings exactly reach onReceive.
        prepIntents();
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // The dispatcher is both the consumer of events and the state behind every getter here; it
        // is executed as a Runnable on this one-thread pool.
        executor = Executors.newFixedThreadPool(1);
        processor = new BleEventDispatcher(context);
        executor.execute(processor);
    }

    private void prepIntents() {
        // Some actions carry the taltero.bluetooth prefix and some do not. Each must match the
        // sender's string exactly to be received.
        filter.addAction("taltero.bluetooth.ACTION_SCAN_BLE");
        filter.addAction("taltero.bluetooth.ACTION_ADV_MSG");
        filter.addAction("taltero.bluetooth.ACTION_BLE_CONNECTION_MSG");
        filter.addAction("taltero.bluetooth.ACTION_BLE_CONNECTED");
        filter.addAction("taltero.bluetooth.ACTION_BLE_DISCONNECTED");
        filter.addAction("ACTION_BLE_RSSI");
        filter.addAction("ACTION_BLE_HEART_RATE_DATA");
        filter.addAction("ACTION_BLE_WAVEFORM_DEFAULT_SETUP");
        filter.addAction("ACTION_BLE_WAVEFORM_MEASUREMENT");
        filter.addAction("ACTION_BLE_SIGNAL_QUALITY");
        filter.addAction("ACTION_BLE_BATTERY_LEVEL");
        filter.addAction("ACTION_READ_REC");
        filter.addAction("ACTION_DELETE_REC");
        filter.addAction("ACTION_DEVICE_INFORMATION");
        filter.addAction("ACTION_HEART_RATE_RECOVERY");
        filter.addAction("ACTION_EXERCISE_PARAMETER_SETUP");
        filter.addAction("ACTION_PPG_PARAMETER_SETUP");
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Drops null intents and intents with no action; each other intent goes to the
        // dispatcher's enqueue.
        if (processor != null && intent != null && intent.getAction() != null) {
            processor.enqueue(intent);
        }
    }

    /**
     * While there is no dispatcher, getters return null, getSensorDeviceKeys returns an empty
     * list, flags return false and the timestamp is 0.
     */
    public ArrayList<String> getScannedDeviceKeys() {
        return processor != null ? processor.getScannedAddresses() : null;
    }

    public HashMap<String, Bundle> getScannedDevices() {
        return processor != null ? processor.getScannedBundles() : null;
    }

    public void reloadDevices(int mode) {
        if (processor != null) {
            processor.reloadDevices(mode);
        }
    }

    /**
     * true means the dispatcher exists and got the call, not that the device was added. The same
     * holds for removeDevice, addSensorDevice, removeSensorDevice and addDensityDevice.
     */
    public boolean addDevice(String name, String address) {
        if (processor != null) {
            processor.addDevice(name, address);
            return true;
        }

        return false;
    }

    public boolean removeDevice(String address) {
        if (processor != null) {
            processor.removeDevice(address);
            return true;
        }

        return false;
    }

    public ArrayList<String> getConnectedDevices() {
        return processor != null ? processor.getConnectedAddresses() : null;
    }

    public HashMap<String, Bundle> getDeviceData() {
        return processor != null ? processor.getDeviceBundles() : null;
    }

    public DrawHR getHrChart() {
        return processor != null ? processor.getHrView() : null;
    }

    public DrawWaveform getWaveformChart() {
        return processor != null ? processor.getWaveformView() : null;
    }

    public ArrayAdapter getDeviceSpinnerAdapter() {
        return processor != null ? processor.getDeviceAdapter() : null;
    }

    public void selectWaveformDevice(String address) {
        if (processor != null) {
            processor.setSelectedAddress(address);
        }
    }

    /**
     * Sensor devices are the dispatcher's record devices, kept apart from the devices added
     * through addDevice.
     */
    public boolean addSensorDevice(String name, String address) {
        if (processor != null) {
            processor.addRecordDevice(name, address);
            return true;
        }

        return false;
    }

    public boolean removeSensorDevice(String address) {
        if (processor != null) {
            processor.removeRecordDevice(address);
            return true;
        }

        return false;
    }

    /**
     * Returns a raw list type. Without a dispatcher it returns a fresh empty list each time, so
     * adding to that list keeps nothing.
     */
    public ArrayList getSensorDeviceKeys() {
        return processor != null ? processor.getRecordAddresses() : new ArrayList<String>();
    }

    /**
     * Returns the dispatcher's record bundles; DrawAdvHR reads KEY_ADV_HR from them once a second.
     */
    public HashMap<String, Bundle> getAdvDeviceDataMap() {
        return processor != null ? processor.getRecordBundles() : null;
    }

    public boolean isRecording() {
        return processor != null ? processor.isRecording() : false;
    }

    public long getRecordStartTime() {
        return processor != null ? processor.getRecordStartTime() : 0L;
    }

    public boolean startRecording() {
        return processor != null ? processor.startRecording() : false;
    }

    public boolean stopRecording() {
        return processor != null ? processor.stopRecording() : false;
    }

    /**
     * Group recording maps to the dispatcher's Adv recording calls, while isRecording and the
     * start and stop pair above use its plain recording.
     */
    public boolean isGroupRecording() {
        return processor != null ? processor.isAdvRecording() : false;
    }

    public boolean startGroupRecording() {
        return processor != null ? processor.startAdvRecording() : false;
    }

    public boolean stopGroupRecording() {
        return processor != null ? processor.stopAdvRecording() : false;
    }

    /**
     * Unlike the forwarding methods, this returns the dispatcher itself. The charts use it for
     * getAdvStartTime and for the recorder's history.
     */
    public BleEventDispatcher getProcessor() {
        return processor;
    }

    public boolean addDensityDevice(String name, String address, int concentrationLevel) {
        if (processor != null) {
            // The dispatcher gets (concentrationLevel + 1) * 10: 0 gives 10, 2 gives 30.
            processor.startCeegSession(name, address, (concentrationLevel + 1) * 10);
            return true;
        }

        return false;
    }

    public Bundle getCeegDevice() {
        return processor != null ? processor.getSessionBundle() : null;
    }
}
