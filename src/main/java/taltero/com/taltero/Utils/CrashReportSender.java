/*
 * Writes each ACRA crash report as plain text to a timestamped file in the crash report directory.
 * buildReport puts the package, version code, Android version, manufacturer, model and date lines
 * first, then a blank line and the stack trace.
 */
package taltero.com.taltero.Utils;

import android.content.Context;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

public class CrashReportSender implements ReportSender {
    @Override
    public void send(Context context, CrashReportData report) {


        String body = buildReport(report);
        long millis = System.currentTimeMillis();
        // Named by the fileTimeFormat timestamp plus " Crash Report.txt", so names sort by writing
        // time.
        File crashFile = new File(AppConfig.crashReportDir + AppConfig.fileTimeFormat.format(millis) + " Crash Report.txt");
        try {
            // If the directory is missing or cannot be written, FileWriter throws, and the report
            // is lost once its stack trace is printed.
            FileWriter outputStreamWriter = new FileWriter(crashFile);
            BufferedWriter bw = new BufferedWriter(outputStreamWriter);
            bw.write(body);
            bw.flush();
            bw.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String buildReport(CrashReportData report) {
        Date now = new Date();

        String phonePackage = "Package: " + report.get(ReportField.PACKAGE_NAME) + "\n";
        String appVersion = "Version: " + report.get(ReportField.APP_VERSION_CODE) + "\n";
        String androidVersion = "Android: " + report.get(ReportField.ANDROID_VERSION) + "\n";
        // Read from Build on the device writing the file, not from the report.
        String manufacturer = "Manufacturer: " + Build.MANUFACTURER + "\n";
        String phoneModel = "Model: " + report.get(ReportField.PHONE_MODEL) + "\n";
        String date = "Date: " + now + "\n";

        return phonePackage + appVersion + androidVersion + manufacturer +
                phoneModel + date + "\n" + report.get(ReportField.STACK_TRACE);
    }
}
