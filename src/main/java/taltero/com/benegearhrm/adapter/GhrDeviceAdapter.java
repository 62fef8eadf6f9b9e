/*
 * Shows a live card for each sensor device, built from its advertised data: heart rate, battery,
 * steps, signal quality, exercise time, HRV figures, PPG values and EEG band powers. The
 * constructor loads the sensor key list and the receiver's advertised-data map, and getView reads
 * one Bundle per row. Each field gets its value, or a dash when its key is absent. Whole sections
 * are shown or hidden by whether any of their keys is present, and the HR section is hidden for
 * devices whose SSID contains EEG. refreshSortedDevices reloads and reorders only the key list.
 */
package taltero.com.benegearhrm.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.Utils.AppConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * GHR Device Adapter
 */
public class GhrDeviceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> devices;
    private HashMap<String, Bundle> deviceBundles;
    /**
     * Formats exercise durations as hours, minutes and seconds.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public GhrDeviceAdapter(Context context) {
        this.context = context;
        // GMT keeps the formatter from adding the local offset, so a millisecond count prints as
        // elapsed time: 0 ms prints 00:00:00.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Spins until the receiver returns non-null values; later code does not null-check either
        // field.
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
        // The holder caches every view lookup, so recycled rows skip findViewById.
        GhrDeviceHolder holder;
        if (view == null) {
            holder = new GhrDeviceHolder();
            view = LayoutInflater.from(context).inflate(R.layout.ghr_device_list_item, null);
            holder.ssidText = view.findViewById(R.id.tv_GHR_SSID);
            holder.hrText = view.findViewById(R.id.tv_GHR_HR);
            holder.batteryText = view.findViewById(R.id.tv_GHR_Battery);
            holder.stepText = view.findViewById(R.id.tv_GHR_Step);
            holder.sqText = view.findViewById(R.id.tv_GHR_SQ);
            holder.exerciseTimeText = view.findViewById(R.id.tv_GHR_ExerciseTime);
            holder.sdnnText = view.findViewById(R.id.tv_GHR_SDNN);
            holder.tpText = view.findViewById(R.id.tv_GHR_TP);
            holder.rmssdText = view.findViewById(R.id.tv_GHR_RMSSD);
            holder.pnn50Text = view.findViewById(R.id.tv_GHR_PNN50);
            holder.nn50Text = view.findViewById(R.id.tv_GHR_NN50);
            holder.lfText = view.findViewById(R.id.tv_GHR_LF);
            holder.hfText = view.findViewById(R.id.tv_GHR_HF);
            holder.lfHfText = view.findViewById(R.id.tv_GHR_LF_HF);
            holder.nlfText = view.findViewById(R.id.tv_GHR_nLF);
            holder.nhfText = view.findViewById(R.id.tv_GHR_nHF);
            holder.spo2Text = view.findViewById(R.id.tv_GHR_SPO2);
            holder.pttText = view.findViewById(R.id.tv_GHR_PTT);
            holder.temperatureText = view.findViewById(R.id.tv_GHR_Temperature);
            holder.eegBatteryText = view.findViewById(R.id.tv_GHR_EEG_Battery);
            holder.betaText = view.findViewById(R.id.tv_GHR_BETA);
            holder.alphaText = view.findViewById(R.id.tv_GHR_ALPHA);
            holder.thetaText = view.findViewById(R.id.tv_GHR_THETA);
            holder.deltaText = view.findViewById(R.id.tv_GHR_DELTA);
            holder.gammaText = view.findViewById(R.id.tv_GHR_GAMMA);
            holder.hrLayout = view.findViewById(R.id.layout_GHR_HR);
            holder.hrvLayout = view.findViewById(R.id.layout_GHR_HRV);
            holder.ppgLayout = view.findViewById(R.id.layout_GHR_PPG);
            holder.eegLayout = view.findViewById(R.id.layout_GHR_EEG);
            view.setTag(holder);
        } else {
            holder = (GhrDeviceHolder) view.getTag();
        }

        // Rows whose key has no bundle are returned without any field being set.
        if (deviceBundles.containsKey(getDeviceKey(position))) {
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_BLE_SSID")) {
                holder.ssidText.setText(deviceBundles.get(getDeviceKey(position)).getString("KEY_BLE_SSID"));
                // An SSID containing EEG, matched with case, hides the heart-rate section; any
                // other SSID shows it.
                if (deviceBundles.get(getDeviceKey(position)).getString("KEY_BLE_SSID") != null &&
                        deviceBundles.get(getDeviceKey(position)).getString("KEY_BLE_SSID").contains("EEG")) {
                    holder.hrLayout.setVisibility(View.GONE);
                } else {
                    holder.hrLayout.setVisibility(View.VISIBLE);
                }
            }
            else
                holder.ssidText.setText(deviceBundles.get(getDeviceKey(position)).getString("KEY_BLE_MACADDRESS"));
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_HR")) {
                holder.hrText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_HR")));
            }
            else
                holder.hrText.setText("-");
            // One battery value fills both the general and the EEG battery text, so whichever
            // section is visible shows it.
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_BATTERY")) {
                holder.batteryText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_BATTERY")));
                holder.eegBatteryText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_BATTERY")));
            }
            else {
                holder.batteryText.setText("-");
                holder.eegBatteryText.setText("-");
            }
            // Step count and signal quality print as plain integers, or a dash when absent.
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_STEP"))
                holder.stepText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_STEP")));
            else
                holder.stepText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_SQ"))
                holder.sqText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_SQ")));
            else
                holder.sqText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_EXERCISE_TIME")) {
                // Exercise time is given in seconds
                if (deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_EXERCISE_TIME") > 0) {
                    // Seconds times 1000 gives the milliseconds the formatter expects: 3725 s
                    // becomes 3,725,000 ms and prints 01:02:05. HH is the hour of day, so 90000 s
                    // prints 01:00:00. Zero or negative times show a dash.
                    holder.exerciseTimeText.setText(timeFormat.format(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_EXERCISE_TIME") * 1000));
                }
                else
                    holder.exerciseTimeText.setText("-");
            }
            else
                holder.exerciseTimeText.setText("-");
            // Set by any of SDNN, RMSSD, pNN50, NN50, LF or HF; decides whether the HRV section is
            // shown.
            boolean hrvAvailable = false;
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_SDNN")) {
                hrvAvailable = true;
                // SDNN prints in Double's default string form, not rounded to two places.
                holder.sdnnText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_SDNN")) + " ms");
                // Total power is shown as SDNN squared: an SDNN of 40.0 gives 1600.00 ms2.
                holder.tpText.setText(String.format("%.2f", Math.pow(deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_SDNN"), 2)) + " ms2");
            } else {
                holder.sdnnText.setText("-");
                holder.tpText.setText("-");
            }
            // RMSSD prints unrounded in ms like SDNN; pNN50 is an int with a percent sign and NN50
            // a bare count.
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_RMSSD")) {
                hrvAvailable = true;
                holder.rmssdText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_RMSSD")) + " ms");
            } else
                holder.rmssdText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_PNN50")) {
                hrvAvailable = true;
                holder.pnn50Text.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_PNN50")) + " %");
            } else
                holder.pnn50Text.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_NN50")) {
                hrvAvailable = true;
                holder.nn50Text.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_NN50")));
            } else
                holder.nn50Text.setText("-");
            // Both start at zero, so a missing LF or HF key leaves its value at zero and turns off
            // the derived ratios below.
            double lfValue = 0, hfValue = 0;
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_LF")) {
                hrvAvailable = true;
                lfValue = deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_LF");
                holder.lfText.setText(String.format("%.2f", deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_LF")) + " ms2");
            } else
                holder.lfText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_HF")) {
                hrvAvailable = true;
                hfValue = deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_HF");
                holder.hfText.setText(String.format("%.2f", deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_HF")) + " ms2");
            } else
                holder.hfText.setText("-");
            // Both bands must be non-zero before dividing. With LF 300 and HF 150, LF/HF prints
            // 2.00, nLF is 300/450 = 66.67 % and nHF is 33.33 %.
            if (lfValue != 0 && hfValue != 0) {
                holder.lfHfText.setText(String.format("%.2f", lfValue / hfValue));
                holder.nlfText.setText(String.format("%.2f", (lfValue / (lfValue + hfValue)) * 100.0) + " %");
                holder.nhfText.setText(String.format("%.2f", (hfValue / (lfValue + hfValue)) * 100.0) + " %");
            }
            else {
                holder.lfHfText.setText("-");
                holder.nlfText.setText("-");
                holder.nhfText.setText("-");
            }

            // Set by any of SpO2, PTT or temperature; controls the PPG section.
            boolean ppgAvailable = false;
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_SPO2")) {
                ppgAvailable = true;
                holder.spo2Text.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_SPO2")) + " %");
            } else
                holder.spo2Text.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_PTT")) {
                ppgAvailable = true;
                holder.pttText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_PTT")) + " ms");
            } else
                holder.pttText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_TEMPERATURE")) {
                ppgAvailable = true;
                holder.temperatureText.setText(String.format("%.2f", deviceBundles.get(getDeviceKey(position)).getDouble("KEY_ADV_TEMPERATURE")) + " \u2103");
            } else
                holder.temperatureText.setText("-");

            // Set by any EEG band key; controls the EEG section.
            boolean eegAvailable = false;
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_BETA")) {
                eegAvailable = true;
                // Band powers are read as ints and printed with a mV2 suffix.
                holder.betaText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_BETA")) + " mV2");
            } else
                holder.betaText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_ALPHA")) {
                eegAvailable = true;
                holder.alphaText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_ALPHA")) + " mV2");
            } else
                holder.alphaText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_THETA")) {
                eegAvailable = true;
                holder.thetaText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_THETA")) + " mV2");
            } else
                holder.thetaText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_DELTA")) {
                eegAvailable = true;
                holder.deltaText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_DELTA")) + " mV2");
            } else
                holder.deltaText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_DELTA")) {
                eegAvailable = true;
                holder.deltaText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_DELTA")) + " mV2");
            } else
                holder.deltaText.setText("-");
            if (deviceBundles.get(getDeviceKey(position)).containsKey("KEY_ADV_GAMMA")) {
                eegAvailable = true;
                holder.gammaText.setText(String.valueOf(deviceBundles.get(getDeviceKey(position)).getInt("KEY_ADV_GAMMA")) + " mV2");
            } else
                holder.gammaText.setText("-");
            // GONE removes a section from the layout, so the card collapses instead of leaving
            // blank space.
            if (hrvAvailable)
                holder.hrvLayout.setVisibility(View.VISIBLE);
            else
                holder.hrvLayout.setVisibility(View.GONE);

            if (ppgAvailable)
                holder.ppgLayout.setVisibility(View.VISIBLE);
            else
                holder.ppgLayout.setVisibility(View.GONE);

            if (eegAvailable)
                holder.eegLayout.setVisibility(View.VISIBLE);
            else
                holder.eegLayout.setVisibility(View.GONE);

        }
        return view;
    }

    public void refreshSortedDevices() {
        // Copies the receiver's sensor keys into a new list before sorting with
        // AppConstants.EegFirstComparator, so the receiver's own list is not reordered.
        ArrayList<String> keys = new ArrayList<>();
        keys.addAll(AppController.getInstance().getReceiver().getSensorDeviceKeys());
        Collections.sort(keys, new AppConstants.EegFirstComparator());
        // Only the key list is replaced; getView still reads bundles from the map obtained in the
        // constructor.
        devices = keys;
        notifyDataSetChanged();
    }

    private static class GhrDeviceHolder {

        /**
         * One TextView for each reading that getView fills.
         */
        private TextView ssidText, hrText, batteryText, stepText, sqText, exerciseTimeText, sdnnText,
                tpText, rmssdText, pnn50Text, nn50Text, lfText, hfText, lfHfText,
                nlfText, nhfText, spo2Text, pttText, temperatureText, eegBatteryText,
                betaText, alphaText, thetaText, deltaText, gammaText;
        /**
         * Section containers whose visibility getView sets from the presence flags.
         */
        private ConstraintLayout hrLayout, hrvLayout, ppgLayout, eegLayout;

    }
}
