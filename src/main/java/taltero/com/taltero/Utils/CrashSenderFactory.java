/*
 * Gives ACRA a new CrashReportSender on each create call, so reports are written to local text
 * files.
 */
package taltero.com.taltero.Utils;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class CrashSenderFactory implements ReportSenderFactory {
	@Override
	public ReportSender create(Context context, ACRAConfiguration config) {
		return new CrashReportSender();
	}
}
