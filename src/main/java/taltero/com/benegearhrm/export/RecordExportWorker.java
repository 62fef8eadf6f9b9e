/*
 * Turns queued recording exports into Excel (XLS) files, one per queued request, on the thread
 * that runs this worker. enqueue adds a Bundle to a shared thread-safe queue, and run keeps
 * polling that queue. For each Bundle, run parses its JSON array of records and adds one sheet per
 * recognised record type. writeHeader fills each sheet's top rows and returns the row where data
 * begins. run then names the file from the device SSID and MAC, writes the workbook, and reports
 * success or failure through MainActivity.getInstance().showRecordResult.
 */
package taltero.com.benegearhrm.export;

import android.content.Context;
import android.os.Bundle;

import taltero.com.benegearhrm.MainActivity;
import taltero.com.benegearhrm.R;
import taltero.com.benegearhrm.Utils.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordExportWorker implements Runnable {

    /**
     * Shared between the thread calling enqueue and the thread running run. LinkedBlockingDeque is
     * thread-safe, so add and poll need no extra locking. Each Bundle is read for KEY_BLE_SSID,
     * KEY_BLE_MACADDRESS and KEY_REC_DATA, the last holding a JSON array as text.
     */
    private Queue<Bundle> queue = new LinkedBlockingDeque<Bundle>();
    /**
     * Loop condition for run: while it stays true, run keeps checking the queue.
     */
    private boolean running = true;

    /**
     * Used only to load the result icon and message strings after each export.
     */
    private Context context;

    public RecordExportWorker(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Each pass checks the size before polling. Only run removes items, so poll never returns
        // null here.
        while (running) {

            if (queue.size() > 0) {
                final Bundle data = queue.poll();

                // These two values are used only to build the output file name.
                String SSID = data.getString("KEY_BLE_SSID");
                String MAC = data.getString("KEY_BLE_MACADDRESS");

                // Stays null unless a non-empty record array reaches the naming step. A null or
                // missing file at the end selects the failure message.
                File file = null;
                try {

                    // Malformed text throws JSONException, which is caught below and leads to the
                    // failure message because file is still null.
                    JSONArray records = new JSONArray(data.getString("KEY_REC_DATA"));

                    // An empty array writes nothing, and the user gets the failure message.
                    if (records.length() > 0) {
                        HSSFWorkbook workbook = new HSSFWorkbook();

                        // One counter per type keeps sheet names unique within the workbook, for
                        // example "HR_0" then "HR_1" for a second HR record. POI rejects a
                        // duplicate sheet name.
                        int idx_hr = 0;
                        int idx_hrv = 0;
                        int idx_nw = 0;
                        int idx_anw = 0;
                        int idx_ed = 0;
                        int idx_step = 0;
                        int idx_eeg = 0;
                        int idx_temp = 0;


                        for (int i = 0; i < records.length(); i++) {
                            JSONObject record = records.getJSONObject(i);

                            // A record with no type key, or with a type not listed below, gets no
                            // sheet and is skipped without notice.
                            if (record.has("KEY_REC_DATA_TYPE")) {
                                switch (record.getString("KEY_REC_DATA_TYPE")) {

                                    case "HR": {
                                        HSSFSheet sheet = workbook.createSheet("HR_" + idx_hr++);
                                        // Data rows start at the index writeHeader returns, so
                                        // they land directly under the column titles.
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray HRData = record.getJSONArray("KEY_REC_DATA");

                                        long startTime = record.getLong("KEY_REC_START_TIME");
                                        // The interval is treated as seconds: it is multiplied by
                                        // 1000 and added to the millisecond start time for each
                                        // row.
                                        int interval = record.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int j = 0; j < HRData.length(); j++) {
                                            Row row = sheet.createRow(writingIdx++);
                                            // Worked example: with a start time of 1,000,000 ms
                                            // and an interval of 60, row j=2 is stamped 1,000,000
                                            // + 2*60*1000 = 1,120,000 ms, both as date and as
                                            // time.
                                            row.createCell(0).setCellValue(AppConstants.DATE_FORMAT.format(startTime + j * interval * 1000));   // Date
                                            row.createCell(1).setCellValue(AppConstants.TIME_FORMAT.format(startTime + j * interval * 1000));   // Time
                                            row.createCell(2).setCellValue(HRData.getInt(j)); // HR
                                        }
                                        break;
                                    }

                                    case "HRV": {
                                        HSSFSheet sheet = workbook.createSheet("HRV_" + idx_hrv++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray HRVData = record.getJSONArray("KEY_REC_DATA");

                                        long startTime = record.getLong("KEY_REC_START_TIME");
                                        int interval = record.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int j = 0; j < HRVData.length(); j++) {

                                            // Each element is an object of HRV statistics, and
                                            // each becomes one row of 15 columns matching the HRV
                                            // titles from writeHeader.
                                            JSONObject hrv = HRVData.getJSONObject(j);
                                            Row row = sheet.createRow(writingIdx++);


                                            // SDNN, LF and HF are read once into locals because
                                            // the derived TP, ratio and normalised columns reuse
                                            // them.
                                            double sdnn = hrv.getDouble("KEY_HRV_DATA_SDNN");
                                            double lfp = hrv.getDouble("KEY_HRV_DATA_LF");
                                            double hfp = hrv.getDouble("KEY_HRV_DATA_HF");

                                            row.createCell(0).setCellValue(AppConstants.DATE_FORMAT.format(startTime + j * interval * 1000)); // Date
                                            row.createCell(1).setCellValue(AppConstants.TIME_FORMAT.format(startTime + j * interval * 1000)); // Time
                                            row.createCell(2).setCellValue(hrv.getInt("KEY_HRV_DATA_MEAN_RRI")); // Mean RRI
                                            row.createCell(3).setCellValue(hrv.getInt("KEY_HRV_DATA_MAX_RRI")); // Max RRI
                                            row.createCell(4).setCellValue(hrv.getInt("KEY_HRV_DATA_MIN_RRI")); // Min RRI
                                            row.createCell(5).setCellValue(sdnn); // SDNN
                                            row.createCell(6).setCellValue(hrv.getDouble("KEY_HRV_DATA_RMSSD")); // RMSSD
                                            row.createCell(7).setCellValue(hrv.getInt("KEY_HRV_DATA_NN50")); // NN50
                                            row.createCell(8).setCellValue(hrv.getInt("KEY_HRV_DATA_PNN50")); // PNN50
                                            // TP is SDNN squared, rounded to two decimals. For
                                            // example, SDNN 45.3 gives 2052.09, since
                                            // rint(205209.0)/100 = 2052.09.
                                            row.createCell(9).setCellValue(Math.rint(Math.pow(sdnn, 2) * 100) / 100); // TP
                                            row.createCell(10).setCellValue(lfp); // LFP
                                            row.createCell(11).setCellValue(hfp); // HFP

                                            Cell lf_hf = row.createCell(12);
                                            // When both powers are zero, 0/0 would give NaN, so a
                                            // plain 0 is written instead.
                                            if (lfp == 0 && hfp == 0) {
                                                lf_hf.setCellValue(0);
                                            } else {
                                                // Example: LF 300 and HF 200 give rint(150.0)/100 =
                                                // 1.5. Math.rint rounds halves to the even
                                                // neighbour.
                                                lf_hf.setCellValue(Math.rint(lfp / hfp * 100) / 100);
                                            }

                                            Cell nlf = row.createCell(13);
                                            if (lfp == 0 && hfp == 0) {
                                                nlf.setCellValue(0);
                                            } else {
                                                // The normalised LF share is a percentage with two
                                                // decimals. With LF 300 and HF 200: 300/500*100*100
                                                // = 6000, and rint/100 gives 60.0.
                                                nlf.setCellValue(Math.rint((lfp / (lfp + hfp) * 100 * 100)) / 100);
                                            }

                                            Cell nhf = row.createCell(14);
                                            if (lfp == 0 && hfp == 0) {
                                                nhf.setCellValue(0);
                                            } else {
                                                // The normalised HF share is computed the same way.
                                                // In the example above it gives 40.0, so the two
                                                // shares add to 100 apart from rounding.
                                                nhf.setCellValue(Math.rint((hfp / (lfp + hfp) * 100 * 100)) / 100);
                                            }
                                        }
                                        break;
                                    }

                                    case "NW": {
                                        HSSFSheet sheet = workbook.createSheet("NW_" + idx_nw++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray NWData = record.getJSONArray("KEY_REC_DATA");

                                        // Waveform samples get one value per row, with no date or
                                        // time columns.
                                        for (int j = 0; j < NWData.length(); j++) {
                                            Row row = sheet.createRow(writingIdx++);

                                            row.createCell(0).setCellValue(NWData.getDouble(j)); // Waveform
                                        }
                                        break;
                                    }

                                    case "ANW": {
                                        HSSFSheet sheet = workbook.createSheet("ANW_" + idx_anw++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray ANWData = record.getJSONArray("KEY_REC_DATA");

                                        // Filled the same way as NW: one waveform sample per row
                                        // in column 0, under the single "Waveform" title.
                                        for (int j = 0; j < ANWData.length(); j++) {
                                            Row row = sheet.createRow(writingIdx++);

                                            row.createCell(0).setCellValue(ANWData.getDouble(j)); // Waveform
                                        }
                                        break;
                                    }

                                    case "ED": {
                                        HSSFSheet sheet = workbook.createSheet("ED_" + idx_ed++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray EDData = record.getJSONArray("KEY_REC_DATA");

                                        // Bin labels start at 96 and go up by one on every row,
                                        // including rows whose label is text.
                                        int range = 96;
                                        for (int j = 0; j < EDData.length(); j++) {
                                            Row row = sheet.createRow(writingIdx++);

                                            Cell ed =row.createCell(0);
                                            // Example with 5 entries: the labels are "<96", 97,
                                            // 98, ">99" and 100. The first and second-to-last
                                            // labels are text cells, and the rest are numbers.
                                            // With 2 entries, j=0 matches both tests, and the
                                            // first branch wins.
                                            if(j == 0){
                                                ed.setCellValue("<"+String.valueOf(range++));
                                            }else if(j == EDData.length() - 2){
                                                ed.setCellValue(">"+String.valueOf(range++));
                                            }else{
                                                ed.setCellValue(range++);
                                            }

                                            // The count for each bin goes in column 1, beside its
                                            // label.
                                            row.createCell(1).setCellValue(EDData.getInt(j));   // Times
                                        }

                                        break;
                                    }

                                    case "STEP": {
                                        HSSFSheet sheet = workbook.createSheet("STEP_" + idx_step++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray StepsData = record.getJSONArray("KEY_REC_DATA");

                                        long startTime = record.getLong("KEY_REC_START_TIME");
                                        int interval = record.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int j = 0; j < StepsData.length(); j++) {
                                            Row row = sheet.createRow(writingIdx++);

                                            // Uses the same timestamp rule as HR: start time plus
                                            // j times the interval in seconds, converted to
                                            // milliseconds.
                                            row.createCell(0).setCellValue(AppConstants.DATE_FORMAT.format(startTime + j * interval * 1000)); // Date
                                            row.createCell(1).setCellValue(AppConstants.TIME_FORMAT.format(startTime + j * interval * 1000)); // Time
                                            row.createCell(2).setCellValue(StepsData.getInt(j)); // Steps
                                        }
                                        break;
                                    }

                                    case "EEG": {
                                        HSSFSheet sheet = workbook.createSheet("EEG_" + idx_eeg++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray EEGData = record.getJSONArray("KEY_REC_DATA");

                                        long startTime = record.getLong("KEY_REC_START_TIME");
                                        int interval = record.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int j = 0; j < EEGData.length(); j++) {

                                            // Each element is an object of band powers, spread
                                            // over columns 2 to 10 after the date and time.
                                            JSONObject eeg = EEGData.getJSONObject(j);
                                            Row row = sheet.createRow(writingIdx++);

                                            row.createCell(0).setCellValue(AppConstants.DATE_FORMAT.format(startTime + j * interval * 1000)); // Date
                                            row.createCell(1).setCellValue(AppConstants.TIME_FORMAT.format(startTime + j * interval * 1000)); // Time
                                            row.createCell(2).setCellValue(eeg.getInt("KEY_EEG_DATA_DELTA_POWER")); // Delta
                                            row.createCell(3).setCellValue(eeg.getInt("KEY_EEG_DATA_THETA_POWER")); // Theta
                                            row.createCell(4).setCellValue(eeg.getInt("KEY_EEG_DATA_ALPHA_LOW_POWER")); // Alpha low
                                            row.createCell(5).setCellValue(eeg.getInt("KEY_EEG_DATA_ALPHA_MID_POWER")); // Alpha mid
                                            row.createCell(6).setCellValue(eeg.getInt("KEY_EEG_DATA_ALPHA_HIGH_POWER")); // Alpha high
                                            row.createCell(7).setCellValue(eeg.getInt("KEY_EEG_DATA_BETA_LOW_POWER")); // Beta low
                                            row.createCell(8).setCellValue(eeg.getInt("KEY_EEG_DATA_BETA_MID_POWER")); // Beta mid
                                            row.createCell(9).setCellValue(eeg.getInt("KEY_EEG_DATA_BETA_HIGH_POWER")); // Beta high
                                            row.createCell(10).setCellValue(eeg.getInt("KEY_EEG_DATA_GAMMA_POWER")); // gamma
                                        }
                                        break;
                                    }


                                    case "TEMP": {
                                        HSSFSheet sheet = workbook.createSheet("TEMP_" + idx_temp++);
                                        int writingIdx = writeHeader(sheet, record, record.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray TempData = record.getJSONArray("KEY_REC_DATA");

                                        long startTime = record.getLong("KEY_REC_START_TIME");
                                        int interval = record.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int j = 0; j < TempData.length(); j++) {
                                            Row row = sheet.createRow(writingIdx++);

                                            // Uses the same timestamp rule as HR. The temperature
                                            // is read with getInt into column 2.
                                            row.createCell(0).setCellValue(AppConstants.DATE_FORMAT.format(startTime + j * interval * 1000)); // Date
                                            row.createCell(1).setCellValue(AppConstants.TIME_FORMAT.format(startTime + j * interval * 1000)); // Time
                                            row.createCell(2).setCellValue(TempData.getInt(j)); // Temp
                                        }
                                        break;
                                    }
                                }
                            }
                        }

                        // The name joins the cache directory, a timestamp for now, the SSID and
                        // the MAC, for example "…_Band(AA-BB-CC-DD-EE-FF) Rec Log" plus the XLS
                        // extension. Colons in the MAC become hyphens because some filesystems do
                        // not allow colons in file names.
                        String filename = AppConstants.CACHE_DIR + AppConstants.FILE_TIMESTAMP_FORMAT.format(Calendar.getInstance().getTimeInMillis()) + "_" + SSID + "(" + MAC.replace(":", "-") + ") Rec Log" + AppConstants.XLS_EXT;
                        // file is set before the stream opens, so a write that fails after this
                        // point can delete what it left.
                        file = new File(filename);

                        // try-with-resources closes the stream whether or not write throws. Any
                        // IOException then reaches the handler below.
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            workbook.write(fos);
                            fos.flush();
                        }
                    } else
                        file = null;

                } catch (FileNotFoundException e) {
                    // This handler comes before the IOException one, so this case does not delete
                    // anything. The exists check below decides the message.
                    e.printStackTrace();
                } catch (JSONException e) {
                    // All JSON reads happen before file is assigned, so after this handler file is
                    // null and the failure message is shown.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removes the partly written file, so the exists check that follows reports
                    // failure instead of offering a broken file.
                    file.delete();
                }


                // Success requires both a chosen name and a file on disk. The message then
                // includes only the file name, not the directory.
                if (file != null && file.exists()) {
                    MainActivity.getInstance().showRecordResult(
                            context.getResources().getDrawable(R.mipmap.tick_icon),
                            context.getString(R.string.SaveRecordSuccess) + "\n" + "\nFile : " + file.getName()
                    );
                } else {
                    MainActivity.getInstance().showRecordResult(
                            context.getResources().getDrawable(R.mipmap.fork_icon),
                            context.getString(R.string.SaveRecordFailed)
                    );

                }
            }
        }

    }

    /**
     * Never refuses a request and always returns true. It can be called from any thread because
     * the queue is thread-safe.
     */
    public boolean enqueue(Bundle data) {
        queue.add(data);
        return true;
    }

    // Writes the start/stop info and the column titles, returns the index of the first free row
    public int writeHeader(HSSFSheet sheet, JSONObject record, String type) {
        // Counts the rows created so far, so the returned value is the next free row. Both times
        // present gives rows 0 (start), 1 (stop) and 2 (titles), and returns 3. Neither present
        // puts the titles on row 0 and returns 1.
        int row_idx = 0;
        try {
            Row row = sheet.createRow(row_idx++);
            // Each timestamp gets a labelled row: date in column 1, time in column 2, and a time
            // zone label in column 3.
            if (record.has("KEY_REC_START_TIME")) {
                row.createCell(0).setCellValue("Start Time");
                row.createCell(1).setCellValue(AppConstants.GMT_DATE_FORMAT.format(record.getLong("KEY_REC_START_TIME")));
                row.createCell(2).setCellValue(AppConstants.GMT_TIME_FORMAT.format(record.getLong("KEY_REC_START_TIME")));
                // The label is the short name of the device's default zone, always in its
                // standard-time form, because false is passed for daylight.
                row.createCell(3).setCellValue(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));

                // The next content goes on a fresh row, so the stop row or the titles sit below
                // this one.
                row = sheet.createRow(row_idx++);
            }

            if (record.has("KEY_REC_STOP_TIME")) {
                row.createCell(0).setCellValue("Stop Time");
                row.createCell(1).setCellValue(AppConstants.GMT_DATE_FORMAT.format(record.getLong("KEY_REC_STOP_TIME")));
                row.createCell(2).setCellValue(AppConstants.GMT_TIME_FORMAT.format(record.getLong("KEY_REC_STOP_TIME")));
                row.createCell(3).setCellValue(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));

                row = sheet.createRow(row_idx++);
            }

            // Column cursor for the title row. Cases that add extra rows reset it to 0 each time
            // they start a new row.
            int idx = 0;

            switch (type) {
                // The third title is the type string itself, so the sheet shows "HR".
                case "HR": {
                    row.createCell(0).setCellValue("Date(Local)");
                    row.createCell(1).setCellValue("Time(Local)");
                    row.createCell(2).setCellValue(type);
                    break;
                }
                case "HRV": {
                    row.createCell(idx++).setCellValue("Date(Local)");
                    row.createCell(idx++).setCellValue("Time(Local)");
                    row.createCell(idx++).setCellValue("Mean RRI(ms)");
                    row.createCell(idx++).setCellValue("Max RRI(ms)");
                    row.createCell(idx++).setCellValue("Min RRI(ms)");
                    row.createCell(idx++).setCellValue("SDNN(ms)");
                    row.createCell(idx++).setCellValue("RMSSD(ms)");
                    row.createCell(idx++).setCellValue("NN50");
                    row.createCell(idx++).setCellValue("PNN50(%)");
                    row.createCell(idx++).setCellValue("TP(ms2)");
                    row.createCell(idx++).setCellValue("LFP(ms2)");
                    row.createCell(idx++).setCellValue("HFP(ms2)");
                    row.createCell(idx++).setCellValue("LFP/HFP(ms2)");
                    row.createCell(idx++).setCellValue("nLFP(%)");
                    row.createCell(idx).setCellValue("nHFP(%)");
                    break;

                }
                case "NW": {

                    row.createCell(0).setCellValue("Waveform");
                    break;
                }

                case "ANW": {

                    row.createCell(0).setCellValue("Waveform");
                    break;
                }

                case "ED": {
                    // Optional G, T and counter values each take their own row before the column titles
                    boolean G = false;
                    // Cell 0 of the current row is created first and reused by whichever line
                    // writes to it first. With none of G, T or the counter present, it ends up
                    // holding "Exercise Density".
                    Cell cell = row.createCell(idx++);
                    if (record.has("KEY_REC_DATA_ED_G")) {
                        cell.setCellValue("G(G)");
                        cell = row.createCell(idx++);
                        cell.setCellValue(record.getDouble("KEY_REC_DATA_ED_G"));
                        G = true;
                    }
                    boolean T = false;
                    if (record.has("KEY_REC_DATA_ED_T")) {
                        // If a G row was written, T moves to a new row. Otherwise T reuses the
                        // cell created above, and its value goes in column 1.
                        if (G) {
                            row = sheet.createRow(row_idx++);
                            idx = 0;
                            cell = row.createCell(idx++);
                        }

                        cell.setCellValue("T(S)");
                        row.createCell(idx++).setCellValue(record.getInt("KEY_REC_DATA_ED_T"));
                        T = true;

                        // A new row is always started after T, so whatever follows never shares
                        // the T row.
                        row = sheet.createRow(row_idx++);
                        idx = 0;
                        cell = row.createCell(idx++);
                    }
                    boolean Rcnt = false;
                    if (record.has("KEY_REC_DATA_ED_COUNTER")) {
                        // If G or T was written, the counter gets yet another new row. With both T
                        // and the counter present, the row started after T is left holding only an
                        // empty cell.
                        if (G || T) {
                            row = sheet.createRow(row_idx++);
                            idx = 0;
                            cell = row.createCell(idx++);
                        }
                        cell.setCellValue("Counter");
                        cell = row.createCell(idx++);
                        cell.setCellValue(record.getInt("KEY_REC_DATA_ED_COUNTER"));
                        Rcnt = true;
                    }
                    // When any optional row was written, the column titles move to a new row.
                    // Otherwise they reuse the cell already created on the current row.
                    if (G || T || Rcnt) {
                        row = sheet.createRow(row_idx++);
                        idx = 0;
                        cell = row.createCell(idx++);
                    }

                    // Writes the two column titles; the data loop in run fills column 0 with bin
                    // labels and column 1 with counts.
                    cell.setCellValue("Exercise Density");
                    row.createCell(idx).setCellValue("Number");
                    break;

                }
                case "STEP": {
                    // Optional sum of steps takes its own row before the column titles
                    Cell cell = row.createCell(idx++);
                    if (record.has("KEY_REC_DATA_STEP_SUM")) {
                        cell.setCellValue("Sum of steps");
                        cell = row.createCell(idx++);
                        // With the sum present, the sum row comes first and the titles follow on
                        // the next row. Without it, the titles reuse the cell created above.
                        cell.setCellValue(record.getInt("KEY_REC_DATA_STEP_SUM"));

                        row = sheet.createRow(row_idx++);
                        idx = 0;
                        cell = row.createCell(idx++);
                    }

                    cell.setCellValue("Date(Local)");
                    row.createCell(idx++).setCellValue("Time(Local)");
                    // The third title is the type string, so the column reads "STEP".
                    row.createCell(idx).setCellValue(type);
                    break;
                }

                case "EEG": {
                    // The 11 titles match the 11 columns that run writes for each EEG row, in the
                    // same order.
                    row.createCell(idx++).setCellValue("Date(Local)");
                    row.createCell(idx++).setCellValue("Time(Local)");
                    row.createCell(idx++).setCellValue("Delta power");
                    row.createCell(idx++).setCellValue("Theta power");
                    row.createCell(idx++).setCellValue("Alpha low power");
                    row.createCell(idx++).setCellValue("Alpha mid power");
                    row.createCell(idx++).setCellValue("Alpha high power");
                    row.createCell(idx++).setCellValue("Beta low power");
                    row.createCell(idx++).setCellValue("Beta mid power");
                    row.createCell(idx++).setCellValue("Beta high power");
                    row.createCell(idx).setCellValue("Gamma power");
                    break;
                }
                case "TEMP": {
                    // The three titles match run's TEMP rows: date, time and temperature.
                    row.createCell(idx++).setCellValue("Date(Local)");
                    row.createCell(idx++).setCellValue("Time(Local)");
                    row.createCell(idx).setCellValue("Temp");
                    break;
                }


            }
        } catch (JSONException e) {
            // A missing or ill-typed key stops the header partway. The rows created so far still
            // count, so the data in run starts below them.
            e.printStackTrace();
        }

        // run uses this as the first data row, so getting the count wrong would make data
        // overwrite a header row or leave a gap.
        return row_idx;
    }
}
