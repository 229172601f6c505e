/*
 * Calls the plugin's page methods through the host and checks their answers together with the
 * Android state the shadows expose. It covers the ringtone, audio mode and focus, the time-bounded
 * audio warm-up, the proximity lock, battery optimisation, network and mention notices, the call
 * capsule, permission prompts, position, the push token, the incoming-call preload, the call
 * screen mode and files sent in chunks. Tests age stored timestamps by editing the "dowin-natif"
 * preferences directly.
 */
package com.brivetra.dowen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.brivetra.dowen.stubs.Hote;
import com.getcapacitor.JSObject;

import java.io.File;

import org.junit.Test;

/** The page's jobs written in DowinNativePlugin: 4, 5, 6, 7, 9, 12, 13, 14, 15, 16, 17, 19, 21. */
public class PluginTest extends AvecHote {

    /**
     * This is the AudioManager that the shadows back, read to check the mode and the speaker after
     * the page calls.
     */
    private AudioManager audio() {
        return (AudioManager) hote.application.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * These are the preferences the app uses; tests rewrite their timestamps to simulate elapsed
     * time.
     */
    private SharedPreferences preferences() {
        return hote.application.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
    }

    /**
     * This returns the intent of the last screen the app launched.
     */
    private Intent dernierEcran() {
        return hote.ecrans.get(hote.ecrans.size() - 1);
    }

    @Test
    public void sonnerieDeLaPageSArreteALaDemandeOuSeule() {
        // The page's ringtone stops on request, and also by itself after 90 s.
        page("playRingtone", "{}");
        assertTrue(hote.sonne());
        page("stopRingtone", "{}");
        assertFalse(hote.sonne());
        page("playRingtone", "{}");
        hote.attendre(90_000);
        assertFalse(hote.sonne());
    }

    @Test
    public void modeAudioHautParleurEtFocus() throws Exception {
        // Turning call audio on returns MODE_IN_COMMUNICATION.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, page("setAudioMode", "{\"actif\":true}").getInt("mode"));
        assertTrue(page("setSpeakerphoneOn", "{\"actif\":true}").getBoolean("actif"));
        assertTrue(page("requestAudioFocus", "{}").getBoolean("accorde"));
        // A transient focus loss reaches the page with both perdu and temporaire set to true.
        hote.focusAudio(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(evenementRecu("evenement audioFocus {\"perdu\":true,\"temporaire\":true}"));
        assertTrue(page("abandonAudioFocus", "{}").getBoolean("libere"));
        // Turning call audio off restores MODE_NORMAL and also switches the speakerphone off.
        assertEquals(AudioManager.MODE_NORMAL, page("setAudioMode", "{\"actif\":false}").getInt("mode"));
        assertFalse(audio().isSpeakerphoneOn());
    }

    @Test
    public void prechauffageAudioBorneEtRetourAuModeNormal() throws Exception {
        // The 1000 ms requested are raised to a 5000 ms minimum. The mode is still in
        // communication at 4900 ms and back to normal at 5100 ms.
        JSObject prepare = page("prepareAudioHardware", "{\"dureeMs\":1000}");
        assertEquals(5_000, prepare.getInt("dureeMs"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        hote.attendre(4_900);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        hote.attendre(200);
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());

        // 600000 ms is capped at 120000 ms. Release reports etaitEngage true only while a warm-up
        // is running, and false on the second call.
        assertEquals(120_000, page("prepareAudioHardware", "{\"dureeMs\":600000}").getInt("dureeMs"));
        JSObject libere = page("releaseAudioHardware", "{}");
        assertTrue(libere.getBoolean("etaitEngage"));
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertFalse(page("releaseAudioHardware", "{}").getBoolean("etaitEngage"));
    }

    @Test
    public void capteurDeProximite() throws Exception {
        // The wake lock is held only while the sensor is enabled.
        JSObject actif = page("enableProximitySensor", "{}");
        assertTrue(actif.getBoolean("supporte") && actif.getBoolean("actif"));
        PowerManager.WakeLock verrou = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
        assertTrue(verrou.isHeld());
        assertFalse(page("disableProximitySensor", "{}").getBoolean("actif"));
        assertFalse(verrou.isHeld());

        PowerManager pm = (PowerManager) hote.application.getSystemService(Context.POWER_SERVICE);
        // When the proximity wake-lock level is unsupported, enabling the sensor answers actif
        // false.
        shadowOf(pm).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false);
        assertFalse(page("enableProximitySensor", "{}").getBoolean("actif"));
    }

    @Test
    public void optimisationDeBatterie() throws Exception {
        assertFalse(page("isBatteryOptimizationIgnored", "{}").getBoolean("ignore"));
        // The request opens the system screen with a package URI. The answer changes only once the
        // shadow reports that optimisation is ignored.
        page("requestDisableBatteryOptimization", "{}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, dernierEcran().getAction());
        assertEquals(Uri.parse("package:com.brivetra.dowen"), dernierEcran().getData());
        PowerManager pm = (PowerManager) hote.application.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIgnoringBatteryOptimizations("com.brivetra.dowen", true);
        assertTrue(page("isBatteryOptimizationIgnored", "{}").getBoolean("ignore"));
    }

    @Test
    public void changementsDeReseau() {
        // Each network change reaches the page as a networkChange event. With no network,
        // disponible is false.
        hote.reseau("cellulaire");
        assertTrue(evenementRecu("evenement networkChange {\"disponible\":true,\"type\":\"cellulaire\"}"));
        hote.reseau("aucun");
        assertTrue(evenementRecu("evenement networkChange {\"disponible\":false"));
    }

    @Test
    public void mention() {
        page("notifierMention", "{\"nom\":\"Bob\",\"texte\":\"@Ana tu viens ?\",\"chatId\":\"g1\"}");
        // The mention id is "g1".hashCode() + 12288 = 3242 + 12288 = 15530.
        assertEquals("Bob vous a mentionné", titre(notification("g1".hashCode() + 12288)));
    }

    @Test
    public void capsuleDAppel() throws Exception {
        // An active call sets show-when-locked. Leaving the app then enters the capsule and fires
        // the dowin:capsule window event.
        assertTrue(page("setCallActive", "{\"actif\":true,\"largeur\":9,\"hauteur\":16}").getBoolean("appel"));
        assertTrue(shadowOf(hote.activite).getShowWhenLocked());
        hote.quitter();
        assertTrue(page("isInPip", "{}").getBoolean("actif"));
        assertTrue(evenementRecu("fenetre dowin:capsule {\"actif\":true}"));

        // A width of 0 is raised to 1, and the height of 5 is kept.
        JSObject format = page("setPipAspectRatio", "{\"largeur\":0,\"hauteur\":5}");
        assertEquals(1, format.getInt("largeur"));
        assertEquals(5, format.getInt("hauteur"));
        page("setCallActive", "{\"actif\":false}");
        assertFalse(shadowOf(hote.activite).getShowWhenLocked());
    }

    @Test
    public void capsuleALaDemandeSansAppel() throws Exception {
        // Without a call, leaving the app does not enter the capsule, but enterPip still does.
        hote.quitter();
        assertFalse(page("isInPip", "{}").getBoolean("actif"));
        page("enterPip", "{}");
        assertTrue(page("isInPip", "{}").getBoolean("actif"));
    }

    @Test
    public void permissionDesNotifications() throws Exception {
        // envoyer sends the call without waiting and returns its id; permission answers the
        // dialog, and reponse reads the result.
        String demande = hote.envoyer("demanderNotifications", new JSObject());
        hote.permission(true);
        assertTrue(hote.reponse(demande).getBoolean("accordee"));
        assertTrue(page("demanderNotifications", "{}").getBoolean("accordee"));
    }

    /**
     * Every request prompts the user again, so an earlier refusal does not answer later requests.
     */
    @Test
    public void chaqueDemandeDePermissionEstPoseeALUtilisateur() throws Exception {
        String demande = hote.envoyer("demanderNotifications", new JSObject());
        hote.permission(false);
        assertFalse(hote.reponse(demande).getBoolean("accordee"));
        demande = hote.envoyer("position", new JSObject());
        hote.permission(true);
        hote.position(48.85, 2.35);
        assertEquals(48.85, hote.reponse(demande).getDouble("lat"), 1e-9);
        demande = hote.envoyer("demanderNotifications", new JSObject());
        hote.permission(true);
        assertTrue(hote.reponse(demande).getBoolean("accordee"));
    }

    @Test
    public void positionApresPermissionPuisDernierePositionFraiche() throws Exception {
        String demande = hote.envoyer("position", new JSObject());
        hote.permission(true);
        hote.position(48.85, 2.35);
        assertEquals(48.85, hote.reponse(demande).getDouble("lat"), 1e-9);

        // A fresh last fix is answered at once.
        assertEquals(2.35, page("position", "{}").getDouble("lon"), 1e-9);
    }

    @Test
    public void positionRefuseeOuIndisponible() throws Exception {
        String demande = hote.envoyer("position", new JSObject());
        hote.permission(false);
        // A refusal answers position_refusee. With permission granted but no fix after 12 s, the
        // answer is position_indisponible.
        assertEquals("position_refusee", hote.reponse(demande).getString("erreur"));

        shadowOf(hote.application).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION");
        demande = hote.envoyer("position", new JSObject());
        hote.attendre(12_000);
        assertEquals("position_indisponible", hote.reponse(demande).getString("erreur"));
    }

    @Test
    public void jetonPushSansFirebase() {
        // Without Firebase, the token is empty and its source is "indisponible".
        JSObject jeton = page("getPushToken", "{}");
        assertEquals("", jeton.getString("jeton"));
        assertEquals("indisponible", jeton.getString("source"));
    }

    @Test
    public void prechargementDAppelEtOuverture() throws Exception {
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\"}"));
        // A call push sets the preload state. consumeOuverture hands the call over once, then
        // returns an empty id.
        JSObject etat = page("getIncomingCallPreloadState", "{}");
        assertEquals("c1", etat.getString("callId"));
        assertTrue(etat.getBoolean("actif") && etat.getBoolean("enAttente") && etat.getBoolean("reveil"));
        JSObject ouverture = page("consumeOuverture", "{}");
        assertEquals("c1", ouverture.getString("appel"));
        assertFalse(ouverture.getBoolean("repondre"));
        assertEquals("", page("consumeOuverture", "{}").getString("appel"));
        // Clearing the preload for c1 reports efface and leaves the state inactive.
        assertTrue(page("clearIncomingCallPreload", "{\"callId\":\"c1\"}").getBoolean("efface"));
        assertFalse(page("getIncomingCallPreloadState", "{}").getBoolean("actif"));
    }

    @Test
    public void fraicheurDuPrechargementEtDeLaReponseAuto() throws Exception {
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"c1\",\"name\":\"Ana\"}"));
        // Moving the push time back 121 s makes the preload stale, so it is no longer active.
        preferences().edit().putLong("appel-push-instant", System.currentTimeMillis() - 121_000).apply();
        assertFalse(page("getIncomingCallPreloadState", "{}").getBoolean("actif"));

