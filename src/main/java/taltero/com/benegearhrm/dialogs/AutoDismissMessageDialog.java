/*
 * Shows an icon beside a message in a dialog that closes itself three seconds later, or earlier by
 * back or an outside tap; show returns the same instance for chaining.
 */
package taltero.com.benegearhrm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import taltero.com.benegearhrm.R;

import java.util.Timer;
import java.util.TimerTask;

public class AutoDismissMessageDialog {

	private Context context;
	private Dialog dialog;
	private ImageView iconView;
	private TextView messageView;
	private Drawable icon;
	private String message;

	public AutoDismissMessageDialog(Context c, Drawable icon, String msg) {
		context = c;
		this.icon = icon;
		message = msg;
	}

	public AutoDismissMessageDialog show() {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_auto_dimiss_message);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// E.g. a 1080 by 1920 pixel display gives an 864 by 1344 dialog; the casts drop any
		// fraction.
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		iconView = dialog.findViewById(R.id.iv_Status_Icon);
		messageView = dialog.findViewById(R.id.tv_Msg);

		iconView.setImageDrawable(icon);
		messageView.setText(message);

		dialog.show();

		// Each show starts its own Timer; the task runs once after 3000 ms on the Timer's thread,
		// dismisses the dialog and then cancels itself.
		Timer dismissTimer = new Timer();
		dismissTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				dialog.dismiss();
				cancel();
			}
		}, 3000);
		
		return this;
	}
}
