/*
 * Drives the call service's notification and its answer and hang-up buttons, then screen sharing
 * with consent given or refused. Each step goes through the page's plugin calls and is checked
 * against the notification with id 211 and the events the page receives.
 */
package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import org.junit.Test;

/** Jobs 3 and 10: the call service and the screen share. */
public class ServiceAppelTest extends AvecHote {

    /**
     * Both tests look up this id: the call service and the screen share show their notification
     * under it.
     */
    private static final int ID_SERVICE = 211;

    @Test
    public void serviceDAppelEtSesBoutons() throws Exception {
        // "depuis" is epoch milliseconds and is expected back as the notification's when.
        page("startCallService", "{\"titre\":\"Ana\",\"texte\":\"Appel entrant\",\"etat\":\"ringing\",\"depuis\":1700000000000}");
        assertTrue(page("ping", "{}").getBoolean("serviceActif"));
        Notification appel = notification(ID_SERVICE);
        assertEquals("Ana", titre(appel));
        assertEquals(1700000000000L, appel.when);
        // hote.boutons also lists the call style's answer intent under "décrocher", so the key is
        // found even though no action is titled that way.
        assertTrue(Hote.boutons(appel).containsKey("décrocher"));
        hote.toucher(ID_SERVICE, "décrocher");
        assertTrue(evenementRecu("evenement decrocher"));

        page("updateCallNotification", "{\"etat\":\"connected\",\"titre\":\"Ana\",\"texte\":\"En communication\"}");
        appel = notification(ID_SERVICE);
        assertEquals("En communication", texte(appel));
        // Once the call is connected, the notification is rebuilt without an answer button.
        assertFalse(Hote.boutons(appel).containsKey("décrocher"));
        hote.toucher(ID_SERVICE, "raccrocher");
        assertTrue(evenementRecu("evenement raccrocher"));

        page("stopCallService", "{}");
        assertNull(notification(ID_SERVICE));
        assertFalse(page("ping", "{}").getBoolean("serviceActif"));
    }

    @Test
    public void partageDEcranApresConsentement() throws Exception {
        // envoyer does not wait, because the call is answered only after the consent screen gets
        // its result. A waiting call would block for up to attenteMs.
        String appel = hote.envoyer("startScreenShare", new JSObject());
        hote.resultat(true);
        assertEquals("{}", hote.reponse(appel).toString());
        assertEquals("Partage d'écran", titre(notification(ID_SERVICE)));
        hote.attendreQue(() -> evenementRecu("evenement imageEcran"));
        // Only the start of the frame's data is checked, and the slashes are JSON-escaped as the
        // bridge sends them.
        assertTrue(evenementRecu("evenement imageEcran {\"donnees\":\"\\/9j\\/"));
        assertTrue(page("isScreenSharing", "{}").getBoolean("actif"));
        page("stopScreenShare", "{}");
        assertFalse(page("isScreenSharing", "{}").getBoolean("actif"));
    }

    @Test
    public void partageDEcranRefuse() throws Exception {
        String appel = hote.envoyer("startScreenShare", new JSObject());
        // A refusal returns RESULT_CANCELED with no data, so no projection is created.
        hote.resultat(false);
        assertEquals("partage d'écran refusé", hote.reponse(appel).getString("erreur"));
        assertFalse(page("isScreenSharing", "{}").getBoolean("actif"));
    }
}
