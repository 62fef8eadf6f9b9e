/*
 * Drives the app's screen from start to recording against up to three simulated sensors. Tests
 * open the BLE dialog from the menu, tap rows to connect or disconnect, then wait on the sensors'
 * connection state, the HRM list's text or files in the cache directory. Recording is started and
 * stopped with the same menu item, and the saved workbook is opened to check the heart rate and RR
 * intervals it holds. The last test checks that a sensor dropped during recording still gets its
 * file and that a restart tapped right after a stop does not start recording.
 */
package taltero.com.benegearhrm;

import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import standin.AppHost;
import standin.BleSensor;
import taltero.com.benegearhrm.Utils.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, the BLE dialog, the HRM page and recording. */
public class HeartRateJobsTest extends AppTestBase {

    /**
     * A new set of sensors per test, since each test sets its own values before start.
     */
    private final BleSensor first = new BleSensor("ECG-HR 1", "00:11:22:33:44:01");
    private final BleSensor second = new BleSensor("PPG-HR 2", "00:11:22:33:44:02");
    private final BleSensor third = new BleSensor("ECG-HR 3", "00:11:22:33:44:03");

    private ListView openBleDialog() throws Exception {
        clickMenu(R.id.Action_BLE);
        final ListView list = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        // Waits for exactly three rows, so this helper works only when all three sensors were
        // started.
        await("the sensors in the BLE dialog", 10, () -> list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Connects first and second, then closes the dialog so the HRM page is in front.
     */
    private void connectTwo() throws Exception {
        ListView list = openBleDialog();
        clickRow(list, first.address);
        clickRow(list, second.address);
        dialog().dismiss();
    }

    @Test
    public void startShowsTheHrmPageAndBindsTheService() throws Exception {
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_hrm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_history).getVisibility());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
        assertNotNull(AppController.getInstance().getReceiver());
        assertNotNull(AppController.getInstance().getExportWorker());
        assertEquals("1.0", AppController.getInstance().getBluetoothService().getLibVersion());
        assertTrue(shadowOf(AppController.getInstance()).getBoundServiceConnections().size() > 0);
    }

