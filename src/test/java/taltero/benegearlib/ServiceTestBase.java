/*
 * Starts and binds the service before each test, as the app does, and gathers the broadcasts it
 * sends into the received list. Tests call service, then await to take the first gathered
 * broadcast that matches. After each test the service is destroyed and every simulated sensor goes
 * out of range, so nothing carries into the next test.
 */
package taltero.benegearlib;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.BleSensor;

import static org.robolectric.Shadows.shadowOf;

/** The service as the app starts and binds it, and the library's broadcasts it sends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class ServiceTestBase {

    protected final List<Intent> received = new ArrayList<>();
    protected BluetoothLeService service;
    protected ServiceController<BluetoothLeService> controller;

    @Before
    public void startAndBind() {
        IntentFilter filter = new IntentFilter();
        // Only these actions reach the received list; a broadcast with any other action cannot be
        // awaited.
        for (String action : new String[]{"taltero.bluetooth.ACTION_SCAN_BLE", "taltero.bluetooth.ACTION_ADV_MSG",
                "taltero.bluetooth.ACTION_BLE_CONNECTED", "taltero.bluetooth.ACTION_BLE_DISCONNECTED",
                "ACTION_BLE_HEART_RATE_DATA", "ACTION_BLE_BATTERY_LEVEL", "ACTION_READ_REC", "ACTION_HEART_RATE_RECOVERY",
                "ACTION_BLE_WAVEFORM_MEASUREMENT"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Created and then started with flags 0 and start id 1, which runs onStartCommand and
        // moves the service to the foreground.
        controller = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1);
        service = BluetoothLeService.fromBinder(controller.get().onBind(new Intent()));
    }

    @After
    public void stop() {
        controller.destroy();
        BleSensor.allOutOfRange();
    }

    /** Waits for, and takes, the first broadcast that matches. */
    protected Intent await(int seconds, String what, Predicate<Intent> match) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            // Runs what is queued on the main looper, through which local broadcasts are delivered
            // to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            // Iterates over a copy because the matched intent is removed, and removal from the
            // list itself would break the loop.
            for (Intent intent : new ArrayList<>(received)) {
                if (match.test(intent)) {
                    // Taking the intent out keeps a later await from matching the same broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + what);
    }
}
