/*
 * Gives ACRA a factory that returns a new CrashReportFileSender for each call, ignoring the
 * context and configuration.
 */
package taltero.com.benegearhrm.Utils;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Select the Crash Report Sender
 */
public class CrashSenderFactory implements ReportSenderFactory
{
    @Override
    public ReportSender create(Context context, ACRAConfiguration config)
    {
        return new CrashReportFileSender();
    }
}
