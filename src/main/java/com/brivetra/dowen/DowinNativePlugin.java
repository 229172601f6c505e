/*
 * Connects a Capacitor web page to Android features of a calling app: call service and
 * notifications, ringtone, audio routing and focus, proximity lock, network events, screen capture
 * sent as base64 JPEG frames, alarms, picture-in-picture, location, push token, APK self-update
 * and chunked document opening. Each plugin method resolves or rejects its PluginCall, and
 * asynchronous signals reach the page through notifyListeners or a window event. load registers
 * the broadcast receiver and the network callback. handleOnDestroy removes them and releases
 * ringtone, capture, wake lock and audio state. Capture, audio-preparation and document-reception
 * fields are instance state shared by their start, step and stop methods, while the "dowin-natif"
 * preferences carry pending-call, auto-answer and invitation data.
 */
package com.brivetra.dowen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Effets natifs de l'application Dowen, exposés à la couche web.
 *
 * <p><strong>Partage d'écran</strong> : <em>startScreenShare</em> (sous le service d'appel au premier
 * plan), <em>stopScreenShare</em>, événement {@code imageEcran} portant une image JPEG en base64.
 *
 * <h3>Décisions techniques sur la capture</h3>
 * <ul>
 *   <li><strong>Format ImageReader : RGBA_8888.</strong> Le JPEG se fait nous-mêmes depuis le bitmap.</li>
 *   <li><strong>Recadrage :</strong> le stride de ligne peut dépasser la largeur utile (remplissage
 *       de la surface). On reconstruit le bitmap au stride réel, puis on le ramène à la bonne largeur.</li>
 * </ul>
 */
