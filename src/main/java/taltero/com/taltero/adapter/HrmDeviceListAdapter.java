/*
 * Shows one row per heart-rate device tracked by the receiver that AppController holds: a name, a
 * heart rate, a battery level and a signal-strength icon. The constructor blocks until that
 * receiver exists and then takes its device key list and data map. getCount and positions use the
 * key list captured at that point, while getView looks up each device's Bundle through the
 * receiver on every bind. refresh only triggers a redraw, so new values appear once the caller
 * invokes it.
 */
package taltero.com.taltero.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import taltero.com.taltero.AppController;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HrmDeviceListAdapter extends BaseAdapter {

    /**
     * Device keys by position; getCount and getDeviceKey read this list.
     */
    private ArrayList<String> items;
    /**
     * Captured in the constructor; getView reads device data through AppController rather than
     * through this field.
     */
    private HashMap<String, Bundle> deviceData;
    private Context context;

    /**
     * Both loops spin on the calling thread with no delay or timeout until getReceiver is non-null
     * and its getter returns non-null.
     */
    public HrmDeviceListAdapter(Context context) {
        this.context = context;
        // busy-wait until the receiver has been created
        while (items == null) {
            if (AppController.getInstance().getReceiver() != null) {
                items = AppController.getInstance().getReceiver().getHrmDevices();
            }
        }
        while (deviceData == null) {
            if (AppController.getInstance().getReceiver() != null) {
                deviceData = AppController.getInstance().getReceiver().getDeviceData();
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pPos) {
        return getDeviceKey(pPos);
    }

    /**
     * The position indexes the key list captured at construction.
     */
    public String getDeviceKey(int pPos) {
        return items.get(pPos);
    }

    @Override
    public long getItemId(int pPos) {
        return pPos;
    }

    @Override
    public View getView(int pPos, View pView, ViewGroup pParent) {
        DeviceViewHolder deviceViewHolder;
        if (pView == null) {
            deviceViewHolder = new DeviceViewHolder();
            pView = LayoutInflater.from(context).inflate(R.layout.hrm_device_list_item, null);
            deviceViewHolder.ssidText = (TextView) pView.findViewById(R.id.tv_HRM_LV_SSID);
            deviceViewHolder.rssiIcon = (ImageView) pView.findViewById(R.id.iv_HRM_LV_RSSI);
            deviceViewHolder.hrText = (TextView) pView.findViewById(R.id.tv_HRM_LV_HR);
            deviceViewHolder.batteryText = (TextView) pView.findViewById(R.id.tv_HRM_LV_Battery);
            pView.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (DeviceViewHolder) pView.getTag();
        }

        // Rows whose key has no entry in the data map are left exactly as they were bound before.
        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(getDeviceKey(pPos))) {
            // A missing KEY_BLE_SSID shows the UnknownDevice string, and a missing heart rate or
            // battery value shows a dash.
            if (AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).containsKey("KEY_BLE_SSID")) {
                deviceViewHolder.ssidText.setText(AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).getString("KEY_BLE_SSID"));
            } else {
                deviceViewHolder.ssidText.setText(context.getString(R.string.UnknownDevice));
            }

            if (AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).containsKey("KEY_HR")) {
                deviceViewHolder.hrText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).getInt("KEY_HR")));
            } else {
                deviceViewHolder.hrText.setText("-");
            }

            if (AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).containsKey("KEY_BATTERY_LEVEL")) {
                deviceViewHolder.batteryText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).getInt("KEY_BATTERY_LEVEL")));
            } else {
                deviceViewHolder.batteryText.setText("-");
            }

            // Bundle.getInt returns 0 for a missing key, so a device with no level shows
            // signal_0_icon; values outside 0 to 5 leave the icon unchanged.
            switch (AppController.getInstance().getReceiver().getDeviceData().get(getDeviceKey(pPos)).getInt("KEY_BLE_RSSI_LEVEL")) {
                case 0:
                    deviceViewHolder.rssiIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_0_icon));
                    break;
                case 1:
                    deviceViewHolder.rssiIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_1_icon));
                    break;
                case 2:
                    deviceViewHolder.rssiIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_2_icon));
                    break;
                case 3:
                    deviceViewHolder.rssiIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_3_icon));
                    break;
                case 4:
                    deviceViewHolder.rssiIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_4_icon));
                    break;
                case 5:
                    deviceViewHolder.rssiIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_5_icon));
                    break;
            }
        }
        return pView;
    }

    /**
     * Call this after the receiver's data changes so that visible rows re-read their Bundles.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views so that recycled rows avoid repeated lookups.
     */
    private static class DeviceViewHolder {
        private TextView ssidText;
        private TextView hrText;
        private TextView batteryText;
        private ImageView rssiIcon;
    }
}
