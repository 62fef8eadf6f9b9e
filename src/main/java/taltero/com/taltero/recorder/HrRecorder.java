/*
 * Samples heart rate once a second from the receiver's device data while a recording is on, and
 * after a stop writes each device's samples into an .xls workbook in the cache directory. run() is
 * the worker loop, polling every 10 ms, while the start and stop methods only set the volatile
 * flags it reads. A recording goes through startRecording, then stopRecording, then one save pass
 * in run() that clears hrRecords and lowers pendingSave; a new recording is refused until that
 * pass ends. Separately, the adv recording keeps a per-device list of broadcast heart rates, and
 * when one stays unchanged too long it asks the Bluetooth service to recover it.
 */
package taltero.com.taltero.recorder;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import taltero.com.taltero.AppController;
import taltero.com.taltero.MainActivity;
import taltero.com.taltero.Utils.AppConfig;
import taltero.com.benegearhrm.R;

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

public class HrRecorder implements Runnable {

    private Context context;
    private volatile boolean running = true;
    /**
     * recording and pendingSave together give three states: idle (both false), recording, and
     * saving. run() samples only in the second state and saves only in the third.
     */
    private volatile boolean recording = false;
    private volatile boolean pendingSave = false;
    private volatile boolean advRecording = false;
    /**
     * Per mac, this holds three lists keyed by keyHrIndex, keyHr and keyWaveform. Each Bundle
     * holds a KEY_TIME in ms plus an HR, an RRI array or waveform samples. run() adds only to the
     * keyHrIndex list; the save reads all three, so the other two hold whatever is added through
     * getHrRecords().
     */
    private HashMap<String, HashMap<String, ArrayList<Bundle>>> hrRecords = new HashMap<>();
    /**
     * Per adv device id, this holds the broadcast HR read on each one-second tick. It is guarded
     * by its own monitor, which the loop and the adv start and stop methods take.
     */
    private HashMap<String, ArrayList<Integer>> advRecords = new HashMap<>();
    /**
     * These are the ms times when the last sample pass ended. A new pass runs once the clock is at
     * least 1000 ms past that time, so passes are about 1 s apart and can drift later.
     */
    private long lastHrSampleTime, lastAdvSampleTime;
    private long startTime, stopTime;
    private long advStartTime;
    public final String keyTime = "KEY_TIME", keyHr = "KEY_HR", keyWaveform = "KEY_WAVEFORM";
    private final String keyHrIndex = "KEY_HR_INDEX";

    /**
     * Each sheet name gets a running index, e.g. HR_INDEX_0, then HR_INDEX_1.
     */
    private String hrIndexSheetPrefix = "HR_INDEX_", hrSheetPrefix = "HR_", waveformSheetPrefix = "WAVEFORM_";
    private String startTimeLabel = "Start Time", stopTimeLabel = "Stop Time", timeLabel = "Time", hrLabel = "HR", rriLabel = "RRI", waveformLabel = "Waveform";

    /** Adv */
    private String keyAdvKeepHr = "KEY_ADV_KEEP_HR";
    /**
     * Counts consecutive ticks with an unchanged HR. It is kept inside the adv device's Bundle,
     * next to the baseline saved under keyAdvKeepHr.
     */
    private String keyAdvKeepHrCounter = "KEY_ADV_KEEP_HR_COUNTER";
    /**
     * Set in the device Bundle when the HR is judged lost and removed when the HR changes. It is
     * public so other code can look it up by this key.
     */
    public final String keyAdvLostHrTime = "KEY_ADV_LOST_HR_TIME";

    public HrRecorder(Context context) {
        this.context = context;
    }

