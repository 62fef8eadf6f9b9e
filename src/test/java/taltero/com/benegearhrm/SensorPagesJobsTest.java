/*
 * Tests the WM, group HR, concentration EEG, PPG-parameter and exercise-parameter pages. Four
 * BleSensor objects are used, whose fields set what each sensor reports and record what the app
 * sends to it. Sensors are connected through the BLE dialog with pick, opened from the toolbar or
 * a page's add button. select then chooses a sensor in a page's spinner, and pickNumber fills the
 * number-picker dialog. Each wait uses WAIT because values arrive periodically. receiver() gives
 * the app's Receiver so tests can check state that is not on screen.
 */
package taltero.com.benegearhrm;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.AppHost;
import standin.BleSensor;
import taltero.com.benegearhrm.Draw.DrawAdvHR;
import taltero.com.benegearhrm.Draw.DrawWaveform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WM, group HR, concentration EEG, PPG and exercise pages, fed by stand-in sensors. */
public class SensorPagesJobsTest extends AppTestBase {

    private static final int WAIT = 60; // seconds; the library reads a sensor's values 500 ms apart

    private final BleSensor ecg = new BleSensor("ECG-HR 1", "00:11:22:33:44:01");
    private final BleSensor ppg = new BleSensor("PPG-HR 2", "00:11:22:33:44:02");
    private final BleSensor group = new BleSensor("ECG-G 3", "00:11:22:33:44:03");
    private final BleSensor eeg = new BleSensor("EEG 4", "00:11:22:33:44:04");

    private static Receiver receiver() {
        return AppController.getInstance().getReceiver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares the drawable resource the view's background was created from, which is how the icon
     * toggles are checked.
     */
    private boolean shows(int id, int drawable) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId() == drawable;
    }

    /** Taps the sensors' rows in the open BLE dialog, then closes it. */
    private void pick(BleSensor... sensors) throws Exception {
        final ListView list = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        for (final BleSensor sensor : sensors) {
            await(sensor.name + " in the BLE dialog", WAIT, () -> rows(list).contains(sensor.address));
            clickRow(list, sensor.address);
        }
        dialog().dismiss();
    }

