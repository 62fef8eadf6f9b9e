/*
 * Sets up app-wide objects when the process starts. It starts and binds the Bluetooth LE service,
 * builds the single Receiver, runs the record export worker on a thread of its own, turns on ACRA
 * crash reporting and creates the cache and crash-report folders. Other classes reach these
 * objects through the static getInstance and its getters; the charts, for example, call
 * getReceiver once a second. The Receiver and the worker exist from onCreate on.
 * getBluetoothService first returns a locally built service object and holds the bound one only
 * after onServiceConnected.
 */
package taltero.com.benegearhrm;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;

import taltero.benegearlib.BluetoothLeService;
import taltero.com.benegearhrm.Utils.CrashSenderFactory;
import taltero.com.benegearhrm.Utils.AppConstants;
import taltero.com.benegearhrm.export.RecordExportWorker;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * SILENT mode sends crash reports through the CrashSenderFactory senders without showing the user
 * anything.
 */
@ReportsCrashes(mode = ReportingInteractionMode.SILENT,
        reportSenderFactoryClasses = {CrashSenderFactory.class})
public class AppController extends Application {

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Replaces the placeholder built in initServices with the instance behind the binder,
            // so from here on getBluetoothService returns the bound service.
            bluetoothService = BluetoothLeService.fromBinder(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (bluetoothService != null) {
                bluetoothService = null;
            }
        }
    };

    // Set in onCreate; before that getInstance returns null.
    private static AppController instance;
    private BluetoothLeService bluetoothService;
    private Receiver receiver;
    private ExecutorService executor;
    private RecordExportWorker exportWorker;
    private Intent serviceIntent;

    public static  synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initServices, so objects built there that call getInstance get this
        // object rather than null.
        instance = this;
        initServices();
        ACRA.init(this);

        File directory = new File(AppConstants.CACHE_DIR);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File crashReportDir = new File(AppConstants.CRASH_REPORT_DIR);
        if (!crashReportDir.exists()) {
            crashReportDir.mkdirs();
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Starts and binds the bluetooth service, creates the receiver and starts the worker
     */
    private void initServices() {
        // bluetoothService is null here when onCreate calls this method. The new object only
        // supplies the class for the intent, and getBluetoothService returns it until
        // onServiceConnected replaces it.
        if (bluetoothService == null) {
            bluetoothService = new BluetoothLeService();
            serviceIntent = new Intent(this.getApplicationContext(),
                    bluetoothService.getClass());
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            serviceIntent.putExtra("startType", 1);
            // From Android O on, a service started this way must go through
            // startForegroundService, and the service then has to call startForeground soon after
            // it starts.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // BIND_AUTO_CREATE creates the service if needed and keeps it alive while this binding
            // lasts.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (receiver == null) {
            receiver = new Receiver(this.getApplicationContext());
        }

        // A new one-thread pool is made on each call; the export worker runs on its only thread.
        executor = Executors.newFixedThreadPool(1);
        exportWorker = new RecordExportWorker(getApplicationContext());
        executor.execute(exportWorker);
    }

    public BluetoothLeService getBluetoothService() {
        return bluetoothService;
    }

    public Receiver getReceiver() {
        return receiver;
    }

    public RecordExportWorker getExportWorker() {
        return exportWorker;
    }
}
