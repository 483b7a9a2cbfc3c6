/*
 * Robolectric tests of single helpers: gzip compression of a file, the return reasons kept in
 * settings, the location of the database file and the upgrade of an older database schema.
 */
package kz.quarador.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.utils.AppSettings;
import kz.quarador.manager.utils.FileCompressor;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends AppTest {

    @Test
    public void compressToTempFileGunzipsBackOrGivesNullForMissingFile() throws Exception {
        // A fixed seed gives the same 5000 random bytes on every run.
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        File source = new File(app().getFilesDir(), "report.bin");
        Files.write(source.toPath(), content);
        File compressed = new FileCompressor().compressToTempFile(source);
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(compressed))) {
            in.transferTo(back);
        }
        // The decompressed bytes must match exactly; a source that does not exist gives null
        // rather than an exception.
        assertArrayEquals(content, back.toByteArray());
        assertNull(new FileCompressor().compressToTempFile(new File(app().getFilesDir(), "missing.bin")));
    }

    @Test
    public void returnReasonsComeFromStoredListOrDefaults() throws Exception {
        String[] defaults = AppSettings.getReturnReasons();
        // With nothing stored, the built-in list of 10 reasons is returned.
        assertEquals(10, defaults.length);
        assertEquals("КСР", defaults[1]);
        AppSettings.setReturnReasons(new JSONArray("[\"\", \"Брак\"]"));
        assertArrayEquals(new String[]{"", "Брак"}, AppSettings.getReturnReasons());
        // An unparseable stored value falls back to the defaults instead of failing.
        app().getSharedPreferences("AppSettings", 0).edit().putString("returnReasons", "[broken").commit();
        assertArrayEquals(defaults, AppSettings.getReturnReasons());
    }

    @Test
    public void databaseFileIsTheOneTheSchemaIsCreatedIn() {
        AmilDatabase db = AmilDatabase.getInstance();
        // The file AmilDatabase opens must be the one getDatabaseFile reports.
        assertEquals(AmilDatabase.getDatabaseFile(app()).getPath(), db.open().getPath());
        db.release();
    }

    @Test
    public void olderDatabaseGetsEachLaterUpgradeStep() {
        File file = AmilDatabase.getDatabaseFile(app());
        // The directory may not exist yet, since nothing has opened the database at this point.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE document (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_type INTEGER)");
        // Version 9 with a document table that lacks guid. Opening through AmilDatabase must run
        // every later upgrade step, or the select of guid throws.
        old.setVersion(9);
        old.close();
        AmilDatabase db = AmilDatabase.getInstance();
        db.open().rawQuery("select guid from document", null).close();
        db.release();
    }
}
