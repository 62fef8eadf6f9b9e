/*
 * Feeds a ListView with one row per heart-rate device address, taking the address list and a
 * per-address Bundle map from the receiver held by AppController. The constructor waits until both
 * are available. getView then looks each row's Bundle up again through the receiver to fill in the
 * name, heart rate, battery level and signal icon. refresh asks the list to redraw every row.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<String> deviceAddresses;

    private HashMap<String, Bundle> deviceData;

    public DeviceListAdapter(Context context) {

        this.context = context;

        // Loops until the receiver exists and returns a non-null list, so the calling thread stays
        // here until then; getCount and getAddressAt depend on this field being non-null.
        while (deviceAddresses == null) {

            if (AppController.getInstance().getReceiver() != null)
                deviceAddresses = AppController.getInstance().getReceiver().getConnectedDevices();
        }

        // Same wait for the per-address data map; it only starts once the address list has been
        // set.
        while (deviceData == null) {

            if (AppController.getInstance().getReceiver() != null)
                deviceData = AppController.getInstance().getReceiver().getDeviceData();
        }
    }

    @Override
    public int getCount() {

        return deviceAddresses.size();
    }

    @Override
    public Object getItem(int i) {

        return getAddressAt(i);
    }

    /**
     * The index must lie within the address list; an out-of-range index makes get throw.
     */
    public String getAddressAt(int index) {

        return deviceAddresses.get(index);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        DeviceViewHolder holder;

        if (view == null) {

            holder = new DeviceViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.hrm_device_list_item, null);

            holder.ssidText = view.findViewById(R.id.tv_HRM_LV_SSID);
            holder.signalIcon = view.findViewById(R.id.iv_HRM_LV_RSSI);
            holder.heartRateText = view.findViewById(R.id.tv_HRM_LV_HR);
            holder.batteryText = view.findViewById(R.id.tv_HRM_LV_Battery);

            // Storing the holder on the row lets a recycled row skip the findViewById lookups
            // below.
            view.setTag(holder);

        } else {

            holder = (DeviceViewHolder) view.getTag();

        }

        // Reads the live map from the receiver rather than the deviceData field; a row whose
        // address has no entry keeps whatever text and icon the recycled view already shows.
        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(getAddressAt(position))) {

            if(AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).containsKey("KEY_BLE_SSID"))
                holder.ssidText.setText(AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).getString("KEY_BLE_SSID"));
            else
                holder.ssidText.setText(context.getString(R.string.UnknownDevice));

            // A Bundle without a heart-rate or battery value shows "-" instead of a number.
            if(AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).containsKey("KEY_HR"))
                holder.heartRateText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).getInt("KEY_HR")));
            else
                holder.heartRateText.setText("-");

            if(AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).containsKey("KEY_BATTERY_LEVEL"))
                holder.batteryText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).getInt("KEY_BATTERY_LEVEL")));
            else
                holder.batteryText.setText("-");

            // Bundle.getInt returns 0 when the key is absent, so a device without
            // KEY_BLE_RSSI_LEVEL shows signal_0_icon; levels outside 0 to 5 match no case and
            // leave the icon unchanged.
            switch (AppController.getInstance().getReceiver().getDeviceData().get(getAddressAt(position)).getInt("KEY_BLE_RSSI_LEVEL")) {

                case 0:

                    holder.signalIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_0_icon));
                    break;

                case 1:

                    holder.signalIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_1_icon));
                    break;

                case 2:

                    holder.signalIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_2_icon));
                    break;

                case 3:

                    holder.signalIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_3_icon));
                    break;

                case 4:

                    holder.signalIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_4_icon));
                    break;

                case 5:

                    holder.signalIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.signal_5_icon));
                    break;
            }
        }

        return view;
    }

    /**
     * Call this after the receiver's data changes so every visible row is rebound through getView.
     */
    public void refresh() {

        notifyDataSetChanged();
    }

    /**
     * Caches the four child views of one inflated row so getView can reuse them.
     */
    private static class DeviceViewHolder {

        private TextView ssidText;
        private ImageView signalIcon;

        private TextView heartRateText;
        private TextView batteryText;
    }
}
