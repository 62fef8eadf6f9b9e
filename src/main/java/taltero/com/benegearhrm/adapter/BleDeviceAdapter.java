/*
 * Shows the receiver's scanned BLE devices as checkable rows and narrows them with a text filter.
 * The constructor takes the scanned key list and the key-to-Bundle map from the receiver. getView
 * looks each visible key up in that map for SSID, MAC and RSSI, and asks the receiver whether the
 * device is selected in the current mode. The filter swaps the visible key list while allDevices
 * keeps the unfiltered one, so clearing the filter text brings back every scanned key.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists scanned BLE devices with their selection state; can be filtered by SSID or MAC address.
 */
public class BleDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Keys currently shown; getCount and getView read this list, and the filter's publishResults
     * replaces it.
     */
    private ArrayList<String> devices;
    /**
     * Chooses which receiver collection decides a row's check mark in getView.
     */
    private int mode;
    private HashMap<String, Bundle> deviceBundles;
    private BleDeviceFilter filter;
    /**
     * Unfiltered key list, published again when the filter text is empty.
     */
    private ArrayList<String> allDevices;

    public BleDeviceAdapter(Context context, int mode) {
        this.context = context;
        this.mode = mode;
        // Spins, asking the receiver again, until it returns a non-null key list; the constructor
        // does not return before then.
        while (devices == null)
            devices = AppController.getInstance().getReceiver().getScannedDeviceKeys();
        // Both fields point at the same list here, so the unfiltered list is the one the receiver
        // returned.
        allDevices = devices;
        while (deviceBundles == null)
            deviceBundles = AppController.getInstance().getReceiver().getScannedDevices();
    }

    public String getDeviceKey(int position) {
        return devices == null ? "" : devices.get(position);
    }

    /**
     * Returns the SSID stored for the row's key, or an empty string when the key has no bundle.
     */
    public String getDeviceName(int position) {
        if (deviceBundles != null && deviceBundles.containsKey(getDeviceKey(position))) {
            return deviceBundles.get(getDeviceKey(position)).getString("KEY_BLE_SSID");
        }
        return "";
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getDeviceKey(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BleItemHolder holder;
        if (view == null) {
            holder = new BleItemHolder();
            view = LayoutInflater.from(context).inflate(R.layout.dialog_ble_item, null);
            holder.checkBox = view.findViewById(R.id.cb_BLE_STATUS);
            holder.ssidText = view.findViewById(R.id.tv_BLE_SSID);
            holder.macText = view.findViewById(R.id.tv_BLE_MAC);
            holder.rssiText = view.findViewById(R.id.tv_BLE_RSSI);
            view.setTag(holder);
        } else {
            holder = (BleItemHolder) view.getTag();
        }
        // Rows whose key has no bundle are returned without any field being set.
        if (deviceBundles.containsKey(getDeviceKey(position))) {
            Bundle bundle = deviceBundles.get(getDeviceKey(position));
            // Mode 5 checks group sensors, mode 12 the active device, all other modes the connected devices
            if ((mode != 5 && mode != 12 && AppController.getInstance().getReceiver().getDeviceData().containsKey(getDeviceKey(position))) ||
                    (mode == 5 && AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(getDeviceKey(position))) ||
                    (mode == 12 &&
                            AppController.getInstance().getReceiver().getCeegDevice() != null &&
                            AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS").equals(getDeviceKey(position)))) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            // Missing fields show a placeholder: the UnknownDevice string for the SSID and a dash
            // for the MAC and RSSI.
            if (bundle.containsKey("KEY_BLE_SSID")) {
                holder.ssidText.setText(bundle.getString("KEY_BLE_SSID"));
            } else {
                holder.ssidText.setText(context.getString(R.string.UnknownDevice));
            }
            if (bundle.containsKey("KEY_BLE_MACADDRESS")) {
                holder.macText.setText(bundle.getString("KEY_BLE_MACADDRESS"));
            } else {
                holder.macText.setText("-");
            }
            if (bundle.containsKey("KEY_BLE_RSSI")) {
                holder.rssiText.setText(String.valueOf(bundle.getInt("KEY_BLE_RSSI")));
            } else {
                holder.rssiText.setText("-");
            }
        }
        return view;
    }

    /**
     * Created on first request and then reused, so one filter instance handles every query.
     */
    public Filter getFilter() {
        if (filter == null)
            filter = new BleDeviceFilter();
        return filter;
    }

    private static class BleItemHolder {

        CheckBox checkBox;
        TextView ssidText;
        TextView macText;
        TextView rssiText;
    }

    private class BleDeviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<String> filtered = new ArrayList<>();
            // A null or empty constraint skips matching and returns the unfiltered list.
            if (constraint != null && constraint.length() > 0) {
                if (devices != null) {
                    if (allDevices == null) {
                        allDevices = devices;
                    }
                    if (allDevices != null && allDevices.size() > 0) {
                        for (String key : deviceBundles.keySet()) {
                            Bundle bundle = deviceBundles.get(key);
                            if (bundle.containsKey("KEY_BLE_SSID") &&
                                    bundle.getString("KEY_BLE_SSID").toUpperCase().contains(constraint.toString().toUpperCase()) ||
                                    bundle.containsKey("KEY_BLE_MACADDRESS") &&
                                            bundle.getString("KEY_BLE_MACADDRESS").toUpperCase().contains(constraint.toString().toUpperCase())) {
                                filtered.add(key);
                            }
                        }
                    }
                    // When nothing matches, an empty list is published and the view shows no rows.
                    results.count = filtered.size();
                    results.values = filtered;
                }
            } else {
                results.count = allDevices.size();
                results.values = allDevices;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            devices = (ArrayList<String>) results.values;
            if (devices != null)
                notifyDataSetChanged();
        }
    }
}
