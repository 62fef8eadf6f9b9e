/*
 * An ACRA report sender that writes each crash report to its own text file in
 * AppConstants.CRASH_REPORT_DIR. send builds a short header of package, version, Android version,
 * manufacturer, model and date, followed by the stack trace. It names the file after the current
 * time formatted with FILE_TIMESTAMP_FORMAT.
 */
package taltero.com.benegearhrm.Utils;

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

/**
 * This class creates a simple text file and saves it to the crash report folder
 */
public class CrashReportFileSender implements ReportSender
{
    @Override
    public void send(Context context, CrashReportData errorContent)
    {
        String report = buildReportText(errorContent);
        long timeStamp = System.currentTimeMillis();
        // Reports made within the same second map to the same name, and FileWriter overwrites the
        // earlier file.
        File reportFile = new File(AppConstants.CRASH_REPORT_DIR + AppConstants.FILE_TIMESTAMP_FORMAT.format(timeStamp) + " Crash Report.txt");

        FileWriter fileWriter;
        try
        {
            // Throws if CRASH_REPORT_DIR does not exist, since nothing here creates it.
            fileWriter = new FileWriter(reportFile);
            BufferedWriter out = new BufferedWriter(fileWriter);
            out.write(report);
            out.flush();
            out.close();
        } catch (IOException e)
        {
            // A write failure is only printed, and that report is lost.
            e.printStackTrace();
        }
    }

    private String buildReportText(CrashReportData errorContent)
    {
        Date date = new Date();
        String hw = "Package: " + errorContent.get(ReportField.PACKAGE_NAME) + "\n";
        hw += "Version: " + errorContent.get(ReportField.APP_VERSION_CODE) + "\n";
        hw += "Android: " + errorContent.get(ReportField.ANDROID_VERSION) + "\n";
        // Read from the running device rather than from the report data.
        hw += "Manufacturer: " + Build.MANUFACTURER + "\n";
        hw += "Model: " + errorContent.get(ReportField.PHONE_MODEL) + "\n";
        hw += "Date: " + date + "\n";
        // A blank line separates the header from the stack trace.
        return hw + "\n" + errorContent.get(ReportField.STACK_TRACE);
    }
}
