/*
 * Holds app-wide static settings: storage paths under the app's folder in external storage, gain
 * option labels, a numbered colour table, and shared date and time formatters in local time and in
 * GMT. It also holds two comparators for sorting file names and strings. All values are built
 * once, when the class is first loaded.
 */
package taltero.com.taltero.Utils;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

public class AppConfig {

    public static String appDirName = "com.taltero";
    public static String cacheDirName = "cache";
    public static String crashDirName = "crash report";
    public static String xlsExtension = ".xls";
    public static String xlsxExtension = ".xlsx";
    public static String[] gainOptions = {"5 mm/mV", "10 mm/mV", "20 mm/mV","50 mm/mV", "100 mm/mV"};
    /**
     * Resolves to the external storage path followed by Android/data/com.taltero/ with a trailing
     * separator, so the cache and crash directories are built by simple appends.
     */
    public static String externalDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + appDirName + File.separator;
    public static String cacheDir = externalDir + cacheDirName + File.separator;
    public static String crashReportDir = externalDir + crashDirName + File.separator;

    public static HashMap<Integer, String> colorMap = buildColorMap();

    public static DecimalFormat twoDigitFormat = new DecimalFormat("00");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static SimpleDateFormat utcDateFormat = createUtcFormat("yyyy-MM-dd");
    public static SimpleDateFormat utcTimeFormat = createUtcFormat("HH:mm:ss");
    public static SimpleDateFormat utcDateTimeFormat = createUtcFormat("yyyy-MM-dd HH:mm:ss");

    private static HashMap<Integer, String> buildColorMap() {
        String[] colors = {"#000000", "#0000ff", "#008b45", "#ff0000"};
        HashMap<Integer, String> colourMap = new HashMap<>();
        for (String colour : colors) {
            // Each colour's key is the map size at insertion, so the four colours get keys 0 to 3
            // in array order.
            colourMap.put(colourMap.size(), colour);
        }

        return colourMap;
    }

    private static SimpleDateFormat createUtcFormat(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        // Uses the same patterns as the local formatters above but is fixed to GMT, so the output
        // does not depend on the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }

    public static class FileNameComparator implements Comparator<File> {
        public int compare(File s1, File s2) {
            return compareFileNames(s1, s2);
        }

        public int compareFileNames(File s1, File s2) {
            // The arguments are swapped, which gives descending name order. For names that start
            // with a fileTimeFormat timestamp, this lists the newest first.
            return s2.getName().compareTo(s1.getName());
        }
    }

    public static class StringNameComparator implements Comparator<String> {
        /**
         * E.g. sorting B, EEG2, A, EEG1 gives EEG1, EEG2, A, B.
         */
        public int compare(String s1, String s2) {
            return compareNames(s1, s2);
        }

        public int compareNames(String s1, String s2) {
            // Names containing "EEG" are ordered first; within each group natural string order
            // applies.
            if (s1.contains("EEG") != s2.contains("EEG"))
                return s1.contains("EEG") ? -1 : 1;
            else
                return s1.compareTo(s2);
        }
    }
}
