/*
 * Robolectric tests that drive the main activity through its side drawer and pages, checking which
 * page layout is showing, how History lists, expands, filters, deletes and shares recordings, the
 * device-info and AT-test pages, the version text, and crash reports. Each test calls the base
 * class's start, optionally with a BleSensor for the host to advertise, then taps controls and
 * uses await to poll until asynchronous work shows up on screen. PAGES and OPENERS are parallel
 * arrays indexed by page number and are read by assertOnPage and the page-walk test. connect is
 * the shared way to pair the sensor through the toolbar's BLE dialog. The History tests first
 * empty AppConstants.CACHE_DIR, so files left by another test cannot change the counts they
 * assert.
 */
package taltero.com.benegearhrm;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import standin.AppHost;
import standin.BleSensor;
import taltero.com.benegearhrm.Utils.AppConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu and its pages: History, device info, AT test, the version text; crash reports. */
public class PagesJobsTest extends AppTestBase {

    /**
     * The one sensor these tests connect. Its address appears in History with dashes for colons,
     * as 00-11-22-33-44-01.
     */
    private final BleSensor sensor = new BleSensor("ECG-HR 1", "00:11:22:33:44:01");

    /** Page layouts by page number (1-12), and the control that opens each. */
    private static final int[] PAGES = {0, R.id.layout_hrm, R.id.layout_history, R.id.layout_wm, R.id.layout_dev_rec,
            R.id.layout_group_hr, R.id.layout_parameter_setting, R.id.layout_parameter_setting_ppg,
            R.id.layout_parameter_setting_exercise, R.id.layout_dev_info, R.id.layout_at_test,
            R.id.layout_parameter_setting_dev_rec_delete, R.id.layout_concentration_eeg};
    /**
     * Parallel to PAGES: tapping OPENERS[p] should show PAGES[p], and index 0 is unused in both so
     * page numbers start at 1. Entries 7, 8 and 11 are icons on the parameter-setting page rather
     * than menu items, so that page must be open before they are tapped.
     */
    private static final int[] OPENERS = {0, R.id.menu_hrm, R.id.menu_history, R.id.menu_wm, R.id.menu_dev_rec,
            R.id.menu_group_hr, R.id.menu_parameter_setting, R.id.iv_PS_PPG, R.id.iv_PS_EXERCISE,
            R.id.menu_dev_info, R.id.menu_at_test, R.id.iv_PS_DEV_REC_DELETE, R.id.menu_concentration_eeg};

    /**
     * Checks all twelve layouts, so the given page must be VISIBLE and every other one GONE. The
     * message names the failing page, and passing 0 expects every layout to be GONE.
     */
    private void assertOnPage(int page) {
        for (int p = 1; p < PAGES.length; p++) {
            assertEquals("page " + p, p == page ? View.VISIBLE : View.GONE, activity.findViewById(PAGES[p]).getVisibility());
        }
    }

    /**
     * Pairs through the same dialog a user would use: it waits for the advertised address to
     * appear as a row, taps it, and closes the dialog. It then waits on the sensor's own side
     * until it reports a connection.
     */
    private void connect() throws Exception {
        clickMenu(R.id.Action_BLE);
        final ListView list = (ListView) dialog().findViewById(R.id.lv_DIALOG_BLE);
        await("the sensor in the BLE dialog", 20, () -> rows(list).contains(sensor.address));
        clickRow(list, sensor.address);
        dialog().dismiss();
        await("the connection", 20, sensor::isConnected);
    }

