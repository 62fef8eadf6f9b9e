/*
 * Hosts every screen of the app in one activity: a side drawer switches between ConstraintLayout
 * pages identified by an integer page number, and only the current page is visible. A single
 * background thread loops every 10 ms. On each pass it posts UI work for the current page. That
 * work reads live device values from the receiver held by AppController, rescans recorded log
 * files for the history list, and keeps the record icon in step with recording state. Clicks,
 * spinner selections, grid taps and the seek bar send commands to the Bluetooth service or open
 * dialogs. The receiver owns the chart views, so this activity attaches and detaches them as pages
 * change, the screen is rebuilt or the activity is destroyed.
 */
package taltero.com.benegearhrm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import taltero.com.benegearhrm.Utils.AppConstants;
import taltero.com.benegearhrm.adapter.DeviceListAdapter;
import taltero.com.benegearhrm.adapter.DeviceRecordAdapter;
import taltero.com.benegearhrm.adapter.GhrDeviceAdapter;
import taltero.com.benegearhrm.adapter.HistoryAdapter;
import taltero.com.benegearhrm.dialogs.AdvHrDialog;
import taltero.com.benegearhrm.dialogs.AutoDismissMessageDialog;
import taltero.com.benegearhrm.dialogs.BleDeviceDialog;
import taltero.com.benegearhrm.dialogs.CheckMessageDialog;
import taltero.com.benegearhrm.dialogs.PpgSettingDialog;
import taltero.com.benegearhrm.dialogs.ThreeNumberPickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lecho.lib.hellocharts.model.LineChartData;

