/*
 * Turns queued recording bundles into Excel .xls workbooks in a background loop and reports each
 * outcome in a popup. Callers hand a Bundle to enqueue, and run, executing on its own thread,
 * polls the shared queue, parses the bundle's JSON record array and builds one HSSF sheet per
 * typed record. For each sheet, writeHeader lays out the optional start and stop rows and the
 * column titles and returns the first free row index, after which run appends one data row per
 * sample. The finished workbook is written to a file named from the current time, the SSID and the
 * MAC address, and MainActivity then shows a success or failure popup for that bundle.
 */
package taltero.com.taltero.recorder;

import android.content.Context;
import android.os.Bundle;

import taltero.com.taltero.MainActivity;
import taltero.com.taltero.Utils.AppConfig;
import taltero.com.benegearhrm.R;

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

/**
 * Works as a long-lived worker: run must execute on a thread separate from the callers of enqueue,
 * because it does not return while running stays true.
 */
public class RecordExporter implements Runnable {
    private Context mContext;
    /**
     * Loop condition for run; while it is true, run goes back to checking the queue after each
     * bundle.
     */
    private boolean running = true;
    /**
     * Shared between enqueue and run. LinkedBlockingDeque is thread-safe, so adds from another
     * thread and polls in run need no extra locking, and bundles are exported in first-in,
     * first-out order.
     */
    private Queue<Bundle> queue = new LinkedBlockingDeque<>();


    /**
     * The context is kept only to load the popup icons and strings after each export.
     */
    public RecordExporter(Context c) {
        mContext = c;
    }


