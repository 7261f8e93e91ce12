/*
 * Holds app-wide constants and helpers for course data: it builds local file paths and server URLs
 * from a course's server id, formats and parses dates and durations, and exposes the single
 * Application object and a lazily created Volley request queue. Local paths hang off a root
 * directory stored by createMapDirectoryName, so that call must happen before any path getter is
 * used. Server URLs derive from SERVER_BASE_URL, and file names from per-type formats built in the
 * static block. Formatting uses Locale.US so digits do not change with the device language.
 */
package fr.weldelia.vikazimut;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jacoco.agent.rt.internal_8ff85ea.Offline;

public final class VikAzimutApplication extends Application {
    private static transient boolean[] $jacocoData;
    /**
     * Pattern shared by getDateFromString and getLocalizedDate: two-digit day and month,
     * four-digit year, a semicolon, then 24-hour hours, minutes and seconds, so the output of one
     * can be parsed by the other.
     */
    private static final String DATE_FORMAT = "dd/MM/yyyy;HH:mm:ss";
    private static final String IMG_FILE_ABSOLUTE_NAME_FORMAT;
    private static final String IMG_SUB_DIR = "img";
    private static final String KML_FILE_ABSOLUTE_NAME_FORMAT;
    private static final String KML_SUB_DIR = "kml";
    public static final String MAP_LIST_FILE_NAME = "map_list.json";
    public static final String PREFERENCES_NAME = "COURSE_PREFERENCES";
    /**
     * Every server and web address is built from this base. The JVM system property
     * "vikazimut.server" replaces it, to point the app at another server.
     */
    private static final String SERVER_BASE_URL = System.getProperty("vikazimut.server", "https://app.example");
    /**
     * The %d slot takes a course server id and is filled by getImgURL; the kml and xml formats
     * below work the same way.
     */
    private static final String SERVER_COURSE_IMAGE_URL = SERVER_BASE_URL + "/index.php/data/%d/image";
    private static final String SERVER_COURSE_KML_URL = SERVER_BASE_URL + "/index.php/data/%d/kml";
    public static final String SERVER_COURSE_LIST_URL = SERVER_BASE_URL + "/index.php/data/courses";
    private static final String SERVER_COURSE_URL = SERVER_BASE_URL + "/index.php/data";
    private static final String SERVER_COURSE_XML_URL = SERVER_BASE_URL + "/index.php/data/%d/xml";
    public static final String SERVER_MISSING_CONTROL_POINT_URL = SERVER_BASE_URL + "/index.php/data/missing-control-point";
    public static final String SERVER_RACE_URL = SERVER_BASE_URL + "/index.php/data/send";
    private static final String SERVER_ROUTE_URL = SERVER_BASE_URL + "/index.php/data";
    public static final List<String> STUDENTS = Collections.unmodifiableList(Arrays.asList("<b>Student 01</b> (Example School 2016)", "<b>Student 02</b> (Example School 2016)", "<b>Student 03</b> (Example School 2016)", "<b>Student 04</b> (Example School 2016)", "", "<b>Student 05</b> (Example School 2017)", "<b>Student 06</b> (Example School 2017)", "<b>Student 07</b> (Example School 2017)", "<b>Student 08</b> (Example School 2017)", "<b>Student 09</b> (Example School 2017)", "", "<b>Student 10</b> (Example School 2018)", "<b>Student 11</b> (Example School 2018)", "<b>Student 12</b> (Example School 2018)", "<b>Student 13</b> (Example School 2018)", "<b>Student 14</b> (Example School 2018)", "", "<b>Student 15</b> (Example School 2019)", "<b>Student 16</b> (Example School 2019)", "<b>Student 17</b> (Example School 2019)"));
    public static final List<String> SUPERVISORS = Collections.unmodifiableList(Arrays.asList("<b>Supervisor 01</b> (Example Club)", "<b>Supervisor 02</b> (Example School)", "<b>Supervisor 03</b> (Example School)"));
    public static final String WEB_HOME_PAGE_URL = SERVER_BASE_URL;
    public static final String WEB_RESULT_PAGE_URL = SERVER_BASE_URL + "/routes";
    private static final String XML_FILE_ABSOLUTE_NAME_FORMAT;
    private static final String XML_SUB_DIR = "xml";
    /**
     * Root of local course storage, set by createMapDirectoryName; each of the six path getters
     * prefixes its result with it.
     */
    private static String _fileDirectory;
    /**
     * Set in onCreate, which Android runs on the Application object before any activity is
     * created, and returned by getInstance.
     */
    private static VikAzimutApplication _instance;
    /**
     * Created on first use by getRequestQueue and reused afterwards.
     */
    private RequestQueue _requestQueue;

