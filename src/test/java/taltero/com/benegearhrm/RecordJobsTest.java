/*
 * Tests the sensor's record log: reading it into an .xls file on the device-records page, deleting
 * it on the delete-records page, and getting lost heart rates back during group recording. Each
 * test fills a BleSensor's log with Record entries timed against NOW and starts the app with that
 * sensor. It then adds the sensor on the group page through addToGroup, where the record pages
 * find it, taps its grid cell through clickCell, and waits for a popup or for the data to change.
 */
package taltero.com.benegearhrm;

import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import standin.AppHost;
import standin.BleSensor;
import standin.BleSensor.Record;
import taltero.com.benegearhrm.Utils.AppConstants;
import taltero.com.benegearhrm.adapter.GhrDeviceAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sensor's record log: read on the device-records page, delete, and heart-rate recovery. */
public class RecordJobsTest extends AppTestBase {

    /**
     * The current time with its milliseconds dropped, e.g. 12_345_678 becomes 12_345_000. The
     * record times below are offsets from it.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    private final BleSensor sensor = new BleSensor("ECG-R 1", "00:11:22:33:66:01");

    /** Adds the sensors to the group page, where the record pages find them. */
    private void addToGroup(BleSensor... sensors) throws Exception {
        // One BLE dialog serves all the sensors: each one's row is awaited and tapped before the
        // dialog is closed.
        click(R.id.menu_group_hr);
        click(R.id.iv_GHR_AddDevice);
        final ListView list = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        for (final BleSensor each : sensors) {
            await("the sensor in the BLE dialog", 10, () -> rows(list).contains(each.address));
            clickRow(list, each.address);
        }
        dialog().dismiss();
    }

