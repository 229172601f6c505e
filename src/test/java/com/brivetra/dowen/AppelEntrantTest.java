/*
 * Drives incoming-call handling end to end through the host: data pushes built from JSON,
 * notification taps, page calls and advancing time. Each test then checks which notifications are
 * posted, whether the phone rings and what the page receives. Every test starts from the state
 * AvecHote resets.
 */
package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import com.brivetra.dowen.stubs.Hote;

import org.junit.Test;

/** Jobs 2, 23 and 26: incoming-call pushes, the incoming-call notification, the native ringtone. */
public class AppelEntrantTest extends AvecHote {

    private void push(String json) {
        hote.push(Hote.donnees(json));
    }

    @Test
    public void pushsDAppelDeMessageEtNouveauJeton() {
        push("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\",\"video\":\"1\"}");
        // The incoming call lives under ID_APPEL. Message notifications are keyed by their
        // chatId's hashCode, so each conversation gets its own notification.
        Notification appel = notification(DowinMessagingService.ID_APPEL);
        assertEquals("Ana", titre(appel));
        assertEquals("Appel vidéo entrant", texte(appel));
        assertEquals("dowen-appels-sonnerie-v1", appel.getChannelId());
        assertTrue(hote.sonne());

        push("{\"type\":\"message\",\"chatId\":\"g1\",\"name\":\"Bob\",\"body\":\"Salut\"}");
        // "g1".hashCode() is 103*31+49 = 3242.
        Notification message = notification("g1".hashCode());
        assertEquals("Bob", titre(message));
        assertEquals("Salut", texte(message));

        // A token received by the messaging service can be read by the page straight away through
        // getPushToken.
        hote.nouveauJeton("jeton-fcm-1");
        assertEquals("jeton-fcm-1", page("getPushToken", "{}").getString("jeton"));
    }

    @Test
    public void annulationEtAppelManque() {
        push("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\"}");
        // An announcement for another call leaves this one ringing.
        push("{\"type\":\"cancel_call\",\"callId\":\"autre\"}");
        // The cancellation named another callId, so c1 keeps ringing and keeps its notification.
        assertTrue(hote.sonne());
        assertNotNull(notification(DowinMessagingService.ID_APPEL));

        // A missed_call for the ringing call stops the ringtone, removes ID_APPEL and posts the
        // notice that the tests read at id 210.
        push("{\"type\":\"missed_call\",\"callId\":\"c1\",\"name\":\"Ana\"}");
        assertFalse(hote.sonne());
        assertNull(notification(DowinMessagingService.ID_APPEL));
        assertEquals("Appel manqué de Ana", texte(notification(210)));
    }

    @Test
    public void appelRefuseTraiteOuDejaAnnonceNEstPasAnnonce() {
        Context contexte = hote.application;
        // The refusal and the treated mark are both recorded before their pushes arrive, so
        // neither push announces anything.
        DowinMessagingService.enregistrerRefus(contexte, "refuse");
        push("{\"type\":\"call\",\"callId\":\"refuse\",\"name\":\"Ana\"}");
        DowinMessagingService.enregistrerAppelTraite(contexte, "traite");
        push("{\"type\":\"call\",\"callId\":\"traite\",\"name\":\"Ana\"}");
        assertNull(notification(DowinMessagingService.ID_APPEL));
        assertFalse(hote.sonne());

        // Standby announced it first: the push of the same call is a duplicate.
        assertTrue(DowinMessagingService.annoncerAppel(contexte, "Ana", false, "double", "veille"));
        // The ringtone is stopped by hand so the next assertion proves that the duplicate
        // announcement did not start it again.
        DowinSonnerie.arreter();
        assertFalse(DowinMessagingService.annoncerAppel(contexte, "Ana", false, "double", "fcm"));
        assertFalse(hote.sonne());

        // A missed call declined from the notification gets no notice.
        DowinMessagingService.enregistrerRefus(contexte, "c9");
        push("{\"type\":\"missed_call\",\"callId\":\"c9\",\"name\":\"Ana\"}");
        assertNull(notification(210));
    }

    @Test
    public void chaqueNotificationOuvreSaDiscussionOuSonAppel() throws Exception {
        push("{\"type\":\"message\",\"chatId\":\"g1\",\"name\":\"Bob\",\"body\":\"Salut\"}");
        push("{\"type\":\"message\",\"chatId\":\"g2\",\"name\":\"Eve\",\"body\":\"Coucou\"}");
        push("{\"type\":\"missed_call\",\"callId\":\"m1\",\"name\":\"Ana\"}");
        page("notifierMention", "{\"nom\":\"Bob\",\"texte\":\"@Ana\",\"chatId\":\"g3\"}");
        // Each tap records what to open, and consumeOuverture returns it: a message opens its
        // chat, and the missed-call notice opens call m1.
        hote.toucher("g1".hashCode(), null);
        assertEquals("g1", page("consumeOuverture", "{}").getString("discussion"));
        hote.toucher(210, null);
        assertEquals("m1", page("consumeOuverture", "{}").getString("appel"));
    }

    @Test
    public void notificationDAppelDeLaPage() {
        // A call simulated from the page uses ID_APPEL as well. Without video, its text is "Appel
        // entrant".
        page("simulerNotificationAppel", "{\"nom\":\"Ana\",\"video\":false,\"appelId\":\"p1\"}");
        assertEquals("Appel entrant", texte(notification(DowinMessagingService.ID_APPEL)));
        page("masquerNotificationAppel", "{}");
        assertNull(notification(DowinMessagingService.ID_APPEL));

        push("{\"type\":\"call\",\"callId\":\"p2\",\"name\":\"Ana\"}");
        // Marking the ringing call as treated from the page both silences it and removes its
        // notification.
        page("marquerAppelTraite", "{\"callId\":\"p2\"}");
        assertFalse(hote.sonne());
        assertNull(notification(DowinMessagingService.ID_APPEL));

        // This sends the same hang-up broadcast as the notification button, and the page receives
        // it as the raccrocher event.
        page("simulerRaccrochageNotification", "{}");
        assertTrue(evenementRecu("evenement raccrocher"));
    }

    @Test
    public void sonnerieNativeAppliFermeeArreteeParLeRefusOuSeule() throws Exception {
        // With the activity closed, a push must still ring natively, and the refuse action stops
        // it.
        hote.fermer();
        push("{\"type\":\"call\",\"callId\":\"s1\",\"name\":\"Ana\"}");
        assertTrue(hote.sonne());
        hote.toucher(DowinMessagingService.ID_APPEL, "refuser");
        assertFalse(hote.sonne());

        push("{\"type\":\"call\",\"callId\":\"s2\",\"name\":\"Ana\"}");
        // DowinSonnerie stops by itself after 90_000 ms. At 89 s it still rings; at 91 s it must
        // be silent.
        hote.attendre(89_000);
        assertTrue(hote.sonne());
        hote.attendre(2_000);
        assertFalse(hote.sonne());
    }
}