    @Override
    public void run() {
        while (running) {
            if (queue.size() > 0) {
                // poll is reached only after the size check found an element, so data is not null
                // as long as run is the only consumer of the queue.
                Bundle data           = queue.poll();
                // The SSID and the MAC address are used only to build the output file name.
                String ssid           = data.getString("KEY_BLE_SSID");
                String macAddr        = data.getString("KEY_BLE_MACADDRESS");
                File outputFile = null;

                try {
                    // KEY_REC_DATA holds a JSON array string of record objects. A parse error
                    // here, or a missing key or wrong type in any record later, jumps to the
                    // JSONException handler and discards the whole workbook, so one bad record
                    // means no file at all.
                    JSONArray arrRecord = new JSONArray(data.getString("KEY_REC_DATA"));

                    if (arrRecord.length() > 0){
                        HSSFWorkbook wb = new HSSFWorkbook();

                        // Each type has its own counter for numbering its sheets, so two HR
                        // records become sheets HR_0 and HR_1 and every sheet name in the workbook
                        // stays distinct.
                        int     hrCounter = 0,
                                hrvCounter = 0,
                                waveformNWCounter = 0,
                                waveformANWCounter = 0,
                                exerciseDensityCounter = 0,
                                stepCounter = 0,
                                eegCounter = 0,
                                tempCounter = 0;

                        // writing data to excel
                        for (int i=0 ; i<arrRecord.length() ; i++){
                            JSONObject objRec = arrRecord.getJSONObject(i);

                            // A record without KEY_REC_DATA_TYPE, or whose type matches none of
                            // the cases, is skipped without creating a sheet.
                            if (objRec.has("KEY_REC_DATA_TYPE")) {
                                switch (objRec.getString("KEY_REC_DATA_TYPE")) {
                                    case "HR": {
                                        int rowCount = 1;

                                        HSSFSheet sheet = wb.createSheet("HR" + "_" + String.valueOf(hrCounter++));
                                        // writeHeader returns the index of the first free row
                                        // after the header; it depends on which times are present,
                                        // e.g. 3 when both start and stop time exist and 1 when
                                        // neither does.
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recHrData = objRec.getJSONArray("KEY_REC_DATA");
                                        long recStartTime = objRec.getLong("KEY_REC_START_TIME");
                                        int recInterval = objRec.getInt("KEY_REC_DATA_INTERVAL");

                                        // Sample i is stamped at start + i × interval seconds:
                                        // with interval 5 and i = 3 the time is start + 15000 ms.
                                        // Date and time go into separate text columns using
                                        // AppConfig's formats, and the raw int value goes into
                                        // column 2.
                                        for (int hr = 0; hr < recHrData.length(); hr++) {
                                            Row row = sheet.createRow((rowCount++));
                                            row.createCell(0).setCellValue(AppConfig.dateFormat.format(recStartTime + (hr * (recInterval*1000))));
                                            row.createCell(1).setCellValue(AppConfig.timeFormat.format(recStartTime + (hr * (recInterval*1000))));
                                            row.createCell(2).setCellValue(recHrData.getInt(hr));
                                        }
                                        break;
                                    }
                                    case "HRV": {
                                        int rowCount = 1;

                                        HSSFSheet sheet = wb.createSheet("HRV" + "_" + String.valueOf(hrvCounter++));
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recHrvData = objRec.getJSONArray("KEY_REC_DATA");
                                        long recStartTime = objRec.getLong("KEY_REC_START_TIME");
                                        int recInterval = objRec.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int hrv = 0; hrv < recHrvData.length(); hrv++) {
                                            // Each HRV element is an object of named metrics;
                                            // columns 2 to 8 copy them in the same order as the
                                            // HRV titles in writeHeader, so changing one order
                                            // means changing the other.
                                            JSONObject objHrv = recHrvData.getJSONObject(hrv);

                                            Row row = sheet.createRow((rowCount++));
                                            double sdnn = objHrv.getDouble("KEY_HRV_DATA_SDNN");
                                            double lf = objHrv.getDouble("KEY_HRV_DATA_LF");
                                            double hf = objHrv.getDouble("KEY_HRV_DATA_HF");
                                            row.createCell(0).setCellValue(AppConfig.dateFormat.format(recStartTime + (hrv * (recInterval*1000))));
                                            row.createCell(1).setCellValue(AppConfig.timeFormat.format(recStartTime + (hrv * (recInterval*1000))));
                                            row.createCell(2).setCellValue(objHrv.getInt("KEY_HRV_DATA_MEAN_RRI"));
                                            row.createCell(3).setCellValue(objHrv.getInt("KEY_HRV_DATA_MAX_RRI"));
                                            row.createCell(4).setCellValue(objHrv.getInt("KEY_HRV_DATA_MIN_RRI"));
                                            row.createCell(5).setCellValue(sdnn);
                                            row.createCell(6).setCellValue(objHrv.getDouble("KEY_HRV_DATA_RMSSD"));
                                            row.createCell(7).setCellValue(objHrv.getInt("KEY_HRV_DATA_NN50"));
                                            row.createCell(8).setCellValue(objHrv.getInt("KEY_HRV_DATA_PNN50"));
                                            // Total power is SDNN squared, rounded to two decimals
                                            // by rint(x*100)/100: SDNN 12.345 gives 152.399025,
                                            // then 15239.9025, rint gives 15240, so the cell holds
                                            // 152.4. rint rounds exact halves to the even
                                            // neighbour, so 0.125 becomes 0.12.
                                            row.createCell(9).setCellValue(Math.rint(Math.pow(sdnn, 2.0) * 100) / 100);
                                            row.createCell(10).setCellValue(lf);
                                            row.createCell(11).setCellValue(hf);

                                            // Columns 12 to 14 share this guard: when LF and HF
                                            // are both zero every ratio would be 0/0, so 0 is
                                            // written instead of NaN.
                                            Cell cell12 = row.createCell(12);
                                            if (lf == 0 && hf == 0) {
                                                cell12.setCellValue(0);
                                            } else {
                                                // LF/HF ratio rounded to two decimals; LF 300 and HF
                                                // 100 give 3.0.
                                                cell12.setCellValue(Math.rint(lf / hf * 100) / 100);
                                            }

                                            Cell cell13 = row.createCell(13);
                                            if (lf == 0 && hf == 0) {
                                                cell13.setCellValue(0);
                                            } else {
                                                // Normalised LF as a percentage with two decimals:
                                                // the extra ×100 turns the fraction into percent
                                                // before rounding, so LF 300 and HF 100 give 0.75,
                                                // then 7500, then 75.0.
                                                cell13.setCellValue(Math.rint(lf / (lf + hf) * 100 * 100) / 100);
                                            }

                                            Cell cell14 = row.createCell(14);
                                            if (lf == 0 && hf == 0) {
                                                cell14.setCellValue(0);
                                            } else {
                                                // Same computation for HF; with those numbers it
                                                // gives 25.0, so columns 13 and 14 add up to 100
                                                // apart from rounding.
                                                cell14.setCellValue(Math.rint(hf / (lf + hf) * 100 * 100) / 100);
                                            }
                                        }
                                        break;
                                    }
                                    // NW and ANW samples carry no timestamps; each value is read
                                    // as a double and goes into column 0 of its own row.
                                    case "NW": {

                                        int rowCount = 1;
                                        HSSFSheet sheet = wb.createSheet("NW" + "_" + String.valueOf(waveformNWCounter++));
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recNWData = objRec.getJSONArray("KEY_REC_DATA");

                                        for (int hr = 0; hr < recNWData.length(); hr++) {
                                            Row row = sheet.createRow((rowCount++));
                                            row.createCell(0).setCellValue(recNWData.getDouble(hr));
                                        }
                                        break;
                                    }
                                    case "ANW": {
                                        int rowCount = 1;
                                        HSSFSheet sheet = wb.createSheet("ANW" + "_" + String.valueOf(waveformANWCounter++));
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recANWData = objRec.getJSONArray("KEY_REC_DATA");

                                        for (int hr = 0; hr < recANWData.length(); hr++) {
                                            Row row = sheet.createRow((rowCount++));
                                            row.createCell(0).setCellValue(recANWData.getDouble(hr));
                                        }
                                        break;
                                    }
                                    case "ED": {
                                        int rowCount = 1;
                                        HSSFSheet sheet = wb.createSheet("ED" + "_" + String.valueOf(exerciseDensityCounter++));
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recExerciseDensityData = objRec.getJSONArray("KEY_REC_DATA");

                                        // Row labels start at 96 and rise by one per row. Index 0
                                        // gets a '<' prefix and index length-2 gets a '>' prefix,
                                        // both stored as text, while the other labels are numeric
                                        // cells; with four entries the labels are "<96", 97,
                                        // ">98", 99. The index-0 test comes first, so with exactly
                                        // two entries no '>' label appears.
                                        int iDataNum = 96;

                                        for (int hr = 0; hr < recExerciseDensityData.length(); hr++) {
                                            Row row = sheet.createRow((rowCount++));
                                            Cell cell = row.createCell(0);

                                            if (hr == 0) {
                                                cell.setCellValue("<" + String.valueOf(iDataNum++));
                                            } else if (hr == (recExerciseDensityData.length() - 2)) {
                                                cell.setCellValue(">" + String.valueOf(iDataNum++));
                                            } else {
                                                cell.setCellValue(iDataNum++);
                                            }

                                            // Column 1 holds the count that belongs to the label
                                            // in column 0.
                                            row.createCell(1).setCellValue(recExerciseDensityData.getInt(hr));
                                        }

                                        break;
                                    }
                                    case "STEP": {

                                        int rowCount = 1;
                                        HSSFSheet sheet = wb.createSheet("STEP" + "_" + String.valueOf(stepCounter++));
                                        // For STEP the header may add a 'Sum of steps' row, so the
                                        // returned index can be one higher than for HR with the
                                        // same times.
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recStepData = objRec.getJSONArray("KEY_REC_DATA");
                                        long recStartTime = objRec.getLong("KEY_REC_START_TIME");
                                        int recInterval = objRec.getInt("KEY_REC_DATA_INTERVAL");

                                        for (int step = 0; step < recStepData.length(); step++) {
                                            Row row = sheet.createRow((rowCount++));
                                            row.createCell(0).setCellValue(AppConfig.dateFormat.format(recStartTime + (step * (recInterval*1000))));
                                            row.createCell(1).setCellValue(AppConfig.timeFormat.format(recStartTime + (step * (recInterval*1000))));
                                            row.createCell(2).setCellValue(recStepData.getInt(step));
                                        }
                                        break;
                                    }
                                    case "EEG": {
                                        int rowCount = 1;

                                        HSSFSheet sheet = wb.createSheet("EEG" + "_" + String.valueOf(eegCounter++));
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recEegData = objRec.getJSONArray("KEY_REC_DATA");
                                        long recStartTime = objRec.getLong("KEY_REC_START_TIME");
                                        int recInterval = objRec.getInt("KEY_REC_DATA_INTERVAL");

                                        // Each EEG element is an object of band powers, copied as
                                        // ints into columns 2 to 10 in the same order as the EEG
                                        // titles in writeHeader.
                                        for (int eeg = 0; eeg < recEegData.length(); eeg++) {
                                            JSONObject objEeg = recEegData.getJSONObject(eeg);

                                            Row row = sheet.createRow((rowCount++));
                                            row.createCell(0).setCellValue(AppConfig.dateFormat.format(recStartTime + (eeg * (recInterval*1000))));
                                            row.createCell(1).setCellValue(AppConfig.timeFormat.format(recStartTime + (eeg * (recInterval*1000))));
                                            row.createCell(2).setCellValue(objEeg.getInt("KEY_EEG_DATA_DELTA_POWER"));
                                            row.createCell(3).setCellValue(objEeg.getInt("KEY_EEG_DATA_THETA_POWER"));
                                            row.createCell(4).setCellValue(objEeg.getInt("KEY_EEG_DATA_ALPHA_LOW_POWER"));
                                            row.createCell(5).setCellValue(objEeg.getInt("KEY_EEG_DATA_ALPHA_MID_POWER"));
                                            row.createCell(6).setCellValue(objEeg.getInt("KEY_EEG_DATA_ALPHA_HIGH_POWER"));
                                            row.createCell(7).setCellValue(objEeg.getInt("KEY_EEG_DATA_BETA_LOW_POWER"));
                                            row.createCell(8).setCellValue(objEeg.getInt("KEY_EEG_DATA_BETA_MID_POWER"));
                                            row.createCell(9).setCellValue(objEeg.getInt("KEY_EEG_DATA_BETA_HIGH_POWER"));
                                            row.createCell(10).setCellValue(objEeg.getInt("KEY_EEG_DATA_GAMMA_POWER"));
                                        }
                                        break;
                                    }
                                    case "TEMP": {
                                        int rowCount = 1;
                                        HSSFSheet sheet = wb.createSheet("TEMP" + "_" + String.valueOf(tempCounter++));
                                        rowCount = writeHeader(sheet, objRec, objRec.getString("KEY_REC_DATA_TYPE"));

                                        JSONArray recTempData = objRec.getJSONArray("KEY_REC_DATA");
                                        long recStartTime = objRec.getLong("KEY_REC_START_TIME");
                                        int recInterval = objRec.getInt("KEY_REC_DATA_INTERVAL");

                                        // Temperature samples are read with getInt and stored in
                                        // column 2, stamped the same way as HR samples.
                                        for (int temp = 0; temp < recTempData.length(); temp++) {
                                            Row row = sheet.createRow((rowCount++));
                                            row.createCell(0).setCellValue(AppConfig.dateFormat.format(recStartTime + (temp * (recInterval*1000))));
                                            row.createCell(1).setCellValue(AppConfig.timeFormat.format(recStartTime + (temp * (recInterval*1000))));
                                            row.createCell(2).setCellValue(recTempData.getInt(temp));
                                        }
                                        break;
                                    }
                                }
                            }
                        }


                        //  save excel file
                        // Create a path to the file
                        String path = AppConfig.externalDir + AppConfig.fileTimeFormat.format(Calendar.getInstance().getTimeInMillis()) + "_" + ssid + "(" + macAddr.replace(":", "-") + ") Rec Log" + AppConfig.xlsExtension;
                        // The file name is the export time in AppConfig.fileTimeFormat, the SSID,
                        // and the MAC with each ':' replaced by '-' (AA:BB:CC:DD:EE:FF becomes
                        // AA-BB-CC-DD-EE-FF), followed by " Rec Log" and the xls extension. The
                        // replacement keeps colons out of the name, since FAT-formatted storage
                        // does not accept them.
                        outputFile = new File(path);
                        // try-with-resources closes the stream even when write throws, and the
                        // exception then reaches the IOException handler below.
                        try (FileOutputStream os = new FileOutputStream(outputFile)) {
                            wb.write(os);
                            os.flush();
                        }
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is caught before its superclass IOException, so a file
                    // that cannot be opened is only logged; no file exists, and the failure popup
                    // follows.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Removing the partly written file makes the exists() check below report
                    // failure instead of offering a truncated workbook.
                    outputFile.delete();
                }

                // outputFile is set only once the path is built, so an empty array or a JSON error
                // before that point always leads to the failure popup, and so does a failed write,
                // whose file is deleted above. Exactly one popup is shown per dequeued bundle.
                if (outputFile != null && outputFile.exists()) {
                    // The popup shows only the file name from getName(), not the full path.
                    MainActivity.getInstance().showPopup(mContext.getResources().getDrawable(R.mipmap.tick_icon), mContext.getString(R.string.SaveRecordSuccess) + "\n\n" + "File : " + outputFile.getName());
                } else {
                    MainActivity.getInstance().showPopup(mContext.getResources().getDrawable(R.mipmap.fork_icon), mContext.getString(R.string.SaveRecordFailed));
                }

            }
        }
    }


