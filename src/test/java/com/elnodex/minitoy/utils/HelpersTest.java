/*
 * Runs app helpers under Robolectric with the activity, connect() and printer from
 * PrinterTestCase, and checks each against a known value: the device ID and the controller name
 * built from it, string, MD5 and time conversions, a shell command, the cache folder and network
 * checks. System.out and the shadow active network are changed only inside try blocks and restored
 * in finally blocks.
 */
package com.elnodex.minitoy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elnodex.minitoy.PrinterTestCase;
import com.elnodex.minitoy.activities.BaseApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HelpersTest extends PrinterTestCase {

    @Test
    public void deviceIdComesFromTheManifestsApplicationAndNamesTheController() {
        assertSame(RuntimeEnvironment.getApplication(), BaseApplication.getApplication());
        String id = SysytemInfo.getSelfDeviceMD5();
        // The ID must be exactly 16 lowercase hex digits; the message argument shows the bad ID on
        // failure.
        assertTrue(id, id.matches("[0-9a-f]{16}"));

        connect();
        // After connecting, the printer's controller is the maker name, a dash and the first five
        // characters of the ID.
        assertEquals(Build.MANUFACTURER + "-" + id.substring(0, 5), printer.controller);
    }

    @Test
    public void hostHelpers() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.encode("abc"));
        assertEquals("AB-1", UiUtils.exChangeLow2Upper("ab-1"));
        assertEquals("ab-1", UiUtils.exChangeUpper2Low("AB-1"));
        // 2.5 splits into 2 whole units and 30 for the fraction, since 0.5 × 60 = 30.
        assertEquals("2", UiUtils.getPrintTimeMinPart(2.5f));
        assertEquals("30", UiUtils.getPrintTimeSecPart(2.5f));
        assertEquals("ab", UiUtils.replaceBlank(" a\tb\n"));

        PrintStream out = System.out; // execCommand prints what it read
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            // more output than a pipe holds
            Future<String> seq = Executors.newSingleThreadExecutor().submit(() -> SysytemInfo.execCommand("seq 300000"));
            // The command runs on another thread with a 20-second limit, so a blocked read fails
            // the test instead of hanging it. The result joins the numbers with single spaces and
            // ends with one.
            assertTrue(seq.get(20, TimeUnit.SECONDS).endsWith(" 299999 300000 "));
        } finally {
            System.setOut(out);
        }

        File cache = FileUtils.getCacheDir(activity);
        assertTrue(cache.isDirectory());
        assertEquals("cache", cache.getName());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        assertTrue(NetworkUtil.isNetworkAvailable(activity));
        assertTrue(com.fentavan.fentavan.NetworkUtil.isNetworkAvailable(activity));
        assertEquals(NetworkUtil.isMobile(activity), com.fentavan.fentavan.NetworkUtil.isMobile(activity));
        // The active network is kept for the finally block. With no active network info, both
        // NetworkUtil classes must report no network and no Wi-Fi.
        NetworkInfo active = manager.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        try {
            assertFalse(NetworkUtil.isNetworkAvailable(activity));
            assertFalse(NetworkUtil.isWifi(activity));
            assertFalse(com.fentavan.fentavan.NetworkUtil.isNetworkAvailable(activity));
            assertFalse(com.fentavan.fentavan.NetworkUtil.isWifi(activity));
        } finally {
            network.setActiveNetworkInfo(active); // this activity may be the Client's Context
        }
    }
}
