// The host's part of a run: what Android does for the app on a phone, done under Robolectric.
// It switches Bluetooth on, brings stand-in sensors into range, starts the manifest's launcher
// activity (Robolectric has already created the manifest's application), grants the runtime
// permissions the activity asks for as a user would, and lets the main looper and the app's
// worker threads run.
package standin;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /** Starts the launcher activity of the manifest with the given sensors in range. */
    public static ActivityController<? extends Activity> start(BleSensor... sensors) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Spinners tell their listener of a selection as Android's do, when it changes, rather
        // than on every setSelection call (Robolectric's default).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (BleSensor sensor : sensors) {
            sensor.inRange();
        }
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(application).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        run(500);
        return controller;
    }

    /** Lets the app run for a while: the main looper and, meanwhile, its worker threads. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        } while (System.currentTimeMillis() < end);
    }
}
