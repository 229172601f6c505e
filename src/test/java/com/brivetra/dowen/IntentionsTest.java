/*
 * Feeds Android intents, alarms, Back presses and notification taps through the host and checks
 * how the app routes them to the page. It covers reminders, invitation links sent to a closed or a
 * running app, Back with and without a page listener, answering a call from its notification, and
 * answer tokens that are wrong, meant for another call or too old.
 */
package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import org.junit.Test;

/** Jobs 11, 20, 22 and 25: alarms, links, Back and notification taps, as Android delivers them. */
public class IntentionsTest extends AvecHote {

    /**
     * A VIEW intent carrying the URI is how a link reaches the activity.
     */
    private static Intent vue(String adresse) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(adresse));
    }

    @Test
    public void rappelPoseSonneEtOuvreLaDiscussion() throws Exception {
        // The reminder is set one minute ahead, so planifierRappel accepts it.
        long quand = System.currentTimeMillis() + 60_000;
        JSObject pose = page("planifierRappel", "{\"id\":\"r1\",\"titre\":\"Loyer\",\"corps\":\"Payer le loyer\",\"chatId\":\"g1\",\"quand\":" + quand + "}");
        assertTrue(pose.getBoolean("ok"));
        // alarme() fires the pending alarm, which posts the reminder notification.
        assertTrue(hote.alarme());
        // Worked id for "r1": hashCode 114*31+49 = 3583, then 3583 % 200 = 183, then 183 + 20992 =
        // 21175.
        int id = (int) ((long) "r1".hashCode() % 200) + 20992;
        assertEquals("Loyer", titre(notification(id)));
        hote.toucher(id, null);
        assertEquals("g1", page("consumeOuverture", "{}").getString("discussion"));

        // A time already in the past and an empty id are both refused with ok false.
        assertFalse(page("planifierRappel", "{\"id\":\"r2\",\"quand\":" + (System.currentTimeMillis() - 1000) + "}").getBoolean("ok"));
        assertFalse(page("planifierRappel", "{\"id\":\"\",\"quand\":" + quand + "}").getBoolean("ok"));
    }

    @Test
    public void chaqueRappelOuvreSaDiscussion() throws Exception {
        long quand = System.currentTimeMillis() + 60_000;
        page("planifierRappel", "{\"id\":\"r1\",\"chatId\":\"g1\",\"quand\":" + quand + "}");
        page("planifierRappel", "{\"id\":\"r2\",\"chatId\":\"g2\",\"quand\":" + (quand + 1000) + "}");
        // Both alarms fire. Tapping r1 must still open g1, not the chat of the later reminder.
        assertTrue(hote.alarme() && hote.alarme());
        hote.toucher((int) ((long) "r1".hashCode() % 200) + 20992, null);
        assertEquals("g1", page("consumeOuverture", "{}").getString("discussion"));
    }

    @Test
    public void lienDInvitationLanceLAppliFermeeServiUneFois() throws Exception {
        hote.fermer();
        // The closed activity is kept so the test can assert that the link launched a new one.
        MainActivity fermee = hote.activite;
        hote.intent(vue("com.brivetra.dowen://dowen#join=abc"));
        assertNotSame(fermee, hote.activite);
        // Only the fragment is kept, and reading it consumes it, so the second read is empty.
        assertEquals("#join=abc", page("consumeLienInvitation", "{}").getString("lien"));
        assertEquals("", page("consumeLienInvitation", "{}").getString("lien"));
    }

    @Test
    public void lienDInvitationPendantLaMarcheRemisALaPage() throws Exception {
        hote.intent(vue("https://dowen.example/i#pair=xyz"));
        // While the app runs, the link goes straight to the page through a script call instead of
        // being stored.
        assertTrue(evenementRecu("page window.dowin && typeof window.dowin.traiterLienEntrant === 'function' && window.dowin.traiterLienEntrant(\"#pair=xyz\")"));
        // The page handled it: nothing is left for consumeLienInvitation.
        assertEquals("", page("consumeLienInvitation", "{}").getString("lien"));

        // A link with an unknown fragment, or with only a query, leaves nothing to consume.
        hote.intent(vue("https://dowen.example/i#autre=1"));
        hote.intent(vue("https://dowen.example/i?add=1"));
        assertEquals("", page("consumeLienInvitation", "{}").getString("lien"));
    }

    @Test
    public void retourEcouteParLaPage() {
        // Once the page listens for Back, a Back press becomes a window event and the app stays in
        // front.
        page("activerRetour", "{}");
        hote.retour();
        assertTrue(evenementRecu("fenetre dowen:retour {}"));
        assertFalse(hote.enArrierePlan());
    }

    @Test
    public void retourSansEcouteEtSortieEnArrierePlan() {
        hote.retour();
        assertTrue(hote.enArrierePlan());
        // lancer() relaunches the host so the next check starts without a Back listener.
        lancer();
        page("sortirEnArrierePlan", "{}");
        assertTrue(hote.enArrierePlan());
    }

    @Test
    public void retourPendantUnAppelPasseEnCapsule() throws Exception {
        page("activerRetour", "{}");
        // During a call, Back switches to picture-in-picture and no Back event reaches the page.
        page("setCallActive", "{\"actif\":true}");
        hote.retour();
        assertTrue(page("isInPip", "{}").getBoolean("actif"));
        assertFalse(evenementRecu("fenetre dowen:retour"));
    }

    @Test
    public void decrocherDepuisLaNotification() throws Exception {
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\"}"));
        // The "décrocher" action reaches the page at once as an ouverture event with repondre
        // true, and the same data stays available to consumeOuverture.
        hote.toucher(DowinMessagingService.ID_APPEL, "décrocher");
        assertTrue(evenementRecu("evenement ouverture {\"appel\":\"c1\",\"repondre\":true}"));
        JSObject ouverture = page("consumeOuverture", "{}");
        assertEquals("c1", ouverture.getString("appel"));
        assertTrue(ouverture.getBoolean("repondre"));
    }

    @Test
    public void decrocherDepuisLaNotificationAppliFermee() throws Exception {
        hote.fermer();
        MainActivity fermee = hote.activite;
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"f1\",\"name\":\"Ana\"}"));
        assertTrue(hote.sonne());
        hote.toucher(DowinMessagingService.ID_APPEL, "décrocher");
        // With the app closed, the action launches a new activity, which still finds the call with
        // repondre true.
        assertNotSame(fermee, hote.activite);
        JSObject ouverture = page("consumeOuverture", "{}");
        assertEquals("f1", ouverture.getString("appel"));
        assertTrue(ouverture.getBoolean("repondre"));
    }

    @Test
    public void toucherLeCorpsGardeLAppelEnAttente() throws Exception {
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\"}"));
        // A tap on the notification body opens the call with repondre false.
        hote.toucher(DowinMessagingService.ID_APPEL, null);
        JSObject ouverture = page("consumeOuverture", "{}");
        assertEquals("c1", ouverture.getString("appel"));
        assertFalse(ouverture.getBoolean("repondre"));
    }

    @Test
    public void jetonDeReponseFauxPerimeOuDUnAutreAppel() throws Exception {
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\"}"));
        // This reads the answer token that the push stored.
        String jeton = hote.application.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE)
                .getString(DowinMessagingService.CLE_REPONSE_TOKEN, "");
        // Three intents that must all be rejected: a wrong token, the right token for another
        // call, and the right token after its time is moved 61 s into the past.
        hote.intent(new Intent().putExtra("dowen.appel", "c1").putExtra("dowen.reponse.token", "faux"));
        hote.intent(new Intent().putExtra("dowen.appel", "c2").putExtra("dowen.reponse.token", jeton));
        hote.application.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE).edit()
                .putLong(DowinMessagingService.CLE_REPONSE_TOKEN_INSTANT, System.currentTimeMillis() - 61_000).apply();
        hote.intent(new Intent().putExtra("dowen.appel", "c1").putExtra("dowen.reponse.token", jeton));
        assertFalse(evenementRecu("evenement ouverture"));
        assertFalse(page("consumeOuverture", "{}").getBoolean("repondre"));
    }
}