    static {
        boolean[] $jacocoInit = $jacocoInit();
        $jacocoInit[22] = true;
        $jacocoInit[23] = true;
        // Each format is relative: the file name getters put the root and a separator in front, so
        // id 7 gives <root>/xml/7.xml with Android's / separator.
        XML_FILE_ABSOLUTE_NAME_FORMAT = XML_SUB_DIR + File.separator + "%d.xml";
        $jacocoInit[24] = true;
        KML_FILE_ABSOLUTE_NAME_FORMAT = KML_SUB_DIR + File.separator + "%d.kml";
        $jacocoInit[25] = true;
        IMG_FILE_ABSOLUTE_NAME_FORMAT = IMG_SUB_DIR + File.separator + "%d.img";
        $jacocoInit[26] = true;
    }

    public VikAzimutApplication() {
        $jacocoInit()[0] = true;
    }

    /**
     * Only stores the path and creates nothing on disk; MainActivity passes the internal files
     * directory here.
     */
    public static void createMapDirectoryName(String mapDirectory) {
        boolean[] $jacocoInit = $jacocoInit();
        _fileDirectory = mapDirectory;
        $jacocoInit[1] = true;
    }

    /**
     * Joins the root with img; for a root of /data/files the result is /data/files/img.
     */
    public static String getImageDirectory() {
        boolean[] $jacocoInit = $jacocoInit();
        String directory = _fileDirectory + File.separator + IMG_SUB_DIR;
        $jacocoInit[2] = true;
        return directory;
    }

    public static String getXmlDirectory() {
        boolean[] $jacocoInit = $jacocoInit();
        String directory = _fileDirectory + File.separator + XML_SUB_DIR;
        $jacocoInit[3] = true;
        return directory;
    }

    public static String getKmlDirectory() {
        boolean[] $jacocoInit = $jacocoInit();
        String directory = _fileDirectory + File.separator + KML_SUB_DIR;
        $jacocoInit[4] = true;
        return directory;
    }

    /**
     * Combines the root with the img format; for id 42 and root /data/files the result is
     * /data/files/img/42.img, and Locale.US keeps %d in ASCII digits.
     */
    public static String getImageFileName(long courseServerId) {
        boolean[] $jacocoInit = $jacocoInit();
        String fileName = _fileDirectory + File.separator + String.format(Locale.US, IMG_FILE_ABSOLUTE_NAME_FORMAT, courseServerId);
        $jacocoInit[5] = true;
        return fileName;
    }

    public static String getXmlFileName(long courseServerId) {
        boolean[] $jacocoInit = $jacocoInit();
        String fileName = _fileDirectory + File.separator + String.format(Locale.US, XML_FILE_ABSOLUTE_NAME_FORMAT, courseServerId);
        $jacocoInit[6] = true;
        return fileName;
    }

    public static String getKmlFileName(long courseServerId) {
        boolean[] $jacocoInit = $jacocoInit();
        String fileName = _fileDirectory + File.separator + String.format(Locale.US, KML_FILE_ABSOLUTE_NAME_FORMAT, courseServerId);
        $jacocoInit[7] = true;
        return fileName;
    }

