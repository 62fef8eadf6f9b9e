package taltero.benegearlib;

import android.os.Binder;

/**
 * Class for clients to access
 */
class LocalBinder extends Binder {

    /**
     * Returned from binding so in-process clients can call the service object directly.
     */
    final BluetoothLeService service;

    LocalBinder(final BluetoothLeService service) {
        super();

        this.service = service;
    }

    /**
     * To get service object from this class
     *
     * @return bluetooth service
     */
    final BluetoothLeService getService() {
        return service;
    }
}