    /** Taps the toolbar's menu (drawer) button. */
    private void tapMenuButton() {
        // The navigation button has no view id, so it is found by the content description the
        // toolbar gives it. get(0) throws if no view carries that description.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ArrayList<View> found = new ArrayList<>();
        toolbar.findViewsWithText(found, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** Whether the drawer is open once it has slid to its end, as Android's frames would let it. */
    private boolean drawerOpen() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Robolectric does not draw frames, so the slide never advances by itself. Fifty steps of
        // 20 ms, with computeScroll after each, move it through one second of animation.
        // isDrawerOpen is only true once the drawer has settled fully open.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.START);
    }

    private static File[] historyFiles() {
        // listFiles returns null when the folder does not exist, for example right after the
        // History test deletes it. The empty array lets callers loop without a null check.
        File[] files = new File(AppConstants.CACHE_DIR).listFiles();
        return files == null ? new File[0] : files;
    }

    /** The titles of the open History rows. */
    private static String openRows(ListView list) {
        // Each row is built fresh from the adapter with no recycled view, so this reads the
        // adapter's open state rather than what is drawn. Every open title is followed by ';',
        // giving "2020-01-01 10-00-00;" for one open row and "" for none.
        String open = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.ll_History_Sub_ListView).getVisibility() == View.VISIBLE) {
                open += ((TextView) row.findViewById(R.id.tv_History_Title)).getText() + ";";
            }
        }
        return open;
    }

    @Test
    public void sideMenuOpensEachPageAndBackReturnsFromPpgAndExerciseToParameterSetting() throws Exception {
        start();
        assertOnPage(1);
        // Visits pages 2 to 5, 12, 9, 10 and 6 from the menu, then the three parameter-setting
        // sub-pages, and finishes back on page 1.
        for (int page : new int[]{2, 3, 4, 5, 12, 9, 10, 6, 7, 8, 11, 1}) {
            // Sub-pages 7, 8 and 11 are opened from icons on page 6, so page 6 is tapped first,
            // even when the previous step already left it showing.
            if (page == 7 || page == 8 || page == 11) {
                click(R.id.menu_parameter_setting);
            }
            click(OPENERS[page]);
            assertOnPage(page);
            // Back from the PPG page or the exercise page must land on parameter setting (page 6),
            // not leave the activity.
            if (page == 7 || page == 8) {
                activity.onBackPressed();
                assertOnPage(6);
            }
        }
        // None of the back presses may have finished the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOrAPageClosesTheOpenDrawer() throws Exception {
        start();
        tapMenuButton();
        assertTrue(drawerOpen());
        // With the drawer open, back must only close it: the activity stays alive and page 1 is
        // still shown.
        activity.onBackPressed();
        assertFalse(drawerOpen());
        assertFalse(activity.isFinishing());
        assertOnPage(1);

        tapMenuButton();
        assertTrue(drawerOpen());
        // Choosing a page from the open drawer both closes the drawer and switches to that page.
        click(R.id.menu_history);
        assertFalse(drawerOpen());
        assertOnPage(2);
    }

    @Test
    public void historyListsARecordingExpandsItToItsSheetsAndSharesIt() throws Exception {
        // Clears earlier recordings so the single file saved below is the only one, and
        // historyFiles()[0] is that file.
        for (File old : historyFiles()) {
            old.delete();
        }
        start(sensor);
        connect();
        // History opened while there is no record folder (storage not there yet) lists nothing.
        File folder = new File(AppConstants.CACHE_DIR);
        // delete only succeeds on an empty folder, which the clearing above ensures. History is
        // then opened with no folder at all.
        assertTrue(folder.delete());
        click(R.id.menu_history);
        // Gives History time to load against the missing folder before the folder is made again
        // for the recording.
        AppHost.run(500);
        assertTrue(folder.mkdirs());
        click(R.id.menu_hrm);
        // Waits until the receiver holds a heart rate for the sensor, so the recording has data in
        // it.
        await("heart rate", 20, () -> AppController.getInstance().getReceiver().getDeviceData().get(sensor.address).containsKey("KEY_HR"));
        // The first REC tap starts recording and the second, 2000 ms later, stops it and saves one
        // file.
        clickMenu(R.id.Action_REC);
        AppHost.run(2000);
        clickMenu(R.id.Action_REC);
        await("the saved file", 20, () -> historyFiles().length == 1);
        String file = historyFiles()[0].getName();
        // The group name is the file name up to its first '_'. For "2020-01-01 10-00-00_ECG-HR
        // 1(00-11-22-33-44-01) Rec Log.xls" it is "2020-01-01 10-00-00".
        String group = file.substring(0, file.indexOf('_'));

        click(R.id.menu_history);
        final ListView list = (ListView) activity.findViewById(R.id.elv_HISTORY_HistoryList);
        await("the recording in History", 20, () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(group, ((TextView) row.findViewById(R.id.tv_History_Title)).getText().toString());
        // The sensor appears as its name with the dashed address in brackets, on a line of its
        // own.
        assertTrue(rows(list).contains("\nECG-HR 1(00-11-22-33-44-01)\n"));

        // Tapping the group expands it. The row is then rebuilt because the adapter's state has
        // changed.
        clickRow(list, group);
        row = list.getAdapter().getView(0, null, list);
        LinearLayout records = (LinearLayout) row.findViewById(R.id.ll_History_Sub_ListView);
        assertEquals(View.VISIBLE, records.getVisibility());
        // Tapping the first record lists its sheets, each as a line holding a yyyy-MM-dd HH:mm:ss
        // time followed by " HR".
        records.getChildAt(0).performClick();
        assertTrue(texts(records).matches("(?s).*\\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d HR\\n.*"));
        String sheets = texts(records);
        // A second tap on the same record must not add the sheets again.
        records.getChildAt(0).performClick();
        assertEquals("a second tap shows the same sheets", sheets, texts(records));

        // The app keeps the storage path it first saw (a static); Android keeps it for good, while
        // Robolectric gives each test its own, so the host points storage back at it.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConstants.BASE_DIR).getParentFile().getParentFile().getParentFile().toPath());
        row.findViewById(R.id.iv_History_Share).performClick();
        // Sharing starts a chooser that wraps the real ACTION_SEND_MULTIPLE intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The read grant lets the app picked in the chooser open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        // The file is offered through the app's provider authority, with the file name as the
        // URI's last segment.
        assertEquals("taltero.com.benegearhrm.provider", uris.get(0).getAuthority());
        assertEquals(file, uris.get(0).getLastPathSegment());
    }

    @Test
    public void historySearchFiltersAndDeleteModeDeletesTheCheckedGroupAfterConfirming() throws Exception {
        for (File old : historyFiles()) {
            old.delete();
        }
        new File(AppConstants.CACHE_DIR).mkdirs();
        // Two empty files named "<group>_<sensor> Rec Log.xls" make two History groups without any
        // recording.
        File ecg = new File(AppConstants.CACHE_DIR, "2020-01-01 10-00-00_ECG-HR 1(00-11-22-33-44-01) Rec Log.xls");
        File ppg = new File(AppConstants.CACHE_DIR, "2020-01-02 10-00-00_PPG-HR 2(00-11-22-33-44-02) Rec Log.xls");
        assertTrue(ecg.createNewFile() && ppg.createNewFile());
        start();
        click(R.id.menu_history);
        final ListView list = (ListView) activity.findViewById(R.id.elv_HISTORY_HistoryList);
        await("both groups", 20, () -> list.getAdapter().getCount() == 2);
        // Only one group is open at a time: opening the second closes the first, and tapping an
        // open group closes it.
        clickRow(list, "2020-01-01 10-00-00");
        assertEquals("2020-01-01 10-00-00;", openRows(list));
        clickRow(list, "2020-01-02 10-00-00");
        assertEquals("2020-01-02 10-00-00;", openRows(list));
        clickRow(list, "2020-01-02 10-00-00");
        assertEquals("", openRows(list));

        SearchView search = (SearchView) activity.findViewById(R.id.sv_HISTORY_History);
        // The lowercase "ppg-hr" finds the "PPG-HR 2" group by sensor name, while "2020-01-0"
        // matches both groups by name. An empty query brings the whole list back.
        search.setQuery("ppg-hr", false);
        await("the search", 10, () -> list.getAdapter().getCount() == 1 && rows(list).contains("2020-01-02 10-00-00"));
        search.setQuery("2020-01-0", false);
        await("both groups by name", 10, () -> list.getAdapter().getCount() == 2);
        search.setQuery("", false);
        await("the whole list", 10, () -> list.getAdapter().getCount() == 2);

        ImageView trash = (ImageView) activity.findViewById(R.id.iv_HISTORY_Trash);
        Dialog before = dialog();
        // The first tap enters delete mode. The second, with nothing checked, opens no
        // confirmation and returns the tag to NormalMode.
        click(R.id.iv_HISTORY_Trash);
        click(R.id.iv_HISTORY_Trash);
        assertSame("no confirmation with nothing checked", before, dialog());
        assertEquals(activity.getString(R.string.NormalMode), trash.getTag());

        // Delete mode set while the search hides a group, then the search cleared.
        search.setQuery("ppg-hr", false);
        await("the search", 10, () -> list.getAdapter().getCount() == 1);
        click(R.id.iv_HISTORY_Trash);
        search.setQuery("", false);
        await("the whole list", 10, () -> list.getAdapter().getCount() == 2);
        // In delete mode a row tap checks the group instead of expanding it. The next trash tap
        // asks to confirm deleting only the checked group.
        clickRow(list, "2020-01-01 10-00-00");
        click(R.id.iv_HISTORY_Trash);
        String message = ((TextView) dialog().findViewById(R.id.tv_Dialog_Check_Message)).getText().toString();
        assertTrue(message.contains("2020-01-01 10-00-00") && !message.contains("2020-01-02"));
        // Confirming deletes the checked group's file from storage and leaves the other group's
        // file and row in place.
        dialog().findViewById(R.id.btn_Dialog_Yes).performClick();
        await("the group gone from History", 20, () -> list.getAdapter().getCount() == 1);
        assertFalse(ecg.exists());
        assertTrue(ppg.exists());
        assertTrue(rows(list).contains("2020-01-02 10-00-00"));
    }

    @Test
    public void deviceInfoPageShowsTheSensorsStringsAndFirmwareButtonToasts() throws Exception {
        sensor.manufacturer = "Maker Ltd";
        sensor.model = "HRM-77";
        sensor.serial = "SN-4242";
        sensor.hardware = "HW-3";
        sensor.firmware = "FW-9.1";
        start(sensor);
        connect();
        click(R.id.menu_dev_info);
        final View page = activity.findViewById(R.id.layout_dev_info);
        // Waits for the firmware line first, then until each of the five fields shows its own
        // string. fields and expected are parallel arrays.
        await("the device information", 20, () -> texts(page).contains("FW-9.1\n"));
        int[] fields = {R.id.tv_DI_ManufacturerName, R.id.tv_DI_ModelNumber, R.id.tv_DI_SerialNumber,
                R.id.tv_DI_HardwareRevision, R.id.tv_DI_FirmwareRevision};
        final String[] expected = {"Maker Ltd", "HRM-77", "SN-4242", "HW-3", "FW-9.1"};
        await("every device information string", 20, () -> {
            for (int i = 0; i < fields.length; i++) {
                if (!expected[i].equals(((TextView) page.findViewById(fields[i])).getText().toString())) {
                    return false;
                }
            }
            return true;
        });
        // The firmware button only shows a toast.
        click(R.id.iv_DI_FirmwareUpgrade);
        assertEquals("Firmware Upgrade", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atTestPageTogglesStartStopPicksTheSensorAndHoldsTheChart() throws Exception {
        start(sensor);
        connect();
        // The WM page is opened first. The assertion below then shows that the receiver's single
        // waveform chart view has moved into the AT page's container.
        click(R.id.menu_wm);
        click(R.id.menu_at_test);
        assertSame(AppController.getInstance().getReceiver().getWaveformChart(),
                ((LinearLayout) activity.findViewById(R.id.ll_AT_Chart)).getChildAt(0));
        final Spinner devices = (Spinner) activity.findViewById(R.id.sp_AT_Device);
        await("the sensor in the device picker", 20,
                () -> devices.getAdapter().getCount() == 1 && devices.getAdapter().getItem(0).toString().contains(sensor.address));

        ImageView button = (ImageView) activity.findViewById(R.id.iv_AT_TestBtn);
        // The first tap starts the test (tag and icon show Stop) and the second stops it (Start).
        // Each tap toasts "AT Test", and the reset ensures the toast read is from this tap.
        for (String state : new String[]{"Stop", "Start"}) {
            ShadowToast.reset();
            click(R.id.iv_AT_TestBtn);
            assertEquals("AT Test", ShadowToast.getTextOfLatestToast());
            assertEquals(state, button.getTag());
            assertEquals(state.equals("Stop") ? R.drawable.stop_btn : R.drawable.start_btn,
                    shadowOf(button.getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void logoAndVersionTextShowTheLibraryVersionAndBack() throws Exception {
        start();
        TextView version = (TextView) activity.findViewById(R.id.tv_Version);
        assertEquals("Version 1.0", version.getText().toString());
        // The logo adds the library version line. Each tap on the text then toggles between one
        // line and two.
        click(R.id.iv_Logo);
        assertEquals("Version 1.0\nLib Version 1.0", version.getText().toString());
        click(R.id.tv_Version);
        assertEquals("Version 1.0", version.getText().toString());
        click(R.id.tv_Version);
        assertEquals("Version 1.0\nLib Version 1.0", version.getText().toString());
    }

    @Test
    public void aCrashIsWrittenToACrashReportFile() throws Exception {
        start();
        // Robolectric runs every test's app in one JVM, where ACRA keeps the app's first start
        // ("ACRA#init called more than once"); on a phone each start is a new process. So ACRA
        // forgets it, and the app's start runs again as in a new process.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        // Runs the application's onCreate again so ACRA initializes afresh and installs its
        // reporter.
        activity.getApplication().onCreate();
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        // The nanoTime suffix makes the message unique, so only a report written by this test can
        // match.
        String crash = "stand-in crash " + System.nanoTime();
        // Reports the exception without throwing it, so the test keeps running.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException(crash));

        // ACRA hands the report to its sender service; the host runs the service as Android would.
        Intent intent;
        // Drains every started service intent but runs only ACRA's SenderService, which writes the
        // report file.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SenderService.class.getName())) {
                Robolectric.buildIntentService(SenderService.class, intent).create().handleIntent();
            }
        }
        boolean written = false;
        for (File report : new File(AppConstants.CRASH_REPORT_DIR).listFiles()) {
            String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            // Any one file with the report suffix that holds both the exception line and the
            // package passes. |= keeps written true once a file has matched.
            written |= report.getName().endsWith(" Crash Report.txt") && text.contains("java.lang.IllegalStateException: " + crash)
                    && text.contains("Package: taltero.com.benegearhrm");
        }
        assertTrue(written);
    }
}
