/*
 * Edits a three-digit value, 0 to 999, of one device's entry in the receiver's per-device data,
 * with one picker per decimal digit. The type picks the entry: 2 for exercise density T, 3 for HRV
 * time, and 4, 5 and 9 for PPG I, N and T4. show loads the stored value into the digits. OK
 * recombines them, clamps types 2 and 3 and writes only if the device is still known, and both
 * buttons close the dialog.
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

public class ThreeNumberPickerDialog implements View.OnClickListener {

	private Context context;
	private String deviceKey;
	private int type;
	private Dialog dialog;
	private NumberPicker hundredsPicker;
	private NumberPicker tensPicker;
	private NumberPicker onesPicker;
	private TextView cancelButton;
	private TextView okButton;

	public ThreeNumberPickerDialog(Context context, String deviceKey, int type)
	{
		this.context = context;
		this.deviceKey = deviceKey;
		this.type = type;
	}

	public ThreeNumberPickerDialog show() {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_three_number_picker);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		hundredsPicker = dialog.findViewById(R.id.dialog_NumPicker_1);
		tensPicker = dialog.findViewById(R.id.dialog_NumPicker_2);
		onesPicker = dialog.findViewById(R.id.dialog_NumPicker_3);
		cancelButton = dialog.findViewById(R.id.dialog_btn_Cancel);
		okButton = dialog.findViewById(R.id.dialog_btn_Ok);

		hundredsPicker.setMaxValue(9);
		hundredsPicker.setMinValue(0);
		tensPicker.setMaxValue(9);
		tensPicker.setMinValue(0);
		onesPicker.setMaxValue(9);
		onesPicker.setMinValue(0);

		// Stays 0 when the entry is missing or the type has no case.
		int selectValue = 0;
		// get(deviceKey) has no presence check here, so the device must already be in the
		// receiver's data.
		if (type==2 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_T")) {
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PARAMETER_EXERCISE_DENSITY_T");
		} else if (type==3 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME")) { //HRV time
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME");
		} else if (type==4 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PS_PPG_I")) { //PPG I
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PS_PPG_I");
		} else if (type==5 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PS_PPG_N")) { //PPG N
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PS_PPG_N");
		} else if (type==9 && AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).containsKey("KEY_PS_PPG_4")) { //PPG T4
			selectValue = AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).getInt("KEY_PS_PPG_4");
		}

		// E.g. 345 gives 3, 4 and 5; % 100 % 10 equals % 10.
		hundredsPicker.setValue(selectValue/100);
		tensPicker.setValue(selectValue%100/10);
		onesPicker.setValue(selectValue%100%10);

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
			// Checked again before writing; without the device nothing is stored, but the dialog
			// still closes.
			if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceKey)) {
				// E.g. pickers at 0, 6, 5 give 65.
				int value = hundredsPicker.getValue()*100 + tensPicker.getValue()*10 + onesPicker.getValue();
				if (type==2) {
					// Capped at 100 with no lower limit: 250 becomes 100, and 0 stays 0.
					value = value>100?100:value;
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PARAMETER_EXERCISE_DENSITY_T", value);
				} else if (type==3) { //HRV time
					// Clamped to 5 through 600: 3 becomes 5, 999 becomes 600, and 120 is kept.
					value = value<5?5:value>600?600:value;
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME", value);
				} else if (type==4) { //PPG I
					// PPG values are stored unclamped across the full 0 to 999 range.
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PS_PPG_I", value);
				} else if (type==5) { //PPG N
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PS_PPG_N", value);
				} else if (type==9) { //PPG T4
					AppController.getInstance().getReceiver().getDeviceData().get(deviceKey).putInt("KEY_PS_PPG_4", value);
				}
			}

			dialog.dismiss();
			break;
		}
	}
}
