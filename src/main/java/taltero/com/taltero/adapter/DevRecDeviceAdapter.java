/*
 * Lists devices that advertise record status, giving each row a name, an icon for full or empty
 * records, and the progress of a read or delete. The address list and the info map start as the
 * receiver's advertising list and map. refreshDevices rebuilds both as new collections: it takes
 * every advertising device and adds each HRM device not already present, using that device's entry
 * from the receiver's device data map. Each getView call reads the address at a position and then
 * its bundle, so the two collections must stay in step.
 */
package taltero.com.taltero.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import taltero.com.taltero.AppController;
import taltero.com.benegearhrm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DevRecDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Addresses in row order; every address must be a key in deviceInfo for its row to be filled
     * in.
     */
    private ArrayList<String> devices;
    private HashMap<String, Bundle> deviceInfo;

    public DevRecDeviceAdapter(Context context){
      this.context = context;

      while(devices == null)devices = AppController.getInstance().getReceiver().getAdvDeviceList();

      while(deviceInfo == null)deviceInfo = AppController.getInstance().getReceiver().getAdvDevices();
    }

    @Override
    public int getCount() {
        // No null guard here; this relies on the constructor loop having set devices.
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getAddressAt(position);
    }

    public String getAddressAt(int i){
        return devices.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DevRecViewHolder holder;

        if(convertView == null){

            holder = new DevRecViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.devrec_device_list_item, null);

            holder.nameText = (TextView)convertView.findViewById(R.id.tv_DevRec_SSID);
            holder.statusIcon = (ImageView)convertView.findViewById(R.id.iv_DevRec_Status);
            holder.statusText = (TextView)convertView.findViewById(R.id.tv_DevRec_ReadStatus);
            holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_DevRec_ReadStatus);

            convertView.setTag(holder);
        }
        else{
            holder = (DevRecViewHolder)convertView.getTag();
        }

        // A row whose address has no bundle keeps the contents of the recycled view.
        if(deviceInfo.containsKey(devices.get(position))){

            if(deviceInfo.get(devices.get(position)).containsKey("KEY_BLE_SSID"))
                holder.nameText.setText(deviceInfo.get(devices.get(position)).getString("KEY_BLE_SSID"));
            else holder.nameText.setText(devices.get(position));

            if(deviceInfo.get(devices.get(position)).containsKey("KEY_BLE_RECORD_LOG_STATUS")){

                if(deviceInfo.get(devices.get(position)).getBoolean("KEY_BLE_RECORD_LOG_STATUS")){

                    // The icon's tag holds the matching status text, so code that reads the view
                    // can tell full from empty without looking at the drawable.
                    holder.statusIcon.setTag(context.getString(R.string.DeviceRecordFull));
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.dev_rec_icon));
                }
                else {

                    holder.statusIcon.setTag(context.getString(R.string.DeviceRecordEmpty));
                    holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.dev_rec_empty_icon));
                }
            }
            else {

                holder.statusIcon.setTag(context.getString(R.string.DeviceRecordEmpty));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.dev_rec_empty_icon));
            }

            // Bundle.getBoolean returns false for a missing key, so a bundle with only one of the
            // two status keys is still tested safely below.
            if(deviceInfo.get(devices.get(position)).containsKey("KEY_READ_REC_STATUS") || deviceInfo.get(devices.get(position)).containsKey("KEY_DELETE_REC_STATUS")){

                // 設備未有讀去紀錄或刪除紀錄, 進度條和狀態欄不可視

                if(!deviceInfo.get(devices.get(position)).getBoolean("KEY_READ_REC_STATUS") && !deviceInfo.get(devices.get(position)).getBoolean("KEY_DELETE_REC_STATUS")){
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.statusText.setText("-");

                    holder.statusText.setVisibility(View.INVISIBLE);
                }
                else{

                    // Visibility is restored only when it was hidden, and the text is reset to "-"
                    // only then, so text from an earlier bind is not cleared.
                    if(holder.progressBar.getVisibility() == View.INVISIBLE)
                        holder.progressBar.setVisibility(View.VISIBLE);

                    if(holder.statusText.getVisibility() == View.INVISIBLE){
                        holder.statusText.setVisibility(View.VISIBLE);
                        holder.statusText.setText("-");
                    }

                    if(deviceInfo.get(devices.get(position)).containsKey("KEY_READ_REC_STATUS_TV_STR"))
                        holder.statusText.setText(deviceInfo.get(devices.get(position)).getString("KEY_READ_REC_STATUS_TV_STR"));
                    // The delete text is set last, so when both strings exist the delete status
                    // wins over the read status.
                    if(deviceInfo.get(devices.get(position)).containsKey("KEY_DELETE_REC_STATUS_STR"))
                        holder.statusText.setText(deviceInfo.get(devices.get(position)).getString("KEY_DELETE_REC_STATUS_STR"));
                }
            }
            else {
                // With neither status key present, the progress bar and status text stay hidden.
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.statusText.setText("-");
                holder.statusText.setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    /**
     * New collections are built here instead of changing the receiver's ones in place, and both
     * fields are swapped together before the refresh.
     */
    public void refreshDevices(){

        ArrayList<String> scanDevices = new ArrayList<>();
        HashMap<String,Bundle> scanDevInfo = new HashMap<>();

        scanDevices.addAll(AppController.getInstance().getReceiver().getAdvDeviceList());
        scanDevInfo.putAll(AppController.getInstance().getReceiver().getAdvDevices());

        // An HRM address already in the advertising map is skipped, so each address appears once
        // and the advertising bundle takes priority.
        for(String address : AppController.getInstance().getReceiver().getHrmDevices()){

            if(!scanDevInfo.containsKey(address)){
                scanDevices.add(address);
                scanDevInfo.put(address, AppController.getInstance().getReceiver().getDeviceData().get(address));
            }
        }

        devices = scanDevices;
        deviceInfo = scanDevInfo;

        notifyDataSetChanged();
    }

    private static class DevRecViewHolder{
        private TextView nameText;
        private ImageView statusIcon;
        private TextView statusText;
        private ProgressBar progressBar;
    }
}
