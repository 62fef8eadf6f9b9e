/*
 * Shows an icon and a message in a dialog that closes itself three seconds after show(), or
 * earlier on back or an outside tap. The icon and text are kept from construction and bound to the
 * layout's views only when show() runs.
 */
package taltero.com.taltero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.TextView;

import taltero.com.benegearhrm.R;

import java.util.Timer;
import java.util.TimerTask;

public class AutoDismissDialog {

    private Context context;
    private Dialog dialog;

    private Drawable icon;
    private String message;
    private ImageView iconView;
    private TextView messageView;

    public AutoDismissDialog(Context context, Drawable icon, String message) {
        this.context = context;
        this.icon = icon;
        this.message = message;
    }

    public AutoDismissDialog show(){
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_auto_dimiss_message);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        iconView = (ImageView)dialog.findViewById(R.id.iv_Status_Icon);
        messageView = (TextView)dialog.findViewById(R.id.tv_Msg);

        iconView.setImageDrawable(icon);
        messageView.setText(message);

        dialog.show();

        // Each call makes a fresh Timer that runs the dismissal once, 3000 ms later, on the
        // timer's own thread, whether or not the user has already closed the dialog. The cancel()
        // inside is the task's own cancel.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
                cancel();
            }
        };
        timer.schedule(task, 3000);

        return this;
    }

}
