/*
 * Shows a dialog with two digit wheels (tens and ones) so the user can pick a value from 0 to 99
 * for one setting of one device. show() builds and sizes the window, sets both wheels from the
 * device's stored value, and makes this object the click listener for both buttons. onClick() then
 * either closes the dialog or, for OK, joins the two digits, stores the result in the receiver's
 * data bundle for that device address, and closes it. Only item type 6 reads or writes a value;
 * any other type opens at 00 and stores nothing.
 */
package taltero.com.benegearhrm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.R;

public class NumberPickerDialog implements View.OnClickListener {
    private Context context;
    private Dialog dialog;
    private NumberPicker tensPicker, onesPicker;
    private TextView cancelButton, okButton;
    private int itemType;
    private String deviceAddress;

    public NumberPickerDialog(Context context, String deviceAddress, int itemType) {
        this.context = context;
        this.deviceAddress = deviceAddress;
        this.itemType = itemType;
    }

    public NumberPickerDialog show() {
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_two_number_picker);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The window takes 80% of the display width and 70% of its height, cast down to whole
        // pixels; a 1080x1920 display gives an 864x1344 dialog.
        dialog.getWindow().setLayout ((int)(displayMetrics.widthPixels * 0.8f), (int)(displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        tensPicker = dialog.findViewById(R.id.dialog_NumPicker_1);
        onesPicker = dialog.findViewById(R.id.dialog_NumPicker_2);
        cancelButton = dialog.findViewById(R.id.dialog_btn_Cancel);
        okButton = dialog.findViewById(R.id.dialog_btn_Ok);

        tensPicker.setMaxValue(9);
        tensPicker.setMinValue(0);

        onesPicker.setMaxValue(9);
        onesPicker.setMinValue(0);

        // item type 6 edits the PPG T1 value
        int number = 0;
        // If the bundle lacks the key, both wheels start at 0.
        if (this.itemType == 6) {
            if (AppController.getInstance().getReceiver().getDeviceData().get(deviceAddress).containsKey("KEY_PS_PPG_T1")) {
                number = AppController.getInstance().getReceiver().getDeviceData().get(deviceAddress).getInt("KEY_PS_PPG_T1");
            }
        }

        // Splits the stored value into digits by integer division and remainder; 17 gives tens 1
        // and ones 7.
        tensPicker.setValue(number/10);
        onesPicker.setValue(number%10);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        dialog.show();
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_Cancel:
                dialog.dismiss();
                break;

            case R.id.dialog_btn_Ok:
                // If the device has left the data map, nothing is stored, but the dialog still
                // closes below.
                if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceAddress)) {
                    // Tens 4 and ones 2 give 42.
                    int number = tensPicker.getValue() * 10 + onesPicker.getValue();
                    if (this.itemType == 6) {
                        // The stored value is capped at 19, so picking 42 stores 19.
                        if (number > 19) number = 19;
                        AppController.getInstance().getReceiver().getDeviceData().get(deviceAddress).putInt("KEY_PS_PPG_T1", number);
                    }
                }

                dialog.dismiss();
                break;
        }
    }
}
