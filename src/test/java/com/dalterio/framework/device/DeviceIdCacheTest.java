/*
 * Tests DeviceIdCache under Robolectric with external storage shadowed as mounted. The first test
 * checks that the id derived from ANDROID_ID is stored in a cache file in non-plain form, and that
 * it survives both losing the prefs and a changed ANDROID_ID. The second test plants an
 * undecryptable cache file and checks that a fresh random id replaces it and is written back. Both
 * tests work from the file and prefs locations set up here.
 */
package com.dalterio.framework.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdCacheTest {

    private Context context;
    private File cacheFile;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Builds the path where the tests expect the cache: a .uts folder in external storage,
        // named after the manufacturer, or "Device" when that is null or empty.
        String brand = Build.MANUFACTURER == null || Build.MANUFACTURER.isEmpty() ? "Device" : Build.MANUFACTURER;
        cacheFile = new File(Environment.getExternalStorageDirectory(), ".uts" + File.separator + brand);
    }

    private void clearPrefs() {
        // Uses commit rather than apply, so the prefs are already empty when the next getDeviceId
        // call reads them.
        context.getSharedPreferences("rsdk_account_prefs", Context.MODE_PRIVATE).edit().clear().commit();
    }

    private static String read(File f) throws Exception {
        BufferedReader r = new BufferedReader(new FileReader(f));
        try {
            // Only the first line is read, so the tests expect the whole cached value on one line.
            return r.readLine();
        } finally {
            r.close();
        }
    }

    @Test
    public void idFromAndroidId_isKeptInEncryptedCacheFile_andRestoredFromIt() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected id is the MD5 of the ANDROID_ID in lowercase hex. %032x keeps leading zeros
        // that BigInteger would otherwise drop, so a digest starting 0x0a still gives 32
        // characters.
        byte[] d = MessageDigest.getInstance("MD5").digest("9774d56d682e549c".getBytes("UTF-8"));
        String expected = String.format("%032x", new BigInteger(1, d));

        String id = DeviceIdCache.getInstance().getDeviceId(context);
        assertEquals(expected, id);

        // the cache file holds the id encrypted, not in plain text
        assertFalse(read(cacheFile).toLowerCase().contains(id));

        // prefs lost and the device id source changed: the id comes back from the file
        clearPrefs();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
        assertEquals(id, DeviceIdCache.getInstance().getDeviceId(context));
    }

    @Test
    public void unreadableCacheFile_givesFreshIdAndRewritesFile() throws Exception {
        // With no ANDROID_ID set, the id cannot come from it, so the result has to be generated.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        cacheFile.getParentFile().mkdirs();
        // The text is written before the prefs are cleared, so getDeviceId finds no prefs and
        // reaches this file, which cannot be decrypted.
        FileWriter w = new FileWriter(cacheFile);
        w.write("not-a-cipher-text");
        w.close();
        clearPrefs();

        String id = DeviceIdCache.getInstance().getDeviceId(context);
        // The fresh id has the same 32 lowercase hex shape as an MD5-derived id.
        assertTrue(id.matches("[0-9a-f]{32}"));
        // the random id was written back: with prefs lost again it comes from the file
        clearPrefs();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "another");
        assertEquals(id, DeviceIdCache.getInstance().getDeviceId(context));
    }
}
