/*
 * Builds a dialog at 80% of the screen width and 70% of its height and adds a new DrawAdvHR chart
 * holding one series for the given address. While open, it publishes itself through a static
 * field. show must run before getChartView returns a chart, and closing the dialog by back or an
 * outside tap clears the static field through onDismiss.
 */
package taltero.com.benegearhrm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import taltero.com.benegearhrm.Draw.DrawAdvHR;
import taltero.com.benegearhrm.R;

/**
 * Shows the DrawAdvHR chart for one sensor address in a dialog. getCurrent exposes the last shown
 * instance so other code can reach its chart view.
 */
public class AdvHrDialog implements DialogInterface.OnDismissListener {

	private Context context;
	private Dialog dialog;
	private LinearLayout chartContainer;
	private DrawAdvHR chartView;
	private String address;
	/**
	 * Null before any show and after any dismissal; a later show replaces it.
	 */
	private static AdvHrDialog currentInstance;
	private boolean visible = true;

	public AdvHrDialog(Context c, String address) {
		context = c;
		this.address = address;
	}

	public static AdvHrDialog getCurrent() {
		return currentInstance;
	}

	public AdvHrDialog show() {
		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_adv_hr);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		chartContainer = dialog.findViewById(R.id.ll_DAHR_chart);

		chartView = new DrawAdvHR(context);
		chartView.addSeries(address);
		chartContainer.addView(chartView);

		dialog.setOnDismissListener(this);
		dialog.show();
		// Assigned only after the dialog is shown, so getCurrent sees a fully built chart.
		currentInstance = this;

		return this;
	}

	public DrawAdvHR getChartView() {
		return chartView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		currentInstance = null;
		visible = false;
	}
}
