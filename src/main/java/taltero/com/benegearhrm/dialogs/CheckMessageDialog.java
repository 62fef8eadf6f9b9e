/*
 * Asks a yes or no question. No closes the dialog. Yes with action 1 deletes cached files whose
 * name prefix is listed in the message, asks MainActivity to refresh its history and closes; any
 * other action leaves Yes without effect.
 */
package taltero.com.benegearhrm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.Utils.AppConstants;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

public class CheckMessageDialog implements View.OnClickListener {

	private Context context;
	private Dialog dialog;
	private TextView messageView;
	private TextView noButton;
	private TextView yesButton;
	private String message;
	/**
	 * Selects what Yes does; only 1 has a handler.
	 */
	private int action = 0;

	public CheckMessageDialog(Context context, String message, int action) {
		this.context = context;
		this.message = message;
		this.action = action;
	}

	public CheckMessageDialog show() {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_check_message);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		messageView = dialog.findViewById(R.id.tv_Dialog_Check_Message);
		noButton = dialog.findViewById(R.id.btn_Dialog_No);
		yesButton = dialog.findViewById(R.id.btn_Dialog_Yes);

		messageView.setText(message);
		noButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);

		dialog.show();
		return this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Dialog_Yes:
			switch (action) {
			case 1:
				// the lines after the first blank line are the file name prefixes to delete
				String[] timePointString = message.substring(message.indexOf("\n\n")).split("\n");
				// The message must contain a blank line, since the cut starts at it; e.g.
				// "Delete?\n\nA\nB" splits into two empty strings, then "A" and "B". The map
				// serves as a set of those prefixes.
				HashMap<String, String> timePointList = new HashMap<String, String>();
				for (String tpString : timePointString) {
					timePointList.put(tpString, tpString);
				}

				File[] fileList = new File(AppConstants.CACHE_DIR).listFiles();
				Arrays.sort(fileList, new AppConstants.FileNameDescComparator());
				if (fileList.length>0) {
					for (File f : fileList) {
						// A name with an underscore is matched by the text before its first
						// underscore, e.g. "A_hr.csv" by "A". If that misses, a name containing
						// .jpg is matched by the text before it, e.g. "A.jpg" by "A".
						if (f.getName().toString().contains("_") && timePointList.containsKey(f.getName().toString().substring(0, f.getName().toString().indexOf("_")))) {
							f.delete();
						} else if (f.getName().toString().contains(".jpg") && timePointList.containsKey(f.getName().toString().substring(0, f.getName().toString().indexOf(".jpg")))) {
							f.delete();
						}					
					}
				}

				// Runs once after all deletions, and only for action 1, as does the dismiss that
				// follows.
				MainActivity.getInstance().requestHistoryRefresh();
				dialog.dismiss();
			}
			break;
		case R.id.btn_Dialog_No:
			dialog.dismiss();
			break;
		}
	}
}
