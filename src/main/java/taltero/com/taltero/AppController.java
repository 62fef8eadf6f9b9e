/*
 * Application subclass that keeps a static handle to itself. At start-up it launches and binds the
 * Bluetooth LE service, creates the app-wide Receiver, and starts a RecordExporter on a single
 * background thread. Crash reports are sent silently through a custom sender factory. The service
 * field first holds a locally constructed object, is replaced by the bound service's instance when
 * the connection arrives, and is set to null on disconnect. Other components reach the service,
 * Receiver and exporter through getInstance() and the three getters.
 */
package taltero.com.taltero;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import taltero.benegearlib.BluetoothLeService;
import taltero.com.taltero.Utils.AppConfig;
import taltero.com.taltero.Utils.CrashSenderFactory;
import taltero.com.taltero.recorder.RecordExporter;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(mode = ReportingInteractionMode.SILENT, reportSenderFactoryClasses = CrashSenderFactory.class)
public class AppController extends Application {

    private static AppController instance;
    private Receiver receiver;
    private RecordExporter backgroundTask;
    private ExecutorService executor;
    private BluetoothLeService bluetoothService = null;
    private Intent serviceIntent;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // initialized
            bluetoothService = BluetoothLeService.fromBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (bluetoothService != null) {
                bluetoothService = null;
            }
        }
    };

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Stored first, so getInstance() returns this object from here on; before onCreate it
        // returns null.
        instance = this;
        initServices();
        ACRA.init(this);

        // Both folders are created with any missing parents; mkdirs' result is ignored.
        final File cacheFolder = new File(AppConfig.cacheDir);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }

        final File crashReportFolder = new File(AppConfig.crashReportDir);
        if (!crashReportFolder.exists()) {
            crashReportFolder.mkdirs();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    private void initServices() {
        if (bluetoothService == null) {
            // Until onServiceConnected runs, getBluetoothService returns this locally built
            // object; the intent only takes its class.
            bluetoothService = new BluetoothLeService();
            serviceIntent = new Intent(getApplicationContext(), bluetoothService.getClass());
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            serviceIntent.putExtra("startType", 1);

            // From Android O a background app must use startForegroundService, and the started
            // service is then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }

            // Binding as well as starting lets onServiceConnected hand over the running service's
            // instance; BIND_AUTO_CREATE creates the service if it is not up yet.
            bindService(serviceIntent,
                    serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The Receiver is built only once, with the application context.
        if (receiver == null) {
            receiver = new Receiver(getApplicationContext());
        }

        // Each call makes a new one-thread pool, so the exporter runs off the main thread.
        executor = Executors.newFixedThreadPool(1);
        backgroundTask = new RecordExporter(getApplicationContext());
        executor.execute(backgroundTask);
    }

    public BluetoothLeService getBluetoothService() {
        return bluetoothService;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public RecordExporter getBackgroundTask() {
        return backgroundTask;
    }
}
