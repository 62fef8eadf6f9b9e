/*
 * Edits one four-digit PPG setting of a device using four 0–9 digit wheels. show() loads the
 * current value for the type from the receiver's per-device data, splits it into thousands,
 * hundreds, tens and ones, and presets the wheels. OK joins the digits back and stores the result
 * under the same key; Cancel just closes.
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

public class FourNumberPickerDialog implements View.OnClickListener {

    private Context context;
    private String deviceId;
    /**
     * 7 selects KEY_PS_PPG_T2 and 8 selects KEY_PS_PPG_T3. Any other value shows 0 and stores
     * nothing.
     */
    private int type;
    private Dialog dialog;

    private NumberPicker thousandsPicker;
    private NumberPicker hundredsPicker;
    private NumberPicker tensPicker;
    private NumberPicker onesPicker;

    private TextView cancelButton;
    private TextView okButton;

    public FourNumberPickerDialog(Context context, String deviceId, int type) {
        this.context = context;
        this.deviceId = deviceId;
        this.type = type;
    }

    public FourNumberPickerDialog show(){
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_four_number_picker);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The layout's pickers 1 to 4 are used as thousands, hundreds, tens and ones, in that
        // order.
        thousandsPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_1);
        hundredsPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_2);
        tensPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_3);
        onesPicker = (NumberPicker)dialog.findViewById(R.id.dialog_NumPicker_4);
        cancelButton = (TextView)dialog.findViewById(R.id.dialog_btn_Cancel);
        okButton = (TextView)dialog.findViewById(R.id.dialog_btn_Ok);

        thousandsPicker.setMaxValue(9);
        thousandsPicker.setMinValue(0);
        hundredsPicker.setMaxValue(9);
        hundredsPicker.setMinValue(0);
        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);
        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);

        // Stays 0 when the type is neither 7 nor 8, or when the key has not been stored yet.
        int number = 0;

        // The device's entry is read directly here, so deviceId must already be in getDeviceData()
        // before show().
        if (type == 7 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PS_PPG_T2")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PS_PPG_T2");
        } else if (type == 8 && AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PS_PPG_T3")) {
            number = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PS_PPG_T3");
        }

        // Splits the value into digits, so 1234 gives 1, 2, 3, 4. Since % 1000 % 100 equals % 100,
        // tens and ones come from the last two digits.
        thousandsPicker.setValue(number / 1000);
        hundredsPicker.setValue((number % 1000) / 100);
        tensPicker.setValue((number % 1000 % 100) / 10);
        onesPicker.setValue(number % 1000 % 100 % 10);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        dialog.show();

        return this;
    }

    @Override
    public void onClick(View view) {

        switch(view.getId()) {
            case R.id.dialog_btn_Cancel:
                dialog.dismiss();
                break;
            case R.id.dialog_btn_Ok:
                // OK writes only if the device is still present; the dialog closes either way.
                if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceId)) {
                    // Rebuilds the value from the wheels, so 0, 8, 0, 5 gives 805. The range is 0
                    // to 9999, and no clamping is applied.
                    int number = thousandsPicker.getValue() * 1000 + hundredsPicker.getValue() * 100;
                    number += tensPicker.getValue() * 10 + onesPicker.getValue();
                    if (type == 7)
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PS_PPG_T2", number);
                    else if (type == 8)
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PS_PPG_T3", number);
                }
                dialog.dismiss();
                break;
        }

    }

}
