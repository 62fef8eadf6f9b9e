/*
 * Runs as a background loop that drives the record read jobs in manager.readRecords and the record
 * delete jobs in manager.deleteRecords, both keyed by device address. On each pass, every job
 * whose address has a GATT connection gets its counter bumped, and at 6000 the job times out: a
 * broadcast goes out and the device is disconnected. Otherwise, when the shared readPending map
 * has no entry for the address, the loop sends one request. That is a characteristic read or a
 * command write, chosen from the job's status, sensor version, sensor type and record type. The
 * loop never changes a job's status; it only reads it, sets and bumps counters, and removes jobs
 * that reach the finishing status.
 */
package taltero.benegearlib;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Polls pending record read and delete jobs and sends the next command to each connected device.
 */
class RecordPollingTask implements Runnable {
    /**
     * Holds all state the loop reads: the running flag, the readRecords, deleteRecords,
     * gattConnections, readPending and deviceInfos maps, and the context used for broadcasts.
     */
    final BleDeviceManager manager;

    /**
     * Only the reference is stored, so every pass sees the manager's current maps rather than a
     * snapshot.
     */
    RecordPollingTask(BleDeviceManager manager) {
        this.manager = manager;
    }

    /**
     * Blocks the calling thread in its sleep loop until manager.running turns false.
     */
    @Override
    public void run() {
        // Each pass advances every connected job by at most one step and then sleeps 10 ms, so one
        // tick is at least 10 ms. Only clearing manager.running ends the loop; an exception ends
        // only the current pass.
        while(this.manager.running) {
            // One try covers both the read and the delete section, so an exception in the read
            // section also skips the delete section for that pass.
            try {
                if (this.manager.readRecords.size() > 0) {
                    for (String addr : this.manager.readRecords.keySet()) {
                        // Counters only move while the address has a GATT connection, so time
                        // spent unconnected does not count toward the timeout.
                        if (this.manager.gattConnections.containsKey(addr)) {
                            if (this.manager.readRecords.get(addr).containsKey("KEY_READ_REC_COUNTER")) {
                                // The counter advances once per 10 ms tick; past the limit the transfer is given up.
                                if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_COUNTER") >= 6000) {
                                    // 6000 passes of at least 10 ms each put this point no earlier
                                    // than 60 seconds after the counter was set to 0.
                                    Intent intent = new Intent();
                                    // Read types 1 and 3 report status 7 on ACTION_READ_REC, and
                                    // type 2 reports status 6 on ACTION_HEART_RATE_RECOVERY; any
                                    // other type broadcasts an intent carrying only the address.
                                    if (this.manager.readRecords.get(addr).getInt("KEY_READ_TYPE") == 1 ||
                                            this.manager.readRecords.get(addr).getInt("KEY_READ_TYPE") == 3) {
                                        intent.setAction("ACTION_READ_REC");
                                        intent.putExtra("KEY_READ_REC_STATUS", 7);
                                    } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_TYPE") == 2) {
                                        intent.setAction("ACTION_HEART_RATE_RECOVERY");
                                        intent.putExtra("KEY_READ_REC_STATUS", 6);
                                    }

                                    intent.putExtra("KEY_BLE_MACADDRESS", addr);
                                    LocalBroadcastManager.getInstance(this.manager.context).sendBroadcast(intent);
                                    // The continue skips the command step below, so nothing is
                                    // sent this pass to a device being disconnected.
                                    this.manager.disconnect(addr);
                                    continue;
                                } else {
                                    this.manager.readRecords.get(addr).putInt("KEY_READ_REC_COUNTER", this.manager.readRecords.get(addr).getInt("KEY_READ_REC_COUNTER") + 1);
                                }
                            } else {
                                // The first connected pass starts the counter at 0, and because
                                // this runs before the command step, the counter is always present
                                // there.
                                this.manager.readRecords.get(addr).putInt("KEY_READ_REC_COUNTER", 0);
                            }
                        }

                        // Any readPending entry for the address, whatever its value, holds back
                        // new requests; the job waits until that entry is removed, while its
                        // counter keeps advancing.
                        if (!this.manager.readPending.containsKey(addr) &&
                                this.manager.gattConnections.containsKey(addr)) {
                            // Status 1 is the only request that uses the ...5aa0 characteristic;
                            // all other reads and writes go to ...5aa1 on the same service.
                            if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 1) {
                                this.manager.readCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa0-13ce-11e5-a56d-0002a5d5c51b");
                            } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 8) {
                                // Status 8 finishes the job: with no deviceInfos entry the device
                                // is disconnected and the job is kept, otherwise the job is
                                // dropped.
                                if (!this.manager.deviceInfos.containsKey(addr)) {
                                    this.manager.disconnect(addr);
                                } else {
                                    // Addresses later in the key set are served on the next pass.
                                    this.manager.readRecords.remove(addr);
                                    // The walk of the key set stops after its own removal
                                    // (ConcurrentModificationException otherwise).
                                    break;
                                }
                            } else {
                                // Sensor version 1 handles only status 2 (a read) and status 4
                                // (writing "*pack_N=6#"); any other status sends nothing to such a
                                // device.
                                if (this.manager.readRecords.get(addr).getInt("KEY_SENSOR_VERSION") == 1) {
                                    if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 2) {
                                        this.manager.readCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b");
                                    } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 4) {
                                        this.manager.writeCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b", "*pack_N=6#");
                                    }
                                } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 3) {
                                    this.manager.readCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b");
                                } else {
                                    // The command stays empty for any status or type combination
                                    // not matched below.
                                    String command = "";
                                    if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 2) {
                                        // The sensor type is stored as a byte, so a stored 177
                                        // reads back as -79 and only the & 255 mask turns it into
                                        // 177 again; without it, 177 and 193 could never match.
                                        if ((this.manager.readRecords.get(addr).getByte("KEY_SENSOR_TYPE") & 255) == 177) {
                                            // For sensor types 177 and 193 only the matching record
                                            // type (65 or 81) yields a command. Other record types
                                            // leave command empty and do not reach the generic list below.
                                            if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 65) {
                                                command = "*eeg_read#";
                                            }
                                        } else if ((this.manager.readRecords.get(addr).getByte("KEY_SENSOR_TYPE") & 255) == 193) {
                                            if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 81) {
                                                command = "*temp_read#";
                                            }
                                        } else if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 0) {
                                            // For other sensor types, record types 0, 3, 5, 16, 64
                                            // and 17 each map to one read command.
                                            command = "*hr_read#";
                                        } else if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 3) {
                                            command = "*nw_read#";
                                        } else if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 5) {
                                            command = "*anw_read#";
                                        } else if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 16) {
                                            command = "*ei_read#";
                                        } else if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 64) {
                                            command = "*hrv_read#";
                                        } else if (this.manager.readRecords.get(addr).getInt("KEY_REC_TYPE") == 17) {
                                            command = "*step_read#";
                                        }
                                    } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 4) {
                                        // Every tenth counter value adds a readPending entry,
                                        // which makes later passes skip this address until the
                                        // entry is removed. For example, a counter of 19 is bumped
                                        // to 20 above, 20 % 10 == 0, so the entry is added, yet
                                        // this pass still writes the command.
                                        if (this.manager.readRecords.get(addr).containsKey("KEY_READ_REC_COUNTER") &&
                                                this.manager.readRecords.get(addr).getInt("KEY_READ_REC_COUNTER") % 10 == 0) {
                                            this.manager.readPending.put(addr, false);
                                        }

                                        command = "*pack_N=6#";
                                    } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 7) {
                                        // Statuses 7 and 6 send the last two commands; an unlisted
                                        // status such as 5 sends nothing.
                                        command = "*next#";
                                    } else if (this.manager.readRecords.get(addr).getInt("KEY_READ_REC_STATUS") == 6) {
                                        command = "*down#";
                                    }

                                    // An empty command writes nothing this tick. The job stays, and its
                                    // counter keeps running toward the timeout.
                                    if (!command.equals("")) {
                                        // The write targets the same ...5aa1 characteristic that
                                        // statuses 2 and 3 read from.
                                        this.manager.writeCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b", command);
                                    }
                                }
                            }
                        }
                    }
                }

                // Delete jobs follow in the same pass, with the same counter, timeout and
                // readPending rules; a break out of the read walk does not skip this section.
                if (this.manager.deleteRecords.size() > 0) {
                    for (String addr : this.manager.deleteRecords.keySet()) {
                        if (this.manager.gattConnections.containsKey(addr)) {
                            if (this.manager.deleteRecords.get(addr).containsKey("KEY_DELETE_REC_COUNTER")) {
                                // A delete timeout always reports status 8 on ACTION_DELETE_REC,
                                // whatever the job holds, then disconnects.
                                if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_COUNTER") >= 6000) {
                                    Intent intent = new Intent();
                                    intent.setAction("ACTION_DELETE_REC");
                                    intent.putExtra("KEY_DELETE_REC_STATUS", 8);
                                    intent.putExtra("KEY_BLE_MACADDRESS", addr);
                                    LocalBroadcastManager.getInstance(this.manager.context).sendBroadcast(intent);
                                    this.manager.disconnect(addr);
                                    // As in the read section, nothing is sent this pass to a
                                    // device being disconnected.
                                    continue;
                                } else {
                                    this.manager.deleteRecords.get(addr).putInt("KEY_DELETE_REC_COUNTER", this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_COUNTER") + 1);
                                }
                            } else {
                                this.manager.deleteRecords.get(addr).putInt("KEY_DELETE_REC_COUNTER", 0);
                            }
                        }

                        if (!this.manager.readPending.containsKey(addr) &&
                                this.manager.gattConnections.containsKey(addr)) {
                            // Status 6 finishes a delete job, handled like read status 8:
                            // disconnect when deviceInfos has no entry, otherwise drop the job and
                            // end this walk.
                            if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 6) {
                                if (!this.manager.deviceInfos.containsKey(addr)) {
                                    this.manager.disconnect(addr);
                                } else {
                                    this.manager.deleteRecords.remove(addr);
                                    break;
                                }
                            } else {
                                // Version 1 reads at status 1 and writes "*pack_N=6#" at status 3;
                                // other versions read at status 2 and write a command only for
                                // statuses 1, 3 and 5.
                                if (this.manager.deleteRecords.get(addr).getInt("KEY_SENSOR_VERSION") == 1) {
                                    if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 1) {
                                        this.manager.readCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b");
                                    } else if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 3) {
                                        this.manager.writeCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b", "*pack_N=6#");
                                    }
                                } else if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 2) {
                                    this.manager.readCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b");
                                } else {
                                    String command = "";
                                    if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 1) {
                                        command = "*gw_read#";
                                    } else if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 3) {
                                        // This is the same every-tenth-counter readPending entry
                                        // as in status 4 of the read section.
                                        if (this.manager.deleteRecords.get(addr).containsKey("KEY_DELETE_REC_COUNTER") &&
                                                this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_COUNTER") % 10 == 0) {
                                            this.manager.readPending.put(addr, false);
                                        }

                                        command = "*pack_N=6#";
                                    } else if (this.manager.deleteRecords.get(addr).getInt("KEY_DELETE_REC_STATUS") == 5) {
                                        command = "*fin#";
                                    }

                                    // As for reads, an empty command writes nothing while the
                                    // timeout counter keeps running.
                                    if (!command.equals("")) {
                                        this.manager.writeCharacteristic(addr, "197a1820-13ce-11e5-a56d-0002a5d5c51b", "197a5aa1-13ce-11e5-a56d-0002a5d5c51b", command);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A key set changed meanwhile (by disconnect or the GATT callback's thread) ends
                // only this pass.
                e.printStackTrace();
            }

            // The sleep sits outside the try, so a pass that threw still waits 10 ms before the
            // next one.
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                // An interrupt is only printed and does not end the loop, which checks
                // manager.running alone.
                e.printStackTrace();
            }
        }

    }
}
