/*
 * Offers six PPG parameter buttons for one device. Each opens a picker dialog over this one, with
 * a type code that picks the stored entry, so values are written by the pickers' own OK buttons.
 * I, N and T4 use three digits, T2 and T3 use four, and T1 goes to NumberPickerDialog. Cancel and
 * Write both just close this dialog.
 */
package taltero.com.benegearhrm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.R;

public class PpgSettingDialog implements View.OnClickListener {

	private Context context;
	/**
	 * Passed unchanged to every picker, whose show reads the device's data without a presence
	 * check.
	 */
	private String deviceKey;
	private Dialog dialog;
	private TextView intervalButton;
	private TextView countButton;
	private TextView t1Button;
	private TextView t2Button;
	private TextView t3Button;
	private TextView t4Button;
	private TextView cancelButton;
	private TextView writeButton;
	
	public PpgSettingDialog(Context context, String deviceKey)
	{
		this.context = context;
		this.deviceKey = deviceKey;
	}
	
	
	public PpgSettingDialog show() {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_parameter_setting_ppg);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		intervalButton = dialog.findViewById(R.id.btn_PS_Setting_PPG_I);
		countButton = dialog.findViewById(R.id.btn_PS_Setting_PPG_N);
		t1Button = dialog.findViewById(R.id.btn_PS_Setting_PPG_T1);
		t2Button = dialog.findViewById(R.id.btn_PS_Setting_PPG_T2);
		t3Button = dialog.findViewById(R.id.btn_PS_Setting_PPG_T3);
		t4Button = dialog.findViewById(R.id.btn_PS_Setting_PPG_T4);
		cancelButton = dialog.findViewById(R.id.btn_PS_Setting_PPG_Cancel);
		writeButton = dialog.findViewById(R.id.btn_PS_Setting_PPG_Write);
		
		intervalButton.setOnClickListener(this);
		countButton.setOnClickListener(this);
		t1Button.setOnClickListener(this);
		t2Button.setOnClickListener(this);
		t3Button.setOnClickListener(this);
		t4Button.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		writeButton.setOnClickListener(this);
		
		dialog.show();
		return this;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// onClick already runs on the UI thread, so runOnUiThread executes the Runnable at once.
		case R.id.btn_PS_Setting_PPG_I: //PPG I
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Type 4 makes the picker load and store KEY_PS_PPG_I.
					new ThreeNumberPickerDialog(context, deviceKey, 4).show();
				}
			});
			break;
		case R.id.btn_PS_Setting_PPG_N: //PPG N
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Type 5 selects KEY_PS_PPG_N.
					new ThreeNumberPickerDialog(context, deviceKey, 5).show();
				}
			});
			break;
		case R.id.btn_PS_Setting_PPG_T1: //PPG T1
			
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Code 6 is passed to NumberPickerDialog.
					new NumberPickerDialog(context, deviceKey, 6).show();
				}
			});
			
			break;
		case R.id.btn_PS_Setting_PPG_T2: //PPG T2
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Type 7 selects KEY_PS_PPG_T2, range 0 to 9999.
					new FourNumberPickerDialog(context, deviceKey, 7).show();
				}
			});
			
			break;
		case R.id.btn_PS_Setting_PPG_T3: //PPG T3
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Type 8 selects KEY_PS_PPG_T3.
					new FourNumberPickerDialog(context, deviceKey, 8).show();
				}
			});
			break;
		case R.id.btn_PS_Setting_PPG_T4: //PPG T4
			MainActivity.getInstance().runOnUiThread(new Runnable(){

				@Override
				public void run() {
					// Type 9 selects the key KEY_PS_PPG_4.
					new ThreeNumberPickerDialog(context, deviceKey, 9).show();
				}
			});
			break;
		case R.id.btn_PS_Setting_PPG_Cancel:
			dialog.dismiss();
			break;
		case R.id.btn_PS_Setting_PPG_Write:
			// Write closes the dialog like Cancel; each picker has already stored its value on its
			// own OK.
			dialog.dismiss();
			break;
		}
	}
}
