/*
 * Shows a dialog with two 0–9 wheels that together edit a two-digit number for one device, and
 * writes the chosen value back into that device's data Bundle in the receiver. The constructor
 * only stores its arguments. show() builds the views, seeds the wheels from the stored value and
 * connects both buttons to onClick, so onClick depends on fields that show() sets. Only mode 6
 * reads or writes a value, under KEY_PS_PPG_T1.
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

public class TwoNumberPickerDialog implements View.OnClickListener {

    private Context context;
    private String deviceId;
    /**
     * Selects which stored value the dialog edits. Only 6 has behaviour here; any other mode shows
     * 00 and saves nothing.
     */
    private int mode;
    private Dialog dialog;
    private NumberPicker tensPicker, onesPicker;
    private TextView okButton, cancelButton;

    public TwoNumberPickerDialog(Context context, String deviceId, int mode) {
        this.context = context;
        this.deviceId = deviceId;
        this.mode = mode;
    }

    /**
     * Builds a new Dialog on each call, sized to 80% of the display width and 70% of its height,
     * e.g. 864 by 1344 pixels on a 1080 by 1920 screen. It returns this, so a caller can chain it
     * after the constructor.
     */
    public TwoNumberPickerDialog show() {
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_two_number_picker);
        DisplayMetrics metrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dialog.getWindow().setLayout((int)(metrics.widthPixels * 0.8f), (int)(metrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        // Back or a touch outside the dialog closes it without saving, the same as Cancel.
        dialog.setCanceledOnTouchOutside(true);
        tensPicker = (NumberPicker) dialog.findViewById(R.id.dialog_NumPicker_1);
        onesPicker = (NumberPicker) dialog.findViewById(R.id.dialog_NumPicker_2);
        cancelButton = (TextView) dialog.findViewById(R.id.dialog_btn_Cancel);
        okButton = (TextView) dialog.findViewById(R.id.dialog_btn_Ok);

        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);
        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);
        int value = 0;
        if (mode == 6) {
            // The device for deviceId must already be in getDeviceData() here. Without a stored value
            // the pickers start at 0.
            if (AppController.getInstance().getReceiver().getDeviceData().get(deviceId).containsKey("KEY_PS_PPG_T1"))
                value = AppController.getInstance().getReceiver().getDeviceData().get(deviceId).getInt("KEY_PS_PPG_T1");
        }
        // The two pickers show the tens and ones digit of the value
        tensPicker.setValue(value / 10);
        onesPicker.setValue(value % 10);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        dialog.show();
        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_btn_Cancel: {
                dialog.dismiss();
                break;
            }

            case R.id.dialog_btn_Ok: {
                // Nothing is written if the device left getDeviceData() while the dialog was open,
                // but the dialog still closes.
                if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceId)) {
                    // Combines the wheels back into one number, e.g. tens 2 and ones 5 give 25.
                    // The range is 0 to 99 before the cap.
                    int value = tensPicker.getValue() * 10 + onesPicker.getValue();
                    if (mode == 6) {
                        // Values above 19 are stored as 19, so picking 25 saves 19, and a reopened
                        // dialog shows 1 and 9.
                        if (value > 19) value = 19;
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceId).putInt("KEY_PS_PPG_T1", value);
                    }
                }
                dialog.dismiss();
                break;
            }
        }
    }
}
