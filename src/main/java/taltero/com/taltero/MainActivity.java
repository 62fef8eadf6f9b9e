/*
 * Runs the app's main screen: a side drawer of menu entries switches between panels numbered by
 * currentPage, and each panel shows data that the receiver held by AppController collects from
 * Bluetooth devices. initViews binds the views, wires the listeners and builds a polling Runnable,
 * which onCreate hands to a one-thread executor. That loop wakes about every 10 ms and posts UI
 * updates for whichever page is current, and it also keeps the record icon in the options menu in
 * step. A page change calls hidePage on the old page, assigns currentPage and makes the new panel
 * visible. Pages 3 and 10 move the receiver's single waveform chart between their layouts. Clicks,
 * spinner picks and seek-bar moves become calls on the Bluetooth service or the receiver, and
 * showPopup and markHistoryDirty let other code ask for a rescan of the history list.
 */
package taltero.com.taltero;

import android.Manifest;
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

import taltero.com.taltero.Utils.AppConfig;
import taltero.com.taltero.adapter.DevRecDeviceAdapter;
import taltero.com.taltero.adapter.GhrDeviceAdapter;
import taltero.com.taltero.adapter.HistoryListAdapter;
import taltero.com.taltero.adapter.HrmDeviceListAdapter;
import taltero.com.taltero.dialog.AdvHrDialog;
import taltero.com.taltero.dialog.AutoDismissDialog;
import taltero.com.taltero.dialog.BleDeviceDialog;
import taltero.com.taltero.dialog.CheckMessageDialog;
import taltero.com.taltero.dialog.PpgSettingDialog;
import taltero.com.taltero.dialog.ThreeNumberPickerDialog;
import taltero.com.benegearhrm.R;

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
 * The activity is itself the click, touch, item, selection and seek-bar listener for all panels,
 * so each callback switches on the view id to tell which widget fired; a new widget wired with
 * setOnClickListener(this) needs its own case in that switch or nothing happens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {
    //Common
    private static MainActivity activityInstance = null;

    /**
     * Returns the activity that onCreate last stored, or null if no onCreate has run yet.
     */
    public static synchronized MainActivity getInstance() {
        return activityInstance;
    }

    private ImageView logoImage;
    private TextView versionText;

    //Menu
    private ConstraintLayout hrmMenu, historyMenu, wmMenu, devRecMenu, groupHrMenu, concentrationEegMenu, parameterSettingMenu, devInfoMenu, atTestMenu;

    //Panel
    private ConstraintLayout hrmPanel, historyPanel, wmPanel, devRecPanel, groupHrPanel, concentrationEegPanel, parameterSettingPanel, parameterSettingPpgPanel, parameterSettingExercisePanel, parameterSettingDevRecDeletePanel, devInfoPanel, atTestPanel;

    /**
     * Holds one worker thread; that thread runs only the polling loop.
     */
    private ExecutorService executor;
    /**
     * Read by the polling thread on every pass and cleared on the UI thread in onDestroy; volatile
     * makes the polling thread see the new value, so the loop ends.
     */
    private volatile boolean running = true;
    private Runnable pollingTask;
    private long pendingTime = 0, idleTimeMillis = 0;
    /**
     * Stays empty if the package lookup in initViews fails; onClick appends the library version
     * line to it.
     */
    private String versionString = "";
    public boolean flagged = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Stored before the views exist, so other code that calls getInstance during initViews
        // already gets this activity.
        activityInstance = this;
        initViews();
        // The executor runs pollingTask only after initViews has assigned it at its very end; with
        // the order swapped, execute would be handed null and throw a NullPointerException.
        executor = Executors.newFixedThreadPool(1);
        executor.execute(pollingTask);
    }

    private BluetoothAdapter bluetoothAdapter;

    private void initViews() {
        // initViews also runs from onConfigurationChanged, so inflating the layout again builds
        // new views, and every view field below is bound again to the new instance.
        setContentView(R.layout.activity_main);

        // Creating The Toolbar and setting it as the Toolbar for the activity
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The launcher icon goes in the navigation slot, and the logo sits beside it; the
        // ActionBarDrawerToggle below takes over that slot as the drawer button.
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        toolbar.setLogo(R.mipmap.menu_taltero_logo);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar button to the drawer, and syncState sets the button to match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();


        // Runtime permissions exist only from Android 6.0 on, so on older releases the
        // install-time grant is all that applies and no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6.x
            String permissionStr = "";

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Each missing permission is added with a trailing comma; String.split drops
                // trailing empty strings, so a list that ends in a comma still splits cleanly.
                permissionStr += Manifest.permission.ACCESS_COARSE_LOCATION + ",";
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionStr += Manifest.permission.WRITE_EXTERNAL_STORAGE + ",";
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionStr += Manifest.permission.READ_EXTERNAL_STORAGE;
            }

            if (permissionStr != null && !permissionStr.equals("")) {
                // With only coarse location missing the string is that permission name plus a
                // comma, and split yields a one-element array; the request code 1 marks this
                // request when the result comes back.
                ActivityCompat.requestPermissions(this, permissionStr.split(","), 1);
            }
        }

        // Kept for onResume, which turns Bluetooth on when it is off; the adapter is null on a
        // device without Bluetooth.
        this.bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // These bounds clamp dragged views in onTouch and dragListener; 50 pixels come off the
        // height, so a view cannot be pulled into the bottom strip.
        screenHeight = dm.heightPixels - 50;

        logoImage = findViewById(R.id.iv_Logo);
        versionText = findViewById(R.id.tv_Version);
        // If the package lookup throws, versionString keeps its empty value and the version label
        // shows nothing.
        try {
            versionString = "Version " + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionText.setText(versionString);

        // Both the logo and the version label toggle an extra library-version line in onClick.
        logoImage.setOnClickListener(this);
        versionText.setOnClickListener(this);

        // Each drawer entry is a ConstraintLayout whose click runs the page-switch branch in
        // onClick for its page number.
        hrmMenu = findViewById(R.id.menu_hrm);
        historyMenu = findViewById(R.id.menu_history);
        wmMenu = findViewById(R.id.menu_wm);
        devRecMenu = findViewById(R.id.menu_dev_rec);
        groupHrMenu = findViewById(R.id.menu_group_hr);
        concentrationEegMenu = findViewById(R.id.menu_concentration_eeg);
        parameterSettingMenu = findViewById(R.id.menu_parameter_setting);
        devInfoMenu = findViewById(R.id.menu_dev_info);
        atTestMenu = findViewById(R.id.menu_at_test);

        hrmMenu.setOnClickListener(this);
        historyMenu.setOnClickListener(this);
        wmMenu.setOnClickListener(this);
        devRecMenu.setOnClickListener(this);
        groupHrMenu.setOnClickListener(this);
        concentrationEegMenu.setOnClickListener(this);
        parameterSettingMenu.setOnClickListener(this);
        devInfoMenu.setOnClickListener(this);
        atTestMenu.setOnClickListener(this);

        // One panel per page number; only the current page's panel is made visible, by
        // showCurrentPage here or by the page switches in onClick.
        hrmPanel = findViewById(R.id.layout_hrm);
        historyPanel = findViewById(R.id.layout_history);
        wmPanel = findViewById(R.id.layout_wm);
        devRecPanel = findViewById(R.id.layout_dev_rec);
        groupHrPanel = findViewById(R.id.layout_group_hr);
        concentrationEegPanel = findViewById(R.id.layout_concentration_eeg);
        parameterSettingPanel = findViewById(R.id.layout_parameter_setting);
        parameterSettingPpgPanel = findViewById(R.id.layout_parameter_setting_ppg);
        parameterSettingExercisePanel = findViewById(R.id.layout_parameter_setting_exercise);
        parameterSettingDevRecDeletePanel = findViewById(R.id.layout_parameter_setting_dev_rec_delete);
        devInfoPanel = findViewById(R.id.layout_dev_info);
        atTestPanel = findViewById(R.id.layout_at_test);

        //Heart rate monitor
        hrmRecordTimeText = hrmPanel.findViewById(R.id.tv_HRM_RecordTime);
        hrmDeviceList = hrmPanel.findViewById(R.id.lv_HRM_DeviceList);
        hrmChartLayout = hrmPanel.findViewById(R.id.ll_HRM_chart);
        hrmClearButton = hrmPanel.findViewById(R.id.iv_HRM_Clear);
        // Sets the clear button's background drawable in code, ahead of the clicks that make
        // onClick clear the heart-rate chart's series.
        hrmClearButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_btn));
        hrmClearButton.setOnClickListener(this);
        hrmDeviceAdapter = new HrmDeviceListAdapter(getApplicationContext());
        hrmDeviceList.setAdapter(hrmDeviceAdapter);
        // The chart view belongs to the receiver and outlives this activity, so it must leave any
        // old parent before this addView; onDestroy and onConfigurationChanged remove it for that
        // reason.
        hrmChartLayout.addView(AppController.getInstance().getReceiver().getHrmChart());
        AppController.getInstance().getReceiver().getHrmChart().invalidate();

        //History
        historySearchView = historyPanel.findViewById(R.id.sv_HISTORY_History);
        historyTrashButton = historyPanel.findViewById(R.id.iv_HISTORY_Trash);
        historyList = historyPanel.findViewById(R.id.elv_HISTORY_HistoryList);

        // The adapter is given the four collections that the polling loop's history rescan clears
        // and fills again.
        historyAdapter = new HistoryListAdapter(getApplicationContext(), historyChecked, historyNames, historyFileChecked, historyFiles);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(this);
        historyTrashButton.setOnClickListener(this);

        historySearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query is upper-cased and stored in historyFilter, so the rescan in the
                // polling loop applies the same filter again after it rebuilds the list.
                historyFilter = s.toUpperCase();
                historyAdapter.getFilter().filter(historyFilter);
                return false;
            }
        });

        //Waveform monitor
        wmDeviceSpinner = wmPanel.findViewById(R.id.sp_WM_Device);
        wmHrText = wmPanel.findViewById(R.id.tv_WM_HR);
        wmSqText = wmPanel.findViewById(R.id.tv_WM_SQ);
        wmChartLayout = wmPanel.findViewById(R.id.ll_WM_chart);
        wmMvSpinner = wmPanel.findViewById(R.id.sp_WM_mV);
        wmRecordTimeText = wmPanel.findViewById(R.id.tv_WM_RecordTime);
        wmWaveformButton = wmPanel.findViewById(R.id.iv_WM_WaveformMode);
        wmWaveformButton.setOnClickListener(this);

        wmDeviceSpinner.setOnItemSelectedListener(this);

        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null);
        // All five device spinners share the one adapter that the receiver builds, so each lists
        // the same devices; code reads an item's address as the text after its first newline.
        wmDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());

        wmDeviceSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> wmMvAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.tv);
        // The gain spinner lists AppConfig.gainOptions; onItemSelected maps positions 0 to 4 onto
        // chart scales.
        wmMvAdapter.addAll(AppConfig.gainOptions);
        wmMvAdapter.setDropDownViewResource(R.layout.spinner_item);
        wmMvSpinner.setAdapter(wmMvAdapter);
        // wmMvIndex keeps the last gain pick, so after a re-init from a configuration change the
        // spinner shows the same gain again.
        wmMvSpinner.setSelection(wmMvIndex);
        wmMvSpinner.setOnItemSelectedListener(this);

        //Data read
        drSpinner = devRecPanel.findViewById(R.id.sp_DR);
        drGrid = devRecPanel.findViewById(R.id.gv_DR);
        // The data-read grid and the delete grid each get their own DevRecDeviceAdapter, and the
        // polling loop refreshes whichever one is on the current page.
        drAdapter = new DevRecDeviceAdapter(getApplicationContext());
        drGrid.setAdapter(drAdapter);

        ArrayAdapter<String> drSpinnerAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.tv);
        // The read-length options come from resources; onItemClick sends the chosen position plus
        // one, so the first option asks for 1.
        drSpinnerAdapter.addAll(getResources().getStringArray(R.array.ReadRecLen));
        drSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        drSpinner.setAdapter(drSpinnerAdapter);
        drSpinner.setOnItemSelectedListener(this);

        drGrid.setOnItemClickListener(this);

        //Group heart rate
        ghrAddButton = groupHrPanel.findViewById(R.id.iv_GHR_AddDevice);
        ghrAdvModeButton = groupHrPanel.findViewById(R.id.iv_GHR_AdvMode);
        ghrGrid = groupHrPanel.findViewById(R.id.gv_GHR);
        ghrAddButton.setOnClickListener(this);
        ghrAdvModeButton.setOnClickListener(this);
        // The group grid refreshes on page 5 in the polling loop, and a tap on a tile opens a
        // heart-rate dialog only while group recording runs.
        ghrAdapter = new GhrDeviceAdapter(getApplicationContext());
        ghrGrid.setAdapter(ghrAdapter);
        ghrGrid.setOnItemClickListener(this);

        //Concentration EEG
        ceegAddButton = concentrationEegPanel.findViewById(R.id.iv_CEEG_AddDevice);
        // Moving this bar sends the new progress to the selected EEG device in onProgressChanged.
        ceegConcentrationBar = concentrationEegPanel.findViewById(R.id.sb_CEEG_ConcentrationBar);
        ceegEngineButton = concentrationEegPanel.findViewById(R.id.iv_CEEG_EngineStart);
        ceegLeftButton = concentrationEegPanel.findViewById(R.id.iv_CEEG_Left);
        ceegRightButton = concentrationEegPanel.findViewById(R.id.iv_CEEG_Right);
        ceegDeviceText = concentrationEegPanel.findViewById(R.id.tv_CEEG_Device);
        ceegConcentrationText = concentrationEegPanel.findViewById(R.id.tv_CEEG_Concentration);
        ceegAlphaText = concentrationEegPanel.findViewById(R.id.tv_CEEG_Alpha);
        ceegBetaText = concentrationEegPanel.findViewById(R.id.tv_CEEG_Beta);
        ceegGammaText = concentrationEegPanel.findViewById(R.id.tv_CEEG_Gamma);

        ceegAddButton.setOnClickListener(this);

        ceegConcentrationBar.setOnSeekBarChangeListener(this);

        //Parameter Setting
        psPpgButton = parameterSettingPanel.findViewById(R.id.iv_PS_PPG);
        psExerciseButton = parameterSettingPanel.findViewById(R.id.iv_PS_EXERCISE);
        psDevRecDeleteButton = parameterSettingPanel.findViewById(R.id.iv_PS_DEV_REC_DELETE);
        psPpgButton.setOnClickListener(this);
        psExerciseButton.setOnClickListener(this);
        psDevRecDeleteButton.setOnClickListener(this);

        // PPG subpage widgets; the polling loop writes the device's PPG parameters into these
        // texts while page 7 is shown.
        ppgDeviceSpinner = parameterSettingPpgPanel.findViewById(R.id.sp_PS_PPG_Device);
        ppgSettingButton = parameterSettingPpgPanel.findViewById(R.id.iv_PS_PPG_Setting);
        ppgIText = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_I);
        ppgNText = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_N);
        ppgT1Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_T1);
        ppgT2Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_T2);
        ppgT3Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_T3);
        ppgT4Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_T4);
        ppgPd1Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD1);
        ppgPd1PerText = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD1_PER);
        ppgPd2Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD2);
        ppgPd2PerText = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD2_PER);
        ppgPd3Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD3);
        ppgPd3PerText = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD3_PER);
        ppgPd4Text = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD4);
        ppgPd4PerText = parameterSettingPpgPanel.findViewById(R.id.tv_PS_PPG_PD4_PER);

        ppgDeviceSpinner.setOnItemSelectedListener(this);

        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null);
        ppgDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());

        ppgSettingButton.setOnClickListener(this);

        // Exercise subpage widgets; the T and HRV texts double as buttons that open number
        // pickers, and their text is parsed when the settings are sent.
        exerciseDeviceSpinner = parameterSettingExercisePanel.findViewById(R.id.sp_PS_Exercise_Device);
        exerciseSettingButton = parameterSettingExercisePanel.findViewById(R.id.iv_PS_Exercise_Setting);
        exerciseGText = parameterSettingExercisePanel.findViewById(R.id.tv_PS_Exercise_G);
        exerciseTText = parameterSettingExercisePanel.findViewById(R.id.tv_PS_Exercise_T);
        exerciseHrvTimeText = parameterSettingExercisePanel.findViewById(R.id.tv_PS_Exercise_HRV_Time);
        exerciseGEdit = parameterSettingExercisePanel.findViewById(R.id.et_PS_Exercise_G);
        exerciseTButton = parameterSettingExercisePanel.findViewById(R.id.btn_PS_Exercise_T);
        exerciseHrvTButton = parameterSettingExercisePanel.findViewById(R.id.btn_PS_Exercise_HRV_T);

        exerciseDeviceSpinner.setOnItemSelectedListener(this);

        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null);
        exerciseDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());

        exerciseSettingButton.setOnClickListener(this);

        exerciseTButton.setOnClickListener(this);
        exerciseHrvTButton.setOnClickListener(this);

        //Data Read Delete
        devRecDeleteGrid = parameterSettingDevRecDeletePanel.findViewById(R.id.gv_DRD);
        devRecDeleteAdapter = new DevRecDeviceAdapter(getApplicationContext());
        devRecDeleteGrid.setAdapter(devRecDeleteAdapter);

        devRecDeleteGrid.setOnItemClickListener(this);

        //Device Information
        devInfoSpinner = devInfoPanel.findViewById(R.id.sp_DI_Device);
        devInfoFirmwareButton = devInfoPanel.findViewById(R.id.iv_DI_FirmwareUpgrade);
        devInfoManufacturerText = devInfoPanel.findViewById(R.id.tv_DI_ManufacturerName);
        devInfoModelText = devInfoPanel.findViewById(R.id.tv_DI_ModelNumber);
        devInfoSerialText = devInfoPanel.findViewById(R.id.tv_DI_SerialNumber);
        devInfoHardwareRevText = devInfoPanel.findViewById(R.id.tv_DI_HardwareRevision);
        devInfoFirmwareRevText = devInfoPanel.findViewById(R.id.tv_DI_FirmwareRevision);

        devInfoSpinner.setOnItemSelectedListener(this);

        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null);
        devInfoSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());

        devInfoFirmwareButton.setOnClickListener(this);

        //AT Test
        atDeviceSpinner = atTestPanel.findViewById(R.id.sp_AT_Device);
        atHrText = atTestPanel.findViewById(R.id.tv_AT_HR);
        atSqText = atTestPanel.findViewById(R.id.tv_AT_SQ);
        atSpeedText = atTestPanel.findViewById(R.id.tv_AT_Speed);
        atGradeText = atTestPanel.findViewById(R.id.tv_AT_Grade);
        atAPerText = atTestPanel.findViewById(R.id.tv_AT_A_PER);
        atAnaerobicHrText = atTestPanel.findViewById(R.id.tv_AT_AnaerobicHR);
        atChartLayout = atTestPanel.findViewById(R.id.ll_AT_Chart);
        atAgeSpinner = atTestPanel.findViewById(R.id.sp_AT_Age);
        atTestButton = atTestPanel.findViewById(R.id.iv_AT_TestBtn);

        atDeviceSpinner.setOnItemSelectedListener(this);

        while (AppController.getInstance().getReceiver().getDeviceSpinnerAdapter() == null);
        atDeviceSpinner.setAdapter(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter());

        atTestButton.setOnClickListener(this);

        // currentPage keeps its value across a re-init, so after a configuration change the same
        // page comes back, with its chart moved into place for pages 3 and 10.
        showCurrentPage();

        //Polling task
        pollingTask = new Runnable() {
            @Override

            public void run() {
                while (running) {
                    // Only the current page is refreshed; pages 6 and 10 have no per-tick work,
                    // and any number without a case falls to the default and does nothing.
                    switch (currentPage) {
                        case 1:      //Heart rate monitor
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hrmDeviceAdapter.refresh();

                                    // The elapsed time shows only while the receiver is recording
                                    // with a start time above zero; otherwise the idle text is
                                    // shown.
                                    if (AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().isRecording() && AppController.getInstance().getReceiver().getRecordStartTime() > 0) {
                                        // The long difference is cast to int before the division
                                        // by 1000. For a start 3,725,000 ms ago, passedTime is
                                        // 3725 seconds, giving hours 1, mins 2 and secs 5, each
                                        // formatted through twoDigitFormat.
                                        int passedTime = (int) (Calendar.getInstance().getTimeInMillis() - AppController.getInstance().getReceiver().getRecordStartTime()) / 1000;
                                        int hours = passedTime / 3600;
                                        int mins = (passedTime % 3600) / 60;
                                        int secs = (passedTime % 3600) % 60;

                                        hrmRecordTimeText.setText(AppConfig.twoDigitFormat.format(hours) + ":" + AppConfig.twoDigitFormat.format(mins) + ":" + AppConfig.twoDigitFormat.format(secs));
                                    } else {
                                        // When not recording, idleTimeMillis is shown through
                                        // utcTimeFormat as a clock value.
                                        hrmRecordTimeText.setText(AppConfig.utcTimeFormat.format(new Date(idleTimeMillis)));
                                    }
                                }
                            });
                            break;

                        case 2:      //File history list
                            // The flag is cleared before the rescan is posted, so each
                            // markHistoryDirty or successful-save popup causes one rescan rather
                            // than one per tick.
                            if (historyDirty) {
                                historyDirty = false;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The four collections are emptied and rebuilt as a whole,
                                        // so files deleted from the cache folder drop out of the
                                        // list.
                                        historyChecked.clear();
                                        historyNames.clear();
                                        historyFileChecked.clear();
                                        historyFiles.clear();

                                        // The rescan runs on the UI thread, where the adapter reads
                                        // these collections. A missing or unreadable cache folder
                                        // lists as null and leaves the list empty.
                                        File[] cacheList = new File(AppConfig.cacheDir).listFiles();
                                        if (cacheList == null) {
                                            cacheList = new File[0];
                                        }
                                        // Sorted with AppConfig.FileNameComparator, so users and
                                        // files are added in that order and the list shows them in
                                        // that order.
                                        Arrays.sort(cacheList, new AppConfig.FileNameComparator());

                                        if (cacheList.length > 0) {
                                            for (File f : cacheList) {
                                                // Only record-log files are listed: the name must
                                                // contain "Rec Log" followed by the xls extension,
                                                // and a name that also holds the xlsx extension is
                                                // skipped.
                                                if (f.getName().contains("Rec Log" + AppConfig.xlsExtension) && !f.getName().contains(AppConfig.xlsxExtension)) {
                                                    // The user is the text before the first underscore,
                                                    // and the file label runs from after that underscore
                                                    // up to and including the first closing parenthesis;
                                                    // for "Ann_Run(1)" followed by the suffix, these are
                                                    // "Ann" and "Run(1)".
                                                    String userName = f.getName().substring(0, f.getName().indexOf("_"));
                                                    String fileName = f.getName().substring(f.getName().indexOf("_") + 1, f.getName().indexOf(")") + 1);

                                                    // A user is added once however many files they own,
                                                    // starting unchecked, and historyNames keeps the
                                                    // first-seen order.
                                                    if (!historyChecked.containsKey(userName)) {
                                                        historyChecked.put(userName, false);
                                                        historyNames.add(userName);
                                                    }
                                                    if (!historyFileChecked.containsKey(userName)) {
                                                        historyFileChecked.put(userName, new HashMap<String, Boolean>());
                                                    }

                                                    // A repeated label for the same user is skipped, so
                                                    // historyFiles never holds the same entry twice for
                                                    // one user.
                                                    if (!historyFileChecked.get(userName).containsKey(fileName)) {
                                                        historyFileChecked.get(userName).put(fileName, false);

                                                        if (!historyFiles.containsKey(userName)) {
                                                            historyFiles.put(userName, new ArrayList<String>());
                                                        }

                                                        historyFiles.get(userName).add(fileName);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });

                                // Posted after the rescan from the same thread, so it runs after
                                // the rescan; the stored search filter is then applied to the
                                // rebuilt data before the adapter is told of the change.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        historyAdapter.getFilter().filter(historyFilter);
                                        historyAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            break;

                        // The record timer works as on page 1; the HR, signal-quality and
                        // mode-button updates follow for the device picked in the waveform
                        // spinner.
                        case 3:      //Waveform monitor
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().isRecording() && AppController.getInstance().getReceiver().getRecordStartTime() > 0) {
                                        int passed = (int) (Calendar.getInstance().getTimeInMillis() - AppController.getInstance().getReceiver().getRecordStartTime()) / 1000;
                                        int hours = passed / 3600;
                                        int mins = (passed % 3600) / 60;
                                        int secs = (passed % 3600) % 60;

                                        wmRecordTimeText.setText(AppConfig.twoDigitFormat.format(hours) + ":" + AppConfig.twoDigitFormat.format(mins) + ":" + AppConfig.twoDigitFormat.format(secs));
                                    } else {
                                        wmRecordTimeText.setText(AppConfig.utcTimeFormat.format(new Date(idleTimeMillis)));
                                    }

                                    if (wmDeviceSpinner.getSelectedItem() != null) {
                                        // The spinner item is a label and an address split by a
                                        // newline; for "HRM\nAA:BB" the address is "AA:BB". With
                                        // no newline, indexOf gives -1 and the whole text is used.
                                        String selectedDeviceAddress = wmDeviceSpinner.getSelectedItem().toString().substring(wmDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        // An address not present in the receiver's device data
                                        // leaves every text as it was on the last tick.
                                        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(selectedDeviceAddress)) {
                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_HR"))
                                                wmHrText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_HR")));
                                            else
                                                wmHrText.setText("-");

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_SIGNAL_QUALITY"))
                                                wmSqText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_SIGNAL_QUALITY")));
                                            else
                                                wmSqText.setText("-");

                                            // The button's tag mirrors the device's reported mode,
                                            // and onClick reads that tag to choose which mode to
                                            // request next; a mode value other than the two
                                            // handled leaves the tag as it was.
                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_WAVEFORM_MODE")) {
                                                if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_WAVEFORM_MODE").equals("KEY_WAVEFORM_NORMAL")) {
                                                    wmWaveformButton.setTag(getString(R.string.NormalMode));
                                                    wmWaveformButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.normal_btn));
                                                } else if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_WAVEFORM_MODE").equals("KEY_WAVEFORM_EXERCISE")) {
                                                    wmWaveformButton.setTag(getString(R.string.ExerciseMode));
                                                    wmWaveformButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.exercise_btn));
                                                }
                                            }
                                        }
                                    } else {
                                        // With nothing selected, the texts show dashes and the
                                        // chart's samples are cleared again on every tick.
                                        wmHrText.setText("-");
                                        wmSqText.setText("-");

                                        AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                                    }
                                }
                            });
                            break;

                        case 4:      //Data read
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes the data-read grid each tick while page 4 is
                                    // shown, so its tiles track the devices the receiver currently
                                    // knows.
                                    drAdapter.refreshDevices();
                                }
                            });
                            break;
                        case 5:      //Group heart rate
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Refreshes the group grid each tick while page 5 is shown.
                                    ghrAdapter.refreshDevices();
                                }
                            });
                            break;
                        case 6:      //Parameter Setting
                            break;
                        case 7:      //Parameter Setting -> PPG
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Reads the PPG values from the selected device's bundle each
                                    // tick; keys the bundle lacks leave their texts unchanged.
                                    if (ppgDeviceSpinner.getSelectedItem() != null) {
                                        String selectedDeviceAddress = ppgDeviceSpinner.getSelectedItem().toString().substring(ppgDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(selectedDeviceAddress)) {
                                            // N is read before the four PD values because each PD
                                            // percentage divides by N; when the bundle has no N
                                            // key it stays at this starting value.
                                            float parameterN = 0;

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_I"))
                                                ppgIText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PPG_PARAMETER_I")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_N")) {
                                                parameterN = AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getFloat("KEY_PPG_PARAMETER_N");
                                                ppgNText.setText(String.valueOf(parameterN));
                                            }

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_T1"))
                                                ppgT1Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PPG_PARAMETER_T1")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_T2"))
                                                ppgT2Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PPG_PARAMETER_T2")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_T3"))
                                                ppgT3Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PPG_PARAMETER_T3")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_T4"))
                                                ppgT4Text.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PPG_PARAMETER_T4")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_PD1")) {
                                                float value = AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getFloat("KEY_PPG_PARAMETER_PD1");
                                                ppgPd1Text.setText(String.valueOf(value));
                                                // The percentage is the value over N times 8191,
                                                // times 100, rounded. With N of 2 and a PD of 8191,
                                                // 8191 / 16382 is 0.5, shown as "50 %".
                                                ppgPd1PerText.setText(String.valueOf(Math.round(value / (parameterN * 8191) * 100)) + " %");
                                            }

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_PD2")) {
                                                float value = AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getFloat("KEY_PPG_PARAMETER_PD2");
                                                ppgPd2Text.setText(String.valueOf(value));
                                                ppgPd2PerText.setText(String.valueOf(Math.round(value / (parameterN * 8191) * 100)) + " %");
                                            }

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_PD3")) {
                                                float value = AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getFloat("KEY_PPG_PARAMETER_PD3");
                                                ppgPd3Text.setText(String.valueOf(value));
                                                ppgPd3PerText.setText(String.valueOf(Math.round(value / (parameterN * 8191) * 100)) + " %");
                                            }

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PPG_PARAMETER_PD4")) {
                                                float value = AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getFloat("KEY_PPG_PARAMETER_PD4");
                                                ppgPd4Text.setText(String.valueOf(value));
                                                ppgPd4PerText.setText(String.valueOf(Math.round(value / (parameterN * 8191) * 100)) + " %");
                                            }
                                        }
                                    }
                                }
                            });
                            break;
                        case 8:      //Parameter Setting -> Exercise
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Exercise values are copied from the bundle each tick; keys
                                    // that are absent leave the current texts in place.
                                    if (exerciseDeviceSpinner.getSelectedItem() != null) {
                                        String selectedDeviceAddress = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(selectedDeviceAddress)) {
                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_EXERCISE_PARAMETER_G"))
                                                exerciseGText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getFloat("KEY_EXERCISE_PARAMETER_G")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_EXERCISE_PARAMETER_T"))
                                                exerciseTText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_EXERCISE_PARAMETER_T")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_EXERCISE_PARAMETER_HRV_TIME"))
                                                exerciseHrvTimeText.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_EXERCISE_PARAMETER_HRV_TIME")));

                                            // The T and HRV buttons show the density values, and
                                            // onClick parses these same texts when it sends the
                                            // exercise parameters.
                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_T"))
                                                exerciseTButton.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PARAMETER_EXERCISE_DENSITY_T")));

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME"))
                                                exerciseHrvTButton.setText(String.valueOf(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getInt("KEY_PARAMETER_EXERCISE_DENSITY_HRV_TIME")));
                                        }
                                    }
                                }
                            });
                            break;
                        case 9:      //Device Information
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each of the five information fields falls back to a dash
                                    // when its key is missing from the selected device's bundle.
                                    if (devInfoSpinner.getSelectedItem() != null) {
                                        String selectedDeviceAddress = devInfoSpinner.getSelectedItem().toString().substring(devInfoSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                                        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(selectedDeviceAddress)) {
                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_MANUFACTURER_NAME"))
                                                devInfoManufacturerText.setText(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_MANUFACTURER_NAME"));
                                            else
                                                devInfoManufacturerText.setText("-");

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_MODEL_NUMBER"))
                                                devInfoModelText.setText(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_MODEL_NUMBER"));
                                            else
                                                devInfoModelText.setText("-");

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_SERIAL_NUMBER"))
                                                devInfoSerialText.setText(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_SERIAL_NUMBER"));
                                            else
                                                devInfoSerialText.setText("-");

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_HARDWARE_REVISION"))
                                                devInfoHardwareRevText.setText(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_HARDWARE_REVISION"));
                                            else
                                                devInfoHardwareRevText.setText("-");

                                            if (AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).containsKey("KEY_FIRMWARE_REVISION"))
                                                devInfoFirmwareRevText.setText(AppController.getInstance().getReceiver().getDeviceData().get(selectedDeviceAddress).getString("KEY_FIRMWARE_REVISION"));
                                            else
                                                devInfoFirmwareRevText.setText("-");
                                        }
                                    }
                                }
                            });
                            break;
                        case 10:     //AT Test
                            break;
                        case 11:     //Data Read Delete
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    devRecDeleteAdapter.refreshDevices();
                                }
                            });
                            break;
                        // The EEG page exists only through the drawer entry, since showCurrentPage
                        // has no case for page 12.
                        case 12:      //Concentration EEG
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Nothing is updated until the receiver has a chosen EEG
                                    // device.
                                    if (AppController.getInstance().getReceiver().getCeegDevice() != null) {
                                        // The device label prefers the SSID and falls back to the
                                        // MAC address when the bundle has no SSID key.
                                        if (AppController.getInstance().getReceiver().getCeegDevice().containsKey("KEY_BLE_SSID"))
                                            ceegDeviceText.setText(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_SSID"));
                                        else
                                            ceegDeviceText.setText(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS"));

                                        // The left, right and engine images each switch between on
                                        // and off drawings from their status keys, and a missing
                                        // key leaves the image as it was.
                                        if (AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_LEFT_STATUS")) {
                                            if (AppController.getInstance().getReceiver().getCeegDevice().getBoolean("CEEG_LEFT_STATUS"))
                                                ceegLeftButton.setBackgroundResource(R.drawable.left_on);
                                            else
                                                ceegLeftButton.setBackgroundResource(R.drawable.left_off);
                                        }

                                        if (AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_RIGHT_STATUS")) {
                                            if (AppController.getInstance().getReceiver().getCeegDevice().getBoolean("CEEG_RIGHT_STATUS"))
                                                ceegRightButton.setBackgroundResource(R.drawable.right_on);
                                            else
                                                ceegRightButton.setBackgroundResource(R.drawable.right_off);
                                        }

                                        if (AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_ENGINE_STATUS")) {
                                            if (AppController.getInstance().getReceiver().getCeegDevice().getBoolean("CEEG_ENGINE_STATUS"))
                                                ceegEngineButton.setBackgroundResource(R.drawable.engine_start_on);
                                            else
                                                ceegEngineButton.setBackgroundResource(R.drawable.engine_start_off);
                                        }

                                        if (AppController.getInstance().getReceiver().getCeegDevice().containsKey("CEEG_Concentration")) {
                                            ceegConcentrationText.setText(String.valueOf(AppController.getInstance().getReceiver().getCeegDevice().getInt("CEEG_Concentration")));
                                        } else {
                                            ceegConcentrationText.setText("-");
                                        }

                                        // Alpha, beta and gamma come from the advertised-device
                                        // map keyed by the EEG device's MAC address; without an
                                        // entry all three show dashes.
                                        if (AppController.getInstance().getReceiver().getAdvDevices().containsKey(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS"))) {
                                            ceegAlphaText.setText(String.valueOf(AppController.getInstance().getReceiver().getAdvDevices().get(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")).getInt("KEY_ADV_ALPHA")));
                                            ceegBetaText.setText(String.valueOf(AppController.getInstance().getReceiver().getAdvDevices().get(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")).getInt("KEY_ADV_BETA")));
                                            ceegGammaText.setText(String.valueOf(AppController.getInstance().getReceiver().getAdvDevices().get(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS")).getInt("KEY_ADV_GAMMA")));
                                        } else {
                                            ceegAlphaText.setText("-");
                                            ceegBetaText.setText("-");
                                            ceegGammaText.setText("-");
                                        }
                                    }
                                }
                            });
                            break;
                        default:
                            break;
                    }

                    // The options menu exists only after onCreateOptionsMenu has run, so the icon
                    // sync is skipped until then.
                    if (optionsMenu != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Page 5 follows group recording and hides the BLE action; every
                                // other page follows single recording and shows it.
                                if (currentPage == 5) {
                                    if (AppController.getInstance().getReceiver() != null) {
                                        if (!AppController.getInstance().getReceiver().isGroupRecording()) {
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                                        } else {
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                                        }
                                    }

                                    optionsMenu.findItem(R.id.Action_BLE).setVisible(false);
                                } else {
                                    if (AppController.getInstance().getReceiver() != null) {
                                        if (!AppController.getInstance().getReceiver().isRecording()) {
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                                        } else {
                                            optionsMenu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                                        }
                                    }

                                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                                }
                            }
                        });
                    }

                    // An open device dialog gets its list refreshed on every pass, whichever page
                    // is current.
                    if (BleDeviceDialog.getCurrent() != null) {
                        BleDeviceDialog.refreshDeviceList();
                    }

                    try {
                        // The pause sets the refresh rate near 100 passes a second; an interrupt
                        // is only printed, and the loop goes on until running is false.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Turns Bluetooth back on each time the activity returns to the foreground, if it was
        // switched off.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the polling loop after its current pass; shutdown then lets the
        // executor thread finish once that loop returns.
        running = false;
        executor.shutdown();

        // The receiver's charts outlive this screen, and the next one adds them to its own layout.
        hrmChartLayout.removeAllViews();
        wmChartLayout.removeAllViews();
        atChartLayout.removeAllViews();
    }

    @Override
    public void onBackPressed() {
        // From the PPG or exercise subpage, Back returns to the parameter page instead of leaving
        // the activity.
        if (currentPage == 7 || currentPage == 8) {
            hidePage(currentPage);
            currentPage = 6;
            parameterSettingPanel.setVisibility(View.VISIBLE);
        } else {
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            // Back first closes an open drawer; only with the drawer shut does the default
            // handling run.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    private Menu optionsMenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Kept for the polling loop, hidePage and onClick, which change this menu's items later.
        optionsMenu = menu;

        // The record icon is set only when there are devices to record: advertised devices on page
        // 5, heart-rate devices elsewhere.
        if (currentPage == 5) {
            if (AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().getAdvDeviceList().size() > 0) {
                if (!AppController.getInstance().getReceiver().isGroupRecording()) {
                    menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                } else {
                    menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                }
            }

            menu.findItem(R.id.Action_BLE).setVisible(false);
        } else {
            if (AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().getHrmDevices().size() > 0) {
                if (!AppController.getInstance().getReceiver().isRecording()) {
                    menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_btn));
                } else {
                    menu.findItem(R.id.Action_REC).setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled actions and otherwise whatever the superclass decides.
        boolean ret = true;

        int id = item.getItemId();

        if (id == R.id.Action_BLE) {

            // runOnUiThread runs the action at once when already on the UI thread; the dialog is
            // given currentPage to know which page opened it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BleDeviceDialog bleDeviceDialog = new BleDeviceDialog(MainActivity.this, currentPage);
                    bleDeviceDialog.show();
                }
            });
        } else if (id == R.id.Action_REC) {
            // On page 5 the REC action starts or stops group recording, and the icon and toast
            // change only when the receiver reports success.
            if (currentPage == 5) {
                if (AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().getAdvDeviceList().size() > 0) {
                    if (!AppController.getInstance().getReceiver().isGroupRecording()) {
                        if (AppController.getInstance().getReceiver().startGroupRecord()) {
                            item.setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));

                            Toast.makeText(this, getString(R.string.StartRecord), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (AppController.getInstance().getReceiver().stopGroupRecord()) {
                            item.setIcon(getResources().getDrawable(R.drawable.rec_btn));

                            Toast.makeText(this, getString(R.string.StopRecord), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                // After a REC tap on page 5 the BLE action is set visible here.
                optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
            } else {
                // On other pages the same toggle drives single-device recording, and only when
                // heart-rate devices are present.
                if (AppController.getInstance().getReceiver() != null && AppController.getInstance().getReceiver().getHrmDevices().size() > 0) {
                    if (!AppController.getInstance().getReceiver().isRecording()) {
                        if (AppController.getInstance().getReceiver().startRecord()) {
                            item.setIcon(getResources().getDrawable(R.drawable.rec_stop_btn));

                            Toast.makeText(this, getString(R.string.StartRecord), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (AppController.getInstance().getReceiver().stopRecord()) {
                            item.setIcon(getResources().getDrawable(R.drawable.rec_btn));

                            Toast.makeText(this, getString(R.string.StopRecord), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    //UI Common
    private int currentPage = 1;

    //UI Heart Rate Monitor
    private TextView hrmRecordTimeText;
    private ListView hrmDeviceList;
    private LinearLayout hrmChartLayout;
    private ImageView hrmClearButton;
    private HrmDeviceListAdapter hrmDeviceAdapter;

    private LineChartData chartData = new LineChartData();
    private List listItems = new ArrayList<>();


    //UI File History
    private SearchView historySearchView;
    private ImageView historyTrashButton;
    private ListView historyList;
    private HistoryListAdapter historyAdapter;
    private boolean historyDirty = true;
    private String historyFilter = "";

    private HashMap<String, Boolean> historyChecked = new HashMap<>();
    private ArrayList<String> historyNames = new ArrayList<>();

    private HashMap<String, HashMap<String, Boolean>> historyFileChecked = new HashMap<>();
    private HashMap<String, ArrayList<String>> historyFiles = new HashMap<>();

    //UI Waveform Monitor
    private int wmMvIndex = 0;
    private Spinner wmDeviceSpinner, wmMvSpinner;
    private TextView wmHrText, wmSqText, wmRecordTimeText;
    private LinearLayout wmChartLayout;
    private ImageView wmWaveformButton;

    //UI Data Read
    private Spinner drSpinner;
    private GridView drGrid;
    private DevRecDeviceAdapter drAdapter;

    //UI Group Heart Rate
    private ImageView ghrAddButton, ghrAdvModeButton;
    private GridView ghrGrid;
    private GhrDeviceAdapter ghrAdapter;

    //UI Concentration EEG
    private ImageView ceegAddButton, ceegEngineButton, ceegLeftButton, ceegRightButton;
    private SeekBar ceegConcentrationBar;
    private TextView ceegDeviceText, ceegConcentrationText, ceegAlphaText, ceegBetaText, ceegGammaText;

    //UI Parameter Setting
    private ImageView psPpgButton, psExerciseButton, psDevRecDeleteButton;

    //UI Parameter Setting PPG
    private Spinner ppgDeviceSpinner;
    private ImageView ppgSettingButton;

    private TextView ppgIText, ppgNText, ppgT1Text, ppgT2Text, ppgT3Text, ppgT4Text, ppgPd1Text, ppgPd1PerText, ppgPd2Text, ppgPd2PerText, ppgPd3Text, ppgPd3PerText, ppgPd4Text, ppgPd4PerText;

    //UI Parameter Setting Exercise
    private Spinner exerciseDeviceSpinner;
    private ImageView exerciseSettingButton;
    private TextView exerciseGText, exerciseTText, exerciseHrvTimeText;
    private EditText exerciseGEdit;
    private TextView exerciseTButton, exerciseHrvTButton;

    //UI Parameter Setting Data Read Delete
    private GridView devRecDeleteGrid;
    private DevRecDeviceAdapter devRecDeleteAdapter;

    //UI Device Information
    private Spinner devInfoSpinner;
    private ImageView devInfoFirmwareButton;
    private TextView devInfoManufacturerText, devInfoModelText, devInfoSerialText, devInfoHardwareRevText, devInfoFirmwareRevText;

    //UI AT Test
    private Spinner atDeviceSpinner, atAgeSpinner;
    private TextView atHrText, atSqText, atSpeedText, atGradeText, atAPerText, atAnaerobicHrText;
    private LinearLayout atChartLayout;
    private ImageView atTestButton;


    /**
     * Makes the panel for currentPage visible; pages 3 and 10 also place the receiver's waveform
     * chart in their layout.
     */
    private void showCurrentPage() {
        switch (currentPage) {
            case 1: //Heart Rate Monitor
                hrmPanel.setVisibility(View.VISIBLE);
                break;
            case 2: //File History
                historyPanel.setVisibility(View.VISIBLE);
                break;
            case 3: //Waveform Monitor
                // A view can have only one parent, so the chart is removed from both possible
                // layouts before it is added, and its old samples are cleared first.
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                wmChartLayout.removeAllViews();
                atChartLayout.removeAllViews();
                wmChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                wmPanel.setVisibility(View.VISIBLE);
                break;
            case 4: //Data Read
                devRecPanel.setVisibility(View.VISIBLE);
                break;
            case 5: //Group heart rate
                groupHrPanel.setVisibility(View.VISIBLE);
                break;
            case 6: //Parameter Setting
                parameterSettingPanel.setVisibility(View.VISIBLE);
                break;
            case 7: //Parameter Setting - PPG
                parameterSettingPpgPanel.setVisibility(View.VISIBLE);
                break;
            case 8: //Parameter Setting - Exercise
                parameterSettingExercisePanel.setVisibility(View.VISIBLE);
                break;
            case 9: //Device Information
                devInfoPanel.setVisibility(View.VISIBLE);
                break;
            case 10: //AT Test
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                wmChartLayout.removeAllViews();
                atChartLayout.removeAllViews();
                atChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                atTestPanel.setVisibility(View.VISIBLE);
                break;
            case 11: //Parameter Setting - Data Read Delete
                parameterSettingDevRecDeletePanel.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Undoes what entering a page set up: hides its panel, detaches the chart for pages 3 and 10,
     * and for pages 5 and 12 returns the scan mode to 1 and hides the BLE action.
     */
    private void hidePage(int page) {
        switch (page) {
            case 1: //Heart Rate Monitor
                hrmPanel.setVisibility(View.GONE);
                break;
            case 2: //File History
                historyPanel.setVisibility(View.GONE);
                break;
            case 3: //Waveform Monitor
                wmPanel.setVisibility(View.GONE);
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                // The chart must leave this layout here, or the next page's addView would fail
                // because the chart still has a parent.
                wmChartLayout.removeView(AppController.getInstance().getReceiver().getWaveformChart());
                break;
            case 4: //Data Read
                devRecPanel.setVisibility(View.GONE);
                break;
            case 5: //Group heart rate
                AppController.getInstance().getBluetoothService().setScanMode(1);

                groupHrPanel.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.Action_BLE).setVisible(false);
                break;
            case 6: //Parameter Setting
                parameterSettingPanel.setVisibility(View.GONE);
                break;
            case 7: //Parameter Setting - PPG
                parameterSettingPpgPanel.setVisibility(View.GONE);
                break;
            case 8: //Parameter Setting - Exercise
                parameterSettingExercisePanel.setVisibility(View.GONE);
                break;
            case 9: //Device Information
                devInfoPanel.setVisibility(View.GONE);
                break;
            case 10: //AT Test
                atTestPanel.setVisibility(View.GONE);
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                atChartLayout.removeView(AppController.getInstance().getReceiver().getWaveformChart());
                break;
            case 11: //Parameter Setting - Data Read Delete
                parameterSettingDevRecDeletePanel.setVisibility(View.GONE);
                break;
            case 12: //Concentration EEG
                AppController.getInstance().getBluetoothService().setScanMode(1);

                concentrationEegPanel.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.Action_BLE).setVisible(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Handles the device pick on the waveform spinner and the gain pick; other spinners have
        // no case here.
        switch (parent.getId()) {
            case R.id.sp_WM_Device:
                // Takes the address after the item's newline, makes it the waveform source, and
                // clears the chart so samples of two devices are not mixed.
                AppController.getInstance().getReceiver().setWaveformDevice(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter().getItem(position).toString().substring(AppController.getInstance().getReceiver().getDeviceSpinnerAdapter().getItem(position).toString().indexOf("\n") + 1));
                AppController.getInstance().getReceiver().getWaveformChart().clearSamples();
                break;
            case R.id.sp_WM_mV:
                wmMvSpinner.setSelection(position);

                // Stored so initViews can select the same gain after a re-init.
                wmMvIndex = position;
                while (AppController.getInstance().getReceiver().getWaveformChart() == null) ;

                // Positions 0 to 4 map to scales 1, 2, 4, 10 and 20; any other position keeps the
                // chart's current scale.
                switch (position) {
                    case 0:
                        AppController.getInstance().getReceiver().getWaveformChart().setMM(1);
                        break;
                    case 1:
                        AppController.getInstance().getReceiver().getWaveformChart().setMM(2);
                        break;
                    case 2:
                        AppController.getInstance().getReceiver().getWaveformChart().setMM(4);
                        break;
                    case 3:
                        AppController.getInstance().getReceiver().getWaveformChart().setMM(10);
                        break;
                    case 4:
                        AppController.getInstance().getReceiver().getWaveformChart().setMM(20);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        switch (parent.getId()) {
            case R.id.elv_HISTORY_HistoryList:
                // A tap on a history row toggles that row's checked state in the adapter.
                historyAdapter.toggleItem(position);
                break;
            case R.id.gv_DR:
                // The read goes out if the device advertises with its record-log flag true or has
                // an entry in device data; && binds tighter than ||, so device data alone is
                // enough.
                if (AppController.getInstance().getReceiver().getAdvDevices().containsKey(drAdapter.getAddressAt(position)) || AppController.getInstance().getReceiver().getDeviceData().containsKey(drAdapter.getAddressAt(position))) {
                    final String selectedDeviceAddress = drAdapter.getAddressAt(position);
                    if (AppController.getInstance().getReceiver().getAdvDevices().containsKey(drAdapter.getAddressAt(position)) && AppController.getInstance().getReceiver().getAdvDevices().get(selectedDeviceAddress).getBoolean("KEY_BLE_RECORD_LOG_STATUS")
                            || AppController.getInstance().getReceiver().getDeviceData().containsKey(drAdapter.getAddressAt(position)))
                        AppController.getInstance().getBluetoothService().readRecord(selectedDeviceAddress, drSpinner.getSelectedItemPosition() + 1);
                }
                break;
            case R.id.gv_DRD:
                // Same rule as the read grid: a tile is acted on only for a device with an active
                // record log or with device data, and then its stored records are deleted.
                if (AppController.getInstance().getReceiver().getAdvDevices().containsKey(devRecDeleteAdapter.getAddressAt(position)) || AppController.getInstance().getReceiver().getDeviceData().containsKey(devRecDeleteAdapter.getAddressAt(position))) {
                    final String selectedDeviceAddress = devRecDeleteAdapter.getAddressAt(position);
                    if (AppController.getInstance().getReceiver().getAdvDevices().containsKey(devRecDeleteAdapter.getAddressAt(position)) && AppController.getInstance().getReceiver().getAdvDevices().get(selectedDeviceAddress).getBoolean("KEY_BLE_RECORD_LOG_STATUS")
                            || AppController.getInstance().getReceiver().getDeviceData().containsKey(devRecDeleteAdapter.getAddressAt(position)))
                        AppController.getInstance().getBluetoothService().deleteRecord(selectedDeviceAddress);
                }
                break;
            case R.id.gv_GHR:
                // Outside group recording a tap on a group tile does nothing.
                if (AppController.getInstance().getReceiver().isGroupRecording()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AdvHrDialog(MainActivity.this, ghrAdapter.getAddressAt(position)).show();
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * touchDownTime is shared by onTouch and dragListener; with dragDelayMs at 0, a move starts
     * dragging at once.
     */
    long touchDownTime, dragDelayMs = 0;
    /**
     * Set on each touch-down and cleared when a move stays inside the 10-pixel dead zone; onTouch
     * returns it.
     */
    boolean isDragging = false;

    /**
     * Drags the touched view: down stores the start point and time, a move past a 10-pixel dead
     * zone shifts the view by the pointer's delta, clamped to the screen bounds, and the return
     * value tells whether a drag claimed the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                isDragging = true;

                touchStartX = event.getX();
                touchStartY = event.getY();

                touchDownTime = System.currentTimeMillis();

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float nowX = event.getRawX();
                float nowY = event.getRawY();
                float movedX = nowX - touchStartX;
                float movedY = nowY - touchStartY;

                // A move of under 10 pixels on both axes counts as not a drag, so the event is
                // left for other handling.
                if (Math.abs(event.getRawX() - touchStartX) < 10 && Math.abs(event.getRawY() - touchStartY) < 10) {
                    isDragging = false;

                    break;
                } else {
                    if ((System.currentTimeMillis() - touchDownTime) >= dragDelayMs) {
                        movedX = event.getX() - touchStartX;
                        movedY = event.getY() - touchStartY;

                        // A move is applied only when both deltas are nonzero, so a purely
                        // horizontal or purely vertical step leaves the view where it is.
                        if (movedX != 0 && movedY != 0) {
                            int left = (int) (v.getLeft() + movedX);
                            int right = (int) (v.getRight() + movedX);
                            int top = (int) (v.getTop() + movedY);
                            int bottom = (int) (v.getBottom() + movedY);

                            // Each edge is clamped and the opposite edge rebuilt from the view's
                            // size. A 100-pixel-wide view at left 950 moved 20 on a 1000-pixel
                            // screen gets right 1070, clamped to 1000, so left becomes 900.
                            if (left < 0) {
                                left = 0;
                                right = left + v.getWidth();
                            }
                            if (top < 0) {
                                top = 0;
                                bottom = top + v.getHeight();
                            }

                            if (right > screenWidth) {
                                right = screenWidth;
                                left = right - v.getWidth();
                            }
                            if (bottom > screenHeight) {
                                bottom = screenHeight;
                                top = bottom - v.getHeight();
                            }

                            v.layout(left, top, right, bottom);
                        }
                    }

                    break;
                }
            }

            default:
                break;
        }

        // On a down the value is true, on a move it is the current drag state, and on any other
        // action it stays as last set.
        return isDragging;
    }

    /**
     * Set once per initViews from the display metrics; the height has 50 pixels removed.
     */
    private int screenHeight, screenWidth;
    float touchStartX = 0;
    float touchStartY = 0;

    /**
     * Same drag as onTouch but with no dead zone; on release it returns true only after a press of
     * at least one second, so a shorter tap falls through to the view's own handling, such as its
     * click.
     */
    public View.OnTouchListener dragListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchStartX = event.getX();
                    touchStartY = event.getY();

                    touchDownTime = System.currentTimeMillis();

                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if ((System.currentTimeMillis() - touchDownTime) >= dragDelayMs) {
                        float movedX = event.getX() - touchStartX;
                        float movedY = event.getY() - touchStartY;

                        if (movedX != 0 && movedY != 0) {
                            int left = (int) (v.getLeft() + movedX);
                            int right = (int) (v.getRight() + movedX);
                            int top = (int) (v.getTop() + movedY);
                            int bottom = (int) (v.getBottom() + movedY);

                            if (left < 0) {
                                left = 0;
                                right = left + v.getWidth();
                            }
                            if (top < 0) {
                                top = 0;
                                bottom = top + v.getHeight();
                            }
                            if (right > screenWidth) {
                                right = screenWidth;
                                left = right - v.getWidth();
                            }
                            if (bottom > screenHeight) {
                                bottom = screenHeight;
                                top = bottom - v.getHeight();
                            }

                            v.layout(left, top, right, bottom);
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // The whole seconds held decide the result: 999 ms gives 0 and returns false,
                    // while 1500 ms gives 1 and returns true.
                    long pastTime = System.currentTimeMillis() - touchDownTime;

                    int seconds = (int) (pastTime / 1000);

                    if (seconds == 0) {
                        return false;
                    }

                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Can be called from any thread, since the dialog is posted to the UI thread; a text holding
     * the save-success string also marks the history list for a rescan.
     */
    public void showPopup(Drawable icon, String text) {
        if (text.contains(getString(R.string.SaveRecordSuccess))) {
            historyDirty = true;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AutoDismissDialog(MainActivity.this, icon, text).show();
            }
        });
    }

    /**
     * Sets the flag the polling loop checks on page 2, so the next pass rebuilds the history list
     * from the cache folder.
     */
    public void markHistoryDirty() {
        historyDirty = true;
    }

    /**
     * initViews inflates the layout again, so the receiver's charts are first removed from the old
     * layouts; otherwise adding them to the new layouts would fail because each still has a
     * parent.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        hrmChartLayout.removeAllViews();
        wmChartLayout.removeAllViews();
        atChartLayout.removeAllViews();

        initViews();
    }

    /**
     * Returns the EEG bar's current position.
     */
    public int getConcentrationProgress() {
        return ceegConcentrationBar.getProgress();
    }

    /**
     * Every progress change is sent to the EEG device by SSID and MAC. With no device, nothing is
     * sent.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sb_CEEG_ConcentrationBar:
                if (AppController.getInstance().getReceiver().getCeegDevice() != null) {
                    AppController.getInstance().getReceiver().addProgressDevice(AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_SSID"), AppController.getInstance().getReceiver().getCeegDevice().getString("KEY_BLE_MACADDRESS"), seekBar.getProgress());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * After any case that breaks, the drawer is closed at the end; the version-label cases return
     * early and leave the drawer as it is.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Menu Click
            case R.id.iv_Logo:
                // The label switches between the plain version and the version plus a
                // library-version line, taking its cue from the "Lib Version" text.
                if (versionText.getText().toString().contains("Lib Version")) {
                    versionText.setText(versionString);
                } else {
                    versionText.setText(versionString + "\n" + "Lib Version " + AppController.getInstance().getBluetoothService().getLibVersion());
                }
                return;
            case R.id.tv_Version:
                if (versionText.getText().toString().contains("Lib Version")) {
                    versionText.setText(versionString);
                } else {
                    versionText.setText(versionString + "\n" + "Lib Version " + AppController.getInstance().getBluetoothService().getLibVersion());
                }
                return;

            //Heart rate monitor
            case R.id.iv_HRM_Clear:
                // Removes the plotted series from the heart-rate chart that the receiver owns.
                AppController.getInstance().getReceiver().getHrmChart().clearSeries();
                break;

            //File history
            case R.id.iv_HISTORY_Trash:
                Toast.makeText(MainActivity.this, "Trash", Toast.LENGTH_LONG).show();

                // The first tap turns on multi-select; the second gathers the checked names, asks
                // to confirm deletion when any are checked, and goes back to single mode either
                // way.
                if (v.getTag().toString().equals(getString(R.string.NormalMode))) {
                    v.setTag(getString(R.string.DeleteMode));
                    historyAdapter.setMode(HistoryListAdapter.MODE_MULTI);
                } else {
                    boolean hasFileChecked = false;

                    StringBuilder checkFiles = new StringBuilder();
                    // Each checked name goes on its own line in the confirmation text, and
                    // hasFileChecked keeps the dialog from opening when nothing is checked.
                    for (String name : historyAdapter.getCheckedStates().keySet()) {
                        if (historyAdapter.getCheckedStates().get(name)) {
                            checkFiles.append(name + "\n");

                            if (!hasFileChecked) {
                                hasFileChecked = true;
                            }
                        }
                    }

                    if (hasFileChecked) {
                        // The dialog gets type 1 with the question and the list of checked names.
                        new CheckMessageDialog(MainActivity.this, getString(R.string.CheckMsg_DeleteFile) + "\n" + checkFiles.toString(), 1).show();
                    }

                    v.setTag(getString(R.string.NormalMode));
                    historyAdapter.setMode(HistoryListAdapter.MODE_SINGLE);
                }
                break;

            //Waveform monitor
            case R.id.iv_WM_WaveformMode:
                if (wmDeviceSpinner.getSelectedItem() != null) {
                    String deviceAddress = wmDeviceSpinner.getSelectedItem().toString().substring(wmDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                    if (AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceAddress)) {
                        // The tag holds the mode the polling loop last read, so a device in normal
                        // mode is asked for mode 2 and any other for mode 1; the button updates
                        // when the device reports back.
                        if (v.getTag().toString().equals(getString(R.string.NormalMode))) {
                            AppController.getInstance().getBluetoothService().setWaveformMode(deviceAddress, 2);
                        } else {
                            AppController.getInstance().getBluetoothService().setWaveformMode(deviceAddress, 1);
                        }
                    }
                }
                break;

            //Group heart rate
            case R.id.iv_GHR_AddDevice:
                // No device can be added while group recording runs.
                if (!AppController.getInstance().getReceiver().isGroupRecording()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BleDeviceDialog bleDeviceDialog = new BleDeviceDialog(MainActivity.this, currentPage);
                            bleDeviceDialog.show();
                        }
                    });
                }
                break;
            case R.id.iv_GHR_AdvMode:
                // Flips the button between its Phone and Cloud tag and drawing; only the button
                // changes here.
                if (v.getTag().toString().equals(getString(R.string.Phone))) {
                    v.setTag(getString(R.string.Cloud));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cloud_btn));
                } else {
                    v.setTag(getString(R.string.Phone));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.phone_btn));
                }
                break;

            //Concentration EEG
            case R.id.iv_CEEG_AddDevice:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BleDeviceDialog bleDeviceDialog = new BleDeviceDialog(MainActivity.this, currentPage);
                        bleDeviceDialog.show();
                    }
                });
                break;

            //Parameter setting
            case R.id.iv_PS_PPG:
                // The three subpage buttons follow the same switch pattern: hide the current page,
                // record the new number, show its panel.
                if (currentPage != 7) {
                    hidePage(currentPage);
                    currentPage = 7;
                    parameterSettingPpgPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.iv_PS_EXERCISE:
                if (currentPage != 8) {
                    hidePage(currentPage);
                    currentPage = 8;
                    parameterSettingExercisePanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.iv_PS_DEV_REC_DELETE:
                if (currentPage != 11) {
                    hidePage(currentPage);
                    currentPage = 11;
                    parameterSettingDevRecDeletePanel.setVisibility(View.VISIBLE);
                }
                break;

            //Parameter setting - PPG
            case R.id.iv_PS_PPG_Setting:
                final String deviceAddress;
                // The settings dialog opens only for a spinner item whose text contains "PPG", so
                // other devices are ignored.
                if (ppgDeviceSpinner.getSelectedItem() != null && ppgDeviceSpinner.getSelectedItem().toString().contains("PPG")) {
                    deviceAddress = ppgDeviceSpinner.getSelectedItem().toString().substring(ppgDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PpgSettingDialog ppgSettingDialog = new PpgSettingDialog(MainActivity.this, deviceAddress);
                            ppgSettingDialog.show();
                        }
                    });
                }
                break;

            //Parameter setting - Exercise
            case R.id.iv_PS_Exercise_Setting:
                if (exerciseDeviceSpinner.getSelectedItem() != null) {
                    String deviceItem = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                    // G is parsed from the edit field, and T and HRV from the button texts. A field
                    // that does not hold a number leaves the parameters unsent.
                    try {
                        float g = Float.valueOf(exerciseGEdit.getText().toString());
                        int t = Integer.valueOf(exerciseTButton.getText().toString());
                        int hrvTime = Integer.valueOf(exerciseHrvTButton.getText().toString());

                        AppController.getInstance().getBluetoothService().setExerciseParameter(deviceItem, g, t, hrvTime);
                    } catch (NumberFormatException e) {
                        break;
                    }
                }
                break;
            case R.id.btn_PS_Exercise_T:
                if (exerciseDeviceSpinner.getSelectedItem() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String deviceItem = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                            // Both picker buttons open the same dialog for the selected device;
                            // type 2 serves the T value and type 3 the HRV time.
                            new ThreeNumberPickerDialog(MainActivity.this, deviceItem, 2).show();
                        }
                    });
                }
                break;
            case R.id.btn_PS_Exercise_HRV_T:
                if (exerciseDeviceSpinner.getSelectedItem() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String deviceItem = exerciseDeviceSpinner.getSelectedItem().toString().substring(exerciseDeviceSpinner.getSelectedItem().toString().indexOf("\n") + 1);
                            new ThreeNumberPickerDialog(MainActivity.this, deviceItem, 3).show();
                        }
                    });
                }
                break;

            //Device information
            case R.id.iv_DI_FirmwareUpgrade:
                Toast.makeText(this, "Firmware Upgrade", Toast.LENGTH_LONG).show();
                break;

            //AT test
            case R.id.iv_AT_TestBtn:
                Toast.makeText(this, "AT Test", Toast.LENGTH_LONG).show();

                // Flips the button between Start and Stop tags and drawings; no test runs here
                // beyond the toast.
                if (v.getTag().toString().equals(getString(R.string.Start))) {
                    v.setTag(getString(R.string.Stop));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.stop_btn));
                } else {
                    v.setTag(getString(R.string.Start));
                    v.setBackgroundDrawable(getResources().getDrawable(R.drawable.start_btn));
                }
                break;

            // Each drawer entry does nothing if its page is already current; otherwise it runs
            // hidePage on the old page before assigning the new number.
            case R.id.menu_hrm:
                if (currentPage != 1) {
                    hidePage(currentPage);
                    currentPage = 1;
                    hrmPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_history:
                if (currentPage != 2) {
                    hidePage(currentPage);
                    currentPage = 2;
                    historyPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_wm:
                if (currentPage != 3) {
                    hidePage(currentPage);
                    // The chart is added after hidePage, which may have just removed it from the
                    // AT layout, so it has no parent when added here.
                    wmChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                    currentPage = 3;
                    wmPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_dev_rec:
                if (currentPage != 4) {
                    hidePage(currentPage);
                    currentPage = 4;
                    devRecPanel.setVisibility(View.VISIBLE);

                    // Opening the data-read page starts a scan so the grid can fill with devices.
                    AppController.getInstance().getBluetoothService().startScan();
                }
                break;

            case R.id.menu_group_hr:
                if (currentPage != 5) {
                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                    hidePage(currentPage);
                    currentPage = 5;
                    groupHrPanel.setVisibility(View.VISIBLE);

                    // Group heart rate and EEG switch scanning to mode 2 before starting a scan;
                    // hidePage sets mode 1 again when either page is left.
                    AppController.getInstance().getBluetoothService().setScanMode(2);
                    AppController.getInstance().getBluetoothService().startScan();
                }
                break;

            case R.id.menu_concentration_eeg:
                if (currentPage != 12) {
                    optionsMenu.findItem(R.id.Action_BLE).setVisible(true);
                    hidePage(currentPage);
                    currentPage = 12;
                    concentrationEegPanel.setVisibility(View.VISIBLE);
                    AppController.getInstance().getBluetoothService().setScanMode(2);
                    AppController.getInstance().getBluetoothService().startScan();
                }
                break;

            case R.id.menu_parameter_setting:
                if (currentPage != 6) {
                    hidePage(currentPage);
                    currentPage = 6;
                    parameterSettingPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_dev_info:
                if (currentPage != 9) {
                    hidePage(currentPage);
                    currentPage = 9;
                    devInfoPanel.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.menu_at_test:
                if (currentPage != 10) {
                    hidePage(currentPage);
                    // Same order as the waveform page: the chart leaves the old layout in hidePage
                    // and is then added to the AT layout.
                    atChartLayout.addView(AppController.getInstance().getReceiver().getWaveformChart());
                    currentPage = 10;
                    atTestPanel.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }

        // Every handled tap other than the version toggles closes the drawer, so choosing a menu
        // entry also dismisses it.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
    }
}