    /**
     * Adds to the deque, whose capacity is Integer.MAX_VALUE, and returns true in every case. For
     * run to produce a file, the bundle must carry KEY_BLE_MACADDRESS and KEY_REC_DATA.
     */
    public boolean enqueue(Bundle data) {
        queue.add(data);
        return true;
    }


    /**
     * Writes the sheet's top rows and returns the row index where data rows should start. Row 0 is
     * always created. When a start or stop time is present, it fills the current row and opens the
     * next one. The type-specific column titles then go on whichever row is current. JSON errors
     * are caught here, so a bad header value leaves the header partly written and the export
     * continues from the row count reached so far.
     */
    public int writeHeader(HSSFSheet sheet, JSONObject objData, String strType) {
        // rowCount is always one past the current row's index, which is why it starts at 1 while
        // row 0 is current.
        int rowCount = 1;

        try {
            Row row = sheet.createRow((0));
            if (objData.has("KEY_REC_START_TIME")) {
                row.createCell(0).setCellValue("Start Time");
                // Start and stop times use the UTC formats, while column 3 holds the short display
                // name of the device's default zone in its standard-time form, because daylight is
                // passed as false.
                row.createCell(1).setCellValue(AppConfig.utcDateFormat.format(objData.getLong("KEY_REC_START_TIME")));
                row.createCell(2).setCellValue(AppConfig.utcTimeFormat.format(objData.getLong("KEY_REC_START_TIME")));
                row.createCell(3).setCellValue(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                row = sheet.createRow((rowCount++));
            }

            if (objData.has("KEY_REC_STOP_TIME")) {
                row.createCell(0).setCellValue("Stop Time");
                row.createCell(1).setCellValue(AppConfig.utcDateFormat.format(objData.getLong("KEY_REC_STOP_TIME")));
                row.createCell(2).setCellValue(AppConfig.utcTimeFormat.format(objData.getLong("KEY_REC_STOP_TIME")));
                row.createCell(3).setCellValue(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
                row = sheet.createRow((rowCount++));
            }

            // A type not listed below writes no titles and leaves the current row as it is.
            switch (strType) {
                case "HR": {
                    row.createCell(0).setCellValue("Date(Local)");
                    row.createCell(1).setCellValue("Time(Local)");
                    row.createCell(2).setCellValue(strType);
                    break;
                }
                case "HRV": {
                    row.createCell(0).setCellValue("Date(Local)");
                    row.createCell(1).setCellValue("Time(Local)");
                    row.createCell(2).setCellValue("Mean RRI(ms)");
                    row.createCell(3).setCellValue("Max RRI(ms)");
                    row.createCell(4).setCellValue("Min RRI(ms)");
                    row.createCell(5).setCellValue("SDNN(ms)");
                    row.createCell(6).setCellValue("RMSSD(ms)");
                    row.createCell(7).setCellValue("NN50");
                    row.createCell(8).setCellValue("PNN50(%)");
                    row.createCell(9).setCellValue("TP(ms2)");
                    row.createCell(10).setCellValue("LFP(ms2)");
                    row.createCell(11).setCellValue("HFP(ms2)");
                    row.createCell(12).setCellValue("LFP/HFP(ms2)");
                    row.createCell(13).setCellValue("nLFP(%)");
                    row.createCell(14).setCellValue("nHFP(%)");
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
                // ED places optional G, T and counter lines, each with its label in column 0 and
                // its value in column 1, and ends with the 'Exercise Density' / 'Number' title
                // row. bNeedNewRow records that the current row is already used, so the next line
                // first moves down a row; with none of the optional keys present, the titles go
                // directly on the current row.
                case "ED": {
                    int iCell = 0;
                    boolean bNeedNewRow = false;
                    Cell cell = row.createCell(iCell);
                    if (objData.has("KEY_REC_DATA_ED_G")) {
                        cell.setCellValue("G(G)");
                        cell = row.createCell((iCell + 1));
                        cell.setCellValue(objData.getDouble("KEY_REC_DATA_ED_G"));
                        iCell = 2;
                        bNeedNewRow = true;
                    } else {
                        iCell = 1;
                    }

                    if (objData.has("KEY_REC_DATA_ED_T")) {
                        if (bNeedNewRow) {
                            row = sheet.createRow((rowCount++));
                            cell = row.createCell(0);
                            iCell = 1;
                        }
                        cell.setCellValue("T(S)");
                        cell = row.createCell(iCell++);
                        cell.setCellValue(objData.getInt("KEY_REC_DATA_ED_T"));

                        row = sheet.createRow((rowCount++));
                        cell = row.createCell(0);
                        iCell = 1;
                        bNeedNewRow = true;
                    }

                    if (objData.has("KEY_REC_DATA_ED_COUNTER")) {
                        if (bNeedNewRow) {
                            row = sheet.createRow((rowCount++));
                            cell = row.createCell(0);
                            iCell = 1;
                        }

                        cell.setCellValue("Counter");
                        cell = row.createCell(iCell++);
                        cell.setCellValue(objData.getInt("KEY_REC_DATA_ED_COUNTER"));

                        bNeedNewRow = true;
                    }
                    if (bNeedNewRow) {
                        row = sheet.createRow((rowCount++));
                        cell = row.createCell(0);
                        iCell = 1;
                    }

                    cell.setCellValue("Exercise Density");
                    cell = row.createCell(iCell++);

                    cell.setCellValue("Number");
                    break;
                }
                // STEP puts an optional 'Sum of steps' line above the date, time and type titles;
                // the third title is the type string itself, "STEP".
                case "STEP": {
                    int iCell = 0;
                    boolean bNeedNewRow = false;
                    Cell cell = row.createCell(iCell);
                    if (objData.has("KEY_REC_DATA_STEP_SUM")) {
                        cell.setCellValue("Sum of steps");
                        cell = row.createCell((iCell + 1));
                        cell.setCellValue(objData.getInt("KEY_REC_DATA_STEP_SUM"));
                        iCell = 2;
                        bNeedNewRow = true;
                    } else {
                        iCell = 1;
                    }

                    // The code moves down a row only when the sum line has used the current row.
                    if (bNeedNewRow) {
                        row = sheet.createRow((rowCount++));
                        cell = row.createCell(0);
                        iCell = 1;
                    }

                    cell.setCellValue("Date(Local)");
                    row.createCell(iCell++).setCellValue("Time(Local)");
                    row.createCell(iCell++).setCellValue(strType);
                    break;

                }
                // The EEG titles follow the band order that run writes into columns 2 to 10.
                case "EEG":
                    row.createCell(0).setCellValue("Date(Local)");
                    row.createCell(1).setCellValue("Time(Local)");
                    row.createCell(2).setCellValue("Delta power");
                    row.createCell(3).setCellValue("Theta power");
                    row.createCell(4).setCellValue("Alpha low power");
                    row.createCell(5).setCellValue("Alpha mid power");
                    row.createCell(6).setCellValue("Alpha high power");
                    row.createCell(7).setCellValue("Beta low power");
                    row.createCell(8).setCellValue("Beta mid power");
                    row.createCell(9).setCellValue("Beta high power");
                    row.createCell(10).setCellValue("Gamma power");
                    break;
                case "TEMP":
                    row.createCell(0).setCellValue("Date(Local)");
                    row.createCell(1).setCellValue("Time(Local)");
                    row.createCell(2).setCellValue("Temp");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no start or stop time this is 1, and each time that is present adds one; ED and
        // STEP lines can add more, e.g. STEP with both times and a sum returns 4, so its data
        // starts on row 4.
        return rowCount;
    }
}
