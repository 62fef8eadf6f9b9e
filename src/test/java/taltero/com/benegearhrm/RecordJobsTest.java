package taltero.com.benegearhrm;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import standin.BleSensor;
import standin.BleSensor.Record;
import taltero.com.benegearhrm.Utils.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sensor's record log: read on the device-records page, delete, and heart-rate recovery. */
public class RecordJobsTest extends AppTestBase {

    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;
    private final BleSensor sensor = new BleSensor("ECG-R 1", "00:11:22:33:66:01");

    /** Adds the sensor to the group page, where the record pages find it. */
    private void addToGroup() throws Exception {
        click(R.id.menu_group_hr);
        click(R.id.iv_GHR_AddDevice);
        final ListView list = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        await("the sensor in the BLE dialog", 10, () -> rows(list).contains(sensor.address));
        clickRow(list, sensor.address);
        dialog().dismiss();
    }

    private void clickCell(final GridView grid) throws Exception {
        await("the sensor on the page", 10, () -> grid.getAdapter().getCount() == 1
                && AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(sensor.address).getBoolean("KEY_BLE_RECORD_LOG_STATUS"));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    private String popup() {
        return texts(dialog().getWindow().getDecorView());
    }

    @Test
    public void deviceRecordsPageReadsTheLogIntoAnXlsFile() throws Exception {
        sensor.recordFlags = 0x44;
        sensor.log.add(Record.heartRate(NOW - 7_200_000, 60, 61));
        sensor.log.add(Record.hrv(NOW - 600_000, 60, 810, 900, 700, 4125, 3310, 12, 7, 150000, 90000));
        sensor.log.add(Record.heartRate(NOW - 300_000, 70, 71, 72));
        start(sensor);
        addToGroup();

        click(R.id.menu_dev_rec);
        ((Spinner) activity.findViewById(R.id.sp_DR)).setSelection(0);
        clickCell((GridView) activity.findViewById(R.id.gv_DR));
        final File[] saved = new File[1];
        await("the saved record log", 60, () -> {
            File[] files = new File(AppConstants.CACHE_DIR).listFiles((dir, name) -> name.endsWith("ECG-R 1(00-11-22-33-66-01) Rec Log.xls"));
            saved[0] = files != null && files.length == 1 ? files[0] : null;
            return saved[0] != null;
        });
        await("the popup", 10, () -> popup().contains(activity.getString(R.string.SaveRecordSuccess)));
        try (FileInputStream in = new FileInputStream(saved[0])) {
            HSSFWorkbook workbook = new HSSFWorkbook(in);
            assertEquals(2, workbook.getNumberOfSheets());
            Sheet hr = workbook.getSheet("HR_0");
            int first = hr.getLastRowNum() - 2;
            for (int i = 0; i < 3; i++) {
                assertEquals(70 + i, (int) hr.getRow(first + i).getCell(2).getNumericCellValue());
            }
            Sheet hrv = workbook.getSheet("HRV_0");
            assertEquals(810, (int) hrv.getRow(hrv.getLastRowNum()).getCell(2).getNumericCellValue());
            assertEquals(41.25, hrv.getRow(hrv.getLastRowNum()).getCell(5).getNumericCellValue(), 1e-9);
        }
    }

    @Test
    public void readingAnEmptyLogShowsTheFailure() throws Exception {
        start(sensor);
        addToGroup();

        click(R.id.menu_dev_rec);
        clickCell((GridView) activity.findViewById(R.id.gv_DR));
        await("the popup", 60, () -> popup().contains("ECG-R 1 " + activity.getString(R.string.ReadRecordFailed)));
    }

    @Test
    public void deleteRecordsPageDeletesTheLog() throws Exception {
        sensor.recordFlags = 0x05;
        sensor.log.add(Record.heartRate(NOW - 60_000, 70));
        start(sensor);
        addToGroup();

        click(R.id.menu_parameter_setting);
        click(R.id.iv_PS_DEV_REC_DELETE);
        clickCell((GridView) activity.findViewById(R.id.gv_DRD));
        await("the popup", 60, () -> popup().contains(activity.getString(R.string.DeleteRecordSuccess)));
        assertTrue(sensor.log.isEmpty());
    }

    @Test
    public void groupRecordingGetsLostHeartRateBackFromTheSensor() throws Exception {
        int[] bpm = new int[120];
        for (int i = 0; i < bpm.length; i++) {
            bpm[i] = 100 + i;
        }
        sensor.log.add(Record.heartRate(NOW, bpm));
        sensor.advertised.put(BleSensor.ADV_HR, 70);
        start(sensor);
        addToGroup();

        clickMenu(R.id.Action_REC);
        assertTrue(AppController.getInstance().getReceiver().isGroupRecording());
        final ArrayList<Integer> recorded = AppController.getInstance().getReceiver().getProcessor().getRecorder().getAdvHrMap().get(sensor.address);
        await("the recovered heart rate", 90, () -> {
            synchronized (recorded) {
                for (int value : new ArrayList<>(recorded)) {
                    if (value >= 100) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
