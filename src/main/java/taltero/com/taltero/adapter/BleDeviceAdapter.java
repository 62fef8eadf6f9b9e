/*
 * Shows scanned Bluetooth devices in a list and filters them by name or address. The address list
 * and the per-address info map come from the app receiver and are read once, in the constructor.
 * Each row looks up its address in the info map to fill in the name, MAC and RSSI. The check box
 * is ticked when the device is found in the receiver collection that matches deviceType. The
 * filter swaps shownDevices for a matching subset and then refreshes the list, while allDevices
 * keeps the full list so an empty query can bring it back.
 */
package taltero.com.taltero.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import taltero.com.taltero.AppController;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BleDeviceAdapter extends BaseAdapter{

    private Context context;
    private NameFilter filter;
    /**
     * The addresses the list shows right now, in row order; the filter replaces this list with its
     * results.
     */
    private ArrayList<String> shownDevices;
    /**
     * The full address list, handed back by the filter when the query is empty.
     */
    private ArrayList<String> allDevices;
    /**
     * Per-device data bundles keyed by address, read with the "KEY_BLE_*" keys.
     */
    private HashMap<String, Bundle> deviceInfo;
    /**
     * Type 5 and type 12 each use their own receiver lookup for the check box; every other value
     * uses the receiver's device data map.
     */
    private int deviceType;

    /**
     * Repeats each receiver call until it returns non-null, so the adapter never starts with a
     * null list or map.
     */
    public BleDeviceAdapter(Context context, int deviceType){
        this.context = context;
        this.deviceType = deviceType;

        while(shownDevices == null)shownDevices = AppController.getInstance().getReceiver().getScanDeviceList();
        // Both fields point to the same list object until the filter publishes its first result.
        allDevices = shownDevices;
        while(deviceInfo == null)deviceInfo = AppController.getInstance().getReceiver().getScanDeviceInfo();

    }

    @Override
    public Object getItem(int position) {
        return getAddressAt(position);
    }

    @Override
    public int getCount() {
        if(shownDevices == null)return 0;

        return shownDevices.size();
    }

    /**
     * Returns "" when there is no list; an index out of range still throws from ArrayList.get.
     */
    public String getAddressAt(int i){

        if(shownDevices == null)return "";
        return shownDevices.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns "" when the address has no info bundle; Bundle.getString gives null if the bundle
     * lacks "KEY_BLE_SSID".
     */
    public String getNameAt(int i){
        if(deviceInfo == null)return "";
        if(!deviceInfo.containsKey(getAddressAt(i)))return "";
        return deviceInfo.get(getAddressAt(i)).getString("KEY_BLE_SSID");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BleViewHolder holder;

        // A new row is inflated and its child views are cached in a holder on the tag; recycled
        // rows reuse that holder.
        if(convertView == null){

            holder = new BleViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.dialog_ble_item, null);

            holder.checkBox = (CheckBox)convertView.findViewById(R.id.cb_BLE_STATUS);
            holder.ssidText = (TextView)convertView.findViewById(R.id.tv_BLE_SSID);
            holder.macText = (TextView)convertView.findViewById(R.id.tv_BLE_MAC);
            holder.rssiText = (TextView)convertView.findViewById(R.id.tv_BLE_RSSI);

            convertView.setTag(holder);
        }
        else{
            holder = (BleViewHolder)convertView.getTag();
        }

        // An address with no info bundle leaves the row as inflated or recycled, with no field
        // updated.
        if(deviceInfo.containsKey(getAddressAt(position))){

            Bundle deviceData = deviceInfo.get(getAddressAt(position));

            // For example, with deviceType 12 the box is ticked only when the receiver holds a
            // device whose "KEY_BLE_MACADDRESS" equals this row's address.
            if((deviceType != 5 && deviceType != 12 && AppController.getInstance().getReceiver().getDeviceData().containsKey(getAddressAt(position)))
                    || (deviceType == 5 && AppController.getInstance().getReceiver().getAdvDevices().containsKey(getAddressAt(position)))
                    || (deviceType == 12 && (AppController.getInstance().getReceiver().getCeegDevice() != null && AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS").equals(getAddressAt(position)))))
            {
                holder.checkBox.setChecked(true);
            }
            else holder.checkBox.setChecked(false);


            // A missing key shows a placeholder: the UnknownDevice string for the name, "-" for
            // the MAC and RSSI.
            if(deviceData.containsKey("KEY_BLE_SSID"))
                holder.ssidText.setText(deviceData.getString("KEY_BLE_SSID"));
            else holder.ssidText.setText(context.getString(R.string.UnknownDevice));

            if(deviceData.containsKey("KEY_BLE_MACADDRESS"))
                holder.macText.setText(deviceData.getString("KEY_BLE_MACADDRESS"));
            else holder.macText.setText("-");

            if(deviceData.containsKey("KEY_BLE_RSSI"))
                holder.rssiText.setText(String.valueOf(deviceData.getInt("KEY_BLE_RSSI")));
            else holder.rssiText.setText("-");
        }

        return convertView;
    }

    private static class BleViewHolder{
        CheckBox checkBox;
        TextView ssidText;
        TextView macText;
        TextView rssiText;
    }

    /**
     * The filter is created on first use and the same instance is returned after that.
     */
    public Filter getFilter() {

        if(filter == null)
            filter = new NameFilter();

        return filter;
    }

    private class NameFilter extends Filter{

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();

            ArrayList<String> tmpData = new ArrayList<>();

            if(constraint != null && constraint.length() > 0){

                if(shownDevices == null)return filterResults;

                if(allDevices == null)
                    allDevices = shownDevices;

                if(allDevices != null && allDevices.size() > 0){

                    // match the constraint against the device name or MAC address
                    for(String address : deviceInfo.keySet()){

                        Bundle data = deviceInfo.get(address);

                        if((data.containsKey("KEY_BLE_SSID") && data.getString("KEY_BLE_SSID").toUpperCase().contains(constraint.toString().toUpperCase()))
                                || (data.containsKey("KEY_BLE_MACADDRESS") && data.getString("KEY_BLE_MACADDRESS").toUpperCase().contains(constraint.toString().toUpperCase())))
                            tmpData.add(address);
                    }
                }

                filterResults.count = tmpData.size();
                filterResults.values = tmpData;
            }
            else{
                filterResults.count = allDevices.size();
                filterResults.values = allDevices;
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // A result with no values sets shownDevices to null; getCount then reports 0 and no
            // refresh is sent.
            shownDevices = (ArrayList<String>)results.values;
            if(shownDevices != null)
                notifyDataSetChanged();
        }
    }
}
