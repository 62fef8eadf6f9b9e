/*
 * Lists the receiver's sensor devices with each one's record-log status and the progress of a
 * running read or delete. The constructor and refreshDevices load a key list and a key-to-Bundle
 * map. getView reads the row's bundle for the name, a full or empty record icon, and a progress
 * bar with status text. refreshDevices also appends connected devices that are not already in the
 * sensor map, taking their bundles from the receiver's general device data.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Device Record Adapter
 */
public class DeviceRecordAdapter extends BaseAdapter {

    private Context context;
    /**
     * Row order; getView looks each key up in deviceBundles.
     */
    private ArrayList<String> devices;
    private HashMap<String, Bundle> deviceBundles;

    /**
     * Blocks until the receiver returns non-null sensor keys and bundles; later lookups do not
     * null-check either field.
     */
    public DeviceRecordAdapter(Context context) {
        this.context = context;
        while (devices == null)
            devices = AppController.getInstance().getReceiver().getSensorDeviceKeys();
        while (deviceBundles == null)
            deviceBundles = AppController.getInstance().getReceiver().getAdvDeviceDataMap();
    }

    /**
     * No bounds check; position must be below getCount.
     */
    public String getDeviceKey(int position) {
        return devices.get(position);
    }

    @Override
    public int getCount() {
        return devices.size();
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
        DeviceRecordHolder holder;
        if (view == null) {
            holder = new DeviceRecordHolder();
            view = LayoutInflater.from(context).inflate(R.layout.devrec_device_list_item, null);
            holder.ssidText = view.findViewById(R.id.tv_DevRec_SSID);
            holder.statusIcon = view.findViewById(R.id.iv_DevRec_Status);
            holder.statusText = view.findViewById(R.id.tv_DevRec_ReadStatus);
            holder.progressBar = view.findViewById(R.id.pb_DevRec_ReadStatus);
            view.setTag(holder);
        } else {
            holder = (DeviceRecordHolder) view.getTag();
        }

        // Rows whose key is not in the map are returned without any field being set.
        if (deviceBundles.containsKey(devices.get(position))) {
            // Falls back to the key itself as the label when the bundle has no SSID.
            if (deviceBundles.get(devices.get(position)).containsKey("KEY_BLE_SSID"))
                holder.ssidText.setText(deviceBundles.get(devices.get(position)).getString("KEY_BLE_SSID"));
            else
                holder.ssidText.setText(devices.get(position));
            // The icon's tag carries the same full or empty meaning as text, set together with the
            // image; a missing status key counts as empty.
            if (deviceBundles.get(devices.get(position)).containsKey("KEY_BLE_RECORD_LOG_STATUS")) {
                if (deviceBundles.get(devices.get(position)).getBoolean("KEY_BLE_RECORD_LOG_STATUS")) {
                    holder.statusIcon.setTag(context.getString(R.string.DeviceRecordFull));
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.dev_rec_icon));
                } else {
                    holder.statusIcon.setTag(context.getString(R.string.DeviceRecordEmpty));
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.dev_rec_empty_icon));
                }
            } else {
                holder.statusIcon.setTag(context.getString(R.string.DeviceRecordEmpty));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.dev_rec_empty_icon));
            }

            // Bundle.getBoolean gives false for an absent key, so a bundle holding only the read
            // flag still takes the busy branch when that flag is true.
            if (deviceBundles.get(devices.get(position)).containsKey("KEY_READ_REC_STATUS") ||
                    deviceBundles.get(devices.get(position)).containsKey("KEY_DELETE_REC_STATUS")) {
                if (deviceBundles.get(devices.get(position)).getBoolean("KEY_READ_REC_STATUS") ||
                        deviceBundles.get(devices.get(position)).getBoolean("KEY_DELETE_REC_STATUS")) {
                    // Visibility is raised only from INVISIBLE, and the dash is written only then,
                    // so a row that is already showing keeps its last status text until a new
                    // string arrives.
                    if (holder.progressBar.getVisibility() == View.INVISIBLE)
                        holder.progressBar.setVisibility(View.VISIBLE);
                    if (holder.statusText.getVisibility() == View.INVISIBLE) {
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText("-");
                    }
                    if (deviceBundles.get(devices.get(position)).containsKey("KEY_READ_REC_STATUS_TV_STR")) {
                        holder.statusText.setText(deviceBundles.get(devices.get(position)).getString("KEY_READ_REC_STATUS_TV_STR"));
                    }
                    // The delete string is applied after the read string, so when both are present
                    // the delete text is what shows.
                    if (deviceBundles.get(devices.get(position)).containsKey("KEY_DELETE_REC_STATUS_STR")) {
                        holder.statusText.setText(deviceBundles.get(devices.get(position)).getString("KEY_DELETE_REC_STATUS_STR"));
                    }
                } else {
                    // Idle rows hide the bar and text and reset the text to a dash, so a recycled
                    // view carries no old progress.
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.statusText.setText("-");
                    holder.statusText.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.statusText.setText("-");
                holder.statusText.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    /**
     * Rebuilds the list from the sensors plus any connected devices not yet in it.
     */
    public void refreshDevices() {
        // The new list and map are filled completely before being assigned to the fields at the
        // end.
        ArrayList<String> keys = new ArrayList<>();
        HashMap<String, Bundle> bundles = new HashMap<>();
        keys.addAll(AppController.getInstance().getReceiver().getSensorDeviceKeys());
        // putAll copies into a new map, so adding connected devices below does not change the
        // receiver's sensor map.
        bundles.putAll(AppController.getInstance().getReceiver().getAdvDeviceDataMap());
        // Connected devices are checked against the sensor map, so a device present in both keeps
        // its sensor bundle and its sensor position.
        ArrayList<String> extraDevices = AppController.getInstance().getReceiver().getConnectedDevices();
        for (String key : extraDevices) {
            // A sensor entry wins over a connected one with the same key; sensors come
            // first in the list.
            if (!bundles.containsKey(key)) {
                keys.add(key);
                // The bundle for an added device comes from the receiver's general device data,
                // not from the sensor map.
                bundles.put(key, AppController.getInstance().getReceiver().getDeviceData().get(key));
            }
        }
        devices = keys;
        deviceBundles = bundles;
        // Redraws the list with the new keys and bundles.
        notifyDataSetChanged();
    }

    private static class DeviceRecordHolder {

        private TextView ssidText;
        private TextView statusText;
        private ImageView statusIcon;
        private ProgressBar progressBar;
    }
}