    @Test
    public void theScreensUpdateLoopEndsWhenTheScreenIsDestroyedAndTheAppStartsAgain() throws Exception {
        start();
        controller.pause().stop().destroy();
        // The loop has ended when no thread has a stack frame in MainActivity's nested or
        // anonymous classes.
        await("the update loop's end", 5, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(MainActivity.class.getName() + "$")));
        start();
        // After the restart, the heart-rate chart must hang in the new activity's chart layout,
        // not in the destroyed one's.
        assertEquals(activity.findViewById(R.id.ll_HRM_chart), AppController.getInstance().getReceiver().getHrChart().getParent());
    }

    @Test
    public void bleDialogFindsSearchesAndConnectsAtMostTwoSensors() throws Exception {
        start(first, second, third);
        ListView list = openBleDialog();
        assertTrue(rows(list).contains("PPG-HR 2"));

        ((SearchView) dialog().findViewById(R.id.sv_DIALOG_BLE)).setQuery("ppg", false);
        await("the search filter", 5, () -> list.getAdapter().getCount() == 1);
        assertTrue(rows(list).contains(second.address));
        ((SearchView) dialog().findViewById(R.id.sv_DIALOG_BLE)).setQuery("", false);
        await("the full list", 5, () -> list.getAdapter().getCount() == 3);

        clickRow(list, first.address);
        clickRow(list, second.address);
        // Three sensors are tapped, but only the first two may connect.
        clickRow(list, third.address);
        await("two connections", 15, () -> first.isConnected() && second.isConnected());
        assertFalse(third.isConnected());
        assertEquals(2, AppController.getInstance().getReceiver().getConnectedDevices().size());

        // Tapping a connected row again disconnects it.
        clickRow(list, first.address);
        await("the disconnection", 10, () -> !first.isConnected());
    }

    @Test
    public void hrmPageShowsHeartRateAndBatteryOfConnectedSensors() throws Exception {
        first.heartRate = 64;
        first.battery = 80;
        second.heartRate = 101;
        start(first, second, third);
        connectTwo();
        final ListView list = (ListView) activity.findViewById(R.id.lv_HRM_DeviceList);
        await("both heart rates on the HRM page", 20,
                () -> rows(list).contains("64") && rows(list).contains("101") && rows(list).contains("80"));
        assertTrue(rows(list).contains("ECG-HR 1"));
    }

    @Test
    public void recordingSavesTheHeartRateToAnXlsFile() throws Exception {
        first.heartRate = 77;
        first.rrIntervals = new int[]{780, 790};
        start(first, second, third);
        connectTwo();
        await("heart rate", 20, () -> AppController.getInstance().getReceiver().getDeviceData().get(first.address).containsKey("KEY_HR"));

        clickMenu(R.id.Action_REC);
        assertTrue(AppController.getInstance().getReceiver().isRecording());
        // Three seconds of recording give heart-rate rows to save.
        AppHost.run(3000);
        clickMenu(R.id.Action_REC);
        assertFalse(AppController.getInstance().getReceiver().isRecording());

        final File[] saved = new File[1];
        await("the saved file", 10, () -> {
            // The file name holds the sensor's name and its address with colons turned into
            // dashes, e.g. 00:11:22:33:44:01 becomes 00-11-22-33-44-01.
            File[] files = new File(AppConstants.CACHE_DIR).listFiles((dir, name) -> name.contains("ECG-HR 1(00-11-22-33-44-01) Rec Log.xls"));
            saved[0] = files != null && files.length == 1 ? files[0] : null;
            return saved[0] != null;
        });
        try (FileInputStream in = new FileInputStream(saved[0])) {
            HSSFWorkbook workbook = new HSSFWorkbook(in);
            Sheet hr = workbook.getSheet("HR_0");
            Row last = hr.getRow(hr.getLastRowNum());
            // Cells 1 to 3 of the last HR_0 row hold the heart rate and the two RR intervals.
            assertEquals(77, (int) last.getCell(1).getNumericCellValue());
            assertEquals(780, (int) last.getCell(2).getNumericCellValue());
            assertEquals(790, (int) last.getCell(3).getNumericCellValue());
            assertNotNull(workbook.getSheet("HR_INDEX_0"));
        }
        // The success popup shows once the save is done.
        await("the popup", 5, () -> texts(dialog().getWindow().getDecorView()).contains(activity.getString(R.string.SaveRecordSuccess)));
    }

    /**
     * A sensor disconnected while recording still gets its file, and a start tapped right after
     * the stop waits for the save instead of replacing the lists being saved.
     */
    @Test
    public void recordingSavesEverySensorAndARestartWaitsForTheSave() throws Exception {
        final BleSensor kept = new BleSensor("ECG-HR 5", "00:11:22:33:44:05");
        final BleSensor dropped = new BleSensor("ECG-HR 6", "00:11:22:33:44:06");
        start(kept, dropped);
        clickMenu(R.id.Action_BLE);
        final ListView list = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        await("the sensors in the BLE dialog", 10, () -> list.getAdapter().getCount() == 2);
        clickRow(list, kept.address);
        clickRow(list, dropped.address);
        dialog().dismiss();
        await("heart rates", 20, () -> AppController.getInstance().getReceiver().getDeviceData().get(kept.address).containsKey("KEY_HR")
                && AppController.getInstance().getReceiver().getDeviceData().get(dropped.address).containsKey("KEY_HR"));

        clickMenu(R.id.Action_REC);
        AppHost.run(2000);
        clickMenu(R.id.Action_BLE);
        final ListView again = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        await("the sensor in the BLE dialog", 10, () -> rows(again).contains(dropped.address));
        // Tapping the connected row again drops this sensor while recording runs.
        clickRow(again, dropped.address);
        dialog().dismiss();
        shadowOf(activity).clickMenuItem(R.id.Action_REC);
        // Both clicks run without running the app in between, so the start comes straight after
        // the stop.
        shadowOf(activity).clickMenuItem(R.id.Action_REC);
        // The second tap must not start recording while the save is still under way.
        assertFalse(AppController.getInstance().getReceiver().isRecording());

        await("both saved files", 10, () -> {
            // The dropped sensor's file is matched with nothing before the parenthesis, without
            // its name.
            File[] files = new File(AppConstants.CACHE_DIR).listFiles((dir, name) -> name.endsWith("_ECG-HR 5(00-11-22-33-44-05) Rec Log.xls")
                    || name.endsWith("_(00-11-22-33-44-06) Rec Log.xls"));
            return files != null && files.length == 2;
        });
    }
}
