package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void demarreAvecLePluginEtRepondAuPing() throws Exception {
        Hote hote = Hote.lancer(null, System.out);
        assertNotNull(hote.pont.getPlugin("DowinNative"));
        JSObject ping = hote.appeler("ping", "{}");
        assertTrue(ping.getBoolean("native"));
        assertEquals(35, ping.getInt("sdk"));
    }
}
