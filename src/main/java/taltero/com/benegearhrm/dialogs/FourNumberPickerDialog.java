/*
 * Edits a four-digit value, 0 to 9999, for a device's PPG T2 (type 7) or T3 (type 8) entry in the
 * receiver's per-device data, with one picker per decimal digit. show splits the stored value into
 * digits. OK joins them back and writes the result if the device is still known, while Cancel only
 * closes.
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

public class FourNumberPickerDialog implements View.OnClickListener {

	private Context context;
	private String deviceKey;
	private int type;
	private Dialog dialog;
	private NumberPicker thousandsPicker;
	private NumberPicker hundredsPicker;
	private NumberPicker tensPicker;
	private NumberPicker onesPicker;
	private TextView cancelButton;
	private TextView okButton;

	public FourNumberPickerDialog(Context context, String deviceKey, int type)
	{
		this.context = context;
		this.deviceKey = deviceKey;
		this.type = type;
	}

	public FourNumberPickerDialog show() {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_four_number_picker);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		thousandsPicker = dialog.findViewById(R.id.dialog_NumPicker_1);
		hundredsPicker = dialog.findViewById(R.id.dialog_NumPicker_2);
		tensPicker = dialog.findViewById(R.id.dialog_NumPicker_3);
		onesPicker = dialog.findViewById(R.id.dialog_NumPicker_4);
		cancelButton = dialog.findViewById(R.id.dialog_btn_Cancel);
		okButton = dialog.findViewById(R.id.dialog_btn_Ok);

		thousandsPicker.setMaxValue(9);
		thousandsPicker.setMinValue(0);
		hundredsPicker.setMaxValue(9);
		hundredsPicker.setMinValue(0);
		tensPicker.setMaxValue(9);
		tensPicker.setMinValue(0);
		onesPicker.setMaxValue(9);
		onesPicker.setMinValue(0);

		// Stays 0 when no value is stored or the type is neither 7 nor 8.
		int selectValue = 0;
		// get(deviceKey) is used without a presence check here, so the device must be in the
		// receiver's data before show is called.
		if (type==7 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PS_PPG_T2")) {
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PS_PPG_T2");
		} else if (type==8 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PS_PPG_T3")) {
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PS_PPG_T3");
		}

		// E.g. 1234 gives digits 1, 2, 3 and 4; each % 1000 % 100 step strips the digits already
		// shown.
		thousandsPicker.setValue(selectValue/1000);
		hundredsPicker.setValue(selectValue%1000/100);
		tensPicker.setValue(selectValue%1000%100/10);
		onesPicker.setValue(selectValue%1000%100%10);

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
			// Presence is checked again here; without the device nothing is written, but the
			// dialog still closes.
			if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceKey)) {
				// E.g. pickers at 0, 4, 0, 5 give 405; no range check is applied.
				int value = thousandsPicker.getValue()*1000 + hundredsPicker.getValue()*100 + tensPicker.getValue()*10 + onesPicker.getValue();
				// Any type other than 7 or 8 writes nothing.
				if (type==7) { //PPG T2	
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PS_PPG_T2", value);
				} else if (type==8) { //PPG T3
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PS_PPG_T3", value);
				}
			}

			dialog.dismiss();
			break;
		}
	}
}
