/*
 * Launches the app through the host and checks three things: a leftover dowen.apk in the cache
 * "maj" folder is deleted on load, the DowinNative plugin is registered, and ping answers native
 * true with SDK 35.
 */
package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreAvecLePluginEtRepondAuPing() throws Exception {
        File maj = new File(RuntimeEnvironment.getApplication().getCacheDir(), "maj");
        maj.mkdirs();
        File perime = new File(maj, "dowen.apk");
        // This writes a three-byte APK that is not a newer update, so load() must delete it.
        Files.write(perime.toPath(), new byte[] {1, 2, 3});
        Hote hote = Hote.lancer(System.out);
        // load() purged the APK that is no newer update.
        assertFalse(perime.exists());
        assertNotNull(hote.pont.getPlugin("DowinNative"));
        JSObject ping = hote.appeler("ping", "{}");
        assertTrue(ping.getBoolean("native"));
        assertEquals(35, ping.getInt("sdk"));
    }
}
