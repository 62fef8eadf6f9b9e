package taltero.com.benegearhrm;

import android.app.Dialog;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AppHost;
import standin.BleSensor;
import taltero.com.benegearhrm.dialogs.AdvHrDialog;
import taltero.com.benegearhrm.dialogs.BleDeviceDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does, with stand-in sensors in range, and drives its screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<?> controller;
    protected MainActivity activity;

    protected MainActivity start(BleSensor... sensors) throws Exception {
        controller = AppHost.start(sensors);
        activity = (MainActivity) controller.get();
        return activity;
    }

    /**
     * Ends the app as the end of its process would: its loops stop, its receiver leaves the
     * process-wide broadcast manager and its crash handler (ACRA's) is gone. Left running, a loop
     * reaches into the next test's app while that app starts, and ACRA ends the test JVM.
     */
    @After
    public void endApp() {
        Thread.setDefaultUncaughtExceptionHandler(null);
        BleSensor.allOutOfRange();
        AppController app = AppController.getInstance();
        if (activity == null || app == null) {
            return;
        }
        Receiver receiver = app.getReceiver();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        List<Object> loops = new ArrayList<>(Arrays.asList(activity, receiver.getProcessor(),
                receiver.getProcessor().getRecorder(), receiver.getHrChart(), app.getExportWorker()));
        Object scanner = ReflectionHelpers.getField(app.getBluetoothService(), "scanner");
        if (scanner != null) {
            Object worker = ReflectionHelpers.getField(scanner, "worker");
            loops.addAll(Arrays.asList(scanner, worker, ReflectionHelpers.getField(worker, "syncTask")));
        }
        if (AdvHrDialog.getCurrent() != null) {
            loops.add(AdvHrDialog.getCurrent().getChartView());
        }
        for (Object loop : loops) {
            ReflectionHelpers.setField(loop, "running", false);
        }
        // Dialogs left open are forgotten with the process.
        ReflectionHelpers.setStaticField(AdvHrDialog.class, "currentInstance", null);
        ReflectionHelpers.setStaticField(BleDeviceDialog.class, "current", null);
    }

    /** Runs the app until the condition holds, or fails after the given seconds. */
    protected void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            AppHost.run(100);
        }
    }

    protected void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        AppHost.run(100);
    }

    protected void clickMenu(int id) throws InterruptedException {
        shadowOf(activity).clickMenuItem(id);
        AppHost.run(100);
    }

    /** Taps the list row whose text holds the given text. */
    protected void clickRow(ListView list, String text) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppHost.run(100);
                return;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    /** The texts of a view and its children, a line each. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The texts of every row of a list, as its adapter draws them. */
    protected static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }
}
