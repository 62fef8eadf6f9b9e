/*
 * Lets the user pick BLE devices from a live scan list and connect or disconnect them, with the
 * behaviour chosen by an integer dialog type. show() reloads the receiver's device lists for that
 * type, starts a scan in mode 1, and binds a filterable adapter to the list. The search box and
 * every list tap re-run the adapter filter with the shared upper-cased query. Dismissal restores
 * or stops scanning by type and clears the query. Adapter, list view and query are static so
 * refreshDeviceList() can refilter from outside the dialog.
 */
package taltero.com.taltero.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import taltero.com.taltero.AppController;
import taltero.com.taltero.MainActivity;
import taltero.com.taltero.adapter.BleDeviceAdapter;
import taltero.com.benegearhrm.R;

public class BleDeviceDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener{

    /**
     * Set by show() and cleared by onDismiss(), so getCurrent() is null when no device dialog is
     * open.
     */
    private static BleDeviceDialog currentInstance = null;

    /**
     * Upper-cased search text shared by the query listener and refreshDeviceList(). It is reset to
     * empty on dismiss so the next dialog starts unfiltered.
     */
    private static String filterText = "";

    private Context context;
    private int type = 0;

    /**
     * Static so refreshDeviceList() can reach it. It holds the adapter of the most recently shown
     * dialog and is null before the first show().
     */
    private static BleDeviceAdapter deviceAdapter;
    private Dialog dialog;
    private SearchView searchView;
    private static ListView deviceList;

    /**
     * Keeps refreshTask looping while true.
     */
    private boolean refreshing = true;

    public BleDeviceDialog(Context context, int dialogType) {
        this.context = context;
        type = dialogType;
    }

    public BleDeviceDialog show() {

        // The scan lists are reloaded for this type before startScan, so the scan adds to them.
        AppController.getInstance().getReceiver().loadDevices(type);

        AppController.getInstance().getBluetoothService().setScanMode(1);
        AppController.getInstance().getBluetoothService().startScan();

        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_ble);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.8f), (int) (displayMetrics.heightPixels * 0.7f));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        searchView = (SearchView)dialog.findViewById(R.id.sv_DIALOG_BLE);
        deviceList = (ListView)dialog.findViewById(R.id.lv_DIALOG_BLE);

        deviceAdapter = new BleDeviceAdapter(context, type);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(this);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The query is upper-cased before filtering, so "ab:1" becomes "AB:1". Returning
                // false leaves the SearchView's default handling in place.
                filterText = s.toUpperCase();
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.getFilter().filter(filterText);
                    }
                });
                return false;
            }
        });

        dialog.setOnDismissListener(this);
        dialog.show();

        currentInstance = this;
        return this;
    }

    public static BleDeviceDialog getCurrent(){
        return currentInstance;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Types 5 and 12 switch the scan to mode 2 instead of stopping it, and type 4 leaves the
        // scan running. Every other type stops the scan if one is running.
        if (type == 5 || type == 12) {
            AppController.getInstance().getBluetoothService().setScanMode(2);
        } else {
            if (type != 4 && AppController.getInstance().getBluetoothService().isScanning())
                AppController.getInstance().getBluetoothService().stopScan();
        }
        filterText = "";
        currentInstance = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        switch(adapterView.getId()) {
            case R.id.lv_DIALOG_BLE:
                // each call is made once, and the second only after the first reports success
                if (type == 5 || type == 11 || type == 12) {
                    if (type == 12) {
                        if(AppController.getInstance().getReceiver().addProgressDevice(deviceAdapter.getNameAt(i), deviceAdapter.getAddressAt(i), MainActivity.getInstance().getConcentrationProgress()))
                            AppController.getInstance().getBluetoothService().connectDensityDevice(deviceAdapter.getAddressAt(i));
                    } else {
                        // For sensors the connection is tried first, and the receiver is updated
                        // only if it succeeds. This is the reverse of the order used for primary
                        // devices below.
                        if (!AppController.getInstance().getReceiver().getAdvDevices().containsKey(deviceAdapter.getAddressAt(i))) {
                            if (AppController.getInstance().getBluetoothService().connectSensor(deviceAdapter.getAddressAt(i)))
                                AppController.getInstance().getReceiver().addSecondaryDevice(deviceAdapter.getNameAt(i), deviceAdapter.getAddressAt(i));
                        } else {
                            if (AppController.getInstance().getBluetoothService().disconnectSensor(deviceAdapter.getAddressAt(i)))
                                AppController.getInstance().getReceiver().removeSecondaryDevice(deviceAdapter.getAddressAt(i));
                        }
                    }
                } else {
                    // Primary devices are capped at two. A new address is accepted only while
                    // fewer than two are held, but a tap on an address already held always passes
                    // so it can be removed. With two held, tapping a third does nothing.
                    if (AppController.getInstance().getReceiver().getDeviceData().size() < 2 || AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceAdapter.getAddressAt(i))) {
                        if (!AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceAdapter.getAddressAt(i))) {
                            if(AppController.getInstance().getReceiver().addDevice(deviceAdapter.getNameAt(i), deviceAdapter.getAddressAt(i)))
                                AppController.getInstance().getBluetoothService().connect(deviceAdapter.getAddressAt(i));
                        } else {
                            if(AppController.getInstance().getReceiver().removeDevice(deviceAdapter.getAddressAt(i)))
                                AppController.getInstance().getBluetoothService().disconnect(deviceAdapter.getAddressAt(i));
                        }
                    }
                }
                // Re-runs the filter with the current query so the list reflects the changed
                // connection state.
                refreshDeviceList();
            break;
        }
    }

    /**
     * Posts the refilter to MainActivity's UI thread. show() must have run at least once, since
     * deviceAdapter is set there.
     */
    public static void refreshDeviceList() {
        MainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceAdapter.getFilter().filter(filterText);
            }
        });
    }

    /**
     * Refilters every 500 ms while refreshing is true. An interrupt only prints the trace, and the
     * loop carries on.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            while(refreshing) {
                refreshDeviceList();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
