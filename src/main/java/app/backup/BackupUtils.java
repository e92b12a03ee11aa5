/*
 * Backs up app settings to a JSON file in the app's external files directory, and keeps a second
 * JSON file holding an array of URL and title records that callers can add to and remove from.
 * writeSettingsBackup reads two preference files, applies a one-time preference migration, builds
 * a nested object and writes it with writeJson. The record methods each read the whole file with
 * readFile, change the parsed array, and rewrite the file with writeJson. addRecordIfAbsent
 * creates the record file when it is missing or empty, whereas removeRecord expects the file to
 * exist already. The remaining helpers snap a font size, check connectivity, format large counts
 * with a unit character, and fetch a URL body over HTTP.
 */
package app.backup;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.strings.StringDecoder;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.StringCharacterIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and made only of static members, so it is used as a holder of helpers and constants and
 * is never instantiated directly.
 */
public abstract class BackupUtils {
    /**
     * These constants are decoded once when the class is initialized, but the methods below decode
     * their file names and keys inline rather than reading these fields.
     */
    public static final String SETTINGS_FILE_NAME = StringDecoder.decode(-95316833136136L);
    public static final String BACKUP_FILE_NAME = StringDecoder.decode(-95381257645576L);

    public static final String RECORDS_KEY = StringDecoder.decode(-95497221762568L);
    public static final String ITEMS_KEY = StringDecoder.decode(-95501516729864L);
    public static final String PREFS_KEY = StringDecoder.decode(-95634660716040L);
    public static final String SUFFIX_KEY = StringDecoder.decode(-95638955683336L);

    /**
     * Volatile, so a value written by one thread is seen by others without locking; it starts at
     * NONE.
     */
    public static volatile GpuType state = GpuType.NONE;

    /**
     * The title that the splash and update screens show, the app's own name as its texts give it.
     */
    public static final String headerText = "Vida Rol Mobile";

    /**
     * The two external pages that the information page's link rows open in the browser.
     */
    public static final String primaryLinkUrl = "https://northwind.example/";
    public static final String secondaryLinkUrl = "https://ciudadnorte.example/";

    /**
     * Candidate sizes for nearestFontSize, which starts its search from index 1 (26f), the same
     * value it uses as the default when nothing is saved.
     */
    public static final float[] FONT_SIZES = { 22f, 26f, 30f, 34f };

    static {
        // Decoded but not kept
        StringDecoder.decode(-95492926795272L);
        StringDecoder.decode(-95630365748744L);
        StringDecoder.decode(-95643250650632L);
        StringDecoder.decode(-95647545617928L);
        StringDecoder.decode(-95651840585224L);
    }

