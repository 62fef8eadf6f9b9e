/*
 * Asks a yes/no question in a dialog and, on yes, carries out the action code given at
 * construction; no only closes the dialog. Action 1 reads history names from the message text
 * after its first blank line. It then deletes every cache file whose name starts with one of those
 * names and marks MainActivity's history dirty.
 */
package taltero.com.taltero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import taltero.com.taltero.MainActivity;
import taltero.com.taltero.Utils.AppConfig;
import taltero.com.benegearhrm.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CheckMessageDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog;

    private TextView messageView;
    private TextView yesButton;
    private TextView noButton;

    private String message;
    /**
     * Only 1 does anything on yes. With any other value, the yes tap leaves the dialog open.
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

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        messageView = (TextView)dialog.findViewById(R.id.tv_Dialog_Check_Message);
        noButton = (TextView)dialog.findViewById(R.id.btn_Dialog_No);
        yesButton = (TextView)dialog.findViewById(R.id.btn_Dialog_Yes);

        messageView.setText(message);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);

        dialog.show();

        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_Dialog_No:
                dialog.dismiss();
                break;
            case R.id.btn_Dialog_Yes:
                switch (action) {
                    case 1: // delete histories
                        // The text from the first "\n\n" onward is split by line, so
                        // "Delete?\n\nA\nB" yields "", "", "A", "B". The map then serves as a set
                        // of those names.
                        String historyList = message.substring(message.indexOf("\n\n"));
                        String[] hists = historyList.split("\n");
                        Map<String, String> map = new HashMap<String, String>();
                        for (String hist:hists) {
                            map.put(hist, hist);
                        }
                        File fileDir = new File(AppConfig.cacheDir);
                        File[] files = fileDir.listFiles();
                        // Sorting with AppConfig.FileNameComparator fixes the order of deletion;
                        // it does not change which files are deleted.
                        Arrays.sort(files, new AppConfig.FileNameComparator());
                        if (files.length > 0) {
                            for (File file:files) {
                                // A file is deleted when its name before the first underscore, or
                                // before ".jpg", is one of the names. With A listed, "A_1.csv" and
                                // "A.jpg" are removed and "C_1.csv" stays.
                                if ((!file.getName().toString().contains("_") || !map.containsKey(file.getName().toString().substring(0, file.getName().toString().indexOf("_")))) &&
                                       (!file.getName().toString().contains(".jpg") || !map.containsKey(file.getName().toString().substring(0, file.getName().toString().indexOf(".jpg")))))  {
                                    continue;
                                }
                                file.delete();
                            }
                        }
                        // Tells MainActivity the history list changed, once all deletions are
                        // done.
                        MainActivity.getInstance().markHistoryDirty();
                        dialog.dismiss();
                        break;
                }
                break;
            default: break;
        }
    }

}