    private void clickCell(final GridView grid) throws Exception {
        // A tap only counts once the page lists the single sensor and the receiver holds
        // KEY_BLE_RECORD_LOG_STATUS as true for it. getBoolean gives false while the key is
        // missing.
        await("the sensor on the page", 10, () -> grid.getAdapter().getCount() == 1
                && AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(sensor.address).getBoolean("KEY_BLE_RECORD_LOG_STATUS"));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    private String popup() {
        // All text of the open dialog, so a test can look for a popup message.
        return texts(dialog().getWindow().getDecorView());
    }

    @Test
    public void deviceRecordsPageReadsTheLogIntoAnXlsFile() throws Exception {
        sensor.recordFlags = 0x44;
        // Three records: heart rate two hours back, HRV ten minutes back, and heart rate 70, 71,
        // 72 five minutes back.
        sensor.log.add(Record.heartRate(NOW - 7_200_000, 60, 61));
        sensor.log.add(Record.hrv(NOW - 600_000, 60, 810, 900, 700, 4125, 3310, 12, 7, 150000, 90000));
        sensor.log.add(Record.heartRate(NOW - 300_000, 70, 71, 72));
        start(sensor);
        addToGroup(sensor);

        click(R.id.menu_dev_rec);
        ((Spinner) activity.findViewById(R.id.sp_DR)).setSelection(0);
        clickCell((GridView) activity.findViewById(R.id.gv_DR));
        final File[] saved = new File[1];
        await("the saved record log", 60, () -> {
            // Matches on the sensor part of the file name, since the group prefix is not known in
            // advance. The wait ends only when exactly one such file exists.
            File[] files = new File(AppConstants.CACHE_DIR).listFiles((dir, name) -> name.endsWith("ECG-R 1(00-11-22-33-66-01) Rec Log.xls"));
            saved[0] = files != null && files.length == 1 ? files[0] : null;
            return saved[0] != null;
        });
        await("the popup", 10, () -> popup().contains(activity.getString(R.string.SaveRecordSuccess)));
        try (FileInputStream in = new FileInputStream(saved[0])) {
            HSSFWorkbook workbook = new HSSFWorkbook(in);
            assertEquals(2, workbook.getNumberOfSheets());
            Sheet hr = workbook.getSheet("HR_0");
            // The newest heart-rate record fills the last three rows of HR_0, with the values 70,
            // 71, 72 in column 2.
            int first = hr.getLastRowNum() - 2;
            for (int i = 0; i < 3; i++) {
                assertEquals(70 + i, (int) hr.getRow(first + i).getCell(2).getNumericCellValue());
            }
            Sheet hrv = workbook.getSheet("HRV_0");
            assertEquals(810, (int) hrv.getRow(hrv.getLastRowNum()).getCell(2).getNumericCellValue());
            // The HRV record's 4125 is stored in column 5 as 41.25, i.e. divided by 100.
            assertEquals(41.25, hrv.getRow(hrv.getLastRowNum()).getCell(5).getNumericCellValue(), 1e-9);
        }
    }

    @Test
    public void readingAnEmptyLogShowsTheFailure() throws Exception {
        start(sensor);
        addToGroup(sensor);

        click(R.id.menu_dev_rec);
        clickCell((GridView) activity.findViewById(R.id.gv_DR));
        // With nothing in the log, the failure popup names the sensor, followed by a space and the
        // message.
        await("the popup", 60, () -> popup().contains("ECG-R 1 " + activity.getString(R.string.ReadRecordFailed)));
    }

    @Test
    public void deleteRecordsPageDeletesTheLog() throws Exception {
        sensor.recordFlags = 0x05;
        sensor.log.add(Record.heartRate(NOW - 60_000, 70));
        start(sensor);
        addToGroup(sensor);

        click(R.id.menu_parameter_setting);
        click(R.id.iv_PS_DEV_REC_DELETE);
        clickCell((GridView) activity.findViewById(R.id.gv_DRD));
        await("the popup", 60, () -> popup().contains(activity.getString(R.string.DeleteRecordSuccess)));
        // Success means the sensor's own log has been emptied.
        assertTrue(sensor.log.isEmpty());
    }

    /**
     * Two group sensors lose their heart rate together; the first has an empty log and its chart
     * is opened and closed meanwhile. The second one's lost seconds still come back.
     */
    @Test
    public void groupRecordingGetsLostHeartRateBackFromTheSensor() throws Exception {
        BleSensor second = new BleSensor("ECG-R 2", "00:11:22:33:66:02");
        int[] bpm = new int[150];
        // 150 logged heart rates cycling 170, 171, 172, 173, 174 (i % 5), all in one record at
        // NOW.
        for (int i = 0; i < bpm.length; i++) {
            bpm[i] = 170 + i % 5;
        }
        second.log.add(Record.heartRate(NOW, bpm));
        sensor.advertised.put(BleSensor.ADV_HR, 64);
        second.advertised.put(BleSensor.ADV_HR, 64);
        start(sensor, second);
        addToGroup(sensor, second);

        clickMenu(R.id.Action_REC);
        assertTrue(AppController.getInstance().getReceiver().isGroupRecording());
        GridView grid = (GridView) activity.findViewById(R.id.gv_GHR);
        // The grid's order is not fixed, so the position of the first sensor is looked up by its
        // key.
        int first = ((GhrDeviceAdapter) grid.getAdapter()).getDeviceKey(0).equals(sensor.address) ? 0 : 1;
        // Opens and closes the first sensor's chart during the recording, as the test's
        // description says.
        grid.performItemClick(grid.getAdapter().getView(first, null, grid), first, first);
        AppHost.run(500);
        dialog().dismiss();
        // The list the recorder fills for the second sensor.
        final ArrayList<Integer> recorded = AppController.getInstance().getReceiver().getProcessor().getRecorder().getAdvHrMap().get(second.address);
        await("the recovered heart rate", 150, () -> {
            // The list is copied under its own lock, which keeps the iteration clear of values
            // appended while it runs.
            synchronized (recorded) {
                for (int value : new ArrayList<>(recorded)) {
                    // The log's values are 170 to 174, so any value at or above 170 marks a heart
                    // rate recovered from the log.
                    if (value >= 170) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** A heart rate that comes back and is lost again is reported lost from its second stop. */
    @Test
    public void aSecondLossOfTheHeartRateGetsItsOwnTime() throws Exception {
        sensor.advertised.put(BleSensor.ADV_HR, 64);
        start(sensor);
        addToGroup(sensor);
        clickMenu(R.id.Action_REC);
        final Bundle values = AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(sensor.address);
        // Waits until the receiver stamps a first loss time for the sensor.
        await("the first loss", 40, () -> values.containsKey("KEY_ADV_LOST_HR_TIME"));

        // Taken before the advertised value changes. A second loss must be stamped at or after
        // this moment rather than keep the first loss's time.
        final long back = System.currentTimeMillis();
        sensor.advertised.put(BleSensor.ADV_HR, 70);
        await("the second loss", 60, () -> values.getLong("KEY_ADV_LOST_HR_TIME") >= back);
    }
}