    /**
     * Builds nested JSON from two preference files and writes it over any existing settings
     * backup. Every exception is swallowed; a failure while building the JSON leaves the old
     * backup in place.
     */
    public static void writeSettingsBackup(Context context) {
        StringDecoder.decode(-87375438605832L);
        try {
            File settingsBackupFile = new File(context.getExternalFilesDir(null), StringDecoder.decode(-87431273180680L));
            SharedPreferences defaultPrefs = context.getSharedPreferences(StringDecoder.decode(-87512877559304L), 0);
            SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(-87573007101448L), 0);
            // One-time adjustment of two values still at their defaults
            if (!defaultPrefs.getBoolean(StringDecoder.decode(-87109150633480L), false)) {
                SharedPreferences.Editor editor = defaultPrefs.edit();
                // The migration changes values only when both stored integers still equal their
                // defaults of 100 and 10; for example, 100 and 12 leaves both untouched, although
                // the flag below is still set.
                if (defaultPrefs.getInt(StringDecoder.decode(-87156395273736L), 100) == 100) {
                    if (defaultPrefs.getInt(StringDecoder.decode(-87199344946696L), 10) == 10) {
                        editor.putInt(StringDecoder.decode(-87242294619656L), 8);
                        editor.putInt(StringDecoder.decode(-87285244292616L), 30);
                    }
                }
                // The flag is set even when the values were not at their defaults, so the check
                // runs once per install and never again.
                editor.putBoolean(StringDecoder.decode(-87328193965576L), true);
                // apply writes to disk in the background but updates the in-memory values at once,
                // so the reads further down already see the migrated numbers.
                editor.apply();
            }

            // Each getJSONObject chain below only succeeds if the named object was put earlier; a
            // name that is not present throws JSONException, which the catch swallows before the
            // file is touched.
            JSONObject settingsJson = new JSONObject();
            settingsJson.put(StringDecoder.decode(-87624546709000L), new JSONObject());

            settingsJson.getJSONObject(StringDecoder.decode(-87654611480072L))
                    .put(StringDecoder.decode(-87684676251144L), new JSONObject());
            settingsJson.getJSONObject(StringDecoder.decode(-87714741022216L))
                    .getJSONObject(StringDecoder.decode(-87744805793288L))
                    .put(StringDecoder.decode(-87774870564360L),
                            prefs.getString(StringDecoder.decode(-87796345400840L),
                                    StringDecoder.decode(-87817820237320L)));

            // Integer.valueOf parses a string preference; a non-numeric stored value throws
            // NumberFormatException, which ends the method without writing anything.
            settingsJson.getJSONObject(StringDecoder.decode(-87860769910280L))
                    .getJSONObject(StringDecoder.decode(-87890834681352L))
                    .put(StringDecoder.decode(-87920899452424L),
                            Integer.valueOf(prefs.getString(StringDecoder.decode(-87942374288904L),
                                    StringDecoder.decode(-87963849125384L))));

            settingsJson.getJSONObject(StringDecoder.decode(-87985323961864L))
                    .getJSONObject(StringDecoder.decode(-88015388732936L))
                    .put(StringDecoder.decode(-88045453504008L),
                            prefs.getString(StringDecoder.decode(-88084108209672L),
                                    StringDecoder.decode(-88122762915336L)));

            // A second nested object is added here, and the entries after it go into whichever
            // nested object their first two names select.
            settingsJson.getJSONObject(StringDecoder.decode(-88127057882632L))
                    .put(StringDecoder.decode(-88157122653704L), new JSONObject());
            settingsJson.getJSONObject(StringDecoder.decode(-88195777359368L))
                    .getJSONObject(StringDecoder.decode(-88225842130440L))
                    .put(StringDecoder.decode(-88264496836104L),
                            defaultPrefs.getString(StringDecoder.decode(-88307446509064L),
                                    StringDecoder.decode(-88350396182024L)));

            settingsJson.getJSONObject(StringDecoder.decode(-88401935789576L))
                    .getJSONObject(StringDecoder.decode(-88432000560648L))
                    .put(StringDecoder.decode(-88470655266312L),
                            defaultPrefs.getInt(StringDecoder.decode(-88526489841160L), 0));

            settingsJson.getJSONObject(StringDecoder.decode(-88582324416008L))
                    .getJSONObject(StringDecoder.decode(-88612389187080L))
                    .put(StringDecoder.decode(-88651043892744L),
                            defaultPrefs.getInt(StringDecoder.decode(-88706878467592L), 0));

            settingsJson.getJSONObject(StringDecoder.decode(-88762713042440L))
                    .getJSONObject(StringDecoder.decode(-88792777813512L))
                    .put(StringDecoder.decode(-88831432519176L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-88891562061320L), false));