    /**
     * Fills the course id into the xml URL format, so id 42 yields the server base followed by
     * /index.php/data/42/xml.
     */
    public static String getXmlURL(long courseServerId) {
        boolean[] $jacocoInit = $jacocoInit();
        String format = String.format(Locale.US, SERVER_COURSE_XML_URL, courseServerId);
        $jacocoInit[8] = true;
        return format;
    }

    public static String getKmlURL(long courseServerId) {
        boolean[] $jacocoInit = $jacocoInit();
        String format = String.format(Locale.US, SERVER_COURSE_KML_URL, courseServerId);
        $jacocoInit[9] = true;
        return format;
    }

    public static String getImgURL(long courseServerId) {
        boolean[] $jacocoInit = $jacocoInit();
        String format = String.format(Locale.US, SERVER_COURSE_IMAGE_URL, courseServerId);
        $jacocoInit[10] = true;
        return format;
    }

    /**
     * Builds a new SimpleDateFormat per call, since that class keeps mutable state and is not
     * thread-safe; text that does not match the pattern throws ParseException.
     */
    public static Date getDateFromString(String date) throws ParseException {
        boolean[] $jacocoInit = $jacocoInit();
        Date parse = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        $jacocoInit[11] = true;
        return parse;
    }

    /**
     * Writes the date with the same pattern in the default time zone, so getDateFromString can
     * read the text back into the same instant.
     */
    public static String getLocalizedDate(Date date) {
        boolean[] $jacocoInit = $jacocoInit();
        String format = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
        $jacocoInit[12] = true;
        return format;
    }

    // Formats as minutes:seconds; whole hours are not shown.
    public static String timeInMillisAsString(long millis) {
        // Worked example: 3,725,000 ms is 62 whole minutes, minus 60 for the one whole hour,
        // giving 2; 3,725 whole seconds minus 62*60=3,720 gives 5, so the result is 02:05.
        // Fractions of a second are dropped.
        boolean[] $jacocoInit = $jacocoInit();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        $jacocoInit[13] = true;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        $jacocoInit[14] = true;
        String format = String.format(Locale.US, "%02d:%02d", minutes, seconds);
        $jacocoInit[15] = true;
        return format;
    }

    @Override
    public void onCreate() {
        boolean[] $jacocoInit = $jacocoInit();
        super.onCreate();
        // Keeps a static reference to the Application so getInstance can reach it without a
        // Context; it stays null until this runs.
        _instance = this;
        $jacocoInit[16] = true;
    }

    public static synchronized VikAzimutApplication getInstance() {
        boolean[] $jacocoInit = $jacocoInit();
        VikAzimutApplication vikAzimutApplication = _instance;
        $jacocoInit[17] = true;
        return vikAzimutApplication;
    }

    public RequestQueue getRequestQueue() {
        boolean[] $jacocoInit = $jacocoInit();
        // The first call builds the queue with the application context, which lives as long as the
        // process rather than any one screen, and later calls return that same queue.
        if (this._requestQueue != null) {
            $jacocoInit[18] = true;
        } else {
            $jacocoInit[19] = true;
            this._requestQueue = Volley.newRequestQueue(getApplicationContext());
            $jacocoInit[20] = true;
        }
        RequestQueue requestQueue = this._requestQueue;
        $jacocoInit[21] = true;
        return requestQueue;
    }

    /**
     * Same lazy, cached lookup of this class's probe array from the JaCoCo agent runtime; the
     * static block and every method mark their steps in it.
     */
    private static boolean[] $jacocoInit() {
        boolean[] cached = $jacocoData;
        if (cached != null) {
            return cached;
        }
        boolean[] probes = Offline.getProbes(5841270316193082932L, "fr/weldelia/vikazimut/VikAzimutApplication", 27);
        $jacocoData = probes;
        return probes;
    }
}