@CapacitorPlugin(name = "DowinNative", permissions = {
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"}),
        @Permission(alias = "location", strings = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"})
})
public class DowinNativePlugin extends Plugin {

    // Static and package-visible, so the flag outlives any one plugin instance; activerRetour sets
    // it to true, ping reports it, and no method of this class sets it back to false.
    static volatile boolean retourEcoute = false;

    /** Dernière instance chargée, pour relayer l'état de la capsule à la page. */
    private static volatile DowinNativePlugin derniereInstance = null;
    // Capture objects created together by demarrerCapture and torn down by arreterCapture.
    // startScreenShare treats a non-null projection as a share already running, so arreterCapture
    // must null it before a new share can ask consent again.
    private VirtualDisplay display;
    private ImageReader reader;
    private MediaProjection projection;
    private HandlerThread thread;
    private Handler handler;
    // Volatile because isScreenSharing may read it on a different thread from the one that runs
    // arreterCapture, which also runs from the projection's stop callback on the main looper; it
    // is true only from the end of demarrerCapture until arreterCapture.
    private volatile boolean captureEnCours = false;

    // The MediaPlayer started by playRingtone; null whenever no ringtone from this class is
    // playing, which is what keeps stopSonnerie harmless to call repeatedly.
    private MediaPlayer sonnerie;
    // Main-looper timer and the single Runnable it posts: removeCallbacks only cancels the exact
    // Runnable object that was posted, so arretSonnerie is created once and reused for both
    // postDelayed and removal.
    private final Handler minuteurSonnerie = new Handler(Looper.getMainLooper());
    private final Runnable arretSonnerie = this::stopSonnerie;
    /** Durée max de la sonnerie. */
    private static final long DUREE_MAX_SONNERIE_MS = 90_000L;
    /** Durée par défaut du préchauffage audio. */
    private static final long DUREE_PREPARATION_AUDIO_MS = 60_000L;

    // Fetched lazily by gestionnaireAudio; libererFocusAudio and remettreAudioNormal read the
    // field directly, so they do nothing if no audio method has run yet.
    private AudioManager audioManager;
    // True only after a granted focus request; cleared on a permanent loss or an abandon, and it
    // gates libererFocusAudio so focus is not abandoned twice.
    private boolean focusAudio = false;
    // Built once on API 26 and later and then reused, because abandonAudioFocusRequest must
    // receive the same request object that was granted.
    private AudioFocusRequest focusRequest;
    /** Le préchauffage audio a engagé le mode communication. */
    private volatile boolean audioEngage = false;
    /** Filet de sécurité : restitution automatique si la page ne revient jamais. */
    private Runnable rappelFermetureAudio;
    // Lazily created main-looper handler; the fallback timeout of programmerFermetureAudio has to
    // be posted and removed through the same handler for removeCallbacks to find it.
    private Handler handlerPrincipal;

    /** Verrou de proximité : éteint l'écran contre l'oreille. */
    private PowerManager.WakeLock verrouProximite;

    /** Suivi du réseau : prévient la page quand la connexion change. */
    private ConnectivityManager.NetworkCallback suiviReseau;
    // Set only after registerDefaultNetworkCallback succeeds; it stops load from registering a
    // second callback and tells arreterSuiviReseau there is something to unregister.
    private boolean suiviReseauPose = false;

    /**
     * Reçoit les actions venues des notifications d'appel (ouverture, refus, décrocher,
     * raccrocher) et les relaie à la page web.
     */
    public static final String ACTION_OUVERTURE = "com.brivetra.dowen.OUVERTURE_NOTIFICATION";
    // Dispatches on the broadcast action: the opening and refusal actions are handled first and
    // return, ACCEPT becomes a "decrocher" event, and any other action reaching this receiver
    // becomes "raccrocher". With the filter built in load, that other action can only be HANGUP.
    private final BroadcastReceiver recepteurRaccrochage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context contexte, Intent intention) {
            if (ACTION_OUVERTURE.equals(intention.getAction())) {
                // Ouverture d'un appel depuis la notification : relayée à la page.
                String appel = intention.getStringExtra("callId");
                // A missing extra reads as false, so an opening without the answer flag brings the
                // call to the page without answering it.
                boolean repondre = intention.getBooleanExtra("dowen.repondre", false);
                try {
                    JSObject donnees = new JSObject();
                    // A missing callId is sent as an empty string, so the page always receives a
                    // string "appel" field on this event.
                    donnees.put("appel", appel != null ? appel : "");
                    donnees.put("repondre", repondre);
                    Log.i("Dowin",
                            "ouverture d'appel relayée à la page (callId=" + appel + ", repondre=" + repondre + ")");
                    notifyListeners("ouverture", donnees);
                } catch (Exception erreur) {
                    Log.w("Dowin", "ouverture non relayée : " + erreur.getMessage());
                }
                return;
            }
            if ("com.brivetra.dowen.REFUS_APPEL_NOTIFICATION".equals(intention.getAction())) {
                String appel = intention.getStringExtra("callId");
                JSObject donnees = new JSObject();
                donnees.put("origine", "notification");
                // Unlike the opening event, the "appel" key is left out entirely when the intent
                // carries no callId.
                if (appel != null) donnees.put("appel", appel);
                Log.i("Dowin", "refus d'appel relayé à la page (callId=" + appel + ")");
                notifyListeners("refuser", donnees);
                return;
            }
            boolean decrocher = "com.brivetra.dowen.ACCEPT".equals(intention.getAction());
            Log.i("Dowin", "diffusion appel reçue : " + (decrocher ? "decrocher" : "raccrocher"));
            JSObject donnees = new JSObject();
            donnees.put("origine", "notification");
            notifyListeners(decrocher ? "decrocher" : "raccrocher", donnees);
        }
    };
    // Guards registration in load and lets handleOnDestroy unregister only a receiver that was
    // actually registered, since unregistering an unknown receiver throws.
    private boolean recepteurPose = false;

    /** Relaie à la page les changements de focus audio (perte, perte temporaire). */
    private final android.media.AudioManager.OnAudioFocusChangeListener auditeurFocus =
            new android.media.AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int changement) {
                    // Any of the three loss kinds counts as lost, but only LOSS_TRANSIENT sets
                    // "temporaire". A can-duck loss therefore reports perdu=true and
                    // temporaire=false, and focusAudio stays true because only a permanent loss
                    // clears it.
                    boolean perdu = changement == android.media.AudioManager.AUDIOFOCUS_LOSS
                            || changement == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || changement == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    // Perte sèche : le focus n'est plus tenu.
                    if (changement == android.media.AudioManager.AUDIOFOCUS_LOSS) focusAudio = false;
                    JSObject donnees = new JSObject();
                    donnees.put("perdu", perdu);
                    donnees.put("temporaire", changement
                            == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                    // Failures of notifyListeners are caught and logged so that no exception
                    // escapes into the audio system's callback.
                    try {
                        notifyListeners("audioFocus", donnees);
                    } catch (Exception erreur) {
                        Log.w("Dowin", "focus audio non relayé : " + erreur.getMessage());
                    }
                }
            };

    /** État publié en permanence ; la page l'interroge au lancement. */
    @PluginMethod
    public void ping(PluginCall call) {
        // Capability report for the page. Screen sharing and the call service are advertised only
        // from API 29 (Q) up, the ringtone and standby flags are constant, and "appelEntrant"
        // embeds the same state that getIncomingCallPreloadState returns.
        JSObject reponse = new JSObject();
        reponse.put("native", true);
        reponse.put("plateforme", "android");
        reponse.put("sdk", Build.VERSION.SDK_INT);
        reponse.put("partageEcran", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        reponse.put("serviceAppel", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        reponse.put("sonnerieNative", true);
        reponse.put("serviceActif", DowinCallService.estActif());
        reponse.put("appelEntrant", etatPrechargementAppel());
        // vrai si la page a demandé le retour d'écoute
        reponse.put("retourEcoute", retourEcoute);
        // veille native disponible
        reponse.put("veille", true);
        call.resolve(reponse);
    }

    /** Simule un raccrochage depuis la notification d'appel. */
    @PluginMethod
    public void simulerRaccrochageNotification(PluginCall call) {
        DowinCallService.diffuserRaccrochage(getContext());
        call.resolve();
    }

    /** Affiche une notification d'appel entrant de test. */
    @PluginMethod
    public void simulerNotificationAppel(PluginCall call) {
        String nom = call.getString("nom", "Correspondant");
        // Only an explicit false disables video; a missing key and a null from getBoolean both
        // count as video.
        boolean video = !Boolean.FALSE.equals(call.getBoolean("video", true));
        DowinMessagingService.afficherAppelEntrant(getContext(), nom, video, call.getString("appelId", null));
        call.resolve();
    }

    /** Remet l'application en arrière-plan, comme un retour système. */
    @PluginMethod
    public void sortirEnArrierePlan(PluginCall call) {
        try {
            Activity activity = getActivity();
            // With no attached activity nothing is moved, yet the call still resolves.
            if (activity != null) activity.moveTaskToBack(true);
            call.resolve();
        } catch (Exception erreur) {
            call.reject("mise en arrière-plan refusée : " + erreur.getMessage());
        }
    }

    /** Active le retour d'écoute. */
    @PluginMethod
    public void activerRetour(PluginCall call) {
        retourEcoute = true;
        call.resolve();
    }

    /** Appel en cours, tenu côté natif. */
    static volatile boolean appelEnCours = false;

    /** Format de la capsule (largeur:hauteur). */
    static volatile int pipLargeur = 3;
    // Aspect ratio for picture-in-picture, 3:4 by default. The fields are package-visible and
    // static so code outside this instance can read them, and both setters here floor each side at
    // 1 so the ratio never has a zero side.
    static volatile int pipHauteur = 4;

    /** Relaie à la page web l'état de la capsule (entrée ou sortie d'image dans l'image). */
    static void diffuserCapsule(boolean actif) {
        // Static so it can be called without a plugin reference: it goes through derniereInstance,
        // set in load, and returns silently if no instance or bridge exists yet. The payload is
        // built by concatenation, so actif=true gives the JSON text {"actif":true}.
        Log.i("Dowin", "capsule -> page : actif=" + actif);
        DowinNativePlugin instance = derniereInstance;
        if (instance == null) return;
        com.getcapacitor.Bridge bridge = instance.getBridge();
        if (bridge == null) return;
        // Émis directement sur la fenêtre web.
        bridge.triggerWindowJSEvent("dowin:capsule", "{\"actif\":" + actif + "}");
    }

    // Each reception lives in its own random subfolder of this cache folder, and the whole folder
    // is wiped at the start of every new reception.
    private static final String OUVERTURE_DOSSIER = "dowin-partage";
    // Limits apply to decoded bytes: 2 MiB (2,097,152) per chunk and 60 MiB (62,914,560) for the
    // whole document, checked against the size the page announced.
    private static final int OUVERTURE_MAX_MORCEAU = 2 * 1024 * 1024;
    private static final long OUVERTURE_MAX_OCTETS = 60L * 1024 * 1024; // filet de sécurité côté natif

    // State of the single document reception in progress: token, target file, open stream,
    // announced size and bytes written so far. ouvrirFichierDebut sets these fields and
    // ouvrirFichierBloc advances ouvertureRecue. fermerOuverture or ouvrirFichierFin resets them.
    private String ouvertureToken = null;
    private File ouvertureFichier = null;
    private java.io.FileOutputStream ouvertureFlux = null;
    private long ouvertureTaille = 0;
    private long ouvertureRecue = 0;

    @Override
    public void load() {
        // Makes this the latest instance, so the static diffuserCapsule can reach its bridge.
        derniereInstance = this;
        super.load();
        // Purge des APK périmés du dossier de mises à jour au démarrage.
        nettoyerCacheApk();
        // Écoute réseau relayée à la page.
        suivreReseau();
        // Écoute des actions des notifications d'appel (raccrocher, décrocher, refus, ouverture).
        if (recepteurPose) return;
        try {
            // Filter for the four notification actions handled by recepteurRaccrochage; the
            // receiver tells them apart only by action string.
            IntentFilter filtre = new IntentFilter("com.brivetra.dowen.HANGUP");
            filtre.addAction("com.brivetra.dowen.ACCEPT");
            filtre.addAction("com.brivetra.dowen.REFUS_APPEL_NOTIFICATION");
            filtre.addAction(ACTION_OUVERTURE);
            // Non exporté ; avant Android 13, androidx le réserve à l'application par sa permission de signature.
            ContextCompat.registerReceiver(getContext(), recepteurRaccrochage, filtre, ContextCompat.RECEIVER_NOT_EXPORTED);
            recepteurPose = true;
        } catch (Exception e) {
            Log.w("Dowin", "écoute du raccrochage indisponible : " + e.getMessage());
        }
    }

    /* ---- Service d'appel : tient la conversation en vie en arrière-plan ---- */

    /** Démarre le service d'appel au premier plan. */
    @PluginMethod
    public void startCallService(PluginCall call) {
        // Builds the START_CALL intent. Title and text have defaults, while "etat" is passed only
        // when the page sends one.
        String titre = call.getString("titre", "Appel en cours");
        String texte = call.getString("texte", "Dowen maintient la communication");
        Intent intent = new Intent(getContext(), DowinCallService.class);
        intent.setAction("com.brivetra.dowen.START_CALL");
        intent.putExtra("titre", titre);
        intent.putExtra("texte", texte);
        String etat = call.getString("etat", null);
        if (etat != null) intent.putExtra("etat", etat);
        // With a default of 0, a missing "depuis" is still sent as 0 rather than left out.
        Long depuisJs = call.getLong("depuis", 0L);
        if (depuisJs != null) intent.putExtra("depuis", depuisJs);
        try {
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before. Any exception there rejects the call, for example when the platform refuses
            // a foreground start.
            ContextCompat.startForegroundService(getContext(), intent);
            call.resolve();
        } catch (Exception erreur) {
            call.reject("service d'appel refusé : " + erreur.getMessage());
        }
    }

    /** Arrête le service d'appel à la fin de la communication. */
    @PluginMethod
    public void stopCallService(PluginCall call) {
        Intent intent = new Intent(getContext(), DowinCallService.class);
        intent.setAction("com.brivetra.dowen.STOP_CALL");
        try {
            // Stopping goes through an ordinary startService with the STOP_CALL action. A failure
            // is swallowed and the call still resolves, so the page's hang-up path does not fail
            // here.
            getContext().startService(intent);
        } catch (Exception ignore) {
            // ignoré
        }
        call.resolve();
    }

    /** Met à jour la notification persistante de l'appel. */
    @PluginMethod
    public void updateCallNotification(PluginCall call) {
        Intent intent = new Intent(getContext(), DowinCallService.class);
        intent.setAction("com.brivetra.dowen.UPDATE_CALL");
        // Every extra is sent, with the defaults "inviting", "Appel", empty text and 0 for
        // "depuis"; a refused startService still resolves the call.
        intent.putExtra("etat", call.getString("etat", "inviting"));
        intent.putExtra("titre", call.getString("titre", "Appel"));
        intent.putExtra("texte", call.getString("texte", ""));
        Long depuis = call.getLong("depuis", 0L);
        intent.putExtra("depuis", depuis != null ? depuis : 0L);
        try {
            getContext().startService(intent);
            call.resolve();
        } catch (Exception erreur) {
            // Non bloquant.
            call.resolve();
        }
    }

    /* ---- Sonnerie : diffusée par MediaPlayer avec l'usage sonnerie ---- */

    @PluginMethod
    public void playRingtone(PluginCall call) {
        // Any previous player and its pending timer are released first, so at most one ringtone
        // from this class plays and only one 90 s stop is scheduled.
        stopSonnerie();
        try {
            Uri son = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound when no ringtone is configured; if both
            // are null, setDataSource throws and the call is rejected.
            if (son == null) son = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            sonnerie = new MediaPlayer();
            sonnerie.setDataSource(getContext(), son);
            // Attributes must be set before prepare for the player to use the ringtone usage for
            // routing and volume.
            sonnerie.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            sonnerie.setLooping(true);
            sonnerie.prepare();
            sonnerie.start();
            // A looping player never ends on its own, so a stop is posted 90,000 ms later;
            // stopRingtone or a new playRingtone removes that stop first.
            minuteurSonnerie.postDelayed(arretSonnerie, DUREE_MAX_SONNERIE_MS);
            call.resolve();
        } catch (Exception erreur) {
            call.reject("sonnerie impossible : " + erreur.getMessage());
        }
    }

    @PluginMethod
    public void stopRingtone(PluginCall call) {
        stopSonnerie();
        call.resolve();
    }

    // Removes the timer first, so an old stop cannot fire later on a newer player. Stop and
    // release each sit in their own try, so release still runs if stop throws. The field is nulled
    // last, which makes repeated calls harmless.
    private void stopSonnerie() {
        minuteurSonnerie.removeCallbacks(arretSonnerie);
        if (sonnerie == null) return;
        try { if (sonnerie.isPlaying()) sonnerie.stop(); } catch (Exception ignore) {}
        try { sonnerie.release(); } catch (Exception ignore) {}
        sonnerie = null;
    }

    /** Arrête la sonnerie native et retire la notification d'appel entrant (id 208). */
    @PluginMethod
    public void masquerNotificationAppel(PluginCall call) {
        // Stops the ringtone managed by DowinSonnerie, which is separate from the MediaPlayer
        // started by playRingtone; a failed cancel is ignored.
        DowinSonnerie.arreter();
        try {
            androidx.core.app.NotificationManagerCompat.from(getContext()).cancel(DowinMessagingService.ID_APPEL);
        } catch (Exception ignore) {}
        call.resolve();
    }

    /**
     * Note que cet appel est traité par la page, arrête sa sonnerie et retire la notification
     * d'appel entrant.
     */
    @PluginMethod
    public void marquerAppelTraite(PluginCall call) {
        // A missing callId is passed on as an empty string. The call is recorded as handled before
        // its ringtone stops and the notification is removed.
        String appel = call.getString("callId", "");
        DowinMessagingService.enregistrerAppelTraite(getContext(), appel);
        DowinSonnerie.arreter(appel);
        try {
            androidx.core.app.NotificationManagerCompat.from(getContext()).cancel(DowinMessagingService.ID_APPEL);
        } catch (Exception ignore) {}
        call.resolve();
    }

    /* ---- Routage audio : haut-parleur / écouteur (MODE_IN_COMMUNICATION) ---- */

    private AudioManager gestionnaireAudio() {
        if (audioManager == null) {
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    @PluginMethod
    public void setAudioMode(PluginCall call) {
        // Defaults to true; only an explicit false returns to MODE_NORMAL.
        boolean actif = !Boolean.FALSE.equals(call.getBoolean("actif", true));
        AudioManager audio = gestionnaireAudio();
        if (audio == null) {
            call.reject("gestionnaire audio indisponible");
            return;
        }
        try {
            audio.setMode(actif ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            // Both branches cancel any pending preparation timeout, so a timer from
            // prepareAudioHardware cannot later undo a mode the page set itself. Turning the mode
            // off also clears audioEngage and switches the speaker off.
            if (actif) {
                audioEngage = true;
                annulerFermetureAudio();
            } else {
                audioEngage = false;
                annulerFermetureAudio();
                try { audio.setSpeakerphoneOn(false); } catch (Exception ignore) {}
            }
            JSObject reponse = new JSObject();
            reponse.put("actif", actif);
            // Reports the mode the manager now holds, which the page can compare with the one it
            // asked for.
            reponse.put("mode", audio.getMode());
            call.resolve(reponse);
        } catch (Exception erreur) {
            call.reject("mode audio refusé : " + erreur.getMessage());
        }
    }

    @PluginMethod
    public void setSpeakerphoneOn(PluginCall call) {
        boolean actif = !Boolean.FALSE.equals(call.getBoolean("actif", true));
        AudioManager audio = gestionnaireAudio();
        if (audio == null) {
            call.reject("gestionnaire audio indisponible");
            return;
        }
        try {
            // The response carries isSpeakerphoneOn read back after the change, so the page sees
            // the routing actually in effect.
            audio.setSpeakerphoneOn(actif);
            JSObject reponse = new JSObject();
            reponse.put("actif", audio.isSpeakerphoneOn());
            call.resolve(reponse);
        } catch (Exception erreur) {
            call.reject("routage audio refusé : " + erreur.getMessage());
        }
    }

    @PluginMethod
    public void requestAudioFocus(PluginCall call) {
        AudioManager audio = gestionnaireAudio();
        if (audio == null) {
            call.reject("gestionnaire audio indisponible");
            return;
        }
        try {
            boolean accorde = demanderFocusAudio(audio);
            JSObject reponse = new JSObject();
            reponse.put("accorde", accorde);
            call.resolve(reponse);
        } catch (Exception erreur) {
            call.reject("focus audio refusé : " + erreur.getMessage());
        }
    }

    /** Demande le focus audio de communication vocale ; renvoie vrai s'il est accordé. */
    private boolean demanderFocusAudio(AudioManager audio) {
        // On API 26 and later the request is built once with voice-communication attributes and
        // then reused. Older versions request focus on the voice-call stream with the same
        // listener. focusAudio records whether the result was GRANTED and is returned as is.
        int resultat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                AudioAttributes attributs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attributs)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(auditeurFocus)
                        .build();
            }
            resultat = audio.requestAudioFocus(focusRequest);
        } else {
            resultat = audio.requestAudioFocus(auditeurFocus, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        focusAudio = resultat == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return focusAudio;
    }

    /**
     * Préchauffe l'audio de l'appel : passe en {@code MODE_IN_COMMUNICATION} et demande le focus
     * audio, pour une durée bornée (5 s à 2 min) au terme de laquelle le mode normal revient si
     * la page n'a pas libéré l'audio elle-même.
     */
    @PluginMethod
    public void prepareAudioHardware(PluginCall call) {
        JSObject reponse = new JSObject();
        reponse.put("prepare", false);
        AudioManager audio = gestionnaireAudio();
        if (audio == null) {
            reponse.put("raison", "gestionnaire audio indisponible");
            call.resolve(reponse);
            return;
        }
        // The requested duration is clamped to 5,000 to 120,000 ms: 2,000 becomes 5,000, 300,000
        // becomes 120,000, and a missing "dureeMs" gives 60,000.
        long demandee = call.getData().optLong("dureeMs", DUREE_PREPARATION_AUDIO_MS);
        long duree = Math.max(5_000L, Math.min(120_000L, demandee));
        try {
            // The engaged flag and the fallback timer are set before the mode is touched. Even if
            // setMode throws, the timer still runs fermerPreparationAudio later and puts the audio
            // back to normal.
            audioEngage = true;
            programmerFermetureAudio(duree);

            // The previous mode is only reported; remettreAudioNormal returns to MODE_NORMAL
            // rather than to this value.
            int modeAvant = audio.getMode();
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Focus audio de communication.
            boolean focus = demanderFocusAudio(audio);

            reponse.put("prepare", true);
            reponse.put("mode", audio.getMode());
            reponse.put("modeAvant", modeAvant);
            reponse.put("focus", focus);
            reponse.put("dureeMs", duree);
            Log.i("Dowin", "préchauffage audio de l'appel : mode=" + audio.getMode()
                    + ", focus=" + focus + ", durée=" + duree + " ms");
            call.resolve(reponse);
        } catch (Exception erreur) {
            Log.w("Dowin", "préchauffage audio impossible : " + erreur.getMessage());
            reponse.put("raison", erreur.getMessage());
            call.resolve(reponse);
        }
    }

    @PluginMethod
    public void releaseAudioHardware(PluginCall call) {
        // Read before fermerPreparationAudio clears it, so "etaitEngage" tells the page whether a
        // preparation was still active.
        boolean engage = audioEngage;
        fermerPreparationAudio("libération demandée par la page");
        JSObject reponse = new JSObject();
        reponse.put("libere", true);
        reponse.put("etaitEngage", engage);
        call.resolve(reponse);
    }

    // Any earlier timer is cancelled first, so at most one is pending. The runnable returns early
    // if audioEngage is already false when it fires.
    private void programmerFermetureAudio(long delai) {
        try {
            annulerFermetureAudio();
            rappelFermetureAudio = () -> {
                if (!audioEngage) return;
                Log.i("Dowin", "préchauffage audio expiré : retour au mode normal");
                fermerPreparationAudio("délai écoulé");
            };
            gestionnairePrincipal().postDelayed(rappelFermetureAudio, delai);
        } catch (Exception erreur) {
            rappelFermetureAudio = null;
            Log.w("Dowin", "restitution audio non programmée : " + erreur.getMessage());
        }
    }

    // The field is nulled in finally, even when removal throws, so a later cancel does not retry a
    // stale runnable.
    private void annulerFermetureAudio() {
        if (rappelFermetureAudio == null) return;
        try {
            gestionnairePrincipal().removeCallbacks(rappelFermetureAudio);
        } catch (Exception erreur) {
            Log.w("Dowin", "rappel de fermeture audio non retiré : " + erreur.getMessage());
        } finally {
            rappelFermetureAudio = null;
        }
    }

    // Clears the timer and the engaged flag first. With no preparation engaged, only focus is
    // released and the audio mode is left alone. With one engaged, normal mode and earpiece
    // routing are restored before focus is released.
    private void fermerPreparationAudio(String raison) {
        annulerFermetureAudio();
        boolean engage = audioEngage;
        audioEngage = false;
        if (!engage) {
            libererFocusAudio();
            return;
        }
        remettreAudioNormal();
        libererFocusAudio();
        Log.i("Dowin", "préchauffage audio terminé (" + raison + ")");
    }

    private Handler gestionnairePrincipal() {
        if (handlerPrincipal == null) {
            handlerPrincipal = new Handler(Looper.getMainLooper());
        }
        return handlerPrincipal;
    }

    /** Libère le focus audio, sans toucher au mode audio. */
    @PluginMethod
    public void abandonAudioFocus(PluginCall call) {
        // Unlike libererFocusAudio, abandons without checking focusAudio. On API 26 and later
        // nothing is abandoned if no request was ever built, yet "libere" is still true.
        AudioManager audio = gestionnaireAudio();
        JSObject reponse = new JSObject();
        if (audio == null) { reponse.put("libere", false); call.resolve(reponse); return; }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            } else {
                audio.abandonAudioFocus(auditeurFocus);
            }
            focusAudio = false;
            reponse.put("libere", true);
        } catch (Exception erreur) {
            Log.w("Dowin", "focus audio non libéré : " + erreur.getMessage());
            reponse.put("libere", false);
        }
        call.resolve(reponse);
    }

    // Does nothing unless the manager exists and focus is marked held, so several teardown paths
    // can call it in a row.
    private void libererFocusAudio() {
        try {
            AudioManager audio = audioManager;
            if (audio == null || !focusAudio) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
            } else {
                audio.abandonAudioFocus(auditeurFocus);
            }
            focusAudio = false;
        } catch (Exception erreur) {
            Log.w("Dowin", "focus audio non libéré à la destruction : " + erreur.getMessage());
        }
    }

    // The speaker is switched off only after setMode succeeded; a failed mode change returns
    // early.
    private void remettreAudioNormal() {
        try {
            AudioManager audio = audioManager;
            if (audio == null) return;
            audio.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception erreur) {
            Log.w("Dowin", "mode audio non restauré : " + erreur.getMessage());
            return;
        }
        try { audioManager.setSpeakerphoneOn(false); } catch (Exception ignore) {}
    }

    /* ---- Capteur de proximité : coupe l'écran contre l'oreille pendant l'appel ---- */

    @PluginMethod
    public void enableProximitySensor(PluginCall call) {
        // Every outcome reports "supporte". When the proximity level is unsupported or the power
        // service is missing, the call resolves with actif=false instead of rejecting.
        JSObject reponse = new JSObject();
        PowerManager gestionnaire = null;
        boolean supporte = false;
        try {
            gestionnaire = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            supporte = gestionnaire != null
                    && gestionnaire.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        } catch (Exception erreur) {
            Log.w("Dowin", "proximité : support indéterminable — " + erreur.getMessage());
        }
        reponse.put("supporte", supporte);
        if (!supporte || gestionnaire == null) {
            reponse.put("actif", false);
            call.resolve(reponse);
            return;
        }
        try {
            if (verrouProximite == null) {
                verrouProximite = gestionnaire.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "dowin:proximite");
                // Not reference-counted, so a single release frees the lock however many times
                // acquire ran.
                verrouProximite.setReferenceCounted(false);
            }
            // An already held lock is not re-acquired, so its timeout of 14,400,000 ms is not
            // restarted by repeated enable calls.
            if (!verrouProximite.isHeld()) {
                // Filet de sécurité : le verrou relâche seul au bout de 4 h.
                verrouProximite.acquire(4 * 60 * 60 * 1000L);
            }
            reponse.put("actif", verrouProximite.isHeld());
            call.resolve(reponse);
        } catch (Exception erreur) {
            Log.w("Dowin", "verrou de proximité refusé : " + erreur.getMessage());
            reponse.put("actif", false);
            reponse.put("erreur", erreur.getMessage());
            call.resolve(reponse);
        }
    }

    @PluginMethod
    public void disableProximitySensor(PluginCall call) {
        relacherProximite();
        JSObject reponse = new JSObject();
        reponse.put("actif", false);
        call.resolve(reponse);
    }

    // The field is nulled even if release throws, so the next enableProximitySensor builds a fresh
    // lock.
    private void relacherProximite() {
        PowerManager.WakeLock verrou = verrouProximite;
        if (verrou == null) return;
        try {
            if (verrou.isHeld()) verrou.release();
        } catch (Exception erreur) {
            Log.w("Dowin", "verrou de proximité non libéré : " + erreur.getMessage());
        } finally {
            verrouProximite = null;
        }
    }

    /* ---- Optimisation de batterie -------------------- */

    /** L'application est-elle exemptée de l'optimisation de batterie ? */
    @PluginMethod
    public void isBatteryOptimizationIgnored(PluginCall call) {
        // On any error "ignore" stays false and the message is added as "erreur", so the page
        // always gets a boolean.
        JSObject reponse = new JSObject();
        boolean ignore = false;
        try {
            PowerManager gestionnaire = (PowerManager) getContext()
                    .getSystemService(Context.POWER_SERVICE);
            if (gestionnaire != null) {
                ignore = gestionnaire.isIgnoringBatteryOptimizations(getContext().getPackageName());
            }
        } catch (Exception erreur) {
            Log.w("Dowin", "exemption de batterie illisible : " + erreur.getMessage());
            reponse.put("erreur", erreur.getMessage());
        }
        reponse.put("ignore", ignore);
        reponse.put("versionAndroid", Build.VERSION.SDK_INT);
        call.resolve(reponse);
    }

    /**
     * Ouvre l'écran système pour retirer Dowen de l'optimisation de batterie, ou à défaut la
     * liste générale. Réponse immédiate : la page recontrôle ensuite avec
     * isBatteryOptimizationIgnored.
     */
    @PluginMethod
    public void requestDisableBatteryOptimization(PluginCall call) {
        // An ActivityNotFoundException for the per-app request falls back to the general list. Any
        // other exception, or a failure of the fallback too, rejects the call.
        String paquet = getContext().getPackageName();
        try {
            Intent demande = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + paquet));
            demande.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(demande);
            call.resolve();
        } catch (android.content.ActivityNotFoundException e) {
            // Réglage direct absent : on ouvre la liste générale.
            try {
                Intent liste = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                liste.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(liste);
                call.resolve();
            } catch (Exception erreur) {
                call.reject("réglage de batterie inaccessible : " + erreur.getMessage());
            }
        } catch (Exception erreur) {
            call.reject("réglage de batterie inaccessible : " + erreur.getMessage());
        }
    }

    /* ---- Veille native (hors appel) --------------------------- */

    /** Démarre la veille native avec l'adresse et le jeton fournis par la page. */
    @PluginMethod
    public void demarrerVeille(PluginCall call) {
        // Both url and token must be non-empty, while the device id may be empty. The response is
        // the state object returned by DowinVeilleService, not a plain flag.
        String url = call.getString("url", "");
        String jeton = call.getString("token", "");
        if (url == null || url.isEmpty() || jeton == null || jeton.isEmpty()) {
            call.reject("adresse et jeton requis");
            return;
        }
        String appareil = call.getString("appareil", "");
        DowinVeilleService.demarrer(getContext(), url, jeton, appareil);
        call.resolve(DowinVeilleService.etat(getContext()));
    }

    /** Arrête la veille native. */
    @PluginMethod
    public void arreterVeille(PluginCall call) {
        DowinVeilleService.arreter(getContext());
        call.resolve(DowinVeilleService.etat(getContext()));
    }

    /** L'état brut de la veille native. */
    @PluginMethod
    public void etatVeille(PluginCall call) {
        call.resolve(DowinVeilleService.etat(getContext()));
    }

    /* ---- Suivi du réseau ------------------------------------------- */

    /**
     * Écoute le réseau par défaut avec {@link ConnectivityManager} et signale chaque changement à
     * la page (événement {@code networkChange}), avec le transport (wifi / cellulaire / etc.).
     * Appelé depuis {@code load()}.
     */
    private void suivreReseau() {
        // Registers a default-network callback once per instance. The flag is set only after
        // registration succeeds, and both fields are reset on failure.
        if (suiviReseauPose) return;
        try {
            ConnectivityManager gestionnaire =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (gestionnaire == null) return;
            suiviReseau = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network reseau) {
                    signalerChangementReseau(true, reseau);
                }

                @Override
                public void onLost(Network reseau) {
                    signalerChangementReseau(false, reseau);
                }
            };
            gestionnaire.registerDefaultNetworkCallback(suiviReseau);
            suiviReseauPose = true;
            Log.i("Dowin", "écoute du réseau posée");
        } catch (Exception erreur) {
            Log.w("Dowin", "écoute du réseau indisponible : " + erreur.getMessage());
            suiviReseau = null;
            suiviReseauPose = false;
        }
    }

    /** Relaie un changement de réseau à la page depuis le thread principal. */
    private void signalerChangementReseau(boolean disponible, Network reseau) {
        // Runs on the connectivity callback thread: the payload, including the transport lookup,
        // is built there, and only the notifyListeners call is posted to the main looper.
        JSObject donnees = new JSObject();
        donnees.put("disponible", disponible);
        donnees.put("type", typeReseau(reseau));
        Log.i("Dowin", "réseau -> page : disponible=" + disponible + ", type=" + donnees.getString("type", "inconnu"));
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                notifyListeners("networkChange", donnees);
            } catch (Exception erreur) {
                Log.w("Dowin", "changement de réseau non relayé : " + erreur.getMessage());
            }
        });
    }

    /** Transport actif du réseau, ou « inconnu ». */
    private String typeReseau(Network reseau) {
        try {
            ConnectivityManager gestionnaire =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (gestionnaire == null) return "inconnu";
            NetworkCapabilities capacites = gestionnaire.getNetworkCapabilities(reseau);
            if (capacites == null) return "inconnu";
            // Transports are tested in this order and the first match wins, so a network carrying
            // both wifi and VPN transports reports "wifi".
            if (capacites.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capacites.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellulaire";
            if (capacites.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            if (capacites.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
            return "autre";
        } catch (Exception erreur) {
            return "inconnu";
        }
    }

    // Does nothing unless a callback is registered; the fields are cleared in finally so a failed
    // unregister does not leave them set.
    private void arreterSuiviReseau() {
        if (!suiviReseauPose || suiviReseau == null) return;
        try {
            ConnectivityManager gestionnaire =
                    (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (gestionnaire != null) gestionnaire.unregisterNetworkCallback(suiviReseau);
        } catch (Exception erreur) {
            Log.w("Dowin", "écoute du réseau non retirée : " + erreur.getMessage());
        } finally {
            suiviReseau = null;
            suiviReseauPose = false;
        }
    }

    /* ---- Partage d'écran ---- */

    @PluginMethod
    public void startScreenShare(PluginCall call) {
        // An existing projection means sharing is already running, so the call resolves at once
        // without asking consent again. Otherwise the system consent screen opens, and its result
        // is routed to projectionAccordee by name.
        if (projection != null) {
            call.resolve();
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            call.reject("capture d'écran indisponible sur cet appareil");
            return;
        }
        startActivityForResult(call, manager.createScreenCaptureIntent(), "projectionAccordee");
    }

    @ActivityCallback
    private void projectionAccordee(PluginCall call, ActivityResult result) {
        // A refusal or missing result data rejects without starting the service or the capture.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("partage d'écran refusé");
            return;
        }
        // Le service passe au premier plan pour la projection avant qu'on la récupère.
        Intent servicePremier = new Intent(getContext(), DowinCallService.class);
        servicePremier.setAction("com.brivetra.dowen.START_PROJECTION");
        servicePremier.putExtra("titre", "Partage d'écran");
        servicePremier.putExtra("texte", "Votre écran est partagé dans l'appel");
        ContextCompat.startForegroundService(getContext(), servicePremier);
        try {
            MediaProjectionManager manager = (MediaProjectionManager)
                    getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(result.getResultCode(), result.getData());
            if (projection == null) {
                call.reject("projection nulle");
                return;
            }
            // When the system or the user ends the projection, this callback runs on the main
            // looper and arreterCapture releases everything. Each resource is null-checked there,
            // so a second stop is harmless.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    // Projection arrêtée par le système ou l'utilisateur.
                    arreterCapture();
                }
            }, new Handler(getContext().getMainLooper()));
            // A width and height of 0 mean "derive from the screen". Frames per second default to
            // 8 and JPEG quality to 55.
            int largeur = call.getInt("largeur", 0);
            int hauteur = call.getInt("hauteur", 0);
            int images = call.getInt("imagesParSeconde", 8);
            int qualite = call.getInt("qualite", 55);
            demarrerCapture(largeur, hauteur, images, qualite);
            call.resolve();
        } catch (Exception erreur) {
            // A failure releases whatever was already created, including the projection, before
            // rejecting.
            arreterCapture();
            call.reject("capture impossible : " + erreur.getMessage());
        }
    }

    private void demarrerCapture(int largeurDemandee, int hauteurDemandee, int fps, int qualite) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metriques = new DisplayMetrics();
        if (wm != null) wm.getDefaultDisplay().getRealMetrics(metriques);
        // Missing metrics fall back to 720 x 1280 at 320 dpi. Without a requested size the width
        // is capped at 720 and the height keeps the screen's ratio: a 1080 x 2400 screen gives 720
        // x round(2400 × 720 / 1080) = 720 x 1600. A requested width alone also derives the height
        // this way.
        int largeurEcran = metriques.widthPixels > 0 ? metriques.widthPixels : 720;
        int hauteurEcran = metriques.heightPixels > 0 ? metriques.heightPixels : 1280;
        int largeur = largeurDemandee > 0 ? largeurDemandee : Math.min(720, largeurEcran);
        int hauteur = hauteurDemandee > 0
                ? hauteurDemandee
                : Math.max(1, Math.round(hauteurEcran * (float) largeur / largeurEcran));
        int dpi = metriques.densityDpi > 0 ? metriques.densityDpi : 320;

        // Frame conversion runs on its own HandlerThread, so JPEG encoding stays off the main
        // thread. The same handler serves the reader listener and the virtual display callbacks.
        thread = new HandlerThread("dowin-capture");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Two buffers are enough because acquireLatestImage drops older frames.
        reader = ImageReader.newInstance(largeur, hauteur, PixelFormat.RGBA_8888, 2);
        // The rate is clamped to 1 to 30 frames per second, then turned into a minimum gap: 8
        // gives 125 ms, 30 gives 33 ms, and 0 or less gives 1,000 ms.
        final long intervalle = Math.max(1, 1000L / Math.max(1, Math.min(30, fps)));
        reader.setOnImageAvailableListener(lecteur -> {
            Image image = null;
            try {
                image = lecteur.acquireLatestImage();
                if (image == null) return;
                long maintenant = System.currentTimeMillis();
                // Frames arriving sooner than the gap are skipped, but the finally block still
                // closes them.
                if (maintenant - derniereImage < intervalle) return; // sous-échantillonnage
                derniereImage = maintenant;
                byte[] jpeg = imageVersJpeg(image, largeur, hauteur, qualite);
                if (jpeg == null) return;
                JSObject donnees = new JSObject();
                donnees.put("donnees", Base64.encodeToString(jpeg, Base64.NO_WRAP));
                donnees.put("largeur", largeur);
                donnees.put("hauteur", hauteur);
                // Listeners are notified from the capture thread, with the frame size so the page
                // can scale the image.
                notifyListeners("imageEcran", donnees);
            } catch (Exception ignore) {
                // Image ignorée : la suivante arrivera bientôt.
            } finally {
                // Closing is required: with only two buffers, unclosed images would leave the
                // reader unable to deliver further frames.
                if (image != null) image.close();
            }
        }, handler);
        // Created last, after the listener is attached, so every frame mirrored into the reader's
        // surface finds the listener ready.
        display = projection.createVirtualDisplay("dowin-ecran",
                largeur, hauteur, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                reader.getSurface(), null, handler);
        captureEnCours = true;
    }

    // Time of the last frame sent. It is used only on the capture thread and is not reset between
    // shares.
    private long derniereImage = 0;

    /**
     * Convertit une image RGBA_8888 du lecteur en JPEG compressé.
     *
     * <p>Le plan peut comporter un remplissage de ligne (rowStride > pixelStride × largeur) ;
     * on reconstruit donc le bitmap à la largeur de stride, puis on le recadre à la largeur utile
     * avant la compression JPEG. Le stride s'annonce en octets, pas en pixels — d'où la division
     * ci-dessous.
     */
    private byte[] imageVersJpeg(Image image, int largeur, int hauteur, int qualite) {
        Image.Plane[] plans = image.getPlanes();
        if (plans.length == 0) return null;
        Image.Plane plan = plans[0];
        ByteBuffer tampon = plan.getBuffer();
        int pixelStride = plan.getPixelStride();
        int ligneStride = plan.getRowStride();
        // Only the first plane is read, as RGBA_8888 has one. Worked row: width 720, pixelStride 4
        // and rowStride 2944 give (2944 − 2880) / 4 + 720 = 736 pixels per padded row. The bitmap
        // is built 736 wide so copyPixelsFromBuffer maps each row exactly, then cropped to 720.
        // With a rowStride of 2880 the width stays 720 and no crop is made.
        int largeurRemplie = (ligneStride - pixelStride * largeur) / pixelStride + largeur;
        Bitmap brut = Bitmap.createBitmap(largeurRemplie, hauteur, Bitmap.Config.ARGB_8888);
        // Rewinds so the copy starts at the first byte, whatever the buffer's position.
        tampon.rewind();
        brut.copyPixelsFromBuffer(tampon);
        // Recadrage à la largeur utile si un remplissage a été nécessaire.
        Bitmap utile;
        if (largeurRemplie == largeur) {
            utile = brut;
        } else {
            utile = Bitmap.createBitmap(brut, 0, 0, largeur, hauteur);
        }
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        // Quality is clamped to 10 to 95: 55 stays 55, 5 becomes 10 and 100 becomes 95.
        utile.compress(Bitmap.CompressFormat.JPEG, Math.max(10, Math.min(95, qualite)), sortie);
        // The cropped bitmap is recycled only when it is a separate object, then the padded source
        // is recycled.
        if (utile != brut) utile.recycle();
        brut.recycle();
        return sortie.toByteArray();
    }

    @PluginMethod
    public void stopScreenShare(PluginCall call) {
        arreterCapture();
        call.resolve();
    }

    // The display is released before the reader closes, so nothing is still drawing into its
    // surface. The projection is stopped next, and the thread quits after processing messages
    // already due. Every step is null-checked, so repeated calls do nothing.
    private void arreterCapture() {
        captureEnCours = false;
        if (display != null) {
            try { display.release(); } catch (Exception ignore) {}
            display = null;
        }
        if (reader != null) {
            try { reader.close(); } catch (Exception ignore) {}
            reader = null;
        }
        if (projection != null) {
            try { projection.stop(); } catch (Exception ignore) {}
            projection = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    @PluginMethod
    public void isScreenSharing(PluginCall call) {
        JSObject reponse = new JSObject();
        reponse.put("actif", captureEnCours);
        call.resolve(reponse);
    }

    /** Rappel d'échéance personnel : pose une alarme qui déclenche RappelReceiver à l'heure dite. */
    @PluginMethod
    public void planifierRappel(PluginCall call) {
        // Requires a non-empty id and a "quand" timestamp in milliseconds later than now.
        // Otherwise, or without an alarm service, the call resolves ok=false rather than
        // rejecting.
        String id = call.getString("id", "");
        String titre = call.getString("titre", "Échéance");
        String corps = call.getString("corps", "");
        String chat = call.getString("chatId", "");
        long quand = call.getData() != null ? call.getData().optLong("quand", 0L) : 0L;
        if (id == null || id.isEmpty() || quand <= System.currentTimeMillis()) {
            JSObject refus = new JSObject();
            refus.put("ok", false);
            call.resolve(refus);
            return;
        }
        try {
            Context contexte = getContext();
            AlarmManager alarmes =
                    (AlarmManager) contexte.getSystemService(Context.ALARM_SERVICE);
            if (alarmes == null) {
                JSObject refus = new JSObject();
                refus.put("ok", false);
                call.resolve(refus);
                return;
            }
            Intent intention = new Intent(contexte, RappelReceiver.class);
            intention.putExtra("dowen.rappel.titre", titre);
            intention.putExtra("dowen.rappel.corps", corps);
            intention.putExtra("dowen.rappel.chat", chat);
            // Le même id donne toujours le même PendingIntent (même requestCode).
            intention.putExtra("dowen.rappel.id", (long) id.hashCode());
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for the same
            // id. API 31 and later require every PendingIntent to state its mutability, hence
            // FLAG_IMMUTABLE. AlarmManager replaces an alarm that has an equal PendingIntent, so
            // rescheduling an id moves its reminder instead of adding a second one.
            int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
            drapeaux |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent operation = PendingIntent.getBroadcast(
                    contexte, id.hashCode(), intention, drapeaux);
            // setAlarmClock : alarme exacte, même en veille profonde.
            AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(quand, operation);
            alarmes.setAlarmClock(info, operation);
            RappelReceiver.creerCanal(contexte);
            JSObject reponse = new JSObject();
            reponse.put("ok", true);
            reponse.put("quand", quand);
            call.resolve(reponse);
        } catch (Exception erreur) {
            call.reject("rappel_impossible : " + erreur.getMessage());
        }
    }

    /** Notification locale de mention. */
    @PluginMethod
    public void notifierMention(PluginCall call) {
        String nom = call.getString("nom", "Dowen");
        String texte = call.getString("texte", "");
        String chat = call.getString("chatId", "");
        try {
            DowinMessagingService.afficherMentionEntrant(getContext(), nom, texte, chat);
            JSObject reponse = new JSObject();
            reponse.put("ok", true);
            call.resolve(reponse);
        } catch (Exception erreur) {
            call.reject("mention_notification_impossible : " + erreur.getMessage());
        }
    }

    /* ---- Capsule (image dans l'image) ---- */

    /**
     * Mémorise côté natif si un appel est en cours et le format de la capsule, et adapte
     * l'affichage de l'activité (par-dessus l'écran verrouillé pendant l'appel, normal sinon).
     */
    @PluginMethod
    public void setCallActive(PluginCall call) {
        // Only an explicit true marks a call active. Each ratio side defaults to 3:4 and is
        // floored at 1. The window is adjusted only when the activity is a MainActivity.
        appelEnCours = Boolean.TRUE.equals(call.getBoolean("actif", false));
        pipLargeur = Math.max(1, call.getInt("largeur", 3));
        pipHauteur = Math.max(1, call.getInt("hauteur", 4));
        Activity activite = getActivity();
        if (activite instanceof MainActivity) {
            if (appelEnCours) {
                MainActivity.afficherParDessus("appel en cours", activite);
            } else {
                MainActivity.rendreEcranNormal(activite);
            }
        }
        JSObject reponse = new JSObject();
        reponse.put("appel", appelEnCours);
        call.resolve(reponse);
    }

    /** Corrige le format de la capsule une fois la vidéo distante connue. */
    @PluginMethod
    public void setPipAspectRatio(PluginCall call) {
        // Omitted sides keep their current values, so the page may correct one dimension alone.
        pipLargeur = Math.max(1, call.getInt("largeur", pipLargeur));
        pipHauteur = Math.max(1, call.getInt("hauteur", pipHauteur));
        JSObject reponse = new JSObject();
        reponse.put("largeur", pipLargeur);
        reponse.put("hauteur", pipHauteur);
        call.resolve(reponse);
    }

    @PluginMethod
    public void enterPip(PluginCall call) {
        Activity activite = getActivity();
        if (activite == null) {
            call.reject("aucune activité");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("capsule indisponible avant Android 8");
            return;
        }
        try {
            // Uses the ratio sent with this call, not the stored pip fields; 3 and 4 give
            // Rational(3, 4).
            int largeur = Math.max(1, call.getInt("largeur", 3));
            int hauteur = Math.max(1, call.getInt("hauteur", 4));
            android.app.PictureInPictureParams.Builder params =
                    new android.app.PictureInPictureParams.Builder()
                            .setAspectRatio(new android.util.Rational(largeur, hauteur));
            // Sur Android 12 et plus : redimensionnement « sans couture ».
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setSeamlessResizeEnabled(true);
            }
            activite.enterPictureInPictureMode(params.build());
            call.resolve();
        } catch (Exception erreur) {
            call.reject("capsule refusée : " + erreur.getMessage());
        }
    }

    @PluginMethod
    public void isInPip(PluginCall call) {
        JSObject reponse = new JSObject();
        Activity activite = getActivity();
        boolean pip = false;
        // Below API 26, or with no activity, reports false.
        if (activite != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pip = activite.isInPictureInPictureMode();
        }
        reponse.put("actif", pip);
        call.resolve(reponse);
    }

    @Override
    protected void handleOnDestroy() {
        // Releases the ringtone, capture, wake lock, audio state, network callback and receiver.
        // audioEngage is cleared before the timer is cancelled. Normal mode is restored here even
        // when no preparation was engaged, unlike in fermerPreparationAudio.
        stopSonnerie();
        arreterCapture();
        relacherProximite();
        audioEngage = false;
        annulerFermetureAudio();
        libererFocusAudio();
        remettreAudioNormal();
        arreterSuiviReseau();
        if (recepteurPose) {
            try { getContext().unregisterReceiver(recepteurRaccrochage); } catch (Exception ignore) {}
            recepteurPose = false;
        }
        super.handleOnDestroy();
    }

    /**
     * Demande l'autorisation des notifications (Android 13 et plus). Avant Android 13, on répond
     * « accordée » sans rien demander.
     */
    @PluginMethod
    public void demanderNotifications(PluginCall call) {
        JSObject reponse = new JSObject();
        // API 33 is where POST_NOTIFICATIONS became a runtime permission. A permission already
        // granted resolves at once without showing a dialog.
        if (Build.VERSION.SDK_INT < 33) {
            reponse.put("accordee", true);
            reponse.put("systeme", "avant Android 13 : aucune permission à demander");
            call.resolve(reponse);
            return;
        }
        if (getPermissionState("notifications") == PermissionState.GRANTED) {
            reponse.put("accordee", true);
            call.resolve(reponse);
            return;
        }
        // The result comes back through notificationsAccordees, named here as a string.
        requestPermissionForAlias("notifications", call, "notificationsAccordees");
    }

    @PermissionCallback
    private void notificationsAccordees(PluginCall call) {
        // Reads the state after the dialog closes; a denial resolves accordee=false rather than
        // rejecting.
        boolean accordee = getPermissionState("notifications") == PermissionState.GRANTED;
        JSObject reponse = new JSObject();
        reponse.put("accordee", accordee);
        call.resolve(reponse);
    }

    /**
     * Position de l'appareil : la dernière position connue si elle est fraîche, sinon une
     * nouvelle lecture (12 s au plus).
     */
    @PluginMethod
    public void position(PluginCall call) {
        // A missing permission triggers the system request, and positionAccordee then either
        // continues or rejects with "position_refusee".
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "positionAccordee");
            return;
        }
        positionMaintenant(call);
    }

    @PermissionCallback
    private void positionAccordee(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            positionMaintenant(call);
        } else {
            call.reject("position_refusee");
        }
    }

    private void positionMaintenant(PluginCall call) {
        LocationManager gestionnaire =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (gestionnaire == null) {
            call.reject("position_indisponible");
            return;
        }
        // Dernière position connue, la plus récente parmi GPS et réseau.
        Location derniere = null;
        // A SecurityException, for example when a provider needs a permission level that was not
        // granted, skips only that provider.
        for (String fournisseur : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = gestionnaire.getLastKnownLocation(fournisseur);
                if (l != null && (derniere == null || l.getTime() > derniere.getTime())) {
                    derniere = l;
                }
            } catch (SecurityException ignore) {
                // fournisseur indisponible pour cette permission
            }
        }
        // A fix younger than 2 minutes (120,000 ms) is returned at once. A fix 90 s old is used;
        // one 3 minutes old leads to a fresh reading but is kept as a fallback.
        if (derniere != null && System.currentTimeMillis() - derniere.getTime() < 2 * 60 * 1000) {
            repondrePosition(call, derniere);
            return;
        }
        // Rien de frais : une nouvelle lecture, avec filet de sécurité de 12 s.
        AtomicBoolean fini = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        LocationListener[] ecouteur = new LocationListener[1];
        // The stale last-known fix becomes the answer if no new fix arrives in time; it is null if
        // none existed.
        Location repli = derniere;
        Runnable delai = () -> {
            if (!fini.compareAndSet(false, true)) return;
            try {
                if (ecouteur[0] != null) gestionnaire.removeUpdates(ecouteur[0]);
            } catch (Exception ignore) {
            }
            if (repli != null) {
                repondrePosition(call, repli);
            } else {
                call.reject("position_indisponible");
            }
        };
        // The first fix wins: it cancels the timeout and removes the listener, which is registered
        // for both providers.
        ecouteur[0] = new LocationListener() {
            @Override
            public void onLocationChanged(Location l) {
                if (!fini.compareAndSet(false, true)) return;
                handler.removeCallbacks(delai);
                try {
                    gestionnaire.removeUpdates(ecouteur[0]);
                } catch (Exception ignore) {
                }
                repondrePosition(call, l);
            }

            // Empty overrides are needed because these methods have no default body before API 30.
            @Override
            public void onStatusChanged(String fournisseur, int etat, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String fournisseur) {
            }

            @Override
            public void onProviderDisabled(String fournisseur) {
            }
        };
        // "demande" records whether any provider was asked. Zero interval and distance ask for the
        // next fix as soon as it comes, and a SecurityException from either request rejects with
        // "position_refusee".
        boolean demande = false;
        try {
            // Réseau et GPS sont demandés tous deux s'ils sont actifs ; la première réponse l'emporte.
            if (gestionnaire.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                gestionnaire.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                        ecouteur[0], Looper.getMainLooper());
                demande = true;
            }
            if (gestionnaire.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gestionnaire.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                        ecouteur[0], Looper.getMainLooper());
                demande = true;
            }
        } catch (SecurityException erreur) {
            call.reject("position_refusee");
            return;
        }
        if (!demande) {
            // Localisation désactivée partout : repli s'il existe, sinon échec clair.
            if (repli != null) repondrePosition(call, repli);
            else call.reject("position_indisponible");
            return;
        }
        // The 12,000 ms timeout is armed only after at least one request was made.
        handler.postDelayed(delai, 12_000);
    }

    private void repondrePosition(PluginCall call, Location l) {
        JSObject resultat = new JSObject();
        resultat.put("lat", l.getLatitude());
        resultat.put("lon", l.getLongitude());
        // Accuracy is sent as null when the fix has none, instead of the 0 that getAccuracy
        // returns in that case.
        resultat.put("precision", l.hasAccuracy() ? (Object) l.getAccuracy() : null);
        call.resolve(resultat);
    }

    /**
     * Jeton de notification push FCM. Renvoie le jeton mémorisé s'il est déjà là, sinon demande
     * la valeur courante à Firebase. En cas d'échec, renvoie un champ {@code jeton} vide et
     * {@code erreur}.
     */
    @PluginMethod
    public void getPushToken(PluginCall call) {
        // A token already stored by the messaging service is returned with source "mémoire"
        // without contacting Firebase. Otherwise the token from Firebase is stored and returned
        // with source "firebase". A failure resolves with an empty token, source "indisponible"
        // and an "erreur" text.
        JSObject reponse = new JSObject();
        String connu = DowinMessagingService.lireJeton(getContext());
        if (!connu.isEmpty()) {
            reponse.put("jeton", connu);
            reponse.put("source", "mémoire");
            call.resolve(reponse);
            return;
        }
        // The listener runs later, after this method has returned, and the PluginCall is resolved
        // from there.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tache -> {
            if (tache.isSuccessful() && tache.getResult() != null) {
                String jeton = tache.getResult();
                DowinMessagingService.enregistrerJeton(getContext(), jeton);
                JSObject ok = new JSObject();
                ok.put("jeton", jeton);
                ok.put("source", "firebase");
                call.resolve(ok);
            } else {
                // Échec non bloquant.
                JSObject vide = new JSObject();
                vide.put("jeton", "");
                vide.put("source", "indisponible");
                vide.put("erreur", tache.getException() != null
                        ? tache.getException().getMessage() : "jeton non attribué");
                call.resolve(vide);
            }
        });
    }

    /**
     * État du préchargement d'un appel entrant. Sonde silencieuse : jamais de reject, et des
     * valeurs par défaut prudentes ({@code actif=false}) en cas d'échec.
     */
    @PluginMethod
    public void getIncomingCallPreloadState(PluginCall call) {
        // Any exception resolves with the same neutral defaults that etatPrechargementAppel starts
        // from, except "audioPrepare", which is false here.
        try {
            call.resolve(etatPrechargementAppel());
        } catch (Exception erreur) {
            Log.w("Dowin", "sonde de préchargement en échec : " + erreur.getMessage());
            JSObject vide = new JSObject();
            vide.put("callId", "");
            vide.put("pushTimestamp", 0L);
            vide.put("ageMs", -1L);
            vide.put("enAttente", false);
            vide.put("actif", false);
            vide.put("refuse", false);
            vide.put("reveil", false);
            vide.put("audioPrepare", false);
            call.resolve(vide);
        }
    }

    /**
     * État observable du préchargement d'appel : appel en attente ou dernier push, âge du push,
     * refus, et si l'appel est encore frais (2 min au plus).
     */
    private JSObject etatPrechargementAppel() {
        // Defaults are written first, so a failed preference read still yields a full object. The
        // pending call takes precedence over the last pushed id. The age is −1 when there is no
        // timestamp and is floored at 0 when the timestamp lies in the future. "actif" needs a
        // fresh age, a non-empty id and no refusal: an instant of 0 gives age −1, so actif is
        // false whatever the id.
        JSObject etat = new JSObject();
        etat.put("callId", "");
        etat.put("pushTimestamp", 0L);
        etat.put("ageMs", -1L);
        etat.put("enAttente", false);
        etat.put("actif", false);
        etat.put("refuse", false);
        etat.put("reveil", false);
        etat.put("audioPrepare", audioEngage);
        try {
            android.content.SharedPreferences prefs =
                    getContext().getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
            String enAttente = prefs.getString("appel-en-attente", "");
            String dernier = prefs.getString("appel-push", "");
            long instant = prefs.getLong("appel-push-instant", 0L);
            boolean attente = enAttente != null && !enAttente.isEmpty();
            String appel = attente ? enAttente
                    : (dernier != null ? dernier : "");
            boolean refuse = !appel.isEmpty() && DowinMessagingService.appelRefuse(getContext(), appel);
            long age = instant > 0 ? Math.max(0L, System.currentTimeMillis() - instant) : -1L;
            boolean frais = age >= 0 && age <= DowinMessagingService.FRAICHEUR_PUSH_APPEL_MS;
            etat.put("callId", appel);
            etat.put("pushTimestamp", instant);
            etat.put("ageMs", age);
            etat.put("enAttente", attente);
            etat.put("refuse", refuse);
            etat.put("actif", frais && !refuse && !appel.isEmpty());
            etat.put("reveil", DowinMessagingService.reveilTenus());
        } catch (Exception erreur) {
            Log.w("Dowin", "état de préchargement d'appel illisible : " + erreur.getMessage());
        }
        return etat;
    }

    /**
     * Récupère la consigne d'ouverture rangée dans les préférences : l'id de l'appel, la
     * discussion à ouvrir, et s'il faut répondre automatiquement. Effacée après lecture.
     */
    @PluginMethod
    public void consumeOuverture(PluginCall call) {
        // "memeAppel" holds when no auto-answer target was stored or the target equals the pending
        // call. A target "A" with pending call "B" gives false, so "repondre" is false even inside
        // the time window. If a pending call, a discussion or the auto-answer flag is present, all
        // five keys are removed, so a second call returns empty values.
        android.content.SharedPreferences prefs =
                getContext().getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
        String appel = prefs.getString("appel-en-attente", "");
        String discussion = prefs.getString("discussion-a-ouvrir", "");
        boolean autoDemande = prefs.getBoolean("reponse-auto", false);
        long instantAuto = prefs.getLong("reponse-auto-instant", 0L);
        String autoAppel = prefs.getString("reponse-auto-appel", "");
        boolean memeAppel = autoAppel == null || autoAppel.isEmpty()
                || (appel != null && autoAppel.equals(appel));
        // Expire en 1 min ET doit viser l'appel à décrocher : une réponse périmée ou visant un
        // autre appel ne doit jamais décrocher à tort.
        boolean repondre = autoDemande && instantAuto > 0
                && (System.currentTimeMillis() - instantAuto) <= DowinMessagingService.FRAICHEUR_REPONSE_AUTO_MS
                && memeAppel;
        JSObject reponse = new JSObject();
        reponse.put("appel", appel == null ? "" : appel);
        reponse.put("discussion", discussion == null ? "" : discussion);
        reponse.put("repondre", repondre);
        reponse.put("reponseAppel", autoAppel == null ? "" : autoAppel);
        boolean nettoyer = (appel != null && !appel.isEmpty())
                || (discussion != null && !discussion.isEmpty())
                || autoDemande;
        if (nettoyer) {
            prefs.edit().remove("appel-en-attente").remove("discussion-a-ouvrir")
                    .remove("reponse-auto").remove("reponse-auto-instant")
                    .remove("reponse-auto-appel").apply();
            Log.i("Dowin", "ouverture consommée (callId=" + appel + ", repondre=" + repondre + ")");
        }
        call.resolve(reponse);
    }

    /** Nettoie le préchargement d'un appel terminé, refusé ou annulé avant son décrochage. */
    @PluginMethod
    public void clearIncomingCallPreload(PluginCall call) {
        // An empty callId resolves efface=false without touching anything. Otherwise the push
        // record is cleared and only preference entries naming this same id are removed, so a
        // different pending call survives.
        JSObject reponse = new JSObject();
        reponse.put("efface", false);
        try {
            String callId = call.getString("callId", "");
            if (callId == null || callId.isEmpty()) {
                call.resolve(reponse);
                return;
            }
            DowinMessagingService.effacerPushAppel(getContext(), callId);
            android.content.SharedPreferences prefs =
                    getContext().getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editeur = prefs.edit();
            if (callId.equals(prefs.getString("appel-en-attente", ""))) {
                editeur.remove("appel-en-attente");
            }
            if (callId.equals(prefs.getString("reponse-auto-appel", ""))) {
                editeur.remove("reponse-auto").remove("reponse-auto-instant")
                        .remove("reponse-auto-appel");
            }
            editeur.apply();
            reponse.put("efface", true);
            Log.i("Dowin", "préchargement d'appel effacé (callId=" + callId + ")");
        } catch (Exception erreur) {
            Log.w("Dowin", "préchargement non effacé : " + erreur.getMessage());
        }
        call.resolve(reponse);
    }

    /** Télécharge l'adresse dans le fichier et renvoie le nombre d'octets reçus. */
    private long telecharger(String url, File cible) throws IOException {
        // Only HTTP 200 is accepted, and other codes, including 206, throw. Redirects are
        // followed. FileOutputStream truncates the target, so each call rewrites the file from its
        // first byte. The connect timeout is 30 s and each read may wait up to 180 s.
        java.net.HttpURLConnection lien = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            lien.setConnectTimeout(30_000);
            lien.setReadTimeout(180_000);
            lien.setInstanceFollowRedirects(true);
            // Octets bruts, jamais de compression de transport.
            lien.setRequestProperty("Accept-Encoding", "identity");
            // Connexion explicite avant toute lecture : le code HTTP et la taille annoncée
            // sont journalisés.
            lien.connect();
            int code = lien.getResponseCode();
            if (code != 200) throw new IOException("serveur : HTTP " + code);
            // getContentLengthLong gives −1 when the server announces no length; the value is only
            // logged.
            long annonce = lien.getContentLengthLong();
            android.util.Log.i("Dowen", "téléchargement : HTTP " + code
                    + ", taille annoncée " + annonce
                    + ", type " + lien.getContentType());
            long octets = 0;
            try (java.io.InputStream entree = lien.getInputStream();
                 java.io.FileOutputStream sortie = new java.io.FileOutputStream(cible)) {
                byte[] tampon = new byte[65536];
                int lus;
                while ((lus = entree.read(tampon)) > 0) {
                    sortie.write(tampon, 0, lus);
                    octets += lus;
                }
                sortie.flush();
            }
            return octets;
        } finally {
            lien.disconnect();
        }
    }

    /**
     * Cherche l'installateur de paquets parmi les activités qui répondent à l'Intent : d'abord un
     * paquet dont le nom contient « installer », puis « packageinstall ». Renvoie null sinon.
     */
    private String chercherInstallateur(Context contexte, Intent intention) {
        // Makes two passes over the same candidates, so any package whose name contains
        // "installer" wins over one matching only "packageinstall". Names are lowercased with
        // Locale.ROOT so the match does not depend on the device language. Errors and no match
        // give null, which leaves the intent unpinned.
        try {
            java.util.List<android.content.pm.ResolveInfo> candidats =
                    contexte.getPackageManager().queryIntentActivities(intention, 0);
            for (android.content.pm.ResolveInfo candidat : candidats) {
                String paquet = candidat.activityInfo != null ? candidat.activityInfo.packageName : "";
                if (paquet != null && paquet.toLowerCase(java.util.Locale.ROOT).contains("installer")) {
                    return paquet;
                }
            }
            for (android.content.pm.ResolveInfo candidat : candidats) {
                String paquet = candidat.activityInfo != null ? candidat.activityInfo.packageName : "";
                if (paquet != null && paquet.toLowerCase(java.util.Locale.ROOT).contains("packageinstall")) {
                    return paquet;
                }
            }
        } catch (Exception erreur) {
            android.util.Log.w("Dowen", "installateur introuvable : " + erreur.getMessage());
        }
        return null;
    }

    private Activity activite() {
        return getActivity();
    }

    /** Version installée et droit d'installer des paquets. */
    @PluginMethod
    public void infosApk(com.getcapacitor.PluginCall call) {
        // Uses getLongVersionCode from API 28 and the deprecated int versionCode before.
        com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
        try {
            android.content.pm.PackageInfo info = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            reponse.put("paquet", getContext().getPackageName());
            reponse.put("versionNom", info.versionName);
            reponse.put("versionCode", android.os.Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode);
            reponse.put("installationAutorisee", installationAutorisee());
            call.resolve(reponse);
        } catch (Exception err) {
            call.reject("version illisible : " + err.getMessage());
        }
    }

    /** Avant Android 8, aucune autorisation par application n'est requise pour installer. */
    private boolean installationAutorisee() {
        if (android.os.Build.VERSION.SDK_INT < 26) return true;
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    @PluginMethod
    public void ouvrirReglagesInstallation(com.getcapacitor.PluginCall call) {
        // Below API 26 the call resolves without opening anything, as no per-app install setting
        // exists there.
        if (android.os.Build.VERSION.SDK_INT < 26) {
            call.resolve();
            return;
        }
        try {
            android.content.Intent reglages = new android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + getContext().getPackageName()));
            reglages.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(reglages);
            call.resolve();
        } catch (Exception err) {
            call.reject("réglages d’installation inaccessibles : " + err.getMessage());
        }
    }

    /** L'application peut-elle afficher des notifications plein écran ? */
    @PluginMethod
    public void peutPleinEcran(com.getcapacitor.PluginCall call) {
        com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
        reponse.put("autorise", DowinMessagingService.pleinEcranAutorise(getContext()));
        reponse.put("versionAndroid", android.os.Build.VERSION.SDK_INT);
        call.resolve(reponse);
    }

    /** Ouvre le réglage du plein écran (Android 14 et plus). */
    @PluginMethod
    public void ouvrirReglagesPleinEcran(com.getcapacitor.PluginCall call) {
        // Below API 34 the call resolves without opening anything. From 34 the settings action is
        // named by its string.
        if (android.os.Build.VERSION.SDK_INT < 34) {
            call.resolve();
            return;
        }
        try {
            android.content.Intent reglages = new android.content.Intent(
                    "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                    android.net.Uri.parse("package:" + getContext().getPackageName()));
            reglages.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(reglages);
            call.resolve();
        } catch (Exception err) {
            call.reject("réglage du plein écran inaccessible : " + err.getMessage());
        }
    }

    /** Mode d'affichage des appels entrants. */
    @PluginMethod
    public void getCallScreenMode(com.getcapacitor.PluginCall call) {
        com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
        reponse.put("mode", DowinMessagingService.ecranAppel(getContext()));
        call.resolve(reponse);
    }

    @PluginMethod
    public void setCallScreenMode(com.getcapacitor.PluginCall call) {
        // Defaults to "banniere"; the response carries the value returned by reglerEcranAppel.
        String mode = call.getString("mode", "banniere");
        com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
        reponse.put("mode", DowinMessagingService.reglerEcranAppel(getContext(), mode));
        call.resolve(reponse);
    }

    /**
     * Supprime les APK du dossier de mises à jour, sauf {@code cache/maj/dowen.apk} s'il porte
     * une version plus récente que celle installée.
     */
    private void nettoyerCacheApk() {
        // Runs from load. Only regular files ending in .apk, in any letter case, are considered,
        // and other entries in the folder are left alone. The file named by NOM_APK survives only
        // when apkEstUtile returns true.
        try {
            File dossier = new File(getContext().getCacheDir(), DOSSIER_APK);
            File[] fichiers = dossier.listFiles();
            if (fichiers == null) return;
            File courant = new File(dossier, NOM_APK);
            int supprimes = 0;
            for (File fichier : fichiers) {
                if (fichier == null || !fichier.isFile()) continue;
                String nom = fichier.getName().toLowerCase(java.util.Locale.ROOT);
                if (!nom.endsWith(".apk")) continue;
                boolean estCourant = fichier.getAbsolutePath().equals(courant.getAbsolutePath());
                if (estCourant && apkEstUtile(fichier)) continue;
                if (fichier.delete()) supprimes++;
            }
            if (supprimes > 0) {
                android.util.Log.i("Dowin", "cache APK : " + supprimes + " fichier(s) périmé(s) supprimé(s)");
            }
        } catch (Exception erreur) {
            android.util.Log.w("Dowin", "nettoyage du cache APK impossible : " + erreur.getMessage());
        }
    }

    // Keeps an APK only if its version code is higher than the installed one: with 41 installed, a
    // cached 42 is kept and a cached 41 is deleted. An empty or unparsable archive returns false
    // and is deleted, while an exception returns true so the file stays.
    private boolean apkEstUtile(File apk) {
        try {
            if (!apk.exists() || apk.length() <= 0) return false;
            android.content.pm.PackageManager gestionnaire = getContext().getPackageManager();
            android.content.pm.PackageInfo archive =
                    gestionnaire.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
            if (archive == null) return false;
            android.content.pm.PackageInfo installe =
                    gestionnaire.getPackageInfo(getContext().getPackageName(), 0);
            long versionArchive = android.os.Build.VERSION.SDK_INT >= 28
                    ? archive.getLongVersionCode() : archive.versionCode;
            long versionInstallee = android.os.Build.VERSION.SDK_INT >= 28
                    ? installe.getLongVersionCode() : installe.versionCode;
            return versionArchive > versionInstallee;
        } catch (Exception erreur) {
            android.util.Log.w("Dowin", "APK en cache illisible : " + erreur.getMessage());
            return true;
        }
    }

    private static final String DOSSIER_APK = "maj";
    private static final String NOM_APK = "dowen.apk";

    // Returns the same path on every call, so each download overwrites the previous APK and the
    // cleanup in load looks at that one file.
    private File fichierApk(Context contexte) throws IOException {
        File dossier = new File(contexte.getCacheDir(), DOSSIER_APK);
        if (!dossier.exists() && !dossier.mkdirs()) {
            throw new IOException("dossier de mise à jour inaccessible");
        }
        return new File(dossier, NOM_APK);
    }

    // Makes up to three attempts. An attempt succeeds when it raised no error and, if a size was
    // given, wrote exactly that many bytes. With size 5,000,000 and 4,999,000 written, another
    // attempt starts from zero. After the third failure, an IllegalStateException carries the last
    // error or the byte counts.
    private long telechargerAvecReprises(String url, File cible, long tailleAttendue) {
        String derniereErreur = null;
        long octets = 0;
        for (int tentative = 0; tentative < 3; tentative++) {
            try {
                octets = telecharger(url, cible);
                derniereErreur = null;
                android.util.Log.i("Dowen", "téléchargement tentative " + (tentative + 1)
                        + " : " + octets + " octets sur " + tailleAttendue + " attendus");
            } catch (Exception err) {
                octets = 0;
                derniereErreur = err.getMessage();
                android.util.Log.w("Dowen", "téléchargement interrompu (tentative "
                        + (tentative + 1) + ") : "
                        + err.getClass().getSimpleName() + " — " + err.getMessage());
            }
            // Une taille connue doit être atteinte exactement ; sans taille, tout téléchargement achevé est accepté.
            if (derniereErreur == null && (tailleAttendue <= 0 || octets == tailleAttendue)) return octets;
            android.util.Log.w("Dowen", "téléchargement incomplet (" + octets + " sur "
                    + tailleAttendue + ") — nouvelle tentative");
        }
        throw new IllegalStateException(derniereErreur != null
                ? "téléchargement interrompu : " + derniereErreur
                : "téléchargement incomplet (" + octets + " sur " + tailleAttendue + " octets)");
    }

    private void lancerInstallation(Context contexte, File apk) {
        // Session install is tried first on API 31 and later. A false result, or an older API,
        // falls back to the view intent.
        if (Build.VERSION.SDK_INT >= 31 && installerParSession(contexte, apk)) {
            return;
        }
        lancerInstallationParIntent(contexte, apk);
    }

    /** Installe par session PackageInstaller (Android 12 et plus) ; renvoie faux en cas d'échec. */
    private boolean installerParSession(Context contexte, File apk) {
        if (Build.VERSION.SDK_INT < 31) return false;

        PackageInstaller installateur = null;
        PackageInstaller.Session session = null;
        int identifiant = -1;
        try {
            installateur = contexte.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams parametres = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            parametres.setAppPackageName(contexte.getPackageName());
            parametres.setSize(apk.length());
            // On API 31 and later this asks the platform to skip the confirmation prompt where it
            // allows that for an update of the app's own package.
            parametres.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            // identifiant stays −1 until a session exists, so the catch abandons only a session
            // that was created.
            identifiant = installateur.createSession(parametres);
            session = installateur.openSession(identifiant);
            try (java.io.InputStream entree = new java.io.FileInputStream(apk);
                 java.io.OutputStream sortie = session.openWrite("dowin.apk", 0, apk.length())) {
                byte[] tampon = new byte[65536];
                int lus;
                while ((lus = entree.read(tampon)) > 0) {
                    sortie.write(tampon, 0, lus);
                }
                // fsync forces the written bytes to storage before commit.
                session.fsync(sortie);
            }
            // Le résultat de l'installation revient à InstallationReceiver.
            Intent resultat = new Intent(contexte, InstallationReceiver.class);
            resultat.setAction("com.brivetra.dowen.INSTALLATION_RESULTAT");
            // FLAG_MUTABLE is needed because the installer adds its status extras to this intent
            // when it fires.
            PendingIntent suivi = PendingIntent.getBroadcast(
                    contexte,
                    20,
                    resultat,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // commit returns at once, so true means the install was submitted, not that it
            // finished.
            session.commit(suivi.getIntentSender());
            Log.i("Dowin", "installation par session PackageInstaller engagée");
            return true;
        } catch (Exception erreur) {
            Log.w("Dowin", "session d'installation impossible : " + erreur.getMessage());
            if (installateur != null && identifiant >= 0) {
                try { installateur.abandonSession(identifiant); } catch (Exception ignore) {}
            }
            return false;
        } finally {
            // The session handle is closed in every outcome; once committed, the install proceeds
            // without it.
            if (session != null) {
                try { session.close(); } catch (Exception ignore) {}
            }
        }
    }

    private void lancerInstallationParIntent(Context contexte, File apk) {
        // getUriForFile throws if no FileProvider with this authority covers the file. The
        // exception propagates to the calling plugin method, which rejects.
        Uri uri = FileProvider.getUriForFile(contexte, contexte.getPackageName() + ".fileprovider", apk);
        Intent installation = new Intent(Intent.ACTION_VIEW);
        installation.setDataAndType(uri, "application/vnd.android.package-archive");
        installation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String installateur = chercherInstallateur(contexte, installation);
        // Pinning the package skips the app chooser when an installer was found.
        if (installateur != null) installation.setPackage(installateur);
        contexte.startActivity(installation);
    }

    /** Télécharge l'APK puis lance son installation. */
    @PluginMethod
    public void installerApk(com.getcapacitor.PluginCall call) {
        // Checks run before any download: a missing URL or no install permission rejects at once.
        // Download and install then run on a new thread, since network access is not allowed on
        // the main thread, and the call is resolved from that thread.
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("adresse de l’APK manquante");
            return;
        }
        if (!installationAutorisee()) {
            call.reject("installation_non_autorisee");
            return;
        }
        final android.content.Context contexte = getContext();
        final long taille = call.getData().optLong("taille", 0L);
        new Thread(() -> {
            try {
                File cible = fichierApk(contexte);
                telechargerAvecReprises(url, cible, taille);
                lancerInstallation(contexte, cible);
                com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
                reponse.put("octets", cible.length());
                call.resolve(reponse);
            } catch (Exception err) {
                call.reject("téléchargement impossible : " + err.getMessage());
            }
        }).start();
    }

    /** Télécharge l'APK sans l'installer, sauf s'il est déjà présent et complet. */
    @PluginMethod
    public void telechargerApk(com.getcapacitor.PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("adresse de l’APK manquante");
            return;
        }
        final android.content.Context contexte = getContext();
        final long taille = call.getData().optLong("taille", 0L);
        new Thread(() -> {
            try {
                File cible = fichierApk(contexte);
                // With no expected size, any existing file counts as present; with one, the length
                // must match exactly. A present file is reported with its current length and is
                // not downloaded again.
                boolean dejaPresent = cible.exists() && (taille <= 0 || cible.length() == taille);
                long octets = cible.exists() ? cible.length() : 0;
                if (!dejaPresent) octets = telechargerAvecReprises(url, cible, taille);
                com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
                reponse.put("octets", octets);
                reponse.put("dejaPresent", dejaPresent);
                call.resolve(reponse);
            } catch (Exception err) {
                call.reject("téléchargement impossible : " + err.getMessage());
            }
        }).start();
    }

    /** L’APK attendu est-il déjà présent et complet dans le cache privé ? */
    @PluginMethod
    public void etatApkEnCache(com.getcapacitor.PluginCall call) {
        com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
        try {
            long taille = call.getData().optLong("taille", 0L);
            File cible = fichierApk(getContext());
            long octets = cible.exists() ? cible.length() : 0;
            // "complet" needs at least one byte and, when a size is given, that exact length. Any
            // error reports all three fields as empty.
            boolean complet = octets > 0 && (taille <= 0 || octets == taille);
            reponse.put("present", octets > 0);
            reponse.put("octets", octets);
            reponse.put("complet", complet);
        } catch (Exception erreur) {
            reponse.put("present", false);
            reponse.put("octets", 0L);
            reponse.put("complet", false);
        }
        call.resolve(reponse);
    }

    /** Installe l’APK déjà téléchargé dans le cache privé de l’application. */
    @PluginMethod
    public void installerApkEnCache(com.getcapacitor.PluginCall call) {
        // Installs without downloading, on the calling thread. A size mismatch rejects with
        // "apk_incomplet" before anything is launched.
        if (!installationAutorisee()) {
            call.reject("installation_non_autorisee");
            return;
        }
        Context contexte = getContext();
        long taille = call.getData().optLong("taille", 0L);
        try {
            File cible = fichierApk(contexte);
            if (!cible.exists()) {
                call.reject("aucun_apk_en_cache");
                return;
            }
            if (taille > 0 && cible.length() != taille) {
                call.reject("apk_incomplet");
                return;
            }
            lancerInstallation(contexte, cible);
            com.getcapacitor.JSObject reponse = new com.getcapacitor.JSObject();
            reponse.put("octets", cible.length());
            call.resolve(reponse);
        } catch (Exception err) {
            call.reject("installation impossible : " + err.getMessage());
        }
    }

    /** Lien d'invitation mis en attente dans les préférences ; servi une seule fois puis effacé. */
    @PluginMethod
    public void consumeLienInvitation(PluginCall call) {
        android.content.SharedPreferences prefs =
                getContext().getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
        // The link is removed only when non-empty, so the page receives it once and later calls
        // get an empty string.
        String lien = prefs.getString("dowen.lien-invitation", "");
        JSObject reponse = new JSObject();
        reponse.put("lien", lien != null ? lien : "");
        if (lien != null && !lien.isEmpty()) {
            prefs.edit().remove("dowen.lien-invitation").apply();
        }
        call.resolve(reponse);
    }

    /* ---- Ouverture de document : réception en flux ---- */

    private void fermerOuverture(boolean supprimer) {
        // Closes the stream and optionally deletes the file. Its token folder stays until the next
        // ouvrirFichierDebut wipes the parent. Every field is reset, so later chunk calls find the
        // token unknown.
        try { if (ouvertureFlux != null) ouvertureFlux.close(); } catch (Exception ignore) {}
        ouvertureFlux = null;
        if (supprimer && ouvertureFichier != null) ouvertureFichier.delete();
        ouvertureFichier = null;
        ouvertureToken = null;
        ouvertureTaille = 0;
        ouvertureRecue = 0;
    }

    private static String nomFichierSur(String nom, String mime) {
        String base = (nom == null) ? "" : nom.trim();
        // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
        // characters become underscores. The name is then trimmed, cut to 120 characters, replaced
        // by "document" if empty, and given ".pdf" only when it has no dot and the type is PDF.
        // For example, "  a/b:c " gives "a_b_c", and "rapport" as application/pdf gives
        // "rapport.pdf".
        base = base.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (base.length() > 120) base = base.substring(0, 120);
        if (base.isEmpty()) base = "document";
        if (!base.contains(".") && "application/pdf".equals(mime)) base = base + ".pdf";
        return base;
    }

    /** Supprime un fichier ou un dossier et tout son contenu. */
    private static void supprimerRecursivement(File fichier) {
        // Children are removed before their parent because File.delete fails on a non-empty
        // directory; failed deletions are ignored.
        if (fichier == null || !fichier.exists()) return;
        File[] enfants = fichier.listFiles();
        if (enfants != null) {
            for (File enfant : enfants) supprimerRecursivement(enfant);
        }
        fichier.delete();
    }

    /** Ouvre le document avec une application du téléphone, ou à défaut propose un partage. */
    private void lancerOuverture(Context contexte, File fichier, String mime) throws Exception {
        Uri uri = FileProvider.getUriForFile(
                contexte, contexte.getPackageName() + ".fileprovider", fichier);
        Intent vue = new Intent(Intent.ACTION_VIEW);
        vue.setDataAndType(uri, mime);
        vue.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Une application sait afficher ce type : ouverture directe.
        if (vue.resolveActivity(contexte.getPackageManager()) != null) {
            contexte.startActivity(vue);
            return;
        }

        // With no viewer for the type, the document is offered through a share chooser. NEW_TASK
        // is set on the chooser because the context may not be an activity.
        Intent partage = new Intent(Intent.ACTION_SEND);
        partage.setType(mime);
        partage.putExtra(Intent.EXTRA_STREAM, uri);
        partage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent choix = Intent.createChooser(partage, "Ouvrir le document");
        choix.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contexte.startActivity(choix);
    }

    /** Prépare un dossier privé réservé à un seul envoi. */
    @PluginMethod
    public void ouvrirFichierDebut(PluginCall call) {
        // Any reception in progress is closed and its file deleted first. The announced size must
        // be between 1 and 62,914,560 bytes. The whole share folder is wiped so earlier documents
        // are removed, and a fresh UUID subfolder holds the sanitized file. The stream is opened
        // before any field is assigned, so a failure leaves no half-set state.
        fermerOuverture(true);
        String nom = call.getString("nom", "document");
        String mime = call.getString("mime", "application/octet-stream");
        long attendue = (call.getData() == null) ? 0 : call.getData().optLong("taille", 0);
        if (attendue <= 0 || attendue > OUVERTURE_MAX_OCTETS) {
            call.reject("fichier_trop_gros");
            return;
        }
        try {
            Context contexte = getContext();
            File dossier = new File(contexte.getCacheDir(), OUVERTURE_DOSSIER);
            supprimerRecursivement(dossier);
            if (!dossier.exists() && !dossier.mkdirs()) throw new Exception("dossier indisponible");
            String token = java.util.UUID.randomUUID().toString();
            File dossierPartage = new File(dossier, token);
            if (!dossierPartage.mkdirs()) throw new Exception("dossier de partage indisponible");
            File cible = new File(dossierPartage, nomFichierSur(nom, mime));
            java.io.FileOutputStream flux = new java.io.FileOutputStream(cible);
            ouvertureToken = token;
            ouvertureFichier = cible;
            ouvertureFlux = flux;
            ouvertureTaille = attendue;
            ouvertureRecue = 0;
            JSObject reponse = new JSObject();
            reponse.put("token", token);
            call.resolve(reponse);
        } catch (Exception erreur) {
            fermerOuverture(true);
            call.reject("ouverture_impossible : " + erreur.getMessage());
        }
    }

    /** Reçoit un morceau en base64 et l'ajoute à la suite du fichier. */
    @PluginMethod
    public void ouvrirFichierBloc(PluginCall call) {
        String token = call.getString("token", "");
        // The index is only required to be non-negative; chunks are appended in the order the
        // calls arrive.
        int index = (call.getData() == null) ? -1 : call.getData().optInt("index", -1);
        String donnees = call.getString("donnees", "");
        if (ouvertureToken == null || !ouvertureToken.equals(token) || ouvertureFlux == null) {
            call.reject("ouverture_inconnue");
            return;
        }
        if (index < 0 || donnees == null || donnees.isEmpty()) {
            call.reject("morceau_invalide");
            return;
        }
        try {
            // Invalid base64 throws and aborts the reception. The limits apply to decoded bytes:
            // with 3,000,000 announced and 2,097,152 already written, a 1,000,000-byte chunk would
            // reach 3,097,152. That chunk is refused with "fichier_trop_gros", and the file is
            // deleted.
            byte[] octets = Base64.decode(donnees, Base64.DEFAULT);
            if (octets.length > OUVERTURE_MAX_MORCEAU) throw new Exception("morceau_trop_gros");
            if (ouvertureRecue + octets.length > ouvertureTaille) throw new Exception("fichier_trop_gros");
            ouvertureFlux.write(octets);
            ouvertureRecue += octets.length;
            JSObject reponse = new JSObject();
            reponse.put("ok", true);
            reponse.put("recus", ouvertureRecue);
            call.resolve(reponse);
        } catch (Exception erreur) {
            fermerOuverture(true);
            call.reject("écriture impossible : " + erreur.getMessage());
        }
    }

    /** Vérifie la taille reçue puis ouvre le document. */
    @PluginMethod
    public void ouvrirFichierFin(PluginCall call) {
        // The token must match, the stream is closed, and the received count must equal the
        // announced size exactly. The file stays on disk for the viewing app, and the fields are
        // cleared in finally whether opening succeeded or not.
        String token = call.getString("token", "");
        if (ouvertureToken == null || !ouvertureToken.equals(token) || ouvertureFichier == null) {
            call.reject("ouverture_inconnue");
            return;
        }
        File fichier = ouvertureFichier;
        try {
            ouvertureFlux.close();
            ouvertureFlux = null;
            if (ouvertureRecue != ouvertureTaille) throw new Exception("fichier_incomplet");
            lancerOuverture(getContext(), fichier, call.getString("mime", "application/octet-stream"));
            JSObject reponse = new JSObject();
            reponse.put("ok", true);
            reponse.put("octets", ouvertureRecue);
            call.resolve(reponse);
        } catch (Exception erreur) {
            call.reject("ouverture impossible : " + erreur.getMessage());
        } finally {
            ouvertureToken = null;
            ouvertureFichier = null;
            ouvertureFlux = null;
            ouvertureTaille = 0;
            ouvertureRecue = 0;
        }
    }

    /** Abandonne une réception sans laisser son travail temporaire sur l'appareil. */
    @PluginMethod
    public void ouvrirFichierAnnuler(PluginCall call) {
        // Works with no reception in progress, since fermerOuverture acts only on non-null fields,
        // and the call resolves ok=true in every case.
        fermerOuverture(true);
        JSObject reponse = new JSObject();
        reponse.put("ok", true);
        call.resolve(reponse);
    }
}