            settingsJson.getJSONObject(StringDecoder.decode(-88951691603464L))
                    .getJSONObject(StringDecoder.decode(-88981756374536L))
                    .put(StringDecoder.decode(-89020411080200L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-89089130556936L), false));

            settingsJson.getJSONObject(StringDecoder.decode(-89157850033672L))
                    .getJSONObject(StringDecoder.decode(-89187914804744L))
                    .put(StringDecoder.decode(-89226569510408L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-89269519183368L), false));

            // This value is always true and is not read from preferences.
            settingsJson.getJSONObject(StringDecoder.decode(-89312468856328L))
                    .getJSONObject(StringDecoder.decode(-89342533627400L))
                    .put(StringDecoder.decode(-89381188333064L), true);

            settingsJson.getJSONObject(StringDecoder.decode(-89428432973320L))
                    .getJSONObject(StringDecoder.decode(-89458497744392L))
                    .put(StringDecoder.decode(-89497152450056L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-89552987024904L), false));

            settingsJson.getJSONObject(StringDecoder.decode(-89608821599752L))
                    .getJSONObject(StringDecoder.decode(-89638886370824L))
                    .put(StringDecoder.decode(-89677541076488L), true);

            settingsJson.getJSONObject(StringDecoder.decode(-89724785716744L))
                    .getJSONObject(StringDecoder.decode(-89754850487816L))
                    .put(StringDecoder.decode(-89793505193480L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-89849339768328L), false));

            settingsJson.getJSONObject(StringDecoder.decode(-89905174343176L))
                    .getJSONObject(StringDecoder.decode(-89935239114248L))
                    .put(StringDecoder.decode(-89973893819912L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-90025433427464L), false));
            settingsJson.getJSONObject(StringDecoder.decode(-90076973035016L))
                    .getJSONObject(StringDecoder.decode(-90107037806088L))
                    .put(StringDecoder.decode(-90145692511752L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-90201527086600L), false));
            settingsJson.getJSONObject(StringDecoder.decode(-90257361661448L))
                    .getJSONObject(StringDecoder.decode(-90287426432520L))
                    .put(StringDecoder.decode(-90326081138184L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-90377620745736L), false));
            settingsJson.getJSONObject(StringDecoder.decode(-90429160353288L))
                    .getJSONObject(StringDecoder.decode(-90459225124360L))
                    .put(StringDecoder.decode(-90497879830024L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-90558009372168L), false));
            settingsJson.getJSONObject(StringDecoder.decode(-90618138914312L))
                    .getJSONObject(StringDecoder.decode(-90648203685384L))
                    .put(StringDecoder.decode(-90686858391048L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-90729808064008L), false));
            settingsJson.getJSONObject(StringDecoder.decode(-90772757736968L))
                    .getJSONObject(StringDecoder.decode(-90802822508040L))
                    .put(StringDecoder.decode(-90841477213704L),
                            defaultPrefs.getBoolean(StringDecoder.decode(-90897311788552L), false));

            // Computed from the device at backup time through LauncherUtils rather than read from
            // a stored preference.
            settingsJson.getJSONObject(StringDecoder.decode(-90953146363400L))
                    .getJSONObject(StringDecoder.decode(-90983211134472L))
                    .put(StringDecoder.decode(-91021865840136L), LauncherUtils.getRefreshRateLimit(context));

            settingsJson.getJSONObject(StringDecoder.decode(-91064815513096L))
                    .getJSONObject(StringDecoder.decode(-91094880284168L))
                    .put(StringDecoder.decode(-91133534989832L),
                            defaultPrefs.getInt(StringDecoder.decode(-91189369564680L), 5));

            // These four entries are fixed numbers (8, 30, 400, 150) that ignore preferences; the
            // first two equal the values the migration above writes.
            settingsJson.getJSONObject(StringDecoder.decode(-91245204139528L))
                    .getJSONObject(StringDecoder.decode(-91275268910600L))
                    .put(StringDecoder.decode(-91313923616264L), 8);
            settingsJson.getJSONObject(StringDecoder.decode(-91356873289224L))
                    .getJSONObject(StringDecoder.decode(-91386938060296L))
                    .put(StringDecoder.decode(-91425592765960L), 30);
            settingsJson.getJSONObject(StringDecoder.decode(-91468542438920L))
                    .getJSONObject(StringDecoder.decode(-91498607209992L))
                    .put(StringDecoder.decode(-91537261915656L), 400);
            settingsJson.getJSONObject(StringDecoder.decode(-91584506555912L))
                    .getJSONObject(StringDecoder.decode(-91614571326984L))
                    .put(StringDecoder.decode(-91653226032648L), 150);
            // Saved value snapped to the nearest listed font size
            settingsJson.getJSONObject(StringDecoder.decode(-91700470672904L))
                    .getJSONObject(StringDecoder.decode(-91730535443976L))
                    .put(StringDecoder.decode(-91769190149640L), nearestFontSize(defaultPrefs));
            // The three memory entries come from DeviceMemory and are evaluated when the backup is
            // made.
            settingsJson.getJSONObject(StringDecoder.decode(-91812139822600L))
                    .getJSONObject(StringDecoder.decode(-91842204593672L))
                    .put(StringDecoder.decode(-91880859299336L),
                            DeviceMemory.isMemoryConstrained(context));
            settingsJson.getJSONObject(StringDecoder.decode(-91945283808776L))
                    .getJSONObject(StringDecoder.decode(-91975348579848L))
                    .put(StringDecoder.decode(-92014003285512L),
                            DeviceMemory.isPrefEnabled(context));
            settingsJson.getJSONObject(StringDecoder.decode(-92082722762248L))
                    .getJSONObject(StringDecoder.decode(-92112787533320L))
                    .put(StringDecoder.decode(-92151442238984L),
                            DeviceMemory.getMemoryTier(context));

            // Write JSON to file
            if (settingsBackupFile.exists()) {
                // The delete runs only after the whole JSON has been built, so the earlier failure
                // paths keep the previous file.
                settingsBackupFile.delete();
            }
            // writeJson's FileWriter would truncate the file anyway; createNewFile just makes sure
            // it exists first.
            settingsBackupFile.createNewFile();
            writeJson(settingsBackupFile, settingsJson);
        } catch (Exception ex) {
        }
    }

    // Reads file content in to string
    public static String readFile(File f) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(f));
        StringBuilder strBuilder = new StringBuilder();
        String line = null;

        // readLine strips line breaks and the lines are joined with no separator, which still
        // parses as JSON because whitespace between tokens does not matter.
        while ((line = reader.readLine()) != null) {
            strBuilder.append(line);
        }

        reader.close();

        return strBuilder.toString();
    }

    /**
     * Returns the FONT_SIZES entry closest to the saved float, which defaults to 26f. The strict
     * comparison keeps the earlier candidate on a tie, and the search starts at 26f. So a saved 28
     * stays 26, a saved 31 gives 30, and a saved 32 gives 30 because 34 only ties it.
     */
    public static float nearestFontSize(SharedPreferences prefs) {
        float saved = prefs.getFloat(StringDecoder.decode(-92241636552200L), 26f);
        float nearest = FONT_SIZES[1];
        for (float f : FONT_SIZES) {
            if (Math.abs(f - saved) < Math.abs(nearest - saved)) nearest = f;
        }
        return nearest;
    }

    /**
     * FileWriter replaces any existing content. The JSON is indented four spaces and ends with the
     * platform line separator.
     */
    public static void writeJson(File file, JSONObject json) throws IOException, JSONException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));

        writer.write(json.toString(4));
        writer.write(System.lineSeparator());

        writer.close();
    }

    // Checks for network availability
    public static boolean isNetworkAvailable(FragmentActivity context) {
        StringDecoder.decode(-87014661352968L);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringDecoder.decode(-87053316058632L));
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetworkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        
        // A network that is still connecting already counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Returns true only when a new record was appended and saved. Returns false when the key
     * already exists or when any step throws, such as unreadable JSON, a record without the
     * expected fields, or a key that does not split into two parts.
     */
    public static boolean addRecordIfAbsent(FragmentActivity context, String url) {
        try {
            File backupFile = new File(context.getExternalFilesDir(null), StringDecoder.decode(-93598846217736L));
            // An empty file is removed first, so it is written afresh below like a missing one.
            if (backupFile.exists() && backupFile.length() == 0) {
                backupFile.delete();
            }
            // A fresh file gets an object holding an empty array, so the read below follows the
            // same path for new and existing files.
            if (!backupFile.exists()) {
                JSONObject backupJSON = new JSONObject();
                backupJSON.put(StringDecoder.decode(-93654680792584L), new JSONArray());
                writeJson(backupFile, backupJSON);
            }

            String fileContent = readFile(backupFile);
            JSONObject backup = new JSONObject(fileContent);

            JSONArray records = backup.getJSONArray(StringDecoder.decode(-93689040530952L));
            for (int i = 0; i < records.length(); i++) {
                JSONObject obj = records.getJSONObject(i);
                String objURL = obj.getString(StringDecoder.decode(-93723400269320L));
                String objTitle = obj.getString(StringDecoder.decode(-93744875105800L));
                // The incoming key is one combined string, compared against each stored record's
                // URL and title joined by a separator; the first match ends the method without
                // writing.
                if (url.equals(objURL + StringDecoder.decode(-93766349942280L) + objTitle)) {
                    return false;
                }
            }

            // String.split takes a regular expression. If the key yields fewer than two parts,
            // index 1 throws and the catch returns false; any parts after the second are dropped.
            String subURL = url.split(StringDecoder.decode(-93774939876872L))[0];
            String title = url.split(StringDecoder.decode(-93783529811464L))[1];

            JSONObject record = new JSONObject();
            record.put(StringDecoder.decode(-93792119746056L), subURL);
            record.put(StringDecoder.decode(-93813594582536L), title);

            // The record is appended at the end of the parsed array, and the whole file is
            // rewritten with it.
            records.put(record);

            writeJson(backupFile, backup);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Unlike addRecordIfAbsent, nothing is caught here: a missing file makes FileReader throw
     * FileNotFoundException, and bad JSON or a malformed key reaches the caller.
     */
    public static void removeRecord(FragmentActivity context, String recordKey) throws IOException, JSONException {
        File backupFile = new File(context.getExternalFilesDir(null), StringDecoder.decode(-93835069419016L));
        String fileContent = BackupUtils.readFile(backupFile);
        JSONObject backup = new JSONObject(fileContent);

        JSONArray records = backup.getJSONArray(StringDecoder.decode(-93890903993864L));
        JSONArray newRecords = new JSONArray();

        // The key is split the same way as in addRecordIfAbsent, so a key with no second part
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = recordKey.split(StringDecoder.decode(-93925263732232L));
        String url = parts[0];
        String title = parts[1];

        for (int i = 0; i < records.length(); i++) {
            JSONObject obj = records.getJSONObject(i);
            String objURL = obj.getString(StringDecoder.decode(-93933853666824L));
            String objTitle = obj.getString(StringDecoder.decode(-93955328503304L));
            // Every record matching both URL and title is skipped, so duplicates all disappear
            // while the other records keep their order.
            if (url.equals(objURL) && title.equals(objTitle)) {
                continue;
            }
            newRecords.put(obj);
        }

        // put replaces the old array under the key rather than merging into it.
        backup.put(StringDecoder.decode(-93976803339784L), newRecords);

        writeJson(backupFile, backup);
    }

    /**
     * Counts strictly between -1000 and 1000 are returned as a plain number plus a decoded suffix.
     * Larger magnitudes are scaled by thousands, and one unit character is chosen from a decoded
     * sequence.
     */
    public static String humanReadableCount(long count) {
        if (count > -1000 && count < 1000) {
            return count + StringDecoder.decode(-94702652812808L);
        }
        StringCharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(-94715537714696L));
        // Each division by 1000 moves the iterator one character along. For example, 1,234,567 is
        // divided once to 1234 and printed as 1.234 with the second character, while 5,000 skips
        // the loop and prints 5.0 with the first. On exit the magnitude is below 999,950, so count
        // / 1000.0 stays under 999.95.
        while (count <= -999_950 || count >= 999_950) {
            count /= 1000;
            ci.next();
        }
        return String.format(StringDecoder.decode(-94745602485768L), count / 1000.0, ci.current());
    }

    /**
     * execute is synchronous and blocks the calling thread until the response arrives. On Android
     * this must run off the main thread, where network access throws NetworkOnMainThreadException.
     */
    public static String fetchBody(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            throw new IOException(StringDecoder.decode(-94397710134792L));
        }
        // A new OkHttpClient is created for every call, so no connection pool or cache is shared
        // between calls.
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        // try-with-resources closes the response even when the status check throws.
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful accepts only 2xx codes. Any other status becomes an IOException whose
            // message ends with the numeric code.
            if (!response.isSuccessful()) {
                throw new IOException(StringDecoder.decode(-94586688695816L) + response.code());
            }
            return response.body().string();
        }
    }
}
