/*
 * Shows live values from advertising devices, one row per device. Each row shows heart rate,
 * battery, steps, SQ and exercise time, plus optional HRV, PPG and EEG panels. The address list
 * comes from the receiver's advertising list; refreshDevices replaces it with a sorted copy. The
 * info map is taken once, in the constructor. getView fills in each value whose key is in the
 * device's bundle and writes "-" otherwise. Each optional panel is shown only when at least one of
 * its keys is present, and the heart rate panel is hidden for devices whose name contains "EEG".
 */
package taltero.com.taltero.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import taltero.com.taltero.AppController;
import taltero.com.taltero.Utils.AppConfig;
import taltero.com.benegearhrm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

public class GhrDeviceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> devices;
    /**
     * Per-device advertising bundles keyed by address; refreshDevices does not replace this map.
     */
    private HashMap<String, Bundle> deviceInfo;

    /**
     * Used to format a duration, not a clock time; the pattern only goes up to hours.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public GhrDeviceAdapter(Context context){

        this.context = context;

        // GMT adds no zone offset, so a millisecond count formats as elapsed time. With the device
        // zone, for example at UTC+8, zero would show as "08:00:00".
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        while(devices == null)devices = AppController.getInstance().getReceiver().getAdvDeviceList();

        while(deviceInfo == null)deviceInfo = AppController.getInstance().getReceiver().getAdvDevices();
    }

    @Override
    public int getCount() {
        // Depends on devices being non-null, which the constructor loop ensures.
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return getAddressAt(position);
    }

    public String getAddressAt(int i){

        // Throws from ArrayList.get when i is out of range; getView is only called with positions
        // below getCount.
        return devices.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GhrViewHolder holder;

        // A new row inflates the layout once and caches every child view in the holder. A recycled
        // row takes the holder from its tag, so every field below must be set or reset on every
        // bind.
        if(convertView == null){

            holder = new GhrViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ghr_device_list_item, null);

            holder.ssidText = (TextView)convertView.findViewById(R.id.tv_GHR_SSID);

            holder.hrText = (TextView)convertView.findViewById(R.id.tv_GHR_HR);
            holder.batteryText = (TextView)convertView.findViewById(R.id.tv_GHR_Battery);
            holder.stepText = (TextView)convertView.findViewById(R.id.tv_GHR_Step);
            holder.sqText = (TextView)convertView.findViewById(R.id.tv_GHR_SQ);
            holder.exerciseTimeText = (TextView)convertView.findViewById(R.id.tv_GHR_ExerciseTime);

            holder.sdnnText = (TextView)convertView.findViewById(R.id.tv_GHR_SDNN);
            holder.tpText = (TextView)convertView.findViewById(R.id.tv_GHR_TP);
            holder.rmssdText = (TextView)convertView.findViewById(R.id.tv_GHR_RMSSD);
            holder.pnn50Text = (TextView)convertView.findViewById(R.id.tv_GHR_PNN50);
            holder.nn50Text = (TextView)convertView.findViewById(R.id.tv_GHR_NN50);
            holder.lfText = (TextView)convertView.findViewById(R.id.tv_GHR_LF);
            holder.hfText = (TextView)convertView.findViewById(R.id.tv_GHR_HF);
            holder.lfHfText = (TextView)convertView.findViewById(R.id.tv_GHR_LF_HF);
            holder.nlfText = (TextView)convertView.findViewById(R.id.tv_GHR_nLF);
            holder.nhfText = (TextView)convertView.findViewById(R.id.tv_GHR_nHF);

            holder.spo2Text = (TextView)convertView.findViewById(R.id.tv_GHR_SPO2);
            holder.pttText = (TextView)convertView.findViewById(R.id.tv_GHR_PTT);
            holder.temperatureText = (TextView)convertView.findViewById(R.id.tv_GHR_Temperature);

            holder.eegBatteryText = (TextView)convertView.findViewById(R.id.tv_GHR_EEG_Battery);
            holder.betaText = (TextView)convertView.findViewById(R.id.tv_GHR_BETA);
            holder.alphaText = (TextView)convertView.findViewById(R.id.tv_GHR_ALPHA);
            holder.thetaText = (TextView)convertView.findViewById(R.id.tv_GHR_THETA);
            holder.deltaText = (TextView)convertView.findViewById(R.id.tv_GHR_DELTA);
            holder.gammaText = (TextView)convertView.findViewById(R.id.tv_GHR_GAMMA);

            // The four panels are hidden or shown per row based on which keys the bundle holds.
            holder.hrLayout = (ConstraintLayout)convertView.findViewById(R.id.layout_GHR_HR);
            holder.hrvLayout = (ConstraintLayout)convertView.findViewById(R.id.layout_GHR_HRV);
            holder.ppgLayout = (ConstraintLayout)convertView.findViewById(R.id.layout_GHR_PPG);
            holder.eegLayout = (ConstraintLayout)convertView.findViewById(R.id.layout_GHR_EEG);

            convertView.setTag(holder);
        }
        else{
            holder = (GhrViewHolder)convertView.getTag();
        }

        // An address with no bundle leaves the recycled row as it was, panels included.
        if(deviceInfo.containsKey(getAddressAt(position))){

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_BLE_SSID")){

                holder.ssidText.setText(deviceInfo.get(getAddressAt(position)).getString("KEY_BLE_SSID"));

                // A name containing "EEG", case-sensitive, hides the heart rate panel; any other
                // name shows it.
                if(deviceInfo.get(getAddressAt(position)).getString("KEY_BLE_SSID") != null && deviceInfo.get(getAddressAt(position)).getString("KEY_BLE_SSID").contains("EEG")){

                    holder.hrLayout.setVisibility(View.GONE);
                }
                else {
                    holder.hrLayout.setVisibility(View.VISIBLE);
                }
            }
            else {

                // Without an SSID the MAC is shown as the name, and the heart rate panel's
                // visibility is not changed in this branch.
                holder.ssidText.setText(deviceInfo.get(getAddressAt(position)).getString("KEY_BLE_MACADDRESS"));
            }

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_HR"))
                holder.hrText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_HR")));
            else holder.hrText.setText("-");
            // The same battery value goes to both the general field and the EEG panel's field.
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_BATTERY")){
                holder.batteryText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_BATTERY")));
                holder.eegBatteryText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_BATTERY")));
            }
            else {
                holder.batteryText.setText("-");
                holder.eegBatteryText.setText("-");
            }
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_STEP"))
                holder.stepText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_STEP")));
            else holder.stepText.setText("-");
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_SQ"))
                holder.sqText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_SQ")));
            else holder.sqText.setText("-");
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_EXERCISE_TIME"))
            {
                // Seconds times 1000 gives the millis timeFormat expects; e.g. 3725 s becomes
                // "01:02:05". HH wraps after 24 hours. Zero or less shows "-".
                if(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_EXERCISE_TIME") > 0)
                    holder.exerciseTimeText.setText(timeFormat.format(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_EXERCISE_TIME") * 1000));
                else holder.exerciseTimeText.setText("-");
            }
            else holder.exerciseTimeText.setText("-");

            // ---------------------------------------------------------------------------------------------------- //
            // HRV
            // ---------------------------------------------------------------------------------------------------- //

            boolean hrvFlag = false;

            // Each HRV key that is present sets hrvFlag, and the HRV panel is shown if any of them
            // did.
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_SDNN")){

                hrvFlag = true;
                holder.sdnnText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_SDNN")) + " ms");
                // Total power is shown as SDNN squared. For example, an SDNN of 50.0 gives "50.0
                // ms" and "2500.00 ms2". String.format follows the default locale, so the decimal
                // mark can differ.
                holder.tpText.setText(String.format("%.2f", Math.pow(deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_SDNN"), 2)) + " ms2");
            }
            else{

                holder.sdnnText.setText("-");
                holder.tpText.setText("-");
            }

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_RMSSD")){

                hrvFlag = true;
                holder.rmssdText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_RMSSD")) + " ms");
            }
            else holder.rmssdText.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_PNN50")){

                hrvFlag = true;
                // pNN50 and NN50 are read as ints, while SDNN, RMSSD, LF and HF are read as
                // doubles; the bundle must hold these keys with matching types.
                holder.pnn50Text.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_PNN50")) + " %");
            }
            else holder.pnn50Text.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_NN50")){

                hrvFlag = true;
                holder.nn50Text.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_NN50")));
            }
            else holder.nn50Text.setText("-");

            // Stays 0 when the key is missing, which the ratio check below reads as "no LF".
            double lfValue = 0;

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_LF")){

                hrvFlag = true;
                lfValue = deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_LF");
                holder.lfText.setText(String.format("%.2f", deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_LF")) + " ms2");
            }
            else holder.lfText.setText("-");

            double hfValue = 0;

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_HF")){

                hrvFlag = true;
                hfValue = deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_HF");
                holder.hfText.setText(String.format("%.2f", deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_HF")) + " ms2");
            }
            else holder.hfText.setText("-");

            // A missing or zero LF or HF shows "-" for all three derived values, which also avoids
            // dividing by zero.
            if(lfValue == 0 || hfValue == 0){

                holder.lfHfText.setText("-");
                holder.nlfText.setText("-");
                holder.nhfText.setText("-");
            }
            else{

                // For example, LF 600 and HF 400 give a ratio of "1.50", an nLF of 600/1000*100 =
                // "60.00 %" and an nHF of "40.00 %".
                holder.lfHfText.setText(String.format("%.2f", lfValue / hfValue));
                holder.nlfText.setText(String.format("%.2f", lfValue / (lfValue + hfValue) * 100) + " %");
                holder.nhfText.setText(String.format("%.2f", hfValue / (lfValue + hfValue) * 100) + " %");
            }

            // ---------------------------------------------------------------------------------------------------- //
            // PPG
            // ---------------------------------------------------------------------------------------------------- //

            boolean ppgFlag = false;

            // Any of SpO2, PTT or temperature sets ppgFlag and so shows the PPG panel.
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_SPO2")){

                ppgFlag = true;
                holder.spo2Text.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_SPO2")) + " %");
            }
            else holder.spo2Text.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_PTT")){

                ppgFlag = true;
                holder.pttText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_PTT")) + " ms");
            }
            else holder.pttText.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_TEMPERATURE")){

                ppgFlag = true;
                // Temperature is read as a double and shown with two decimals, for example 36.5
                // becomes "36.50 ℃".
                holder.temperatureText.setText(String.format("%.2f", deviceInfo.get(getAddressAt(position)).getDouble("KEY_ADV_TEMPERATURE")) + " ℃");
            }
            else holder.temperatureText.setText("-");

            // ---------------------------------------------------------------------------------------------------- //
            // EEG
            // ---------------------------------------------------------------------------------------------------- //

            boolean eegFlag = false;

            // The EEG band values are read as ints; any one that is present sets eegFlag and so
            // shows the EEG panel.
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_BETA")){

                eegFlag = true;
                holder.betaText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_BETA")) + " mV2");
            }
            else holder.betaText.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_ALPHA")){

                eegFlag = true;
                holder.alphaText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_ALPHA")) + " mV2");
            }
            else holder.alphaText.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_THETA")){

                eegFlag = true;
                holder.thetaText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_THETA")) + " mV2");
            }
            else holder.thetaText.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_DELTA")){

                eegFlag = true;
                holder.deltaText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_DELTA")) + " mV2");
            }
            else holder.deltaText.setText("-");

            // This writes the same field from the same key as the block above, so the shown text
            // and eegFlag are the same after both.
            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_DELTA")){

                eegFlag = true;
                holder.deltaText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_DELTA")) + " mV2");
            }
            else holder.deltaText.setText("-");

            if(deviceInfo.get(getAddressAt(position)).containsKey("KEY_ADV_GAMMA")){

                eegFlag = true;
                holder.gammaText.setText(String.valueOf(deviceInfo.get(getAddressAt(position)).getInt("KEY_ADV_GAMMA")) + " mV2");
            }
            else holder.gammaText.setText("-");

            // set visible
            if(hrvFlag)holder.hrvLayout.setVisibility(View.VISIBLE);
            else holder.hrvLayout.setVisibility(View.GONE);
            // Each panel's visibility is set on every bind, so a recycled row never keeps a panel
            // from a device with other keys.
            if(ppgFlag)holder.ppgLayout.setVisibility(View.VISIBLE);
            else holder.ppgLayout.setVisibility(View.GONE);
            if(eegFlag)holder.eegLayout.setVisibility(View.VISIBLE);
            else holder.eegLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Only the address list is replaced; rows still look up values in the map held since
     * construction.
     */
    public void refreshDevices(){

        // A copy is sorted, so the receiver's own list keeps its order.
        ArrayList<String> scanDevices = new ArrayList<>();

        scanDevices.addAll(AppController.getInstance().getReceiver().getAdvDeviceList());

        // Row order is whatever AppConfig.StringNameComparator defines on the address strings.
        Collections.sort(scanDevices, new AppConfig.StringNameComparator());

        devices = scanDevices;

        notifyDataSetChanged();
    }

    /**
     * Caches every row view, so a bind does not repeat the findViewById lookups for a recycled
     * row.
     */
    private static class GhrViewHolder{

        private TextView ssidText;

        private TextView hrText;
        private TextView batteryText;
        private TextView stepText;
        private TextView sqText;
        private TextView exerciseTimeText;

        private TextView sdnnText;
        private TextView tpText;
        private TextView rmssdText;
        private TextView pnn50Text;
        private TextView nn50Text;
        private TextView lfText;
        private TextView hfText;
        private TextView lfHfText;
        private TextView nlfText;
        private TextView nhfText;

        private TextView spo2Text;
        private TextView pttText;
        private TextView temperatureText;

        private TextView eegBatteryText;
        private TextView betaText;
        private TextView alphaText;
        private TextView thetaText;
        private TextView deltaText;
        private TextView gammaText;

        private ConstraintLayout hrLayout;
        private ConstraintLayout hrvLayout;
        private ConstraintLayout ppgLayout;
        private ConstraintLayout eegLayout;
    }
}
