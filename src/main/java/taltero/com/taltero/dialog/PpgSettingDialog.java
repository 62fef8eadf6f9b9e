/*
 * Offers one button per PPG parameter of a device. Each button opens a digit-picker dialog and
 * passes a type code that tells the picker which key of the receiver's device data it reads and
 * writes. This dialog stays open beneath the picker, so several parameters can be edited in turn.
 * The three- and four-digit pickers store their value on their own OK; Cancel and Write here both
 * just dismiss.
 */
package taltero.com.taltero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import taltero.com.taltero.MainActivity;
import taltero.com.benegearhrm.R;

public class PpgSettingDialog implements View.OnClickListener {

    private Context context;
    /**
     * Passed unchanged to every picker, which uses it to look up the device's data.
     */
    private String deviceId;
    private Dialog dialog;

    private TextView ppgIButton;
    private TextView ppgNButton;
    private TextView ppgT1Button;
    private TextView ppgT2Button;
    private TextView ppgT3Button;
    private TextView ppgT4Button;

    private TextView cancelButton;
    private TextView writeButton;

    public PpgSettingDialog(Context context, String deviceId) {
        this.context = context;
        this.deviceId = deviceId;
    }

    /**
     * Unlike the picker dialogs, the cancelable and outside-touch flags are left at the Dialog
     * defaults.
     */
    public PpgSettingDialog show(){
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_parameter_setting_ppg);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ppgIButton = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_I);
        ppgNButton = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_N);
        ppgT1Button = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_T1);
        ppgT2Button = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_T2);
        ppgT3Button = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_T3);
        ppgT4Button = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_T4);
        cancelButton = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_Cancel);
        writeButton = (TextView)dialog.findViewById(R.id.btn_PS_Setting_PPG_Write);

        ppgIButton.setOnClickListener(this);
        ppgNButton.setOnClickListener(this);
        ppgT1Button.setOnClickListener(this);
        ppgT2Button.setOnClickListener(this);
        ppgT3Button.setOnClickListener(this);
        ppgT4Button.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        writeButton.setOnClickListener(this);

        dialog.show();

        return this;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_PS_Setting_PPG_I:
                // Called from a click callback, which is already on the UI thread, so
                // runOnUiThread runs the Runnable at once. The local named dialog shadows the
                // field, so the settings dialog stays referenced and open.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 4 makes ThreeNumberPickerDialog edit KEY_PS_PPG_I, from 0 to 999.
                        ThreeNumberPickerDialog dialog = new ThreeNumberPickerDialog(context, deviceId, 4);
                        dialog.show();
                    }
                });
                break;
            case R.id.btn_PS_Setting_PPG_N:
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 5 edits KEY_PS_PPG_N with three digits.
                        ThreeNumberPickerDialog dialog = new ThreeNumberPickerDialog(context, deviceId, 5);
                        dialog.show();
                    }
                });
                break;
            case R.id.btn_PS_Setting_PPG_T1:
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 6 goes to TwoNumberPickerDialog.
                        TwoNumberPickerDialog dialog = new TwoNumberPickerDialog(context, deviceId, 6);
                        dialog.show();
                    }
                });
                break;
            case R.id.btn_PS_Setting_PPG_T2:
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 7 edits KEY_PS_PPG_T2 with four digits, from 0 to 9999.
                        FourNumberPickerDialog dialog = new FourNumberPickerDialog(context, deviceId, 7);
                        dialog.show();
                    }
                });
                break;
            case R.id.btn_PS_Setting_PPG_T3:
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 8 edits KEY_PS_PPG_T3 with four digits.
                        FourNumberPickerDialog dialog = new FourNumberPickerDialog(context, deviceId, 8);
                        dialog.show();
                    }
                });
                break;
            case R.id.btn_PS_Setting_PPG_T4:
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 9 makes ThreeNumberPickerDialog read and write the key
                        // KEY_PS_PPG_4, spelled exactly so there.
                        ThreeNumberPickerDialog dialog = new ThreeNumberPickerDialog(context, deviceId, 9);
                        dialog.show();
                    }
                });
                break;
            case R.id.btn_PS_Setting_PPG_Cancel:
                dialog.dismiss();
                break;
            // Write performs the same dismissal as Cancel.
            case R.id.btn_PS_Setting_PPG_Write:
                dialog.dismiss();
                break;
        }
    }

}
