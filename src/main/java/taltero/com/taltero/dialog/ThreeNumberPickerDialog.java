/*
 * Edits one three-digit setting of a device using three 0–9 digit wheels, shared by the
 * exercise-density and PPG settings. show() presets the wheels from the value stored under the
 * type's key in the receiver's per-device data. OK joins the digits, clamps the two density values
 * to their ranges, and writes the result back under the same key; Cancel only closes.
 */
package taltero.com.taltero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import taltero.com.taltero.AppController;
import taltero.com.benegearhrm.R;

public class ThreeNumberPickerDialog implements View.OnClickListener {

    private Context context;
    private String deviceId;
    /**
     * 2 is KEY_PARAMETER_EXERCISE_DENSITY_T, 3 is KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME, 4 is
     * KEY_PS_PPG_I, 5 is KEY_PS_PPG_N and 9 is KEY_PS_PPG_4. Other values show 0 and store
     * nothing.
     */
    private int type;
    private Dialog dialog;

    private NumberPicker hundredsPicker;
    private NumberPicker tensPicker;
    private NumberPicker onesPicker;

    private TextView cancelButton;
    private TextView okButton;

    public ThreeNumberPickerDialog(Context context, String deviceId, int type) {
        this.context = context;
        this.deviceId = deviceId;
        this.type = type;
    }

    public ThreeNumberPickerDialog show(){
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_three_number_picker);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The layout's pickers 1 to 3 are used as hundreds, tens and ones.
        hundredsPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_1);
        tensPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_2);
        onesPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_3);
        cancelButton = (TextView)dialog.findViewById(R.id.dialog_btn_Cancel);
        okButton = (TextView)dialog.findViewById(R.id.dialog_btn_Ok);

        hundredsPicker.setMaxValue(9);
        hundredsPicker.setMinValue(0);
        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);
        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);

        // Stays 0 when the type has no key here or the key has not been stored yet.
        int number = 0;

        // Reads the device's entry without a presence check, so deviceId must be in
        // getDeviceData() before show().
        if (type == 2 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_T")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PARAMETER_EXERCISE_DENSITY_T");
        } else if (type == 3 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME");
        } else if (type == 4 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PS_PPG_I")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PS_PPG_I");
        } else if (type == 5 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PS_PPG_N")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PS_PPG_N");
        } else if (type == 9 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PS_PPG_4")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PS_PPG_4");
        }

        // Splits the value into digits, so 345 gives 3, 4, 5 and 7 gives 0, 0, 7.
        hundredsPicker.setValue(number / 100);
        tensPicker.setValue((number % 100) / 10);
        onesPicker.setValue(number % 100 % 10);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        dialog.show();

        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_btn_Cancel:
                dialog.dismiss();
                break;
            case R.id.dialog_btn_Ok:

                // Stores only while the device is still present; the dialog closes either way.
                if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceId)) {
                    // Wheels 1, 2, 0 give 120; the raw range is 0 to 999.
                    int number = hundredsPicker.getValue() * 100 + tensPicker.getValue() * 10 + onesPicker.getValue();
                    if (type == 2) {
                        // Density T is capped at 100, so 150 is saved as 100; lower values are
                        // kept as they are.
                        number = (number > 100) ? 100 : number;
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PARAMETER_EXERCISE_DENSITY_T", number);
                    } else if (type == 3) {
                        // HRV time is kept within 5 to 600: 3 becomes 5, 720 becomes 600 and 300
                        // stays.
                        number = (number < 5) ? 5 : ((number > 600) ? 600 : number);
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME", number);
                    } else if (type == 4) {
                        // The PPG keys for types 4, 5 and 9 are stored exactly as entered, from 0
                        // to 999.
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PS_PPG_I", number);
                    } else if (type == 5) {
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PS_PPG_N", number);
                    } else if (type == 9) {
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PS_PPG_4", number);
                    }
                }

                dialog.dismiss();
                break;
        }
    }

}
