/*
 * Runs one BleScanner on a thread started in onCreate and passes each call of the app on to it, so
 * the scanner's state stays with that single object for the service's lifetime. Clients bind, then
 * unwrap the binder with fromBinder to reach these methods. onStartCommand moves the service to
 * the foreground with a low-importance notification, and onDestroy stops the scanner. Query-style
 * methods return the scanner's answer, while connect, disconnect and the sensor and parameter
 * setters return true whatever the scanner does.
 */
package taltero.benegearlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;

/**
 * <p>
 * BluetoothLeService.</p>
 * Runs the BleScanner on its own thread and hands each call of the app on to it. An instance that
 * was not created by the system has no scanner; its calls do nothing.
 */
public class BluetoothLeService extends Service {

    /**
     * Returned by getLibVersion; the app's start test expects exactly "1.0".
     */
    private static final String LIB_VERSION = "1.0";
    /**
     * Channel id created on Android O and later; the builder must be given the same id.
     */
    private static final String CHANNEL_ID = "taltero.benegearlib.BLE";

    /**
     * Set in onCreate and also used from the scanner's own thread; every forwarding method checks
     * it for null first.
     */
    private BleScanner scanner;

    /**
     * <p>
     * fromBinder.</p>
     *
     * @param binder the binder that onBind returned
     * @return the running service
     */
    public static BluetoothLeService fromBinder(IBinder binder) {
        // Only the binder from onBind works here; any other IBinder fails the cast.
        return ((LocalBinder) binder).getService();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        scanner = new BleScanner(this);
        // The scanner runs as a Runnable on its own thread, so the calls below reach it from the
        // caller's thread while it runs.
        new Thread(scanner).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist only from API 26; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "BLE", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(getApplicationInfo().icon).setContentTitle(getApplicationInfo().loadLabel(getPackageManager()));
        // Notification id 1 puts the service in the foreground; START_STICKY asks the system to
        // recreate the service after it is killed, which runs onCreate and builds a new scanner.
        startForeground(1, builder.build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this same instance.
        return new LocalBinder(this);
    }

    @Override
    public void onDestroy() {
        if (scanner != null) {
            scanner.stop();
        }
        super.onDestroy();
    }

    public String getLibVersion() {
        return LIB_VERSION;
    }

    public void setScanMode(int mode) {
        if (scanner != null) {
            scanner.setMode(mode);
        }
    }

    public void startScan() {
        if (scanner != null) {
            scanner.startScan();
        }
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    public boolean isScanning() {
        return scanner != null && scanner.isScanning();
    }

    public boolean connect(String address) {
        if (scanner != null) {
            scanner.connectTo(address);
        }
        // Returns true even without a scanner; the connection's outcome arrives later as
        // broadcasts.
        return true;
    }

    public boolean disconnect(String address) {
        if (scanner != null) {
            scanner.disconnect(address);
        }
        return true;
    }

    public boolean connectSensor(String address) {
        if (scanner != null) {
            scanner.addWatchedAddress(address);
        }
        return true;
    }

    public boolean disconnectSensor(String address) {
        if (scanner != null) {
            scanner.removeWatchedAddress(address);
        }
        return true;
    }

    public boolean connectDensityDevice(String address) {
        // Unlike readRecord, this gives true when there is no scanner.
        return scanner == null || scanner.setTargetAddress(address);
    }

    public boolean readRecord(String address, int hours) {
        return scanner != null && scanner.readRecord(address, hours);
    }

    public boolean deleteRecord(String address) {
        return scanner != null && scanner.deleteRecord(address);
    }

    /**
     * Asks the sensor again for the heart rate lost since the given time.
     */
    public boolean requestHeartRateRecovery(String address, long time) {
        return scanner != null && scanner.requestHeartRateRecovery(address, time);
    }

    public boolean setWaveformMode(String address, int mode) {
        // The app's waveform mode is passed to the scanner as its work mode.
        return scanner != null && scanner.setWorkMode(address, mode);
    }

    public boolean setExerciseParameter(String address, float g, int t, int hrvTime) {
        if (scanner != null) {
            scanner.setExerciseParameters(address, g, t, hrvTime);
        }
        return true;
    }

    public boolean setWaveformReady(boolean ready) {
        return scanner != null && scanner.setWaveformEnabled(ready);
    }

    public HashMap<String, Bundle> getConnectedDevices() {
        HashMap<String, Bundle> devices = scanner == null ? null : scanner.getDeviceInfos();
        // Never returns null: a missing scanner and a null map both give an empty map.
        return devices == null ? new HashMap<String, Bundle>() : devices;
    }
}
