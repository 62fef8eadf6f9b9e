/*
 * Samples heart rates into memory about once a second on a background thread and, when a recording
 * stops, writes each device's samples to an XLS workbook in the cache directory. run() loops every
 * 10 ms and reacts to volatile flags that startRecording/stopRecording and
 * startAdvRecording/stopAdvRecording set from other threads. Connected-device samples go into
 * hrRecords, are written through Apache POI and are cleared after the save. Advertised-device
 * samples go into advHrRecords under a lock on that map, and a run of unchanged values there leads
 * to heart-rate recovery requests to the Bluetooth service.
 */
package taltero.com.benegearhrm.export;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import taltero.com.benegearhrm.AppController;
import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.Utils.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class HeartRateRecorder implements Runnable {

    private volatile boolean running = true;

    /**
     * Together with saving, this forms a cycle: idle (both false), then recording, then saving,
     * then idle. stopRecording moves recording to saving, and run() returns to idle once every
     * file is written.
     */
    private volatile boolean recording = false;
    private volatile boolean saving = false;
    public final String keyTime = "KEY_TIME";
    public final String keyHr = "KEY_HR";
    private final String keyHrIndex = "KEY_HR_INDEX";
    public final String keyWaveform = "KEY_WAVEFORM";

    /**
     * All times are epoch milliseconds. The two last-record times limit sampling to one pass per
     * second, startTime and stopTime go into every sheet header, and advStartTime is 0 while no
     * advertisement recording runs.
     */
    private long startTime, stopTime, lastHrRecordTime, lastAdvRecordTime, advStartTime;

    private Context context;
    private String timeLabel = "Time", hrLabel = "HR", rriLabel = "RRI", waveformLabel = "Waveform";

    public HeartRateRecorder(Context context) {
        this.context = context;

    }

    @Override
    public void run() {

        while (running) {
            if (advRecording) {

                long time = Calendar.getInstance().getTimeInMillis();
                // lastAdvRecordTime is taken after the pass ends, so the gap between passes is at
                // least one second plus the time the pass takes.
                if (time - lastAdvRecordTime >= 1000) {
                    // The lock is the same one start/stopAdvRecording take, so the lists cannot be
                    // cleared or replaced while this pass walks them.
                    if (advHrRecords.size() > 0) synchronized (advHrRecords) {
                        for (String address : advHrRecords.keySet()) {
                            // Only addresses that were present when advertisement recording
                            // started are sampled, and only on passes where their advertised data
                            // holds KEY_ADV_HR.
                            if (AppController.getInstance().getReceiver().getAdvDeviceDataMap().containsKey(address) && AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).containsKey("KEY_ADV_HR")) {
                                if (!AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).containsKey(keyAdvKeepHr)) {
                                    // The first sample becomes the reference value, and later
                                    // passes compare against it.
                                    AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).putInt(keyAdvKeepHr, AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt("KEY_ADV_HR"));
                                } else {
                                    if (AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt(keyAdvKeepHr) == AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt("KEY_ADV_HR")) {
                                        if (!AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).containsKey(keyAdvKeepHrCounter)) {
                                            // From a fresh reference, the first repeat creates the
                                            // counter at 1; each later repeat checks it and then
                                            // adds one, so the threshold check first passes on the
                                            // sixteenth repeat.
                                            AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).putInt(keyAdvKeepHrCounter, 1);
                                        } else {
                                            // the same HR value for 15 readings counts as a lost HR signal
                                            if (AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt(keyAdvKeepHrCounter) >= 15) {
                                                if (!AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).containsKey(keyAdvLostHrTime)) {
                                                    // The loss is dated 15 s back, to when the value
                                                    // stopped changing; at time 100000 the stored loss
                                                    // time is 85000.
                                                    AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).putLong(keyAdvLostHrTime, time - 15 * 1000);
                                                    AppController.getInstance().getBluetoothService().requestHeartRateRecovery(address, time - 15 * 1000);
                                                } else {
                                                    // Whole seconds since the loss, modulo 180, must be
                                                    // 0, so the request repeats only on passes that fall
                                                    // on a 180 s mark. With a loss time of 85000, a pass
                                                    // at 265000 gives 180 s and sends it.
                                                    if (((time - AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getLong(keyAdvLostHrTime)) / 1000) % 180 == 0) {
                                                        AppController.getInstance().getBluetoothService().requestHeartRateRecovery(address, AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getLong(keyAdvLostHrTime));
                                                    }
                                                }
                                            }
                                            // The counter keeps rising on every repeat after the
                                            // threshold, so the check stays true until the value
                                            // changes.
                                            AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).putInt(keyAdvKeepHrCounter, AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt(keyAdvKeepHrCounter) + 1);
                                        }
                                    } else {
                                        // A changed HR becomes the new reference and ends a loss,
                                        // so the next loss gets its own time. The counter
                                        // restarts at 1 only if it already existed.
                                        AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).putInt(keyAdvKeepHr, AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt("KEY_ADV_HR"));
                                        AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).remove(keyAdvLostHrTime);
                                        if (AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).containsKey(keyAdvKeepHrCounter)) {
                                            AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).putInt(keyAdvKeepHrCounter, 1);
                                        }
                                    }
                                }

                                // Every sampled value is appended, whether or not a loss is
                                // active.
                                advHrRecords.get(address).add(AppController.getInstance().getReceiver().getAdvDeviceDataMap().get(address).getInt("KEY_ADV_HR"));
                            }
                        }
                    }

                    lastAdvRecordTime = Calendar.getInstance().getTimeInMillis();
                }
            }

            if (recording && !saving) {
                long time = Calendar.getInstance().getTimeInMillis();
                if (time - lastHrRecordTime >= 1000) {

                    // Only devices present when startRecording ran have lists. This pass fills
                    // only the KEY_HR_INDEX list; the KEY_HR and KEY_WAVEFORM lists are saved as
                    // found in the map that getHrRecordMap returns.
                    for (String address: hrRecords.keySet()) {
                        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(address) && AppController.getInstance().getReceiver().getDeviceData().get(address).containsKey("KEY_HR")) {
                            Bundle data = new Bundle();

                            // All devices sampled in one pass share the same timestamp.
                            data.putLong(keyTime, time);
                            data.putInt(keyHr, AppController.getInstance().getReceiver().getDeviceData().get(address).getInt("KEY_HR"));

                            hrRecords.get(address).get(keyHrIndex).add(data);
                        }
                    }

                    lastHrRecordTime = Calendar.getInstance().getTimeInMillis();
                }


            } else if (!recording && saving) {

                for (String address : hrRecords.keySet()) {
                    // Colons in the address become dashes in the file name. For example, AA:BB
                    // gives "(AA-BB) Rec Log". A device removed since the start has no SSID there.
                    String fileName = AppConstants.CACHE_DIR + AppConstants.FILE_TIMESTAMP_FORMAT.format(Calendar.getInstance().getTimeInMillis()) + "_" + (AppController.getInstance().getReceiver().getDeviceData().containsKey(address) ? AppController.getInstance().getReceiver().getDeviceData().get(address).getString("KEY_BLE_SSID") : "") + "(" + address.replace(":", "-") + ") Rec Log";

                    try {
                        HSSFWorkbook hrXLS = new HSSFWorkbook();

                        int rowNums = 0;
                        int sheetNums = 0;
                        Sheet sheetHrIndex = null;
                        Row row;
                        Cell cell;


                        /***
                         *
                         *
                         * *****************************************************************************************************************************
                         * KEY_HR_INDEX
                         */

                        for (int i = 0; i < hrRecords.get(address).get(keyHrIndex).size(); i++) {

                            // Each sheet holds at most 65532 records plus 3 header rows, within
                            // the 65536-row limit of the XLS format. For example, 70000 records
                            // give HR_INDEX_0 with 65532 rows of data and HR_INDEX_1 with 4468.
                            if (i % 65532 == 0) {
                                sheetHrIndex = hrXLS.createSheet(hrIndexPrefix + String.valueOf(sheetNums));
                                // writeHeader returns 3, so data starts on the fourth row of each
                                // sheet.
                                rowNums = writeHeader(sheetHrIndex, keyHrIndex);
                                sheetNums++;
                            }

                            row = sheetHrIndex.createRow(rowNums++);
                            cell = row.createCell(0);
                            cell.setCellValue(AppConstants.DATE_TIME_FORMAT.format(hrRecords.get(address).get(keyHrIndex).get(i).getLong(keyTime)));
                            cell = row.createCell(1);
                            cell.setCellValue(hrRecords.get(address).get(keyHrIndex).get(i).getInt(keyHr));
                        }



                        /***
                         *
                         *
                         * *****************************************************************************************************************************
                         * KEY_HR
                         */

                        rowNums = 0;
                        sheetNums = 0;
                        Sheet sheetHr = null;

                        for (int i = 0; i < hrRecords.get(address).get(keyHr).size(); i++) {

                            // Same per-sheet split as the index sheets, into sheets named HR_0,
                            // HR_1, and so on.
                            if (i % 65532 == 0) {
                                sheetHr = hrXLS.createSheet(hrPrefix + String.valueOf(sheetNums));
                                rowNums = writeHeader(sheetHr, keyHr);
                                sheetNums++;
                            }

                            row = sheetHr.createRow(rowNums++);
                            cell = row.createCell(0);
                            cell.setCellValue(AppConstants.DATE_TIME_FORMAT.format(hrRecords.get(address).get(keyHr).get(i).getLong(keyTime)));

                            cell = row.createCell(1);
                            cell.setCellValue(hrRecords.get(address).get(keyHr).get(i).getInt(keyHr));


                            // RR intervals fill columns from C onward, one per value; [800, 810]
                            // lands in C and D.
                            int[] rri = hrRecords.get(address).get(keyHr).get(i).getIntArray("KEY_RRI");
                            int s = 2;
                            for (int j : rri) {
                                cell = row.createCell(s);
                                cell.setCellValue(j);
                                s++;
                            }
                        }




                        /***
                         *
                         *
                         * *****************************************************************************************************************************
                         * KEY_WAVEFORM
                         */

                        Sheet sheetWaveform = null;
                        rowNums = 0;
                        sheetNums = 0;
                        int totalRows = 0;

                        // Each float of a waveform bundle gets its own row, and all rows from one
                        // bundle carry that bundle's time.
                        for (int i = 0; i < hrRecords.get(address).get(keyWaveform).size(); i++) {
                            Bundle data = hrRecords.get(address).get(keyWaveform).get(i);
                            float[] waveformData = data.getFloatArray("KEY_WAVEFORM_DATA");

                            // The first sheet is created only when the first bundle arrives, so an
                            // empty waveform list adds no waveform sheet.
                            if (sheetNums == 0) {
                                sheetWaveform = hrXLS.createSheet(waveformPrefix + String.valueOf(sheetNums));
                                rowNums = writeHeader(sheetWaveform, keyWaveform);
                                totalRows += rowNums;
                                sheetNums++;
                            }

                            for (float value : waveformData) {
                                // totalRows counts the rows on the current sheet, header included,
                                // and starts at 3. A new sheet therefore begins once 65529 values
                                // have been written, and each sheet ends with 65532 rows.
                                if (totalRows % 65532 == 0) {
                                    sheetWaveform = hrXLS.createSheet(waveformPrefix + String.valueOf(sheetNums));
                                    rowNums = writeHeader(sheetWaveform, keyWaveform);
                                    totalRows = rowNums;
                                    sheetNums++;
                                }

                                totalRows++;

                                Row waveformRow = sheetWaveform.createRow(rowNums++);
                                Cell waveformCell = waveformRow.createCell(0);
                                waveformCell.setCellValue(AppConstants.DATE_TIME_FORMAT.format(hrRecords.get(address).get(keyWaveform).get(i).getLong(keyTime)));

                                waveformCell = waveformRow.createCell(1);
                                waveformCell.setCellValue(value);
                            }
                        }


                        /**
                         *
                         *
                         * ***************************************************************************************************************************
                         * Save XLS FIle
                         */

                        File XLSFile = new File(fileName + AppConstants.XLS_EXT);
                        // The stream below writes the workbook over this empty file.
                        XLSFile.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(XLSFile)) {
                            hrXLS.write(fos);
                        }

                    } catch (FileNotFoundException e) {
                        // On any failure the partial file is deleted, so the existence check below
                        // reports the failure.
                        e.printStackTrace();
                        new File(fileName + AppConstants.XLS_EXT).delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                        new File(fileName + AppConstants.XLS_EXT).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                        new File(fileName + AppConstants.XLS_EXT).delete();
                    }



                    // Success is judged only by whether the file exists after the write.
                    File XLSFile = new File(fileName + AppConstants.XLS_EXT);
                    if (XLSFile != null && XLSFile.exists()) {
                        MainActivity.getInstance().showRecordResult(context.getResources().getDrawable(R.mipmap.tick_icon), context.getString(R.string.SaveRecordSuccess) + "\n\nFile : " + XLSFile.getName());
                    } else {
                        MainActivity.getInstance().showRecordResult(context.getResources().getDrawable(R.mipmap.fork_icon), context.getString(R.string.SaveRecordFailed));
                    }
                }


                // The records are cleared before saving is reset. In the other order,
                // startRecording could fill new lists that this clear would then wipe.
                hrRecords.clear();
                saving = false;
            }


            try {
                // The 10 ms poll sets how fast flag changes take effect. The one-second checks
                // above keep the sample rate at about 1 Hz.
                Thread.sleep( 10 );
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keyed by device address, then by keyHrIndex, keyHr or keyWaveform, each holding a list of
     * sample bundles.
     */
    private HashMap<String, HashMap<String, ArrayList<Bundle>>> hrRecords = new HashMap<>();


    /**
     * Lists are created only for devices in the data map at this moment. A call while already
     * recording, or while the last recording is still being saved, only shows the toast.
     */
    public void startRecording() {
        if (recording || saving)
            Toast.makeText(context, "Please wait a while and retry.", Toast.LENGTH_LONG).show();

        if (!recording && !saving) {


            for (String address: AppController.getInstance().getReceiver().getDeviceData().keySet()) {
                HashMap<String, ArrayList<Bundle>> records = new HashMap<>();
                records.put(keyHrIndex, new ArrayList<Bundle>());
                records.put(keyHr, new ArrayList<Bundle>());
                records.put(keyWaveform, new ArrayList<Bundle>());

                hrRecords.put(address, records);
            }

            // The flag is set only after every list exists, because the volatile write makes the
            // filled map visible to a run() pass that reads recording as true.
            recording = true;
            startTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Has an effect only while recording. stopTime is taken here once and appears in every header
     * row of the saved sheets.
     */
    public void stopRecording() {
        if (recording) {
            recording = false;
            if (!saving) {
                saving = true;
                stopTime = Calendar.getInstance().getTimeInMillis();
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public long getStartTime() {
        return startTime;
    }


    /**
     *
     *
     *
     * **********************************************************************************************************************************
     * Advertisement
     */


    private volatile boolean advRecording = false;
    private HashMap<String, ArrayList<Integer>> advHrRecords = new HashMap<>();
    private String keyAdvKeepHr = "KEY_ADV_KEEP_HR";
    private String keyAdvKeepHrCounter = "KEY_ADV_KEEP_HR_COUNTER";
    public final String keyAdvLostHrTime = "KEY_ADV_LOST_HR_TIME";

    public void startAdvRecording() {
        if (advRecording)
            Toast.makeText(context, "Please wait a while and retry.", Toast.LENGTH_LONG).show();

        if (!advRecording) {
            // One empty list per advertised device present now. The keep-HR, counter and loss-time
            // entries in the device bundles are left as they are.
            synchronized (advHrRecords) {
                for (String address: AppController.getInstance().getReceiver().getAdvDeviceDataMap().keySet()) {
                    advHrRecords.put(address, new ArrayList<Integer>());
                }
            }

            advRecording = true;
            advStartTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    public void stopAdvRecording() {
        if (advRecording) {
            // Waits for any run() pass that holds the lock to finish, then drops all lists.
            synchronized (advHrRecords) {
                advHrRecords.clear();
            }
            advRecording = false;
            advStartTime = 0;
        }
    }

    public boolean isAdvRecording() {
        return advRecording;
    }

    public long getAdvStartTime() {
        return advStartTime;
    }

    /**
     * Returns the live map that run() appends to under its own lock; a caller iterating it should
     * hold the same lock.
     */
    public HashMap<String, ArrayList<Integer>> getAdvHrMap() {
        return advHrRecords;
    }


    public HashMap<String, HashMap<String, ArrayList<Bundle>>> getHrRecordMap() {
        return hrRecords;
    }

    private String hrIndexPrefix = "HR_INDEX_";
    private String hrPrefix = "HR_";
    private String waveformPrefix = "WAVEFORM_";

    private String startTimeLabel = "Start Time";
    private String stopTimeLabel = "Stop Time";



    /**
     * Writes three rows: start time, stop time, then column titles for the given key. It returns
     * 3, the index of the first free row. An unknown key leaves the third row with a single empty
     * cell.
     */
    public int writeHeader(Sheet sheet, String colName) {
        int rowNums = 0;
        Row row = sheet.createRow(rowNums++);
        Cell cell = row.createCell(0);

        cell.setCellValue(startTimeLabel);
        cell = row.createCell(1);
        cell.setCellValue(AppConstants.GMT_DATE_FORMAT.format(startTime));
        cell = row.createCell(2);
        cell.setCellValue(AppConstants.GMT_TIME_FORMAT.format(startTime));
        cell = row.createCell(3);
        // Column D of the start row names the device's default time zone in its short form.
        cell.setCellValue(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));


        row = sheet.createRow(rowNums++);
        cell = row.createCell(0);
        cell.setCellValue(stopTimeLabel);
        cell = row.createCell(1);
        cell.setCellValue(AppConstants.GMT_DATE_FORMAT.format(stopTime));
        cell = row.createCell(2);
        cell.setCellValue(AppConstants.GMT_TIME_FORMAT.format(stopTime));


        row = sheet.createRow(rowNums++);
        cell = row.createCell(0);
        // The keys work as case labels only because they are final fields set from string
        // literals, which makes them compile-time constants.
        switch (colName) {
            case keyHr:

                cell.setCellValue(timeLabel);
                cell = row.createCell(1);
                cell.setCellValue(hrLabel);
                cell = row.createCell(2);
                cell.setCellValue(rriLabel);
                break;


            case keyWaveform:

                cell.setCellValue(timeLabel);
                cell = row.createCell(1);
                cell.setCellValue(waveformLabel);
                break;


            case keyHrIndex:

                cell.setCellValue(timeLabel);
                cell = row.createCell(1);
                cell.setCellValue(hrLabel);
                break;

            default:
                break;
        }

        return rowNums;
    }
}