    /** Picks the sensor in a page's device picker. */
    private void select(int spinnerId, BleSensor sensor) throws Exception {
        final Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // Waits for at least one entry, then selects every entry whose text holds the address, so
        // the last match wins.
        await("the sensor in the picker", WAIT, () -> spinner.getCount() > 0);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().contains(sensor.address)) {
                spinner.setSelection(i);
            }
        }
    }

    /** Sets the open number picker dialog to the digits and taps OK. */
    private void pickNumber(int... digits) {
        // Fills up to three pickers in order and then taps OK. Digits 1, 2, 3 are stored as 123
        // and 0, 1, 2 show as 12. Idling the main looper lets the OK handler's posted work run.
        int[] pickers = {R.id.dialog_NumPicker_1, R.id.dialog_NumPicker_2, R.id.dialog_NumPicker_3};
        for (int i = 0; i < digits.length; i++) {
            ((NumberPicker) dialog().findViewById(pickers[i])).setValue(digits[i]);
        }
        dialog().findViewById(R.id.dialog_btn_Ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String cell(GridView grid, int id) {
        // Builds the view for position 0 fresh from the adapter, so the text reflects the
        // adapter's current data.
        View row = grid.getAdapter().getView(0, null, grid);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void addGroupSensor() throws Exception {
        group.battery = 55;
        group.advertised.put(BleSensor.ADV_HR, 76);
        group.advertised.put(BleSensor.ADV_SQ, 90);
        // The group sensor reports HR 76, SQ 90 and battery 55 through advertising, and is added
        // with the group page's add button.
        start(group);
        click(R.id.menu_group_hr);
        click(R.id.iv_GHR_AddDevice);
        pick(group);
    }

    @Test
    public void wmPageShowsThePickedSensorsHrSqAndWaveformAndSwitchesItsMode() throws Exception {
        // The ECG waveform is all 0 and the PPG one is 400, so a positive sample on the chart can
        // only come from the picked PPG sensor.
        ecg.waveform = new int[]{0};
        ppg.heartRate = 101;
        ppg.signalQuality = 77;
        ppg.waveform = new int[]{400};
        start(ecg, ppg);
        clickMenu(R.id.Action_BLE);
        pick(ecg, ppg);
        click(R.id.menu_wm);
        select(R.id.sp_WM_Device, ppg);

        await("the HR and SQ of the picked sensor", WAIT, () -> text(R.id.tv_WM_HR).equals("101") && text(R.id.tv_WM_SQ).equals("77"));
        final DrawWaveform chart = receiver().getWaveformChart();
        assertEquals(activity.findViewById(R.id.ll_WM_chart), chart.getParent());
        await("its waveform on the chart", WAIT, () -> {
            // Reads the chart's private sample list. Null entries are skipped.
            List<Float> samples = ReflectionHelpers.getField(chart, "samples");
            return samples.stream().anyMatch(sample -> sample != null && sample > 0);
        });

        ((Spinner) activity.findViewById(R.id.sp_WM_mV)).setSelection(4);
        // Spinner position 4 is 100 mm/mV, which the chart holds as a gain multiplier of 20.
        await("100 mm/mV on the chart", WAIT, () -> (int) ReflectionHelpers.getField(chart, "gainMultiplier") == 20);

        // The mode button sends exercise mode to the sensor and then swaps the icon. A second tap
        // returns the sensor to normal mode.
        click(R.id.iv_WM_WaveformMode);
        await("the sensor in exercise mode", WAIT, () -> ppg.exerciseMode);
        await("exercise mode shown", WAIT, () -> shows(R.id.iv_WM_WaveformMode, R.drawable.exercise_btn));
        click(R.id.iv_WM_WaveformMode);
        await("the sensor back in normal mode", WAIT, () -> !ppg.exerciseMode);
    }

    @Test
    public void groupPageAddsAnAdvertisingSensorShowsItsValuesAndTogglesPhoneAndCloud() throws Exception {
        // 3725 seconds is 1 h, 2 min and 5 s, shown in the grid as 01:02:05.
        group.advertised.put(BleSensor.ADV_EXERCISE_TIME, 3725);
        addGroupSensor();
        final GridView grid = (GridView) activity.findViewById(R.id.gv_GHR);
        await("the sensor's advertised values in the grid", WAIT, () -> grid.getAdapter().getCount() == 1
                && cell(grid, R.id.tv_GHR_HR).equals("76") && cell(grid, R.id.tv_GHR_SQ).equals("90")
                && cell(grid, R.id.tv_GHR_Battery).equals("55") && cell(grid, R.id.tv_GHR_ExerciseTime).equals("01:02:05"));
        assertEquals("ECG-G 3", cell(grid, R.id.tv_GHR_SSID));

        // A new exercise starts at zero; the grid draws it on the row that showed the old time.
        View row = grid.getAdapter().getView(0, null, grid);
        group.advertised.put(BleSensor.ADV_EXERCISE_TIME, 0);
        await("the exercise time back at zero", WAIT, () -> receiver().getAdvDeviceDataMap().get(group.address).getInt("KEY_ADV_EXERCISE_TIME") == 0);
        // Rebinds the row that showed 01:02:05. A zero time must replace it with "-" rather than
        // keep the old text.
        grid.getAdapter().getView(0, row, grid);
        assertEquals("-", ((TextView) row.findViewById(R.id.tv_GHR_ExerciseTime)).getText().toString());

        // The advertising-mode button toggles between the cloud and phone icons.
        click(R.id.iv_GHR_AdvMode);
        assertTrue(shows(R.id.iv_GHR_AdvMode, R.drawable.cloud_btn));
        click(R.id.iv_GHR_AdvMode);
        assertTrue(shows(R.id.iv_GHR_AdvMode, R.drawable.phone_btn));
    }

    @Test
    public void groupRecordingCollectsHeartRatesAndATapShowsTheSensorsChart() throws Exception {
        addGroupSensor();
        final GridView grid = (GridView) activity.findViewById(R.id.gv_GHR);
        await("the sensor's heart rate", WAIT, () -> grid.getAdapter().getCount() == 1 && cell(grid, R.id.tv_GHR_HR).equals("76"));
        View row = grid.getAdapter().getView(0, null, grid);
        // Before recording, tapping the sensor opens a dialog with no chart container.
        grid.performItemClick(row, 0, 0);
        assertNull("no chart before recording", dialog().findViewById(R.id.ll_DAHR_chart));

        clickMenu(R.id.Action_REC);
        assertTrue(receiver().isGroupRecording());
        // Recording adds the advertised 76 to the recorder's list for the sensor.
        await("recorded heart rates", WAIT, () -> receiver().getProcessor().getRecorder().getAdvHrMap().get(group.address).contains(76));
        grid.performItemClick(row, 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The chart is the first child of the dialog's chart container.
        final DrawAdvHR chart = (DrawAdvHR) ((android.view.ViewGroup) dialog().findViewById(R.id.ll_DAHR_chart)).getChildAt(0);
        await("the sensor's heart rate on the chart", WAIT, () -> chart.getHrValueMap().get(group.address).contains(76));

        dialog().dismiss();
        // After 1500 ms the dismissed chart has settled. Its point count must then stay the same
        // through 3000 ms more.
        AppHost.run(1500);
        int plotted = chart.getHrValueMap().get(group.address).size();
        AppHost.run(3000);
        assertEquals("the closed chart stops sampling", plotted, chart.getHrValueMap().get(group.address).size());
        // A second REC tap ends group recording.
        clickMenu(R.id.Action_REC);
        assertFalse(receiver().isGroupRecording());
    }

    @Test
    public void concentrationPageShowsThePickedEegSensorsBandsAndDirection() throws Exception {
        eeg.gamma = 11;
        eeg.beta = 22;
        eeg.alpha = 33;
        eeg.theta = 1000000;
        start(eeg);
        click(R.id.menu_concentration_eeg);
        click(R.id.iv_CEEG_AddDevice);
        pick(eeg);

        // The band values are shown as given. A theta of 1000000 lights the left icon, and 2000000
        // switches to the right.
        await("alpha, beta and gamma", WAIT, () -> text(R.id.tv_CEEG_Alpha).equals("33")
                && text(R.id.tv_CEEG_Beta).equals("22") && text(R.id.tv_CEEG_Gamma).equals("11"));
        assertEquals("EEG 4", text(R.id.tv_CEEG_Device));
        await("left", WAIT, () -> shows(R.id.iv_CEEG_Left, R.drawable.left_on) && shows(R.id.iv_CEEG_Right, R.drawable.right_off));
        eeg.theta = 2000000;
        await("right", WAIT, () -> shows(R.id.iv_CEEG_Right, R.drawable.right_on) && shows(R.id.iv_CEEG_Left, R.drawable.left_off));
    }

    @Test
    public void engineRunsOnlyWhileDeltaIsBelowTheSlidersThreshold() throws Exception {
        eeg.delta = 40;
        start(eeg);
        click(R.id.menu_concentration_eeg);
        SeekBar slider = (SeekBar) activity.findViewById(R.id.sb_CEEG_ConcentrationBar);
        // A delta of 40 at threshold 40 leaves the engine off and 39 turns it on, so the engine
        // runs only when delta is strictly below the threshold.
        slider.setProgress(3); // threshold 40
        click(R.id.iv_CEEG_AddDevice);
        pick(eeg);

        await("delta 40 at threshold 40", WAIT, () -> text(R.id.tv_CEEG_Concentration).equals("40"));
        assertTrue(shows(R.id.iv_CEEG_EngineStart, R.drawable.engine_start_off));
        eeg.delta = 39;
        await("the engine on below the threshold", WAIT, () -> shows(R.id.iv_CEEG_EngineStart, R.drawable.engine_start_on));

        // At threshold 30 a delta of 35 shows the engine off again.
        slider.setProgress(2); // threshold 30
        eeg.delta = 35;
        await("delta 35 at threshold 30", WAIT, () -> text(R.id.tv_CEEG_Concentration).equals("35"));
        assertTrue(shows(R.id.iv_CEEG_EngineStart, R.drawable.engine_start_off));
    }

    @Test
    public void ppgPageShowsTheSensorsParametersAndItsSettingDialogStoresAPick() throws Exception {
        ppg.ppgI = 20;
        ppg.ppgN = 4;
        ppg.ppgT = new int[]{10, 20, 30, 40};
        ppg.ppgPd = new float[]{8191, 16382, 24573, 32764};
        start(ppg);
        clickMenu(R.id.Action_BLE);
        pick(ppg);
        click(R.id.menu_parameter_setting);
        click(R.id.iv_PS_PPG);
        select(R.id.sp_PS_PPG_Device, ppg);

        // Each PD is shown as a float with its percent: 8191 → 25 %, 16382 → 50 %, 24573 → 75 %,
        // 32764 → 100 %. N 4 is shown as "4.0".
        await("the PPG parameters", WAIT, () -> text(R.id.tv_PS_PPG_PD4_PER).equals("100 %"));
        assertEquals("20", text(R.id.tv_PS_PPG_I));
        assertEquals("4.0", text(R.id.tv_PS_PPG_N));
        assertEquals("10 20 30 40", text(R.id.tv_PS_PPG_T1) + " " + text(R.id.tv_PS_PPG_T2) + " "
                + text(R.id.tv_PS_PPG_T3) + " " + text(R.id.tv_PS_PPG_T4));
        assertEquals("8191.0 25 %", text(R.id.tv_PS_PPG_PD1) + " " + text(R.id.tv_PS_PPG_PD1_PER));
        assertEquals("16382.0 50 %", text(R.id.tv_PS_PPG_PD2) + " " + text(R.id.tv_PS_PPG_PD2_PER));
        assertEquals("24573.0 75 %", text(R.id.tv_PS_PPG_PD3) + " " + text(R.id.tv_PS_PPG_PD3_PER));
        assertEquals("32764.0", text(R.id.tv_PS_PPG_PD4));

        click(R.id.iv_PS_PPG_Setting);
        dialog().findViewById(R.id.btn_PS_Setting_PPG_I).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pickNumber(1, 2, 3);
        assertEquals(123, receiver().getDeviceData().get(ppg.address).getInt("KEY_PS_PPG_I"));
    }

    @Test
    public void exercisePageShowsTheSensorsParametersAndSetSendsThePickedOnes() throws Exception {
        ecg.exerciseG = 2.5f;
        ecg.exerciseT = 7;
        ecg.hrvTime = 30;
        start(ecg);
        clickMenu(R.id.Action_BLE);
        pick(ecg);
        click(R.id.menu_parameter_setting);
        click(R.id.iv_PS_EXERCISE);
        select(R.id.sp_PS_Exercise_Device, ecg);
        await("G, T and HRV time", WAIT, () -> text(R.id.tv_PS_Exercise_G).equals("2.5")
                && text(R.id.tv_PS_Exercise_T).equals("7") && text(R.id.tv_PS_Exercise_HRV_Time).equals("30"));

        ((EditText) activity.findViewById(R.id.et_PS_Exercise_G)).setText("");
        click(R.id.iv_PS_Exercise_Setting);
        assertEquals("an empty G sends nothing", 2.5f, ecg.exerciseG, 0f);

        ((EditText) activity.findViewById(R.id.et_PS_Exercise_G)).setText("3.5");
        click(R.id.btn_PS_Exercise_T);
        // Picks 012 for T and 060 for HRV time, shown on the buttons as 12 and 60. The next set
        // sends them together with G 3.5, and the page then shows the sensor's new values.
        pickNumber(0, 1, 2);
        click(R.id.btn_PS_Exercise_HRV_T);
        pickNumber(0, 6, 0);
        await("the picks on the buttons", WAIT, () -> text(R.id.btn_PS_Exercise_T).equals("12") && text(R.id.btn_PS_Exercise_HRV_T).equals("60"));
        click(R.id.iv_PS_Exercise_Setting);

        await("the sensor set", WAIT, () -> ecg.exerciseG == 3.5f && ecg.exerciseT == 12 && ecg.hrvTime == 60);
        await("the new values shown", WAIT, () -> text(R.id.tv_PS_Exercise_G).equals("3.5")
                && text(R.id.tv_PS_Exercise_T).equals("12") && text(R.id.tv_PS_Exercise_HRV_Time).equals("60"));
    }

    @Test
    public void exerciseButtonsDoNothingWithNoSensorPicked() throws Exception {
        start();
        click(R.id.menu_parameter_setting);
        click(R.id.iv_PS_EXERCISE);
        // With no sensor picked, the T button opens no picker and the set button leaves the
        // exercise page showing.
        click(R.id.btn_PS_Exercise_T);
        click(R.id.iv_PS_Exercise_Setting);
        assertNull(dialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_parameter_setting_exercise).getVisibility());
    }
}
