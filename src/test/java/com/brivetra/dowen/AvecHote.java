/*
 * Base for the Robolectric tests. Before each test it clears the static flags of
 * DowinNativePlugin, stops any native ringtone, and launches a fresh host; its helpers read
 * notifications by id, their title and text, and the events the host has recorded.
 */
package com.brivetra.dowen;

import android.app.Notification;

import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launches the app through the host before each test; the app's own static state is reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AvecHote {

    protected Hote hote;

    @Before
    public void lancer() {
        // Static fields outlive a single test in the same JVM, so they are reset here.
        DowinNativePlugin.retourEcoute = false;
        DowinNativePlugin.appelEnCours = false;
        // DowinSonnerie's static player would otherwise keep ringing into the next test.
        DowinSonnerie.arreter();
        hote = Hote.lancer(System.out);
    }

    protected JSObject page(String methode, String json) {
        return hote.appeler(methode, json);
    }

    protected Notification notification(int id) {
        return hote.notifications().get(id);
    }

    protected static String titre(Notification notification) {
        // String.valueOf turns a missing extra into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    protected static String texte(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    protected boolean evenementRecu(String debut) {
        // The lock on the list is held while the stream scans it.
        synchronized (hote.evenements) {
            return hote.evenements.stream().anyMatch(e -> e.startsWith(debut));
        }
    }
}
