/*
 * Holds static values shared across the app: storage paths under the external Android/data area,
 * gain labels, file extensions, two comparators, an index-to-colour map and date/time formatters
 * in local time and in GMT. All are public static fields set when the class loads.
 * SimpleDateFormat is not thread-safe, so each shared formatter should be used from one thread at
 * a time.
 */
package taltero.com.benegearhrm.Utils;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TimeZone;

public class AppConstants
{
    public static String APP_DIR_NAME = "com.taltero";
    public static String CACHE_DIR_NAME = "cache";
    public static String CRASH_DIR_NAME = "crash report";
    /**
     * Worked out once, when the class loads; it ends with a separator so that folder names can be
     * appended directly.
     */
    public static String BASE_DIR = Environment.getExternalStorageDirectory()
            .getPath() + File.separator + "Android" + File.separator + "data" + File.separator + APP_DIR_NAME + File.separator;
    public static String CACHE_DIR = BASE_DIR + CACHE_DIR_NAME + File.separator;
    public static String CRASH_REPORT_DIR = BASE_DIR + CRASH_DIR_NAME + File.separator;

    public static String[] GAIN_OPTIONS = {"5 mm/mV", "10 mm/mV", "20 mm/mV", "50 mm/mV",
            "100 mm/mV"};

    public static String XLS_EXT = ".xls";
    public static String XLSX_EXT = ".xlsx";


    /**
     * Keys containing "EEG" come before all others. Within each group, plain string order applies.
     * Non-String elements throw ClassCastException.
     */
    public static class EegFirstComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareNames((String) o1, (String) o2);
        }

        public int compareNames(String key1, String key2)
        {
            // The key that alone contains "EEG" sorts first: "EEG2" against "ECG1" gives -1. If
            // both or neither contain it, plain compareTo decides.
            if (key1.contains("EEG") != key2.contains("EEG"))
            {
                return key1.contains("EEG") ? -1 : 1;
            } else
            {
                return key1.compareTo(key2);
            }
        }
    }

    public static class FileNameDescComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            return compareFileNames((File) o1, (File) o2);
        }

        public int compareFileNames(File key1, File key2)
        {
            // Arguments are swapped, so names sort in descending order. For names beginning with
            // FILE_TIMESTAMP_FORMAT text, whose fixed-width fields run from most to least
            // significant, this puts the newest first.
            return key2.getName().compareTo(key1.getName());
        }
    }

    // map indices 0..3: black, blue, green, red
    public static HashMap<Integer, String> COLOR_MAP = buildColorMap();

    private static HashMap<Integer, String> buildColorMap()
    {
        String[] hexColors = {"#000000", "#0000ff", "#008b45", "#ff0000"};
        HashMap<Integer, String> colorMap = new HashMap<>();

        for (String hexColor : hexColors)
        {
            // The size before put is the next free key, so keys follow the array order from 0.
            colorMap.put(colorMap.size(), hexColor);
        }

        return colorMap;
    }

    /**
     * Pads to at least two digits, so 7 gives "07".
     */
    public static DecimalFormat TWO_DIGIT_FORMAT = new DecimalFormat("00");

    /**
     * These use the device's default time zone, unlike the GMT formatters below.
     */
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
    /**
     * Hyphens replace colons in the time part so the text can be used in file names.
     */
    public static SimpleDateFormat FILE_TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat GMT_DATE_FORMAT = createGmtFormat("yyyy-MM-dd");
    public static SimpleDateFormat GMT_TIME_FORMAT = createGmtFormat("HH:mm:ss");
    public static SimpleDateFormat GMT_DATE_TIME_FORMAT = createGmtFormat("yyyy-MM-dd " +
            "HH:mm:ss");

    private static SimpleDateFormat createGmtFormat(String format)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        return formatter;
    }
}
