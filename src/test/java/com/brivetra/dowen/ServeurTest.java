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

    private static final String URL = "http://localhost:8787";
    private DowenServer serveur;
    private Path dossier;

    @Before
    public void demarrerServeur() throws Exception {
        dossier = Files.createTempDirectory("dowen-fichiers");
        serveur = new DowenServer(8787, dossier);
        serveur.ajouterJeton("jeton-a");
    }

    @After
    public void arreterServeur() {
        page("arreterVeille", "{}");
        serveur.arreter();
    }

    private JSObject attendreVeille(String cle, int valeur) throws Exception {
        for (int i = 0; i < 100; i++) {
            hote.attendre(50);
            JSObject etat = page("etatVeille", "{}");
            if (etat.getInt(cle) >= valeur) return etat;
        }
        return page("etatVeille", "{}");
    }

    @Test
    public void veilleAnnonceAppelsEtMessagesPuisSArrete() throws Exception {
        page("demarrerVeille", "{\"url\":\"" + URL + "\",\"token\":\"jeton-a\",\"appareil\":\"tel\"}");
        serveur.ajouterEvenement("jeton-a", "{\"type\":\"appel\",\"callId\":\"v1\",\"nom\":\"Ana\",\"video\":true}");
        assertEquals("v1", attendreVeille("evenements", 1).getString("dernierAppel"));
        assertEquals("Appel vidéo entrant", texte(notification(DowinMessagingService.ID_APPEL)));
        assertTrue(hote.sonne());

        // The cursor moved on: only the new event is announced.
        serveur.ajouterEvenement("jeton-a", "{\"type\":\"message\",\"chatId\":\"g1\",\"nom\":\"Bob\"}");
        hote.attendre(500);
        assertEquals(2, attendreVeille("evenements", 2).getInt("evenements"));
        assertEquals("Message chiffré en attente", texte(notification("g1".hashCode())));

        page("arreterVeille", "{}");
        hote.attendre(200);
        assertFalse(page("etatVeille", "{}").getBoolean("actif"));
        assertNull(notification(212));
    }

    @Test
    public void jetonRefuseArreteLaVeille() throws Exception {
        page("demarrerVeille", "{\"url\":\"" + URL + "\",\"token\":\"inconnu\"}");
        JSObject etat = page("etatVeille", "{}");
        for (int i = 0; i < 100 && etat.getString("erreur").isEmpty(); i++) {
            hote.attendre(50);
            etat = page("etatVeille", "{}");
        }
        assertTrue(etat.getString("erreur").startsWith("jeton refusé"));
        hote.attendre(100);
        assertFalse(page("etatVeille", "{}").getBoolean("actif"));
        assertEquals("{\"erreur\":\"adresse et jeton requis\"}", page("demarrerVeille", "{\"url\":\"" + URL + "\"}").toString());
    }

    @Test
    public void refusDepuisLaNotificationPrevientLaPageEtLeServeur() throws Exception {
        hote.nouveauJeton("fcm-1");
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"r1\",\"name\":\"Ana\"}"));
        hote.toucher(DowinMessagingService.ID_APPEL, "refuser");
        assertTrue(evenementRecu("evenement refuser {\"origine\":\"notification\",\"appel\":\"r1\"}"));
        assertNull(notification(DowinMessagingService.ID_APPEL));
        assertFalse(hote.sonne());
        for (int i = 0; i < 100 && serveur.refus().isEmpty(); i++) hote.attendre(20);
        assertEquals("[{\"callId\":\"r1\",\"fcmToken\":\"fcm-1\"}]", serveur.refus().toString());
    }

    @Test
    public void miseAJourTelechargeeEtInstallee() throws Exception {
        Files.write(dossier.resolve("dowen.apk"), new byte[1000]);
        String apk = "{\"url\":\"" + URL + "/fichiers/dowen.apk\",\"taille\":1000}";
        assertEquals(1000, page("telechargerApk", apk).getInt("octets"));
        assertTrue(page("etatApkEnCache", "{\"taille\":1000}").getBoolean("complet"));
        assertEquals("installation_non_autorisee", page("installerApkEnCache", apk).getString("erreur"));
        page("ouvrirReglagesInstallation", "{}");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, hote.ecrans.get(0).getAction());

        hote.autoriserInstallations();
        assertTrue(page("infosApk", "{}").getBoolean("installationAutorisee"));
        assertEquals(1000, page("installerApk", apk).getInt("octets"));
        hote.installation("confirmer");
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", hote.ecrans.get(1).getAction());
        hote.installation("ok");
        assertTrue(ShadowLog.getLogsForTag("Dowin").stream().anyMatch(l -> l.msg.equals("installation terminée")));
    }

    @Test
    public void telechargementIncompletReessayeTroisFois() throws Exception {
        Files.write(dossier.resolve("court.apk"), new byte[10]);
        JSObject reponse = page("telechargerApk", "{\"url\":\"" + URL + "/fichiers/court.apk\",\"taille\":20}");
        assertEquals("téléchargement impossible : téléchargement incomplet (10 sur 20 octets)", reponse.getString("erreur"));
        assertEquals(3, serveur.telechargements("court.apk"));
        assertFalse(page("etatApkEnCache", "{\"taille\":20}").getBoolean("complet"));
    }
}
