/*
 * Opens a dialog holding a DrawAdvHR chart that starts with one series for the given address, and
 * publishes the open instance through a static field so other code can reach its chart. show()
 * builds the window and the chart, then records itself as current; dismissing by back or by an
 * outside tap clears that record.
 */
package taltero.com.taltero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import taltero.com.taltero.Draw.DrawAdvHR;
import taltero.com.benegearhrm.R;

/**
 * Shows a DrawAdvHR chart for one device address in a dialog that can be closed by back or by a
 * tap outside.
 */
public class AdvHrDialog implements DialogInterface.OnDismissListener {

    private boolean isShowing = true;
    /**
     * Only one instance is tracked: each show() overwrites it and onDismiss() sets it to null, so
     * getCurrent() returns null whenever no chart dialog is open.
     */
    private static AdvHrDialog currentInstance = null;

    private Context context;
    private Dialog dialog;

    private LinearLayout chartContainer;
    private DrawAdvHR chartView;

    private String address;

    public AdvHrDialog(Context context, String address){
        this.context = context;
        this.address = address;
    }

    public static AdvHrDialog getCurrent(){
        return currentInstance;
    }

    public AdvHrDialog show(){
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_adv_hr);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sizes the window to 80% of screen width and 70% of screen height; on a 1080x1920 display
        // that is 864x1344 pixels.
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        chartContainer = (LinearLayout)dialog.findViewById(R.id.ll_DAHR_chart);
        chartView = new DrawAdvHR(context);
        chartView.addSeries(address);
        chartContainer.addView(chartView);

        dialog.setOnDismissListener(this);
        dialog.show();

        currentInstance = this;
        return this;
    }

    /**
     * Null until show() has created the chart.
     */
    public DrawAdvHR getChartView(){
        return chartView;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        currentInstance = null;
        isShowing = false;
    }

}
