/*
 * Runs the app's standby long poll, call declines and APK update downloads against a local
 * DowenServer on port 8787. Each test gets a fresh server with its own temporary file folder and
 * one known token, "jeton-a". Standby is stopped through the page before the server is stopped.
 * Waits go through hote.attendreQue, which gives up without an exception after 10 s, so a timeout
 * shows up as the assertion that follows failing.
 */
package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.brivetra.dowen.stubs.DowenServer;
import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Jobs 8, 18 and 24 against the Dowen server's stand-in (server.url of capacitor.config.json). */
public class ServeurTest extends AvecHote {

    /**
     * Must match the port given to DowenServer in demarrerServeur; change both together.
     */
    private static final String URL = "http://localhost:8787";
    private DowenServer serveur;
    private Path dossier;

    @Before
    public void demarrerServeur() throws Exception {
        // Files a test writes here are served by the server under /fichiers/NAME.
        dossier = Files.createTempDirectory("dowen-fichiers");
        // The constructor binds loopback and starts serving at once; if port 8787 is taken,
        // HttpServer.create throws and setup fails.
        serveur = new DowenServer(8787, dossier);
        // Only this token is known: the server answers 401 to a poll with any other token, which
        // jetonRefuseArreteLaVeille relies on.
        serveur.ajouterJeton("jeton-a");
    }

    @After
    public void arreterServeur() {
        page("arreterVeille", "{}");
        serveur.arreter();
    }

    /** Waits (10 s at most) until standby has counted that many events and shown that notification. */
    private JSObject attendreVeille(int evenements, int notification) {
        // Both the count and the notification must be there, because the state can be counted
        // before the notification is posted, or the other way round.
        hote.attendreQue(() -> page("etatVeille", "{}").optInt("evenements") >= evenements && notification(notification) != null);
        return page("etatVeille", "{}");
    }

    @Test
    public void veilleAnnonceAppelsEtMessagesPuisSArrete() throws Exception {
        page("demarrerVeille", "{\"url\":\"" + URL + "\",\"token\":\"jeton-a\",\"appareil\":\"tel\"}");
        // Queued as seq 1 for jeton-a; ajouterEvenement wakes a poll that is held waiting.
        serveur.ajouterEvenement("jeton-a", "{\"type\":\"appel\",\"callId\":\"v1\",\"nom\":\"Ana\",\"video\":true}");
        assertEquals("v1", attendreVeille(1, DowinMessagingService.ID_APPEL).getString("dernierAppel"));
        assertEquals("Appel vidéo entrant", texte(notification(DowinMessagingService.ID_APPEL)));
        assertTrue(hote.sonne());

        // The cursor moved on: only the new event is announced.
        serveur.ajouterEvenement("jeton-a", "{\"type\":\"message\",\"chatId\":\"g1\",\"nom\":\"Bob\"}");
        // The message notification is expected under the chat id's hashCode, so the same chat
        // always maps to the same id.
        assertEquals(2, attendreVeille(2, "g1".hashCode()).getInt("evenements"));
        assertEquals("Message chiffré en attente", texte(notification("g1".hashCode())));

        page("arreterVeille", "{}");
        hote.attendreQue(() -> !page("etatVeille", "{}").optBoolean("actif") && notification(212) == null);
        assertFalse(page("etatVeille", "{}").getBoolean("actif"));
        assertNull(notification(212));
    }

    @Test
    public void jetonRefuseArreteLaVeille() throws Exception {
        page("demarrerVeille", "{\"url\":\"" + URL + "\",\"token\":\"inconnu\"}");
        // Waits for a non-empty error; the app needs at least one poll answered 401 before it can
        // report one.
        hote.attendreQue(() -> !page("etatVeille", "{}").getString("erreur").isEmpty());
        assertTrue(page("etatVeille", "{}").getString("erreur").startsWith("jeton refusé"));
        hote.attendreQue(() -> !page("etatVeille", "{}").optBoolean("actif"));
        assertFalse(page("etatVeille", "{}").getBoolean("actif"));
        // Without a token the call is rejected at once with this exact JSON, and standby does not
        // start.
        assertEquals("{\"erreur\":\"adresse et jeton requis\"}", page("demarrerVeille", "{\"url\":\"" + URL + "\"}").toString());
    }