    /**
     * Loops while running is true, sleeping 10 ms per pass. Each pass may do one adv tick and then
     * either one HR sample pass or, after stopRecording(), the save.
     */
    @Override
    public void run() {
        while (running) {
            if (advRecording) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if ( currentTime - lastAdvSampleTime >= 1000 ) {
                    // Ids whose adv device is gone, or has no KEY_ADV_HR on this tick, are
                    // skipped, so their list gets no entry for that second.
                    if ( advRecords.size() > 0) synchronized (advRecords) {
                        for ( String mac : advRecords.keySet()) {
                            if ( AppController.getInstance().getReceiver().getAdvDevices().containsKey(mac) &&
                                    AppController.getInstance().getReceiver().getAdvDevices().get(mac).containsKey("KEY_ADV_HR") ) {

                                /** Check lost hr.*/
                                /** Current(new) heart rate is not exist in storage. */
                                if ( !AppController.getInstance().getReceiver().getAdvDevices().get(mac).containsKey(keyAdvKeepHr) ) {
                                    // On a device's first tick, the current HR becomes the
                                    // baseline and no counter exists yet.
                                    AppController.getInstance().getReceiver().getAdvDevices().get(mac).putInt(keyAdvKeepHr, AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt("KEY_ADV_HR"));
                                }
                                /** Current(new) heart rate is exist in storage and previous heart rate is identical with current heart rate. */
                                else if ( AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt(keyAdvKeepHr) == AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt("KEY_ADV_HR")) {
                                    /** Unchanged heart rate counter is not exist in storage. */
                                    if ( !AppController.getInstance().getReceiver().getAdvDevices().get(mac).containsKey(keyAdvKeepHrCounter) ) {
                                        // Because the first repeat sets 1 without the increment
                                        // below, the k-th repeat in a row sees k-1 before its
                                        // increment. The loss branch therefore first runs on the
                                        // 16th repeat in a row.
                                        AppController.getInstance().getReceiver().getAdvDevices().get(mac).putInt(keyAdvKeepHrCounter, 1);
                                    }
                                    else {
                                        /** Current(new) heart rate is exist in storage and since heart rate does not change for a long time, we consider that heart rate may be lost. */
                                        if ( AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt(keyAdvKeepHrCounter) >= 15 ) {
                                            if ( !AppController.getInstance().getReceiver().getAdvDevices().get(mac).containsKey(keyAdvLostHrTime) ) {
                                                // The lost time is backdated to when the repeats
                                                // began: at currentTime 100000 it is stored as
                                                // 85000. It is stored once per loss, so later ticks
                                                // keep that start.
                                                AppController.getInstance().getReceiver().getAdvDevices().get(mac).putLong(keyAdvLostHrTime, currentTime - (15 * 1000));
                                                // Recovery is requested once at the moment of loss,
                                                // with the same backdated time that was stored.
                                                AppController.getInstance().getBluetoothService().requestHeartRateRecovery(mac, currentTime - (15 * 1000));
                                            }
                                            else {
                                                // This is whole seconds since the stored lost time.
                                                // requestHeartRateRecovery is sent again when this is a multiple of
                                                // 180, such as 180 or 360.
                                                long lostTime = (currentTime - AppController.getInstance().getReceiver().getAdvDevices().get(mac).getLong(keyAdvLostHrTime)) / 1000;
                                                if ( lostTime % (3 * 60) == 0 ) { // Mark Lost interval : every 3 min.
                                                    AppController.getInstance().getBluetoothService().requestHeartRateRecovery(mac, AppController.getInstance().getReceiver().getAdvDevices().get(mac).getLong(keyAdvLostHrTime));
                                                }
                                            }
                                        }
                                        // The counter keeps rising during a loss, so the >= 15
                                        // test stays true until the HR changes.
                                        AppController.getInstance().getReceiver().getAdvDevices().get(mac).putInt(keyAdvKeepHrCounter, AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt(keyAdvKeepHrCounter) + 1);
                                    }
                                }
                                /** Current(new) heart rate is exist in storage and previous heart rate is different from current heart rate. */
                                else {
                                    // A changed HR becomes the new baseline and ends a loss, so
                                    // the next loss gets its own time. The counter, if present,
                                    // goes back to 1, so another 14 unchanged ticks are needed to
                                    // reach 15.
                                    AppController.getInstance().getReceiver().getAdvDevices().get(mac).putInt(keyAdvKeepHr, AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt("KEY_ADV_HR"));
                                    AppController.getInstance().getReceiver().getAdvDevices().get(mac).remove(keyAdvLostHrTime);
                                    if ( AppController.getInstance().getReceiver().getAdvDevices().get(mac).containsKey(keyAdvKeepHrCounter)) {
                                        AppController.getInstance().getReceiver().getAdvDevices().get(mac).putInt(keyAdvKeepHrCounter, 1);
                                    }
                                }
                                // Every tick appends the current HR, whether it changed or not.
                                advRecords.get(mac).add(AppController.getInstance().getReceiver().getAdvDevices().get(mac).getInt("KEY_ADV_HR"));
                            }
                        }
                    }
                    lastAdvSampleTime = Calendar.getInstance().getTimeInMillis();
                }
            }
            // Sampling stops as soon as pendingSave is set, so no sample is added to a list that
            // the save below is reading.
            if (recording && !pendingSave) {
                long currentTime = Calendar.getInstance().getTimeInMillis();
                if (currentTime - lastHrSampleTime >= 1000) {
                    // Only macs that were present when startRecording() ran are sampled. A mac
                    // that is absent, or has no KEY_HR in this second, gets no entry.
                    for (String mac : hrRecords.keySet()) {
                        if (AppController.getInstance().getReceiver().getDeviceData().containsKey(mac) && AppController.getInstance().getReceiver().getDeviceData().get(mac).containsKey("KEY_HR")) {
                            Bundle data = new Bundle();
                            data.putLong(keyTime, currentTime);
                            data.putInt(keyHr, AppController.getInstance().getReceiver().getDeviceData().get(mac).getInt("KEY_HR"));
                            // Each sample stores the pass time and the HR, so a 60 s recording
                            // yields about 60 Bundles per device.
                            hrRecords.get(mac).get(keyHrIndex).add(data);
                        }
                    }
                    lastHrSampleTime = Calendar.getInstance().getTimeInMillis();
                }
            }
            else if ( !recording && pendingSave) {
                // Each recorded device gets its own workbook and its own popup, even when all its
                // lists are empty.
                for ( String mac : hrRecords.keySet()) {
                    // The name is the save time, SSID and mac with ':' turned into '-', e.g.
                    // "AA:BB" becomes "AA-BB". A mac no longer in getDeviceData() has no SSID there.
                    String cacheFilePath = AppConfig.cacheDir + AppConfig.fileTimeFormat.format(Calendar.getInstance().getTimeInMillis()) + "_" + (AppController.getInstance().getReceiver().getDeviceData().containsKey(mac) ? AppController.getInstance().getReceiver().getDeviceData().get(mac).getString("KEY_BLE_SSID") : "") + "(" + mac.replace(":", "-") + ") Rec Log";
                    try {
                        HSSFWorkbook workbook = new HSSFWorkbook();
                        Sheet sheet = null;
                        Row row;
                        int r = 0, sheetIndex = 0;
                        for ( int i = 0; i < hrRecords.get(mac).get(keyHrIndex).size(); i++) {
                            // Every 65532 entries start a new sheet, and writeHeader puts its
                            // first data row at 3. A full sheet then has 65535 rows, within the
                            // 65536-row limit of the .xls format. For example, entry 65532 lands
                            // on row 3 of HR_INDEX_1.
                            if (( i % 65532) == 0 ) {
                                sheet = workbook.createSheet(hrIndexSheetPrefix + String.valueOf(sheetIndex));
                                r = writeHeader(sheet, keyHrIndex);
                                sheetIndex++;
                            }
                            int columnNum = 0;
                            row = sheet.createRow(r++);
                            Cell TimeCell = row.createCell(columnNum++);
                            TimeCell.setCellValue(AppConfig.dateTimeFormat.format(hrRecords.get(mac).get(keyHrIndex).get(i).getLong(keyTime)));
                            Cell HrCell = row.createCell(columnNum++);
                            HrCell.setCellValue(hrRecords.get(mac).get(keyHrIndex).get(i).getInt(keyHr));
                        }

                        // sheetIndex restarts so the HR sheets count from HR_0; r is reset by
                        // writeHeader on each new sheet.
                        sheetIndex = 0;
                        for ( int i = 0; i < hrRecords.get(mac).get(keyHr).size(); i++ ) {
                            if (( i % 65532) == 0 ) {
                                sheet = workbook.createSheet(hrSheetPrefix + String.valueOf(sheetIndex));
                                r = writeHeader(sheet, keyHr);
                                sheetIndex++;
                            }
                            int columnNum = 0;
                            row = sheet.createRow(r++);
                            Cell TimeCell = row.createCell(columnNum++);
                            TimeCell.setCellValue(AppConfig.dateTimeFormat.format(hrRecords.get(mac).get(keyHr).get(i).getLong(keyTime)));
                            Cell HrCell = row.createCell(columnNum++);
                            HrCell.setCellValue(hrRecords.get(mac).get(keyHr).get(i).getInt(keyHr));
                            // Each RRI value gets its own column after HR, so a row with three
                            // intervals fills columns 2 to 4 under the single RRI label.
                            int[] rriData = hrRecords.get(mac).get(keyHr).get(i).getIntArray("KEY_RRI");
                            for ( int rri : rriData ) {
                                Cell RriCell = row.createCell(columnNum++);
                                RriCell.setCellValue(rri);
                            }
                        }

                        sheetIndex = 0;
                        int wr = 0;
                        // Waveform rows are one per sample, not one per entry, so sheets split on
                        // the running row count wr rather than on i.
                        for ( int i = 0; i < hrRecords.get(mac).get(keyWaveform).size(); i++ ) {
                            float[] samples = hrRecords.get(mac).get(keyWaveform).get(i).getFloatArray("KEY_WAVEFORM_DATA");
                            // The first entry opens WAVEFORM_0 and raises wr to 3 for the header
                            // rows.
                            if ( sheetIndex == 0 ) {
                                sheet = workbook.createSheet(waveformSheetPrefix + String.valueOf(sheetIndex));
                                r = writeHeader(sheet, keyWaveform);
                                wr += r;
                                sheetIndex++;
                            }
                            for ( int j = 0; j < samples.length; j++) {
                                // wr counts rows on the current sheet, header included. When it
                                // reaches 65532, after 65529 samples, WAVEFORM_1 is opened and wr
                                // restarts at 3.
                                if ( (wr % 65532) == 0){
                                    sheet = workbook.createSheet(waveformSheetPrefix + String.valueOf(sheetIndex));
                                    r = writeHeader(sheet, keyWaveform);
                                    wr = r;
                                    sheetIndex++;
                                }
                                wr++;
                                int columnNum = 0;
                                row = sheet.createRow(r++);
                                Cell TimeCell = row.createCell(columnNum++);
                                // Every sample of one entry repeats that entry's time.
                                TimeCell.setCellValue(AppConfig.dateTimeFormat.format(hrRecords.get(mac).get(keyWaveform).get(i).getLong(keyTime)));
                                Cell WaveformCell = row.createCell(columnNum++);
                                WaveformCell.setCellValue(samples[j]);
                            }
                        }

                        // createNewFile leaves an existing file in place; FileOutputStream then
                        // truncates it, and try-with-resources closes the stream even if write
                        // throws.
                        File f = new File(cacheFilePath + AppConfig.xlsExtension);
                        f.createNewFile();
                        try ( FileOutputStream out = new FileOutputStream(f) ) {
                            workbook.write(out);
                        }
                    } catch ( FileNotFoundException e ) {
                        e.printStackTrace();
                        new File(cacheFilePath + AppConfig.xlsExtension).delete();
                    } catch ( IOException e ) {
                        e.printStackTrace();
                        new File(cacheFilePath + AppConfig.xlsExtension).delete();
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        new File(cacheFilePath + AppConfig.xlsExtension).delete();
                    }
                    // Success is judged by the file existing after the try block; a failed write
                    // deleted it.
                    File f = new File(cacheFilePath + AppConfig.xlsExtension);
                    if ( f != null && f.exists()) {
                        MainActivity.getInstance().showPopup(context.getResources().getDrawable(R.mipmap.tick_icon), context.getString(R.string.SaveRecordSuccess) + "\n\n" + "File : " + f.getName());
                    }
                    else {
                        MainActivity.getInstance().showPopup(context.getResources().getDrawable(R.mipmap.fork_icon), context.getString(R.string.SaveRecordFailed));
                    }
                }
                // The map is cleared only after every device is handled, and the next
                // startRecording() rebuilds it from the devices present at that time.
                hrRecords.clear();
                // Lowering pendingSave last is what lets startRecording() accept a new recording.
                pendingSave = false;
            }
            // The sleep keeps the loop from spinning; an interrupt is only printed, and the loop
            // continues.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates three empty lists for each device in getDeviceData() at that moment, and raises
     * recording only after the map is filled.
     */
    public void startRecording() {
        // A second call while recording, or while the last recording is still being saved, only
        // shows the toast and leaves the current recording or save running.
        if ( recording || pendingSave ) {
            Toast.makeText(context, "Please wait a while and retry.", Toast.LENGTH_LONG).show();
        }
        if ( !recording && !pendingSave ) {
            for ( String mac : AppController.getInstance().getReceiver().getDeviceData().keySet()) {
                HashMap<String, ArrayList<Bundle>> recordMap = new HashMap<>();
                recordMap.put(keyHrIndex, new ArrayList<>());
                recordMap.put(keyHr, new ArrayList<>());
                recordMap.put(keyWaveform, new ArrayList<>());
                hrRecords.put(mac, recordMap);
            }
            recording = true;
            startTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Does nothing unless recording is on. It hands the data to run(), which saves on its next
     * pass, and stamps stopTime for the sheet headers.
     */
    public void stopRecording() {
        if ( recording ) {
            recording = false;
            if ( !pendingSave ) {
                pendingSave = true;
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
     * Starts a list for each adv device present now; devices that appear later are not recorded.
     */
    public void startAdvRecording() {
        if ( advRecording ) {
            Toast.makeText(context, "Please wait a while and retry.", Toast.LENGTH_LONG).show();
        }
        if ( !advRecording ) {
            synchronized (advRecords) {
                for ( String id : AppController.getInstance().getReceiver().getAdvDevices().keySet() ) {
                    advRecords.put(id, new ArrayList<>());
                }
            }
            advRecording = true;
            advStartTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    /**
     * Drops all collected adv HRs without saving them. The counters, baselines and lost times stay
     * in the adv device Bundles.
     */
    public void stopAdvRecording() {
        if ( advRecording ) {
            synchronized (advRecords) {
                advRecords.clear();
            }
            advRecording = false;
            // After a stop, getAdvStartTime() returns 0.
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
     * Returns the live map that run() reads and appends to under the map's own lock.
     */
    public HashMap<String, ArrayList<Integer>> getAdvRecords() {
        return advRecords;
    }

    /**
     * Returns the live map; the save pass reads its keyHr and keyWaveform lists from here.
     */
    public HashMap<String, HashMap<String, ArrayList<Bundle>>> getHrRecords() {
        return hrRecords;
    }

    /**
     * Writes the three-row block that every sheet starts with. Row 0 holds the start time as date,
     * time and the default time zone's short name, row 1 holds the stop time, and row 2 holds the
     * column labels for hrDataType. It returns 3, the first data row, which callers use as r. An
     * unknown type leaves only an empty Time cell in row 2.
     */
    public int writeHeader(Sheet targetSheet, String hrDataType) {
        int columnNum = 0;
        /** Write Information */
        Row row = targetSheet.createRow(0);
        Cell startTimeLabelCell = row.createCell(columnNum++);
        startTimeLabelCell.setCellValue(startTimeLabel);
        Cell startUtcDateCell = row.createCell(columnNum++);
        startUtcDateCell.setCellValue(AppConfig.utcDateFormat.format(startTime));
        Cell startUtcTimeCell = row.createCell(columnNum++);
        startUtcTimeCell.setCellValue(AppConfig.utcTimeFormat.format(startTime));
        Cell timeZoneCell = row.createCell(columnNum++);
        timeZoneCell.setCellValue(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        row = targetSheet.createRow(1);
        columnNum = 0;
        Cell stopTimeLabelCell = row.createCell(columnNum++);
        stopTimeLabelCell.setCellValue(stopTimeLabel);
        Cell stopUtcDateCell = row.createCell(columnNum++);
        stopUtcDateCell.setCellValue(AppConfig.utcDateFormat.format(stopTime));
        Cell stopUtcTimeCell = row.createCell(columnNum++);
        stopUtcTimeCell.setCellValue(AppConfig.utcTimeFormat.format(stopTime));

        /** Write Header */
        columnNum = 0;
        row = targetSheet.createRow(2);
        Cell TimeCell = row.createCell(columnNum++);
        // keyHr, keyWaveform and keyHrIndex are final Strings set from literals, which makes them
        // constants that can serve as case labels.
        switch (hrDataType) {
            case keyHr : {
                TimeCell.setCellValue(timeLabel);
                Cell HrCell = row.createCell(columnNum++);
                HrCell.setCellValue(hrLabel);
                Cell RriCell = row.createCell(columnNum++);
                RriCell.setCellValue(rriLabel);
                break;
            }
            case keyWaveform : {
                TimeCell.setCellValue(timeLabel);
                Cell WaveformCell = row.createCell(columnNum++);
                WaveformCell.setCellValue(waveformLabel);
                break;
            }
            case keyHrIndex : {
                TimeCell.setCellValue(timeLabel);
                Cell HrCell = row.createCell(columnNum++);
                HrCell.setCellValue(hrLabel);
                break;
            }
        }
        return 3;
    }
}