/**
 * Acts as its own click, touch, list item, spinner and seek bar listener, so each handler switches
 * on the view or parent id to tell its sources apart. Widgets are bound in initViews. That must
 * happen before the update loop starts, because the loop dereferences the adapters and text views
 * without null checks.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set in onCreate and never cleared here, so getInstance returns the most recently created
     * activity, or null before any onCreate has run.
     */
    private static MainActivity instance;

    /*** Main View ***/
    private String versionString = "";
    /**
     * Number of the visible page: 1 HRM, 2 history, 3 waveform, 4 device records, 5 group HR, 6
     * parameter settings, 7 PPG, 8 exercise, 9 device info, 10 AT test, 11 record delete, 12
     * concentration EEG. The update loop, refreshPage, hideLayout, onBackPressed and the menu code
     * all switch on these values, so a new page needs a case in each. The value survives
     * initViews, so a rebuilt screen reopens the same page.
     */
    private int currentPage = 1;
    //SideMenu
    private TextView versionText;
    /**
     * Drawer entries, each wired to onClick. The PPG, exercise and record-delete subpages have no
     * drawer entry and are reached from buttons on the parameter-setting page instead.
     */
    private ConstraintLayout menuHrm, menuHistory, menuWm, menuDevRec, menuGroupHr, menuConcentrationEeg, menuParameterSetting, menuDevInfo, menuAtTest;
    /**
     * Captured in onCreateOptionsMenu and null until then. The update loop checks for null before
     * refreshing it, but the drawer handlers for pages 5 and 12, the REC handler and hideLayout
     * for pages 5 and 12 use it directly.
     */
    private Menu optionsMenu;
    //page
    private ConstraintLayout layoutHrm, layoutHistory, layoutWm, layoutDevRec, layoutGroupHr;
    private ConstraintLayout layoutConcentrationEeg, layoutParameterSetting, layoutParameterSettingPpg, layoutParameterSettingExercise, layoutParameterSettingDevRecDelete;
    private ConstraintLayout layoutDevInfo, layoutAtTest;
    /**
     * Tapping the logo or the version text toggles the library version line under the app version.
     */
    private ImageView logoImage;

    /*** HRM ***/
    //record time
    private volatile boolean running = true;
    private long startTime = 0L;
    /**
     * Shown through GMT_TIME_FORMAT on the HRM and waveform pages whenever no timed recording is
     * running.
     */
    private long displayTime = 0L;
    private LineChartData chartData = new LineChartData();
    //widgets
    private TextView hrmRecordTimeText;
    private ListView hrmDeviceList;
    private LinearLayout hrmChartLayout;
    private ImageView hrmClearButton;
    /**
     * Loop body built in onCreate. It runs on the one-thread executor below until running turns
     * false.
     */
    private Runnable updateLoop;
    private ExecutorService executor;
    private DeviceListAdapter hrmAdapter;

    /*** History ***/
    private List devices = new ArrayList();
    /**
     * Set true by showRecordResult and requestHistoryRefresh, and set false by the update loop
     * when it starts a rescan on page 2. While it stays false the history collections are left as
     * they are.
     */
    private boolean historyDirty = true;
    /**
     * Upper-cased query from the history search view. It is stored so the filter can be applied
     * again after every rescan.
     */
    private String searchText = "";
    /**
     * Keyed by group name; holds whether each group is expanded. It also serves as the set of
     * groups already seen during a rescan.
     */
    private HashMap<String, Boolean> historyExpanded = new HashMap<>();
    /**
     * Group names in the order first met during a rescan. The rescan sorts the files before
     * visiting them, so this order follows that sort.
     */
    private ArrayList<String> historyNames = new ArrayList<>();
    /**
     * Group name mapped to record name mapped to a flag that the rescan always sets to false. The
     * inner key set also stops a record name from being added to a group twice.
     */
    private HashMap<String, HashMap<String,Boolean>> historyFiles = new HashMap<>();
    /**
     * Group name mapped to its record names in first-seen order, each name at most once per group.
     * All four history collections are handed to HistoryAdapter by reference in initViews, so they
     * must be cleared and refilled in place, never reassigned.
     */
    private HashMap<String, ArrayList<String>> historyRecords = new HashMap<>();
    //widgets
    private SearchView historySearchView;
    private ImageView historyTrashButton;
    private ListView historyList;
    private HistoryAdapter historyAdapter;

    /*** WM ***/
    private int selectedMvIndex = 0;
    //widgets
    private Spinner wmDeviceSpinner;
    private Spinner wmMvSpinner;
    private TextView wmHrText;
    private TextView wmSqText;
    private TextView wmRecordTimeText;
    private LinearLayout wmChartLayout;
    /**
     * Its tag holds the NormalMode or ExerciseMode string. The update loop sets the tag from the
     * mode the device reports, and the click handler reads it to choose which mode number to send.
     */
    private ImageView waveformModeButton;

    /*** DEV REC ***/
    //widgets
    private Spinner recDeviceSpinner;
    private GridView recDeviceGrid;
    private DeviceRecordAdapter recDeviceAdapter;

    /*** GROUP HR ***/
    //widgets
    private ImageView groupAddDeviceButton;
    /**
     * Its tag alternates between the Phone and Cloud strings on each click. The layout must give
     * it a starting tag, because the handler calls toString on it.
     */
    private ImageView groupAdvModeButton;
    private GridView groupGrid;
    private GhrDeviceAdapter groupAdapter;

    /*** CEEG ***/
    private ImageView ceegAddDeviceButton;
    private ImageView ceegEngineStartButton;
    private ImageView ceegLeftButton;
    private ImageView ceegRightButton;
    private SeekBar concentrationBar;
    private TextView ceegDeviceText;
    private TextView ceegConcentrationText;
    private TextView ceegAlphaText;
    private TextView ceegBetaText;
    private TextView ceegGammaText;

    /*** PS ***/
    //widgets
    private ImageView ppgButton;
    private ImageView exerciseButton;
    private ImageView devRecDeleteButton;

    /*** PPG ***/
    //widgets
    private Spinner ppgDeviceSpinner;
    private ImageView ppgSettingButton;
    private TextView ppgIText;
    private TextView ppgNText;
    private TextView ppgT1Text;
    private TextView ppgT2Text;
    private TextView ppgT3Text;
    private TextView ppgT4Text;
    private TextView ppgPd1Text;
    private TextView ppgPd1PerText;
    private TextView ppgPd2Text;
    private TextView ppgPd2PerText;
    private TextView ppgPd3Text;
    private TextView ppgPd3PerText;
    private TextView ppgPd4Text;
    private TextView ppgPd4PerText;

    /*** EXERCISE PAGE ***/
    //widgets
    private Spinner exerciseDeviceSpinner;
    private ImageView exerciseSettingButton;
    private TextView exerciseGText;
    private TextView exerciseTText;
    private TextView exerciseHrvTimeText;
    private TextView exerciseTTextButton;
    private TextView exerciseHrvTTextButton;
    private EditText exerciseGEdit;

    /*** DEV REC DELETE ***/
    //widgets
    private GridView deleteGrid;
    private DeviceRecordAdapter deleteAdapter;

    /*** DEVICE INFO ***/
    //widgets
    private Spinner devInfoSpinner;
    private ImageView firmwareUpgradeButton;
    private TextView manufacturerNameText;
    private TextView modelNumberText;
    private TextView serialNumberText;
    private TextView hardwareRevisionText;
    private TextView firmwareRevisionText;

    /*** AT ***/
    //widgets
    private Spinner atDeviceSpinner;
    private Spinner atAgeSpinner;
    private TextView atHrText;
    private TextView atSqText;
    private TextView atSpeedText;
    private TextView atGradeText;
    private TextView atAPerText;
    private TextView atAnaerobicHrText;
    private LinearLayout atChartLayout;
    private ImageView atTestButton;

    /*** IMAGE VIEW DRAG ***/
    long touchDownTime;
    long dragDelayMs;
    /**
     * Returned by onTouch to say whether the gesture is consumed. It is set on press and cleared
     * when a move stays within 10 px.
     */
    boolean pressed;

    /*** Others ***/
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Bounds used to keep dragged views on screen, in pixels, taken from the display metrics in
     * initViews. The height is reduced by 50.
     */
    private int screenWidth, screenHeight;
    public boolean busy = false;

    /**
     * Synchronized on the class; returns null until an onCreate has stored an activity.
     */
    public static synchronized MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before initViews, so code reached during view setup can already find the
        // activity through getInstance.
        instance = this;
        // Must come before the loop is started below, because every loop case uses views and
        // adapters bound there.
        initViews();

        // Polls until running is false. Each pass handles only the current page, then refreshes
        // the menu and any open BLE device dialog, then sleeps. All view work is posted with
        // runOnUiThread, because this Runnable runs on the executor thread and Android views may
        // only be touched from the UI thread.
        updateLoop = new Runnable() {
            public void run() {
                while (running) {
                    // Pages 6 and 10 have no case, so nothing is polled for them while they show.
                    switch (currentPage)
                    {
                        case 1:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Redraws the device list on the HRM page on every pass.
                                    hrmAdapter.refresh();
                                    // The elapsed-time branch needs a receiver that is recording
                                    // and has a positive start time. In every other case the fixed
                                    // displayTime is shown.
                                    if(AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().isRecording() && AppController.getInstance().getReceiver().getRecordStartTime() > 0)
                                    {
                                        // Elapsed milliseconds since recording began, split into
                                        // hours, minutes and seconds. For example, 3,725,000 ms is
                                        // 3725 s: hours are 3725 / 3600 = 1, minutes are (3725 %
                                        // 3600) / 60 = 2 and seconds are 125 % 60 = 5. Each part
                                        // is passed through TWO_DIGIT_FORMAT and the parts are
                                        // joined with colons.
                                        long timeValue =  Calendar.getInstance().getTimeInMillis() - AppController.getInstance().getReceiver().getRecordStartTime();
                                        int hr = ((int) timeValue / 1000) / 3600;
                                        int min = (((int) timeValue / 1000) % 3600) / 60;
                                        int sec = (((int) timeValue / 1000) % 3600) % 60;
                                        hrmRecordTimeText.setText(AppConstants.TWO_DIGIT_FORMAT.format(hr) + ":" + AppConstants.TWO_DIGIT_FORMAT.format(min) + ":" + AppConstants.TWO_DIGIT_FORMAT.format(sec));
                                    }
                                    else
                                    {
                                        hrmRecordTimeText.setText(AppConstants.GMT_TIME_FORMAT.format(new Date(displayTime)));
                                    }
                                }
                            });
                            break;
                        case 2:
                            // The history is rebuilt only when it is marked dirty, not on every 10
                            // ms pass, because a rebuild lists and parses the whole cache
                            // directory.
                            if(historyDirty)
                            {
                                // Cleared before the rescan is posted. A refresh requested while
                                // the rescan is still pending sets the flag again and causes one
                                // more pass, so the request is not lost.
                                historyDirty = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing in place, rather than creating new collections,
                                        // keeps the references held by HistoryAdapter valid.
                                        historyExpanded.clear();
                                        historyNames.clear();
                                        historyFiles.clear();
                                        historyRecords.clear();

                                        // The rescan runs on the UI thread, where the adapter reads
                                        // these collections. A missing or unreadable CACHE_DIR lists
                                        // as null and leaves the list empty.
                                        File dir = new File(AppConstants.CACHE_DIR);
                                        File[] files = dir.listFiles();
                                        if(files == null)
                                            files = new File[0];
                                        // The files are sorted with
                                        // AppConstants.FileNameDescComparator before visiting, so
                                        // the first file met for each group decides where that
                                        // group sits in historyNames.
                                        Arrays.sort(files, new AppConstants.FileNameDescComparator());
                                        if(files.length > 0)
                                        {
                                            for (File xlsFile : files)
                                            {
                                                // A file counts only when its name contains "Rec
                                                // Log" followed by XLS_EXT. Any name that also
                                                // contains XLSX_EXT is left out.
                                                if (xlsFile.getName().contains("Rec Log" + AppConstants.XLS_EXT) && !xlsFile.getName().contains(AppConstants.XLSX_EXT))
                                                {
                                                    // Splits the name at its first underscore. The group
                                                    // is the text before it, and the record runs from
                                                    // after it through the first closing parenthesis.
                                                    // For "A_B(1)Rec Log" plus XLS_EXT, the group is "A"
                                                    // and the record is "B(1)".
                                                    String groupName = xlsFile.getName().substring(0, xlsFile.getName().indexOf("_"));//group name
                                                    String recordName = xlsFile.getName().substring(xlsFile.getName().indexOf("_") + 1, xlsFile.getName().indexOf(")") + 1);//record name

                                                    // historyExpanded doubles as the seen-set for group
                                                    // names, so each name is added to historyNames once,
                                                    // collapsed, however many files share it.
                                                    if(!historyExpanded.containsKey(groupName))
                                                    {
                                                        historyExpanded.put(groupName, false);
                                                        historyNames.add(groupName);
                                                    }
                                                    if(!historyFiles.containsKey(groupName))
                                                    {
                                                        historyFiles.put(groupName, new HashMap<String, Boolean>());
                                                    }
                                                    // A record name seen again within the same group is
                                                    // skipped, so historyRecords lists it only once.
                                                    if(!historyFiles.get(groupName).containsKey(recordName))
                                                    {
                                                        historyFiles.get(groupName).put(recordName, false);

                                                        if(!historyRecords.containsKey(groupName))
                                                        {
                                                            historyRecords.put(groupName, new ArrayList<String>());
                                                        }
                                                        historyRecords.get(groupName).add(recordName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });

                                // Posted after the rescan Runnable. The UI thread runs posted
                                // Runnables in order, so the filter and the change notice see the
                                // rebuilt collections. Applying searchText again keeps the user's
                                // current query in effect over the new data.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        historyAdapter.getFilter().filter(searchText);
                                        historyAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            break;
                        case 3:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().isRecording() && AppController.getInstance().getReceiver().getRecordStartTime() > 0)
                                    {
                                        long timeValue =  Calendar.getInstance().getTimeInMillis() - AppController.getInstance().getReceiver().getRecordStartTime();
                                        int hr = ((int) timeValue / 1000) / 3600;
                                        int min = (((int) timeValue / 1000) % 3600) / 60;
                                        int sec = (((int) timeValue / 1000) % 3600) % 60;
                                        wmRecordTimeText.setText(AppConstants.TWO_DIGIT_FORMAT.format(hr) + ":" + AppConstants.TWO_DIGIT_FORMAT.format(min) + ":" + AppConstants.TWO_DIGIT_FORMAT.format(sec));
                                    }
                                    else
                                    {
                                        wmRecordTimeText.setText(AppConstants.GMT_TIME_FORMAT.format(new Date(displayTime)));
                                    }

                                    // Device spinner items hold a display line, then the device
                                    // key after the first newline. The key is the text after that
                                    // newline, or the whole text if there is no newline.
                                    if (wmDeviceSpinner.getSelectedItem() != null)
                                    {
                                        String key = wmDeviceSpinner.getSelectedItem().toString().substring(wmDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        // Readouts change only for a device present in the
                                        // receiver's device data. A missing heart rate or signal
                                        // quality shows a dash.
                                        if(AppController.getInstance().getReceiver().getDeviceData().containsKey(key))
                                        {
                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_HR"))
                                            {
                                                wmHrText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_HR")));
                                            }
                                            else
                                            {
                                                wmHrText.setText("-");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_SIGNAL_QUALITY"))
                                            {
                                                wmSqText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_SIGNAL_QUALITY")));
                                            }
                                            else
                                            {
                                                wmSqText.setText("-");
                                            }

                                            // A waveform mode other than the two known strings
                                            // leaves the button's tag and icon as they were.
                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_WAVEFORM_MODE"))
                                            {
                                                if(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_WAVEFORM_MODE").equals("KEY_WAVEFORM_NORMAL"))
                                                {
                                                    waveformModeButton.setTag(getString(R.string.NormalMode));
                                                    waveformModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.normal_btn));
                                                }
                                                else if(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_WAVEFORM_MODE").equals("KEY_WAVEFORM_EXERCISE"))
                                                {
                                                    waveformModeButton.setTag(getString(R.string.ExerciseMode));
                                                    waveformModeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.exercise_btn));
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // With no device selected, both readouts show dashes and
                                        // the waveform chart is cleared on every pass.
                                        wmHrText.setText("-");
                                        wmSqText.setText("-");

                                        AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                                    }
                                }
                            });
                            break;
                        case 4:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes the device-record grid so tiles follow the
                                    // receiver's current device state.
                                    recDeviceAdapter.refreshDevices();
                                }
                            });
                            break;
                        case 5:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-sorts and redraws the group HR tiles on every pass while
                                    // page 5 shows.
                                    groupAdapter.refreshSortedDevices();
                                }
                            });
                            break;
                        case 7:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each PPG value is written only when its key is present, so a
                                    // key that disappears leaves the last shown text in place.
                                    if (ppgDeviceSpinner.getSelectedItem() != null)
                                    {
                                        String key = ppgDeviceSpinner.getSelectedItem().toString().substring(ppgDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        if(AppController.getInstance().getReceiver().getDeviceData().containsKey(key))
                                        {
                                            // n is read before the photodiode blocks because each
                                            // percentage below divides by it. If those blocks ran
                                            // first, they would use n = 0.
                                            float n = 0.0f;
                                            float percent = 0.0f;
                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_I"))
                                            {
                                                ppgIText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PPG_PARAMETER_I")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_N"))
                                            {
                                                n = AppController.getInstance().getReceiver().getDeviceData().get(key).getFloat("KEY_PPG_PARAMETER_N");
                                                ppgNText.setText(String.valueOf(n));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_T1"))
                                            {
                                                ppgT1Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PPG_PARAMETER_T1")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_T2"))
                                            {
                                                ppgT2Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PPG_PARAMETER_T2")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_T3"))
                                            {
                                                ppgT3Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PPG_PARAMETER_T3")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_T4"))
                                            {
                                                ppgT4Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PPG_PARAMETER_T4")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_PD1"))
                                            {
                                                float count = AppController.getInstance().getReceiver().getDeviceData().get(key).getFloat("KEY_PPG_PARAMETER_PD1");
                                                ppgPd1Text.setText(String.valueOf(count));
                                                // Percentage of the count against n times 8191,
                                                // rounded for display. With n = 2 and a count of
                                                // 8191, 8191 / 16382 * 100 = 50, shown as "50 %".
                                                // The same formula repeats for each of the four
                                                // photodiodes.
                                                percent = (count / (n * 8191)) * 100f;
                                                ppgPd1PerText.setText(String.valueOf(Math.round(percent)) + " %");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_PD2"))
                                            {
                                                float count = AppController.getInstance().getReceiver().getDeviceData().get(key).getFloat("KEY_PPG_PARAMETER_PD2");
                                                ppgPd2Text.setText(String.valueOf(count));
                                                percent = (count / (n * 8191)) * 100f;
                                                ppgPd2PerText.setText(String.valueOf(Math.round(percent)) + " %");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_PD3"))
                                            {
                                                float count = AppController.getInstance().getReceiver().getDeviceData().get(key).getFloat("KEY_PPG_PARAMETER_PD3");
                                                ppgPd3Text.setText(String.valueOf(count));
                                                percent = (count / (n * 8191)) * 100f;
                                                ppgPd3PerText.setText(String.valueOf(Math.round(percent)) + " %");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PPG_PARAMETER_PD4"))
                                            {
                                                float count = AppController.getInstance().getReceiver().getDeviceData().get(key).getFloat("KEY_PPG_PARAMETER_PD4");
                                                ppgPd4Text.setText(String.valueOf(count));
                                                percent = (count / (n * 8191)) * 100f;
                                                ppgPd4PerText.setText(String.valueOf(Math.round(percent)) + " %");
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        case 8:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (exerciseDeviceSpinner.getSelectedItem() != null)
                                    {
                                        // Same key extraction as the other device spinners. The
                                        // exercise values are written only when present.
                                        String key = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        if(AppController.getInstance().getReceiver().getDeviceData().containsKey(key))
                                        {
                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_EXERCISE_PARAMETER_G"))
                                            {
                                                exerciseGText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getFloat("KEY_EXERCISE_PARAMETER_G")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_EXERCISE_PARAMETER_T"))
                                            {
                                                exerciseTText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_EXERCISE_PARAMETER_T")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME"))
                                            {
                                                exerciseHrvTimeText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_EXERCISE_PARAMETER_HRV_TIME")));
                                            }

                                            // These two values become the buttons' text. The
                                            // iv_PS_Exercise_Setting handler later parses that
                                            // text as T and HRV T, so these writes also set what
                                            // will be sent.
                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_T"))
                                            {
                                                exerciseTTextButton.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PARAMETER_EXERCISE_DENSITY_T")));
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME"))
                                            {
                                                exerciseHrvTTextButton.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(key).getInt("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME")));
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        case 9:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (devInfoSpinner.getSelectedItem() != null)
                                    {
                                        // Device-information fields fall back to a dash one by one
                                        // when their key is missing from the device data.
                                        String key = devInfoSpinner.getSelectedItem().toString().substring(devInfoSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        if(AppController.getInstance().getReceiver().getDeviceData().containsKey(key))
                                        {
                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_MANUFACTURER_NAME"))
                                            {
                                                manufacturerNameText.setText(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_MANUFACTURER_NAME"));
                                            }
                                            else
                                            {
                                                manufacturerNameText.setText("-");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_MODEL_NUMBER"))
                                            {
                                                modelNumberText.setText(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_MODEL_NUMBER"));
                                            }
                                            else
                                            {
                                                modelNumberText.setText("-");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_SERIAL_NUMBER"))
                                            {
                                                serialNumberText.setText(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_SERIAL_NUMBER"));
                                            }
                                            else
                                            {
                                                serialNumberText.setText("-");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_HARDWARE_REVISION"))
                                            {
                                                hardwareRevisionText.setText(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_HARDWARE_REVISION"));
                                            }
                                            else
                                            {
                                                hardwareRevisionText.setText("-");
                                            }

                                            if(AppController.getInstance().getReceiver().getDeviceData().get(key).containsKey("KEY_FIRMWARE_REVISION"))
                                            {
                                                firmwareRevisionText.setText(AppController.getInstance().getReceiver().getDeviceData().get(key).getString("KEY_FIRMWARE_REVISION"));
                                            }
                                            else
                                            {
                                                firmwareRevisionText.setText("-");
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        case 11:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deleteAdapter.refreshDevices();
                                }
                            });
                            break;
                        case 12:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads the receiver's chosen CEEG device bundle and does
                                    // nothing while no device is chosen.
                                    if(AppController.getInstance().getReceiver().getCeegDevice() != null)
                                    {
                                        // Shows the SSID when the bundle has one, and the MAC
                                        // address otherwise.
                                        if(AppController.getInstance().getReceiver().getCeegDevice().containsKey("KEY_BLE_SSID"))
                                            ceegDeviceText.setText(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_SSID"));
                                        else
                                            ceegDeviceText.setText(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS"));

                                        // Each indicator image changes only when its status key is
                                        // present. An absent key leaves the last drawable showing.
                                        if(AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_LEFT_STATUS"))
                                            if(AppController.getInstance().getReceiver().getCeegDevice().getBoolean("CEEG_LEFT_STATUS"))
                                                ceegLeftButton.setBackgroundResource(R.drawable.left_on);
                                            else
                                                ceegLeftButton.setBackgroundResource(R.drawable.left_off);

                                        if(AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_RIGHT_STATUS"))
                                            if(AppController.getInstance().getReceiver().getCeegDevice().getBoolean("CEEG_RIGHT_STATUS"))
                                                ceegRightButton.setBackgroundResource(R.drawable.right_on);
                                            else
                                                ceegRightButton.setBackgroundResource(R.drawable.right_off);

                                        if(AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_ENGINE_STATUS"))
                                            if(AppController.getInstance().getReceiver().getCeegDevice().getBoolean("CEEG_ENGINE_STATUS"))
                                                ceegEngineStartButton.setBackgroundResource(R.drawable.engine_start_on);
                                            else
                                                ceegEngineStartButton.setBackgroundResource(R.drawable.engine_start_off);

                                        // Concentration falls back to a dash when the key is
                                        // absent, unlike the indicators above, which keep their
                                        // last state.
                                        if(AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_Concentration"))
                                            ceegConcentrationText.setText(String.valueOf(AppController.getInstance().getReceiver().getCeegDevice().getInt("CEEG_Concentration")));
                                        else
                                            ceegConcentrationText.setText("-");

                                        // Alpha, beta and gamma come from the advertising data
                                        // map, keyed by the chosen device's MAC address. When that
                                        // address has no entry, all three show dashes.
                                        if(AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")) == true)
                                        {
                                            ceegAlphaText.setText(String.valueOf(AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")).getInt("KEY_ADV_ALPHA")));
                                            ceegBetaText.setText(String.valueOf(AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")).getInt("KEY_ADV_BETA")));
                                            ceegGammaText.setText(String.valueOf(AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")).getInt("KEY_ADV_GAMMA")));
                                        }
                                        else
                                        {
                                            ceegAlphaText.setText("-");
                                            ceegBetaText.setText("-");
                                            ceegGammaText.setText("-");
                                        }
                                    }
                                }
                            });
                            break;
                    }

                    // The menu refresh runs on every pass, whatever the page, once the page case
                    // has posted its work.
                    if (optionsMenu != null)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // On page 5 the REC icon follows group recording and the BLE
                                // action is hidden. On every other page the icon follows single
                                // recording and BLE is shown. Because this runs every pass, it
                                // overrides within about 10 ms any BLE visibility that the click
                                // handlers set.
                                if (currentPage == 5)
                                {
                                    if(AppController.getInstance().getReceiver() != null)
                                    {
                                        if (!AppController.getInstance().getReceiver().isGroupRecording())
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                                        else
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                                    }

                                    optionsMenu.findItem(R.id.Action_BLE).setVisible(false);
                                }
                                else
                                {
                                    if(AppController.getInstance().getReceiver() != null)
                                    {
                                        if (!AppController.getInstance().getReceiver().isRecording())
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                                        else
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                                    }

                                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                                }
                            }
                        });
                    }

                    // Keeps an open BLE device dialog's list current. The call is made from this
                    // background thread, not posted to the UI thread.
                    if(BleDeviceDialog.getCurrent() != null)
                    {
                        BleDeviceDialog.refreshList();
                    }

                    try
                    {
                        // The 10 ms pause sets the refresh rate, so an active page posts up to
                        // about 100 UI updates per second. An interrupt is only printed, and the
                        // loop carries on.
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        // One worker thread runs the loop. onDestroy shuts the pool down once running is false.
        executor = Executors.newFixedThreadPool(1);
        executor.execute(updateLoop);
    }

    /**
     * Builds the view tree and binds every widget, then calls refreshPage so the page held in
     * currentPage shows in the new layout. It runs from onCreate and again from
     * onConfigurationChanged, so everything here must tolerate a second run on the same activity.
     */
    private void initViews()
    {
        // Replaces the content view. After a second run, every widget field points at the new
        // views.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        toolbar.setLogo(R.mipmap.menu_taltero_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //DrawerLayout
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Runtime permissions exist only from Android 6.0 on, so older versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Missing permissions are joined into a comma-separated string. With coarse location
            // and write storage missing, the string ends in a comma. split drops the trailing
            // empty piece, so exactly those two names are requested with request code 1.
            String permission = "";
            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                permission += android.Manifest.permission.ACCESS_COARSE_LOCATION + ",";

            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permission += android.Manifest.permission.WRITE_EXTERNAL_STORAGE + ",";

            if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permission += android.Manifest.permission.READ_EXTERNAL_STORAGE;

            if (permission != null && !permission.equals(""))
            {
                ActivityCompat.requestPermissions(this, permission.split(","), 1);
            }
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Kept for onResume, which checks it for null before turning Bluetooth on.
        bluetoothAdapter = bluetoothManager.getAdapter();

        //get screen resolution
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // The drag bounds use the full pixel width and the height minus 50 pixels, read once here.
        screenHeight = metrics.heightPixels - 50;

        //SideMenu
        logoImage = findViewById(R.id.iv_Logo);
        versionText = findViewById(R.id.tv_Version);
        try {
            // On NameNotFoundException, versionString keeps its empty value and the version text
            // is empty.
            versionString = "Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(versionString);
        logoImage.setOnClickListener(this);
        versionText.setOnClickListener(this);

        menuHrm = findViewById(R.id.menu_hrm);
        menuHistory = findViewById(R.id.menu_history);
        menuWm = findViewById(R.id.menu_wm);
        menuDevRec = findViewById(R.id.menu_dev_rec);
        menuGroupHr = findViewById(R.id.menu_group_hr);
        menuConcentrationEeg = findViewById(R.id.menu_concentration_eeg);
        menuParameterSetting = findViewById(R.id.menu_parameter_setting);
        menuDevInfo = findViewById(R.id.menu_dev_info);
        menuAtTest = findViewById(R.id.menu_at_test);
        menuHrm.setOnClickListener(this);
        menuHistory.setOnClickListener(this);
        menuWm.setOnClickListener(this);
        menuDevRec.setOnClickListener(this);
        menuGroupHr.setOnClickListener(this);
        menuConcentrationEeg.setOnClickListener(this);
        menuParameterSetting.setOnClickListener(this);
        menuDevInfo.setOnClickListener(this);
        menuAtTest.setOnClickListener(this);

        //HRM Page
        layoutHrm = findViewById(R.id.layout_hrm);
        //History Page
        layoutHistory = findViewById(R.id.layout_history);
        //WM Page
        layoutWm = findViewById(R.id.layout_wm);
        //DEV REC Page
        layoutDevRec = findViewById(R.id.layout_dev_rec);
        //GROUP HR Page
        layoutGroupHr = findViewById(R.id.layout_group_hr);
        //CEEG Page
        layoutConcentrationEeg = findViewById(R.id.layout_concentration_eeg);
        //PS Page
        layoutParameterSetting = findViewById(R.id.layout_parameter_setting);
        layoutParameterSettingPpg = findViewById(R.id.layout_parameter_setting_ppg);
        layoutParameterSettingExercise = findViewById(R.id.layout_parameter_setting_exercise);
        layoutParameterSettingDevRecDelete = findViewById(R.id.layout_parameter_setting_dev_rec_delete);
        //DEVICE INFO Page
        layoutDevInfo = findViewById(R.id.layout_dev_info);
        //AT Page
        layoutAtTest = findViewById(R.id.layout_at_test);

        /*** HRM ***/
        hrmRecordTimeText = layoutHrm.findViewById(R.id.tv_HRM_RecordTime);
        hrmDeviceList = layoutHrm.findViewById(R.id.lv_HRM_DeviceList);
        hrmChartLayout = layoutHrm.findViewById(R.id.ll_HRM_chart);
        hrmClearButton = layoutHrm.findViewById(R.id.iv_HRM_Clear);
        hrmClearButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_btn));
        hrmClearButton.setOnClickListener(this);

        hrmAdapter = new DeviceListAdapter(getApplicationContext());
        hrmDeviceList.setAdapter(hrmAdapter);
        // The HR chart belongs to the receiver. A view may have only one parent, so it must
        // already be detached from any earlier layout before this call, which onDestroy and
        // onConfigurationChanged do.
        hrmChartLayout.addView(AppController.getInstance().getReceiver().getHrChart());
        AppController.getInstance().getReceiver().getHrChart().invalidate();

        /*** HISTORY ***/
        historySearchView = layoutHistory.findViewById(R.id.sv_HISTORY_History);
        historyTrashButton = layoutHistory.findViewById(R.id.iv_HISTORY_Trash);
        historyList = layoutHistory.findViewById(R.id.elv_HISTORY_HistoryList);
        // The adapter receives the four history collections by reference, and the update loop
        // refills them in place.
        historyAdapter = new HistoryAdapter(getApplicationContext(), historyExpanded, historyNames, historyFiles, historyRecords);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(this);

        historyTrashButton.setOnClickListener(this);
        historySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // The query is upper-cased and stored, so each rescan can apply the same filter
                // again.
                searchText = newText.toUpperCase();
                historyAdapter.getFilter().filter(searchText);
                return false;
            }
        });

        /*** WM ***/
        wmDeviceSpinner = layoutWm.findViewById(R.id.sp_WM_Device);
        wmHrText = layoutWm.findViewById(R.id.tv_WM_HR);
        wmSqText = layoutWm.findViewById(R.id.tv_WM_SQ);
        wmChartLayout = layoutWm.findViewById(R.id.ll_WM_chart);
        wmMvSpinner = layoutWm.findViewById(R.id.sp_WM_mV);
        wmRecordTimeText = layoutWm.findViewById(R.id.tv_WM_RecordTime);
        waveformModeButton = layoutWm.findViewById(R.id.iv_WM_WaveformMode);
        waveformModeButton.setOnClickListener(this);

        wmDeviceSpinner.setOnItemSelectedListener(this);
        // Spins on the UI thread until the receiver has built its device spinner adapter. That
        // single adapter is set on the waveform, PPG, exercise, device-info and AT spinners, so
        // they all list the same devices in the same "name, newline, key" format.
        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null) {}
        wmDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());
        wmDeviceSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> gainAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.tv);
        gainAdapter.addAll(AppConstants.GAIN_OPTIONS);
        gainAdapter.setDropDownViewResource(R.layout.spinner_item);
        wmMvSpinner.setAdapter(gainAdapter);

        // Restores the gain chosen before a rebuild, then attaches the listener that applies it to
        // the chart.
        wmMvSpinner.setSelection(selectedMvIndex);
        wmMvSpinner.setOnItemSelectedListener(this);

        /*** DEV REC ***/
        recDeviceSpinner = layoutDevRec.findViewById(R.id.sp_DR);
        recDeviceGrid = layoutDevRec.findViewById(R.id.gv_DR);
        recDeviceAdapter = new DeviceRecordAdapter(getApplicationContext());
        recDeviceGrid.setAdapter(recDeviceAdapter);

        ArrayAdapter<String> readRecLengthAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.tv);
        // Read-length choices come from a resource array. The selected position plus one is passed
        // to readRecord when a device tile is tapped.
        readRecLengthAdapter.addAll(getResources().getStringArray(R.array.ReadRecLen));
        readRecLengthAdapter.setDropDownViewResource(R.layout.spinner_item);
        recDeviceSpinner.setAdapter(readRecLengthAdapter);

        recDeviceSpinner.setOnItemSelectedListener(this);
        recDeviceGrid.setOnItemClickListener(this);

        /*** GROUP HR ***/
        groupAddDeviceButton = layoutGroupHr.findViewById(R.id.iv_GHR_AddDevice);
        groupAdvModeButton = layoutGroupHr.findViewById(R.id.iv_GHR_AdvMode);
        groupGrid = layoutGroupHr.findViewById(R.id.gv_GHR);
        groupAddDeviceButton.setOnClickListener(this);
        groupAdvModeButton.setOnClickListener(this);

        groupAdapter = new GhrDeviceAdapter(getApplicationContext());
        groupGrid.setAdapter(groupAdapter);
        groupGrid.setOnItemClickListener(this);

        /*** CEEG ***/
        ceegAddDeviceButton = layoutConcentrationEeg.findViewById(R.id.iv_CEEG_AddDevice);
        concentrationBar = layoutConcentrationEeg.findViewById(R.id.sb_CEEG_ConcentrationBar);
        ceegEngineStartButton = layoutConcentrationEeg.findViewById(R.id.iv_CEEG_EngineStart);
        ceegLeftButton = layoutConcentrationEeg.findViewById(R.id.iv_CEEG_Left);
        ceegRightButton = layoutConcentrationEeg.findViewById(R.id.iv_CEEG_Right);
        ceegDeviceText = layoutConcentrationEeg.findViewById(R.id.tv_CEEG_Device);
        ceegConcentrationText = layoutConcentrationEeg.findViewById(R.id.tv_CEEG_Concentration);
        ceegAlphaText = layoutConcentrationEeg.findViewById(R.id.tv_CEEG_Alpha);
        ceegBetaText = layoutConcentrationEeg.findViewById(R.id.tv_CEEG_Beta);
        ceegGammaText = layoutConcentrationEeg.findViewById(R.id.tv_CEEG_Gamma);

        ceegAddDeviceButton.setOnClickListener(this);
        concentrationBar.setOnSeekBarChangeListener(this);

        /*** PARAMETER SETTING ***/
        ppgButton = layoutParameterSetting.findViewById(R.id.iv_PS_PPG);
        exerciseButton = layoutParameterSetting.findViewById(R.id.iv_PS_EXERCISE);
        devRecDeleteButton = layoutParameterSetting.findViewById(R.id.iv_PS_DEV_REC_DELETE);

        ppgButton.setOnClickListener(this);
        exerciseButton.setOnClickListener(this);
        devRecDeleteButton.setOnClickListener(this);

        /*** PARAMETER SETTING PPG ***/
        ppgDeviceSpinner = layoutParameterSettingPpg.findViewById(R.id.sp_PS_PPG_Device);
        ppgSettingButton = layoutParameterSettingPpg.findViewById(R.id.iv_PS_PPG_Setting);
        ppgIText = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_I);
        ppgNText = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_N);
        ppgT1Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_T1);
        ppgT2Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_T2);
        ppgT3Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_T3);
        ppgT4Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_T4);
        ppgPd1Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD1);
        ppgPd1PerText = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD1_PER);
        ppgPd2Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD2);
        ppgPd2PerText = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD2_PER);
        ppgPd3Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD3);
        ppgPd3PerText = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD3_PER);
        ppgPd4Text = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD4);
        ppgPd4PerText = layoutParameterSettingPpg.findViewById(R.id.tv_PS_PPG_PD4_PER);

        ppgDeviceSpinner.setOnItemSelectedListener(this);
        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null) {}
        ppgDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());
        ppgSettingButton.setOnClickListener(this);

        /*** EXERCISE PAGE ***/
        exerciseDeviceSpinner = layoutParameterSettingExercise.findViewById(R.id.sp_PS_Exercise_Device);
        exerciseSettingButton = layoutParameterSettingExercise.findViewById(R.id.iv_PS_Exercise_Setting);
        exerciseGText = layoutParameterSettingExercise.findViewById(R.id.tv_PS_Exercise_G);
        exerciseTText = layoutParameterSettingExercise.findViewById(R.id.tv_PS_Exercise_T);
        exerciseHrvTimeText = layoutParameterSettingExercise.findViewById(R.id.tv_PS_Exercise_HRV_Time);
        exerciseGEdit = layoutParameterSettingExercise.findViewById(R.id.et_PS_Exercise_G);
        exerciseTTextButton = layoutParameterSettingExercise.findViewById(R.id.btn_PS_Exercise_T);
        exerciseHrvTTextButton = layoutParameterSettingExercise.findViewById(R.id.btn_PS_Exercise_HRV_T);

        exerciseDeviceSpinner.setOnItemSelectedListener(this);
        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null) {}
        exerciseDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());
        exerciseSettingButton.setOnClickListener(this);
        exerciseTTextButton.setOnClickListener(this);
        exerciseHrvTTextButton.setOnClickListener(this);

        /*** DEV REC DELETE ***/
        deleteGrid = layoutParameterSettingDevRecDelete.findViewById(R.id.gv_DRD);
        deleteAdapter = new DeviceRecordAdapter(getApplicationContext());
        deleteGrid.setAdapter(deleteAdapter);
        deleteGrid.setOnItemClickListener(this);

        /*** DEVICE INFO ***/
        devInfoSpinner = layoutDevInfo.findViewById(R.id.sp_DI_Device);
        firmwareUpgradeButton = layoutDevInfo.findViewById(R.id.iv_DI_FirmwareUpgrade);
        manufacturerNameText = layoutDevInfo.findViewById(R.id.tv_DI_ManufacturerName);
        modelNumberText = layoutDevInfo.findViewById(R.id.tv_DI_ModelNumber);
        serialNumberText = layoutDevInfo.findViewById(R.id.tv_DI_SerialNumber);
        hardwareRevisionText = layoutDevInfo.findViewById(R.id.tv_DI_HardwareRevision);
        firmwareRevisionText = layoutDevInfo.findViewById(R.id.tv_DI_FirmwareRevision);

        devInfoSpinner.setOnItemSelectedListener(this);
        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null) {}
        devInfoSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());
        firmwareUpgradeButton.setOnClickListener(this);

        /*** AT ***/
        atDeviceSpinner = layoutAtTest.findViewById(R.id.sp_AT_Device);
        atHrText = layoutAtTest.findViewById(R.id.tv_AT_HR);
        atSqText = layoutAtTest.findViewById(R.id.tv_AT_SQ);
        atSpeedText = layoutAtTest.findViewById(R.id.tv_AT_Speed);
        atGradeText = layoutAtTest.findViewById(R.id.tv_AT_Grade);
        atAPerText = layoutAtTest.findViewById(R.id.tv_AT_A_PER);
        atAnaerobicHrText = layoutAtTest.findViewById(R.id.tv_AT_AnaerobicHR);
        atChartLayout = layoutAtTest.findViewById(R.id.ll_AT_Chart);
        atAgeSpinner = layoutAtTest.findViewById(R.id.sp_AT_Age);
        atTestButton = layoutAtTest.findViewById(R.id.iv_AT_TestBtn);

        atDeviceSpinner.setOnItemSelectedListener(this);
        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null) {}
        atDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());
        atTestButton.setOnClickListener(this);

        // Shows the page held in currentPage, which is 1 on first creation.
        refreshPage();
    }

    /**
     * Whenever the activity resumes with Bluetooth off, it turns Bluetooth on directly. A null
     * adapter skips this.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (bluetoothAdapter != null)
        {
            if(!bluetoothAdapter.isEnabled())
            {
                bluetoothAdapter.enable();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the update loop after its current pass. shutdown then lets that pass finish
        // without interrupting it.
        running = false;
        executor.shutdown();

        // The receiver's charts outlive this screen, and the next one adds them to its own layout.
        hrmChartLayout.removeAllViews();
        wmChartLayout.removeAllViews();
        atChartLayout.removeAllViews();
    }

    /**
     * Only the PPG and exercise subpages step back to the parameter-setting page. Every other page
     * first closes an open drawer, then falls back to the default back behavior.
     */
    @Override
    public void onBackPressed() {
        if(currentPage == 7 || currentPage == 8)
        {
            hideLayout(currentPage);
            // Set after hideLayout, because hideLayout needs the outgoing page number to know
            // which layout to hide.
            currentPage = 6;
            layoutParameterSetting.setVisibility(View.VISIBLE);
        }
        else
        {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Stores the menu for the update loop and sets the first REC icon. The icon is changed only
     * when there are sensor keys on page 5 or connected devices elsewhere; otherwise it keeps the
     * icon from the menu resource. BLE visibility is set here only for page 5.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;
        if (currentPage == 5)
        {
            if(AppController.getInstance().getReceiver() != null)
            {
                if (AppController.getInstance().getReceiver().getSensorDeviceKeys().size() > 0)
                    if (!AppController.getInstance().getReceiver().isGroupRecording())
                        menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                    else
                        menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
            }

            menu.findItem(R.id.Action_BLE).setVisible(false);
        }
        else
        {
            if(AppController.getInstance().getReceiver() != null)
            {
                if (AppController.getInstance().getReceiver().getConnectedDevices().size() > 0)
                    if (!AppController.getInstance().getReceiver().isRecording())
                        menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                    else
                        menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
            // Opens the device dialog for the current page. The page number lets the dialog tell
            // which screen asked.
            case R.id.Action_BLE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new BleDeviceDialog(MainActivity.this, currentPage).show();
                    }
                });
                break;

            case R.id.Action_REC:
                // On page 5 the press toggles group recording, and only when the receiver has at
                // least one sensor device key.
                if(currentPage == 5)
                {
                    if(AppController.getInstance().getReceiver() != null)
                    {
                        if (AppController.getInstance().getReceiver().getSensorDeviceKeys().size() > 0)
                        {
                            if (!AppController.getInstance().getReceiver().isGroupRecording())
                            {
                                // The icon and toast change only when the receiver accepts the
                                // request.
                                if (AppController.getInstance().getReceiver().startGroupRecording())
                                {
                                    item.setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                                    Toast.makeText(this, getString(R.string.StartRecord), Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                if (AppController.getInstance().getReceiver().stopGroupRecording())
                                {
                                    item.setIcon(getResources().getDrawable(R.drawable.rec_btn));
                                    Toast.makeText(this, getString(R.string.StopRecord), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    // Shows the BLE action after any group REC press. The next update loop pass
                    // hides it again while page 5 is current.
                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                }
                else
                {
                    if(AppController.getInstance().getReceiver() != null)
                    {
                        // Single recording needs at least one connected device. With none, the
                        // press changes nothing.
                        if (AppController.getInstance().getReceiver().getConnectedDevices().size() > 0)
                        {
                            if (!AppController.getInstance().getReceiver().isRecording())
                            {
                                // As with group recording, the icon switches only when the call
                                // reports true.
                                if (AppController.getInstance().getReceiver().startRecording())
                                {
                                    item.setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                                    Toast.makeText(this, getString(R.string.StartRecord), Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                if (AppController.getInstance().getReceiver().stopRecording())
                                {
                                    item.setIcon(getResources().getDrawable(R.drawable.rec_btn));
                                    Toast.makeText(this, getString(R.string.StopRecord), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles drawer entries, page buttons and in-page buttons. Cases that return skip the drawer
     * close at the end, so tapping the logo or version text leaves the drawer open. Every path
     * that breaks, including the exercise parse failure, closes it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.iv_Logo:
                // The "Lib Version" substring tells which form is showing. Each tap swaps between
                // the plain app version and the app version plus the Bluetooth library version.
                if(versionText.getText().toString().contains("Lib Version"))
                    versionText.setText(versionString);
                else
                    versionText.setText(versionString + "\nLib Version " + AppController.getInstance().getBluetoothService().getLibVersion());
                return;

            case R.id.tv_Version:
                if(versionText.getText().toString().contains("Lib Version"))
                    versionText.setText(versionString);
                else
                    versionText.setText(versionString + "\nLib Version " + AppController.getInstance().getBluetoothService().getLibVersion());
                return;

            case R.id.menu_hrm:
                // Each page switch follows the same order: hide the current page through
                // hideLayout, set currentPage, then show the new layout. The guard ignores a tap
                // on the page already showing.
                if (currentPage != 1)
                {
                    hideLayout(currentPage);
                    currentPage = 1;
                    layoutHrm.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_history:
                if (currentPage != 2)
                {
                    hideLayout(currentPage);
                    currentPage = 2;
                    layoutHistory.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_wm:
                if (currentPage != 3)
                {
                    hideLayout(currentPage);
                    // Added after hideLayout, which detaches the waveform chart from the AT layout
                    // when leaving page 10. Adding it while it still had a parent would throw.
                    wmChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                    currentPage = 3;
                    layoutWm.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_dev_rec:
                if (currentPage != 4)
                {
                    hideLayout(currentPage);
                    currentPage = 4;
                    layoutDevRec.setVisibility(View.VISIBLE);
                    // Entering the device-record page starts a Bluetooth scan.
                    AppController.getInstance().getBluetoothService().startScan();
                }
                break;

            case R.id.menu_group_hr:
                if(currentPage != 5)
                {
                    // BLE visibility set here is only provisional. The update loop hides it again
                    // on page 5 within one pass.
                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                    hideLayout(currentPage);
                    currentPage = 5;
                    layoutGroupHr.setVisibility(View.VISIBLE);
                    // Group HR and concentration EEG both set scan mode 2 before scanning.
                    // hideLayout restores mode 1 when either page is left.
                    AppController.getInstance().getBluetoothService().setScanMode(2);
                    AppController.getInstance().getBluetoothService().startScan();
                }
                break;

            case R.id.menu_concentration_eeg:
                if(currentPage != 12)
                {
                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                    hideLayout(currentPage);
                    currentPage = 12;
                    layoutConcentrationEeg.setVisibility(View.VISIBLE);
                    AppController.getInstance().getBluetoothService().setScanMode(2);
                    AppController.getInstance().getBluetoothService().startScan();
                }
                break;

            case R.id.menu_parameter_setting:
                if(currentPage != 6)
                {
                    hideLayout(currentPage);
                    currentPage = 6;
                    layoutParameterSetting.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_dev_info:
                if (currentPage != 9)
                {
                    hideLayout(currentPage);
                    currentPage = 9;
                    layoutDevInfo.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_at_test:
                if (currentPage != 10)
                {
                    hideLayout(currentPage);
                    atChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                    currentPage = 10;
                    layoutAtTest.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.iv_PS_PPG:
                if(currentPage != 7)
                {
                    hideLayout(currentPage);
                    currentPage = 7;
                    layoutParameterSettingPpg.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.iv_PS_EXERCISE:
                if(currentPage != 8)
                {
                    hideLayout(currentPage);
                    currentPage = 8;
                    layoutParameterSettingExercise.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.iv_PS_DEV_REC_DELETE:
                if(currentPage != 11)
                {
                    hideLayout(currentPage);
                    currentPage = 11;
                    layoutParameterSettingDevRecDelete.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.iv_PS_PPG_Setting:
                if(ppgDeviceSpinner.getSelectedItem() != null)
                {
                    // The PPG setting dialog opens only when the selected item's text contains
                    // "PPG". Other devices are ignored.
                    if(ppgDeviceSpinner.getSelectedItem().toString().contains("PPG"))
                    {
                        final String key = ppgDeviceSpinner.getSelectedItem().toString().substring(ppgDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new PpgSettingDialog(MainActivity.this, key).show();
                            }
                        });
                    }
                }
                break;

            case R.id.iv_GHR_AdvMode:
                // Only swaps the tag and icon between Phone and Cloud. Nothing is sent to a device
                // here.
                if(v.getTag().toString().equals(getString(R.string.Phone)))
                {
                    v.setTag(getString(R.string.Cloud));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_btn));
                }
                else
                {
                    v.setTag(getString(R.string.Phone));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_btn));
                }
                break;

            case R.id.iv_HRM_Clear:
                // Clears the series drawn on the HR chart. Recording state is untouched.
                AppController.getInstance().getReceiver().getHrChart().clearSeries();
                break;

            case R.id.iv_GHR_AddDevice:
                // Devices cannot be added to the group while group recording is running.
                if(!AppController.getInstance().getReceiver().isGroupRecording())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new BleDeviceDialog(MainActivity.this, currentPage).show();
                        }
                    });
                }
                break;

            case R.id.iv_CEEG_AddDevice:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new BleDeviceDialog(MainActivity.this, currentPage).show();
                    }
                });
                break;

            case R.id.btn_PS_Exercise_T:
                if(exerciseDeviceSpinner.getSelectedItem() != null)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String key = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                            // The last argument is 2 for the T button and 3 for the HRV T button.
                            // The key is read when the Runnable runs, which is immediate here
                            // because onClick is already on the UI thread.
                            new ThreeNumberPickerDialog(MainActivity.this, key, 2).show();
                        }
                    });
                break;

            case R.id.btn_PS_Exercise_HRV_T:
                if(exerciseDeviceSpinner.getSelectedItem() != null)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String key = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                            new ThreeNumberPickerDialog(MainActivity.this, key, 3).show();
                        }
                    });
                break;

            case R.id.iv_PS_Exercise_Setting:
                if(exerciseDeviceSpinner.getSelectedItem() != null)
                {
                    String key = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                    // The values are parsed from the edit box and from the two button texts that
                    // the update loop fills from device data. Text that is not a number leaves
                    // the parameters unsent.
                    try
                    {
                        // G comes from the edit box, while T and HRV T come from the button texts
                        // that the picker dialogs or the update loop filled.
                        float G = Float.valueOf(exerciseGEdit.getText().toString());
                        int T = Integer.valueOf(exerciseTTextButton.getText().toString());
                        int HRVT = Integer.valueOf(exerciseHrvTTextButton.getText().toString());

                        AppController.getInstance().getBluetoothService().setExerciseParameter(key, G, T, HRVT);
                    }
                    catch (NumberFormatException e)
                    {
                        break;
                    }
                }
                break;

            case R.id.iv_WM_WaveformMode:
                if(wmDeviceSpinner.getSelectedItem() != null)
                {
                    String key = wmDeviceSpinner.getSelectedItem().toString().substring(wmDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                    if(AppController.getInstance().getReceiver().getDeviceData().containsKey(key))
                    {
                        // A tag of NormalMode sends mode 2 and any other tag sends mode 1. The
                        // icon changes only after the update loop sees the new mode in the device
                        // data.
                        if(v.getTag().toString().equals(getString(R.string.NormalMode)))
                        {
                            AppController.getInstance().getBluetoothService().setWaveformMode(key, 2);
                        }
                        else
                        {
                            AppController.getInstance().getBluetoothService().setWaveformMode(key, 1);
                        }
                    }
                }
                break;

            case R.id.iv_DI_FirmwareUpgrade:
                // Shows only a toast; nothing is sent to the device.
                Toast.makeText(this, "Firmware Upgrade", Toast.LENGTH_LONG).show();
                break;

            case R.id.iv_AT_TestBtn:
                Toast.makeText(this, "AT Test", Toast.LENGTH_LONG).show();

                // Toggles the tag and icon between Start and Stop. No test command is sent from
                // this handler.
                if(v.getTag().toString().equals(getString(R.string.Start)))
                {
                    v.setTag(getString(R.string.Stop));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop_btn));
                }
                else
                {
                    v.setTag(getString(R.string.Start));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.start_btn));
                }
                break;

            case R.id.iv_HISTORY_Trash:
                Toast.makeText(this, "Trash", Toast.LENGTH_LONG).show();

                // The first press switches to delete mode with multiple selection. The second
                // press gathers the checked entries.
                if(v.getTag().toString().equals(getString(R.string.NormalMode)))
                {
                    v.setTag(getString(R.string.DeleteMode));
                    historyAdapter.setSelectionMode(HistoryAdapter.MODE_MULTIPLE);
                }
                else
                {
                    String message = "";
                    boolean selected = false;
                    // Builds one line per checked entry. The confirmation dialog, with code 1,
                    // appears only if at least one entry is checked. This method deletes nothing
                    // itself. Either way, the list returns to single selection and the tag returns
                    // to NormalMode.
                    for(String strFile : historyAdapter.getCheckedItems().keySet())
                    {
                        if(historyAdapter.getCheckedItems().get(strFile) == true)
                        {
                            message += strFile + "\n";

                            if(!selected)
                                selected = true;
                        }
                    }

                    if(selected)
                        new CheckMessageDialog(this, getString(R.string.CheckMsg_DeleteFile) + "\n" + message, 1).show();

                    v.setTag(getString(R.string.NormalMode));
                    historyAdapter.setSelectionMode(HistoryAdapter.MODE_SINGLE);
                }
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
    }

    /**
     * Shows the layout for currentPage. It runs at the end of initViews, so it must put a freshly
     * inflated screen into a consistent state.
     */
    private void refreshPage()
    {
        switch (currentPage)
        {
            case 1:
                layoutHrm.setVisibility(View.VISIBLE);
                break;
            case 2:
                layoutHistory.setVisibility(View.VISIBLE);
                break;
            case 3:
                // Either chart layout could be holding the waveform chart, so both are emptied
                // before it is attached to this page's layout, and its old samples are cleared.
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                wmChartLayout.removeAllViews();
                atChartLayout.removeAllViews();
                wmChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                layoutWm.setVisibility(View.VISIBLE);
                break;
            case 4:
                layoutDevRec.setVisibility(View.VISIBLE);
                break;
            case 5:
                layoutGroupHr.setVisibility(View.VISIBLE);
                break;
            case 6:
                layoutParameterSetting.setVisibility(View.VISIBLE);
                break;
            case 7:
                layoutParameterSettingPpg.setVisibility(View.VISIBLE);
                break;
            case 8:
                layoutParameterSettingExercise.setVisibility(View.VISIBLE);
                break;
            case 9:
                layoutDevInfo.setVisibility(View.VISIBLE);
                break;
            case 10:
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                wmChartLayout.removeAllViews();
                atChartLayout.removeAllViews();
                atChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                layoutAtTest.setVisibility(View.VISIBLE);
                break;
            case 11:
                layoutParameterSettingDevRecDelete.setVisibility(View.VISIBLE);
                break;
            case 12:
                layoutConcentrationEeg.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Hides the given page and undoes that page's side effects. Pages 3 and 10 clear and detach
     * the waveform chart. Pages 5 and 12 restore scan mode 1 and hide the BLE action. The
     * remaining pages are only hidden.
     */
    private void hideLayout(int menuId)
    {
        switch (menuId)
        {
            case 1:
                layoutHrm.setVisibility(View.GONE);
                break;
            case 2:
                layoutHistory.setVisibility(View.GONE);
                break;
            case 3:
                layoutWm.setVisibility(View.GONE);
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                wmChartLayout.removeView(AppController.getInstance().getReceiver().getWaveformChart());

                break;
            case 4:
                layoutDevRec.setVisibility(View.GONE);
                break;
            case 5:
                AppController.getInstance().getBluetoothService().setScanMode(1);
                layoutGroupHr.setVisibility(View.GONE);
                // optionsMenu must already exist when page 5 or page 12 is left.
                optionsMenu.findItem(R.id.Action_BLE).setVisible(false);
                break;
            case 6:
                layoutParameterSetting.setVisibility(View.GONE);
                break;
            case 7:
                layoutParameterSettingPpg.setVisibility(View.GONE);
                break;
            case 8:
                layoutParameterSettingExercise.setVisibility(View.GONE);
                break;
            case 9:
                layoutDevInfo.setVisibility(View.GONE);
                break;
            case 10:
                layoutAtTest.setVisibility(View.GONE);
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                atChartLayout.removeView(AppController.getInstance().getReceiver().getWaveformChart());
                break;
            case 11:
                layoutParameterSettingDevRecDelete.setVisibility(View.GONE);
                break;
            case 12:
                AppController.getInstance().getBluetoothService().setScanMode(1);
                layoutConcentrationEeg.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.Action_BLE).setVisible(false);
                break;
        }
    }

    /**
     * Only the waveform device and gain spinners act here. The other spinners that use this
     * activity as their listener match no case.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.sp_WM_Device:
                // Passes the selected item's device key, the text after the first newline, to
                // selectWaveformDevice. It then clears the samples so the chart restarts with the
                // new device.
                AppController.getInstance().getReceiver().selectWaveformDevice(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter().getItem(position).toString().substring(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter().getItem(position).toString().indexOf("\n") + 1));
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                break;
            case R.id.sp_WM_mV:
                wmMvSpinner.setSelection(position);
                // Saved so initViews can restore the selection after a rebuild.
                selectedMvIndex = position;
                // Spins until the receiver has created its waveform chart, because the gain is set
                // on that chart.
                while(AppController.getInstance().getReceiver().getWaveformChart() == null) {}
                // Spinner positions 0 to 4 map to gain multipliers 1, 2, 4, 10 and 20. GAIN_OPTIONS
                // must stay in that order. Any other position leaves the scale unchanged.
                switch (position)
                {
                    case 0:
                        AppController.getInstance().getReceiver().getWaveformChart().setGainMultiplier(1);
                        break;
                    case 1:
                        AppController.getInstance().getReceiver().getWaveformChart().setGainMultiplier(2);
                        break;
                    case 2:
                        AppController.getInstance().getReceiver().getWaveformChart().setGainMultiplier(4);
                        break;
                    case 3:
                        AppController.getInstance().getReceiver().getWaveformChart().setGainMultiplier(10);
                        break;
                    case 4:
                        AppController.getInstance().getReceiver().getWaveformChart().setGainMultiplier(20);
                        break;
                }
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.elv_HISTORY_HistoryList:
                // A tap toggles the selection of the tapped history row.
                historyAdapter.toggleSelection(position);
                break;

            case R.id.gv_DR:
                // A tile acts only for a device that is present in the advertising map with
                // KEY_BLE_RECORD_LOG_STATUS true, or is present in the device data. The outer
                // check makes sure the advertising bundle exists before its flag is read.
                if(AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(recDeviceAdapter.getDeviceKey(position)) || AppController.getInstance().getReceiver().getDeviceData().containsKey(recDeviceAdapter.getDeviceKey(position)))
                {
                    String key = recDeviceAdapter.getDeviceKey(position);
                    if((AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(recDeviceAdapter.getDeviceKey(position))
                            && AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(key).getBoolean("KEY_BLE_RECORD_LOG_STATUS"))
                            || AppController.getInstance().getReceiver().getDeviceData().containsKey(recDeviceAdapter.getDeviceKey(position)))
                        AppController.getInstance().getBluetoothService().readRecord(key, recDeviceSpinner.getSelectedItemPosition() + 1);
                }
                break;
            case R.id.gv_DRD:
                if(AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(deleteAdapter.getDeviceKey(position)) || AppController.getInstance().getReceiver().getDeviceData().containsKey(deleteAdapter.getDeviceKey(position)))
                {
                    String key = deleteAdapter.getDeviceKey(position);
                    if((AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(deleteAdapter.getDeviceKey(position))
                            && AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(key).getBoolean("KEY_BLE_RECORD_LOG_STATUS"))
                            || AppController.getInstance().getReceiver().getDeviceData().containsKey(deleteAdapter.getDeviceKey(position)))
                        AppController.getInstance().getBluetoothService().deleteRecord(key);
                }
                break;
            case R.id.gv_GHR:
                // Per-device detail opens only during group recording. The tapped position is
                // captured by the Runnable.
                if(AppController.getInstance().getReceiver().isGroupRecording())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AdvHrDialog(MainActivity.this, groupAdapter.getDeviceKey(position)).show();
                        }
                    });
                }
                break;
        }
    }

    //ImageView drag and move
    public boolean onTouch(View v, MotionEvent event) {
        // Drags v along with the finger and reports pressed as the result. A move of under 10 px
        // on both axes clears pressed, so the rest of the gesture is no longer reported as
        // consumed.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                touchDownX = event.getX();
                touchDownY = event.getY();
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Compares the raw screen coordinates of the move with the stored down position.
                float diffX = event.getRawX() - touchDownX;
                float diffY = event.getRawY() - touchDownY;

                if(Math.abs(diffX) < 10 && Math.abs(diffY) < 10)
                {
                    pressed = false;
                    break;
                }

                long timeDiffToStartDrag = System.currentTimeMillis() - touchDownTime;
                if (timeDiffToStartDrag >= dragDelayMs) // drag only if it has been pressed for longer then x ms
                {
                    float movedX = event.getX() - touchDownX;
                    float movedY = event.getY() - touchDownY;

                    // A move that is exactly zero on either axis is skipped, so the view is never
                    // shifted along one axis alone.
                    if (movedX == 0 || movedY == 0) // must have moved
                    {
                        break;
                    }

                    // Each new edge is the current edge plus the finger's offset, so the view
                    // keeps its width and height.
                    int newMarginLeft = (int) (v.getLeft() + movedX);
                    int newMarginRight = (int) (movedX + v.getRight());
                    int newMarginTop = (int) (v.getTop() + movedY);
                    int newMarginBottom = (int) (v.getBottom() + movedY);

                    // compensating things potentially out of bounds
                    if (newMarginLeft < 0)
                    {
                        newMarginLeft = 0;
                        newMarginRight = newMarginLeft + v.getWidth();
                    }
                    if (newMarginTop < 0)
                    {
                        newMarginTop = 0;
                        newMarginBottom = newMarginTop + v.getHeight();
                    }
                    // Each clamp pins one edge to the bound and rebuilds the opposite edge from
                    // the view's size. For example, with screenWidth 1080, a 100 px view at left
                    // 1000 moved by 30 reaches right 1130, so right becomes 1080 and left becomes
                    // 980.
                    if (newMarginRight > screenWidth)
                    {
                        newMarginRight = screenWidth;
                        newMarginLeft = newMarginRight - v.getWidth();
                    }
                    if (newMarginBottom > screenHeight)
                    {
                        newMarginBottom = screenHeight;
                        newMarginTop = newMarginBottom - v.getHeight();
                    }

                    // Positions the view directly through layout rather than through its layout
                    // parameters.
                    v.layout(newMarginLeft, newMarginTop, newMarginRight, newMarginBottom);
                }
                break;
        }

        // True keeps receiving the gesture as a consumed touch. False after a tiny move lets the
        // event pass on.
        return pressed;
    }

    /**
     * Down position in the view's own coordinates, shared by both drag handlers.
     */
    float touchDownX = 0;
    float touchDownY = 0;
    /**
     * Drag handler for image views. It returns false for down and move, so clicks still reach the
     * view, and decides on release whether to consume the gesture.
     */
    public View.OnTouchListener dragListener = new View.OnTouchListener()
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    touchDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Whole seconds held. A 1500 ms press gives 1 and is consumed, so the release
                    // is not treated as a click. A 900 ms press gives 0 and passes through.
                    int timeDiff = (int) ((System.currentTimeMillis() - touchDownTime) / 1000);
                    return timeDiff != 0;
                case MotionEvent.ACTION_MOVE:
                    long timeDiffToStartDrag = System.currentTimeMillis() - touchDownTime;
                    // Same drag and clamp steps as onTouch, but without the 10 px dead zone, so
                    // every move past the delay drags.
                    if (timeDiffToStartDrag >= dragDelayMs) // drag only if it has been pressed for longer then x ms
                    {
                        float movedX = event.getX() - touchDownX;
                        float movedY = event.getY() - touchDownY;

                        if (movedX == 0 || movedY == 0) // must have moved
                        {
                            break;
                        }

                        int newMarginLeft = (int) (v.getLeft() + movedX);
                        int newMarginRight = (int) (movedX + v.getRight());
                        int newMarginTop = (int) (v.getTop() + movedY);
                        int newMarginBottom = (int) (v.getBottom() + movedY);

                        // compensating things potentially out of bounds
                        if (newMarginLeft < 0)
                        {
                            newMarginLeft = 0;
                            newMarginRight = newMarginLeft + v.getWidth();
                        }
                        if (newMarginTop < 0)
                        {
                            newMarginTop = 0;
                            newMarginBottom = newMarginTop + v.getHeight();
                        }
                        if (newMarginRight > screenWidth)
                        {
                            newMarginRight = screenWidth;
                            newMarginLeft = newMarginRight - v.getWidth();
                        }
                        if (newMarginBottom > screenHeight)
                        {
                            newMarginBottom = screenHeight;
                            newMarginTop = newMarginBottom - v.getHeight();
                        }

                        v.layout(newMarginLeft, newMarginTop, newMarginRight, newMarginBottom);
                    }
                    break;
            }

            return false;
        }
    };

    /**
     * Callable from any thread. A message containing the SaveRecordSuccess string marks the
     * history dirty, so the next loop pass on page 2 rescans. The dialog is always posted to the
     * UI thread.
     */
    public void showRecordResult(final Drawable icon, final String message)
    {
        if(message.contains(getString(R.string.SaveRecordSuccess)))
            historyDirty = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AutoDismissMessageDialog(MainActivity.this, icon, message).show();
            }
        });
    }

    /**
     * Marks the history for rescan. The rebuild happens on the next loop pass while page 2 is
     * showing.
     */
    public void requestHistoryRefresh()
    {
        historyDirty = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When this callback runs, the screen is rebuilt in place instead of the activity being
        // recreated. The receiver's charts are detached first, because initViews adds the HR chart
        // again and refreshPage may add the waveform chart to the new layouts.
        super.onConfigurationChanged(newConfig);

        hrmChartLayout.removeAllViews();
        wmChartLayout.removeAllViews();
        atChartLayout.removeAllViews();

        initViews();
    }

    /**
     * Current position of the concentration seek bar, read by other code.
     */
    public int getConcentrationProgress()
    {
        return concentrationBar.getProgress();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
        // For the concentration bar, every progress change, whether from the user or from code,
        // since fromUser is not checked, sends the chosen CEEG device's SSID, MAC address and new
        // progress to addDensityDevice. Nothing is sent while no CEEG device is chosen.
        switch (seekBar.getId())
        {
            case R.id.sb_CEEG_ConcentrationBar:
                if(AppController.getInstance().getReceiver().getCeegDevice() != null)
                {
                    AppController.getInstance().getReceiver().addDensityDevice(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_SSID"),
                            AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS"),
                            seekBar.getProgress());
                }
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