    @Test
    public void refusDepuisLaNotificationPrevientLaPageEtLeServeur() throws Exception {
        // The token is set first so that the decline sent to the server carries it as fcmToken.
        hote.nouveauJeton("fcm-1");
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"r1\",\"name\":\"Ana\"}"));
        hote.toucher(DowinMessagingService.ID_APPEL, "refuser");
        assertTrue(evenementRecu("evenement refuser {\"origine\":\"notification\",\"appel\":\"r1\"}"));
        assertNull(notification(DowinMessagingService.ID_APPEL));
        assertFalse(hote.sonne());
        // The decline reaches the server from another thread, so the test waits for the list
        // before comparing.
        hote.attendreQue(() -> !serveur.refus().isEmpty());
        // refus() returns the raw bodies in arrival order; List.toString joins them, so key order
        // and spacing must match exactly.
        assertEquals("[{\"callId\":\"r1\",\"fcmToken\":\"fcm-1\"}]", serveur.refus().toString());
    }

    @Test
    public void miseAJourTelechargeeEtInstallee() throws Exception {
        // 1000 zero bytes, matching the expected size "taille" passed to the page.
        Files.write(dossier.resolve("dowen.apk"), new byte[1000]);
        String apk = "{\"url\":\"" + URL + "/fichiers/dowen.apk\",\"taille\":1000}";
        assertEquals(1000, page("telechargerApk", apk).getInt("octets"));
        assertTrue(page("etatApkEnCache", "{\"taille\":1000}").getBoolean("complet"));
        // Installing is refused with this code until hote.autoriserInstallations runs below.
        assertEquals("installation_non_autorisee", page("installerApkEnCache", apk).getString("erreur"));
        page("ouvrirReglagesInstallation", "{}");
        // hote.ecrans keeps other apps' screens in opening order: index 0 is the install-sources
        // settings screen, and index 1 below is the installer's confirmation.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, hote.ecrans.get(0).getAction());

        hote.autoriserInstallations();
        assertTrue(page("infosApk", "{}").getBoolean("installationAutorisee"));
        assertEquals(1000, page("installerApk", apk).getInt("octets"));
        // "confirmer" answers every committed session with pending user action and keeps the
        // sessions, so the later "ok" reaches the same session.
        hote.installation("confirmer");
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", hote.ecrans.get(1).getAction());
        hote.installation("ok");
        assertTrue(ShadowLog.getLogsForTag("Dowin").stream().anyMatch(l -> l.msg.equals("installation terminée")));
    }

    @Test
    public void telechargementIncompletReessayeTroisFois() throws Exception {
        // Without an expected size, a failed download is an error.
        assertEquals("téléchargement impossible : téléchargement interrompu : serveur : HTTP 404",
                page("telechargerApk", "{\"url\":\"" + URL + "/fichiers/absent.apk\"}").getString("erreur"));
        // The file holds 10 bytes but 20 are expected, so every attempt ends short.
        Files.write(dossier.resolve("court.apk"), new byte[10]);
        JSObject reponse = page("telechargerApk", "{\"url\":\"" + URL + "/fichiers/court.apk\",\"taille\":20}");
        assertEquals("téléchargement impossible : téléchargement incomplet (10 sur 20 octets)", reponse.getString("erreur"));
        // The server counts each request for a name before checking that the file exists, so
        // absent.apk above does not add to the count for court.apk; 3 here means three attempts.
        assertEquals(3, serveur.telechargements("court.apk"));
        assertFalse(page("etatApkEnCache", "{\"taille\":20}").getBoolean("complet"));
    }
}