        // An auto-answer for another call, or a stale one, never answers.
        DowinMessagingService.enregistrerReponseAuto(hote.application, "autre");
        // The waiting call is set to c1 so that only the auto-answer's call id and age decide
        // repondre.
        preferences().edit().putString("appel-en-attente", "c1").apply();
        assertFalse(page("consumeOuverture", "{}").getBoolean("repondre"));
        DowinMessagingService.enregistrerReponseAuto(hote.application, "c1");
        preferences().edit().putLong("reponse-auto-instant", System.currentTimeMillis() - 61_000).apply();
        assertFalse(page("consumeOuverture", "{}").getBoolean("repondre"));
        DowinMessagingService.enregistrerReponseAuto(hote.application, "c1");
        assertTrue(page("consumeOuverture", "{}").getBoolean("repondre"));

        // For a call refused before its push, the preload reports refuse true and actif false.
        DowinMessagingService.enregistrerRefus(hote.application, "c2");
        hote.push(Hote.donnees("{\"type\":\"call\",\"callId\":\"c2\",\"name\":\"Ana\"}"));
        JSObject refuse = page("getIncomingCallPreloadState", "{}");
        assertTrue(refuse.getBoolean("refuse"));
        assertFalse(refuse.getBoolean("actif"));
    }

    @Test
    public void modeDEcranDAppel() throws Exception {
        assertEquals("banniere", page("getCallScreenMode", "{}").getString("mode"));
        assertEquals("plein-ecran", page("setCallScreenMode", "{\"mode\":\"plein-ecran\"}").getString("mode"));
        assertEquals("plein-ecran", page("getCallScreenMode", "{}").getString("mode"));
        // An unknown mode falls back to "banniere" and is saved as such.
        assertEquals("banniere", page("setCallScreenMode", "{\"mode\":\"autre\"}").getString("mode"));
        assertEquals("banniere", page("getCallScreenMode", "{}").getString("mode"));
        // Only the presence of the key is checked, not its value.
        assertTrue(page("peutPleinEcran", "{}").has("autorise"));
        page("ouvrirReglagesPleinEcran", "{}");
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", dernierEcran().getAction());
    }

    private static String base64(String texte) {
        return Base64.encodeToString(texte.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void documentRecuParMorceauxPuisOuvert() throws Exception {
        // The declared size is 10 bytes. "%PDF" brings the received count to 4, then "-1.4 x" adds
        // 6 for a total of 10.
        String token = page("ouvrirFichierDebut", "{\"nom\":\"devis\",\"mime\":\"application/pdf\",\"taille\":10}").getString("token");
        assertEquals(4, page("ouvrirFichierBloc", "{\"token\":\"" + token + "\",\"index\":0,\"donnees\":\"" + base64("%PDF") + "\"}").getInt("recus"));
        assertEquals(10, page("ouvrirFichierBloc", "{\"token\":\"" + token + "\",\"index\":1,\"donnees\":\"" + base64("-1.4 x") + "\"}").getInt("recus"));
        assertTrue(page("ouvrirFichierFin", "{\"token\":\"" + token + "\",\"mime\":\"application/pdf\"}").getBoolean("ok"));
        // The finished file is shared through a chooser, whose inner intent carries the file
        // provider URI of the cached file.
        Intent partage = dernierEcran().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri document = partage.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.brivetra.dowen.fileprovider/dowin-partage/" + token + "/devis.pdf", document.toString());
        assertEquals(10, new File(hote.application.getCacheDir(), "dowin-partage/" + token + "/devis.pdf").length());
    }

    @Test
    public void documentTailleEtOrdreControles() throws Exception {
        // A size of 0 and a size of 62914561 (60*1048576 + 1) are both refused.
        assertEquals("fichier_trop_gros", page("ouvrirFichierDebut", "{\"nom\":\"a\",\"taille\":0}").getString("erreur"));
        assertEquals("fichier_trop_gros", page("ouvrirFichierDebut", "{\"nom\":\"a\",\"taille\":62914561}").getString("erreur"));

        String token = page("ouvrirFichierDebut", "{\"nom\":\"a.txt\",\"taille\":4}").getString("token");
        // An unknown token, then a negative index, are rejected. After 2 of the 4 bytes, finishing
        // reports fichier_incomplet.
        assertEquals("ouverture_inconnue", page("ouvrirFichierBloc", "{\"token\":\"autre\",\"index\":0,\"donnees\":\"" + base64("ab") + "\"}").getString("erreur"));
        assertEquals("morceau_invalide", page("ouvrirFichierBloc", "{\"token\":\"" + token + "\",\"index\":-1,\"donnees\":\"" + base64("ab") + "\"}").getString("erreur"));
        page("ouvrirFichierBloc", "{\"token\":\"" + token + "\",\"index\":0,\"donnees\":\"" + base64("ab") + "\"}");
        assertEquals("ouverture impossible : fichier_incomplet", page("ouvrirFichierFin", "{\"token\":\"" + token + "\"}").getString("erreur"));

        token = page("ouvrirFichierDebut", "{\"nom\":\"b.txt\",\"taille\":4}").getString("token");
        // Five bytes sent into a 4-byte file fail. The file is deleted and the token forgotten, so
        // the next chunk is unknown.
        assertEquals("écriture impossible : fichier_trop_gros", page("ouvrirFichierBloc", "{\"token\":\"" + token + "\",\"index\":0,\"donnees\":\"" + base64("abcde") + "\"}").getString("erreur"));
        assertFalse(new File(hote.application.getCacheDir(), "dowin-partage/" + token + "/b.txt").exists());
        assertEquals("ouverture_inconnue", page("ouvrirFichierBloc", "{\"token\":\"" + token + "\",\"index\":1,\"donnees\":\"" + base64("a") + "\"}").getString("erreur"));

        token = page("ouvrirFichierDebut", "{\"nom\":\"c.txt\",\"taille\":4}").getString("token");
        // Cancelling, even without a token, drops the current transfer and deletes its partial
        // file.
        assertTrue(page("ouvrirFichierAnnuler", "{}").getBoolean("ok"));
        assertFalse(new File(hote.application.getCacheDir(), "dowin-partage/" + token + "/c.txt").exists());
    }
}
