/*
 * Lists scanned BLE devices for a numeric mode and filters them by the search text. On a tap, it
 * connects or disconnects the device through the app's receiver and Bluetooth service. show
 * reloads the receiver for the mode and starts a scan before building the dialog, and onDismiss
 * decides from the mode whether to stop the scan. The list view, adapter and filter text are
 * static, so the static refreshList works on the last shown dialog, and list updates are posted to
 * MainActivity's UI thread.
 */
package taltero.com.benegearhrm.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.adapter.BleDeviceAdapter;

public class BleDeviceDialog implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener {

	private Context context;
	private int mode;
	private Dialog dialog;
	private static BleDeviceDialog current;
	private SearchView searchView;
	private static ListView deviceList;
	private static BleDeviceAdapter deviceAdapter;
	private boolean refreshing = true;
	/**
	 * Uppercased query shared with the static refresh path; cleared on dismiss so the next dialog
	 * starts unfiltered.
	 */
	private static String filterText = "";

	/**
	 * Calls refreshList every 500 ms while refreshing is true; an interrupt only prints its trace
	 * and the loop keeps going.
	 */
	private Runnable refreshTask = new Runnable() {

		@Override
		public void run() {
			while (refreshing) {
				refreshList();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public BleDeviceDialog(Context c, int mode) {
		context = c;
		this.mode = mode;
	}

	public static BleDeviceDialog getCurrent() {
		return current;
	}

	public BleDeviceDialog show() {
		// The receiver's list is reloaded for this mode and the scan mode set before scanning
		// starts, so results arrive under this dialog's mode.
		AppController.getInstance().getReceiver().reloadDevices(mode);
		AppController.getInstance().getBluetoothService().setScanMode(1);
		AppController.getInstance().getBluetoothService().startScan();

		dialog = new Dialog(context, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_ble);

		DisplayMetrics metrics = new DisplayMetrics();
		dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dialog.getWindow().setLayout((int) (metrics.widthPixels*0.8f), (int) (metrics.heightPixels*0.7f));
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		searchView = dialog.findViewById(R.id.sv_DIALOG_BLE);
		deviceList = dialog.findViewById(R.id.lv_DIALOG_BLE);

		deviceAdapter = new BleDeviceAdapter(context, mode);
		deviceList.setAdapter(deviceAdapter);
		deviceList.setOnItemClickListener(this);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves submit to the SearchView's default handling; filtering
				// already happens on every change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String s) {
				// E.g. typing "hr" filters by "HR"; the filter call is posted to MainActivity's UI
				// thread.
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
		current = this;
		return this;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Modes 5 and 12 only switch the scan mode to 2, mode 4 leaves scanning as it is, and any
		// other mode stops a running scan.
		if (mode!=5 && mode!=12) {
			if (mode!=4) {
				if (AppController.getInstance().getBluetoothService().isScanning()) {
					AppController.getInstance().getBluetoothService().stopScan();
				}
			}
		} else{
			AppController.getInstance().getBluetoothService().setScanMode(2);
		}

		filterText = "";
		current = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the device list is handled; a tap from any other view falls through the switch.
		switch (parent.getId()) {
		case R.id.lv_DIALOG_BLE:
			// Each call below is made once, and the second of a pair only after the first has
			// returned true.
			if (mode!=5 && mode!=11 && mode!=12) {
				// at most two devices; a listed device is removed, an unlisted one is added
				if (AppController.getInstance().getReceiver().getDeviceData().size()<2||AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceAdapter.getDeviceKey(position))) {
					// E.g. with two devices held, tapping a third fails the outer test and nothing
					// happens, while tapping one of the two reaches the removal below.
					if (!AppController.getInstance().getReceiver().getDeviceData().containsKey(deviceAdapter.getDeviceKey(position))) {
						if (AppController.getInstance().getReceiver().addDevice(deviceAdapter.getDeviceName(position), deviceAdapter.getDeviceKey(position))) {
							AppController.getInstance().getBluetoothService().connect(deviceAdapter.getDeviceKey(position));
						}
					} else{
						if (AppController.getInstance().getReceiver().removeDevice(deviceAdapter.getDeviceKey(position))) {
							AppController.getInstance().getBluetoothService().disconnect(deviceAdapter.getDeviceKey(position));
						}
					}
				}
			} else if (mode==12) {
				// Mode 12 only adds: the concentration value from MainActivity goes with the
				// device, and a repeated tap calls addDensityDevice again instead of removing it.
				if (AppController.getInstance().getReceiver().addDensityDevice(deviceAdapter.getDeviceName(position), deviceAdapter.getDeviceKey(position), MainActivity.getInstance().getConcentrationProgress())) {
					AppController.getInstance().getBluetoothService().connectDensityDevice(deviceAdapter.getDeviceKey(position));
				}
			} else{
				// a listed sensor is removed, an unlisted one is added
				if (!AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(deviceAdapter.getDeviceKey(position))) {
					// Here the Bluetooth call comes first and the receiver's sensor map is updated
					// only if it succeeds, the reverse of the order used for the other modes.
					if (AppController.getInstance().getBluetoothService().connectSensor(deviceAdapter.getDeviceKey(position))) {
						AppController.getInstance().getReceiver().addSensorDevice(deviceAdapter.getDeviceName(position), deviceAdapter.getDeviceKey(position));
					}
				} else{
					if (AppController.getInstance().getBluetoothService().disconnectSensor(deviceAdapter.getDeviceKey(position))) {
						AppController.getInstance().getReceiver().removeSensorDevice(deviceAdapter.getDeviceKey(position));
					}
				}
			}
			// Re-runs the filter so the list shows the new connection state.
			refreshList();
			break;
		}
	}

	/**
	 * Static and posted to the UI thread, so any thread may call it, but deviceAdapter must
	 * already have been set by show.
	 */
	public static void refreshList() {
		MainActivity.getInstance().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				deviceAdapter.getFilter().filter(filterText);
			}
		});
	}
}
