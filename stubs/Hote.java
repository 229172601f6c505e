/*
 * Stand-in for the web page and for Android's user-facing side, under Robolectric: not app
 * logic. It launches the real MainActivity (so the real Capacitor bridge loads the plugin),
 * calls the plugin as the page's script does, and does for the app only what Android would:
 * installing Firebase's content provider, running started services, delivering pushes,
 * intents, taps on notifications, alarms, permission answers and activity results, playing the
 * ringtone, the network, the location and the screen. It prints what the app shows and sends.
 * Used by the start (Demarrage) and by the tests.
 */
package com.brivetra.dowen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Surface;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.brivetra.dowen.DowinMessagingService;
import com.brivetra.dowen.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Hote {

    public static final String PLUGIN = "DowinNative";
    /** Events the page listens to. */
    private static final String[] ECOUTES = {"ouverture", "refuser", "decrocher", "raccrocher",
        "audioFocus", "networkChange", "imageEcran"};

    /** Robolectric has no service worker controller: the device's one does nothing here. */
    @Implements(ServiceWorkerController.class)
    public static class ControleurServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(android.webkit.ServiceWorkerClient c) {}
            };
        }
    }

    /** The page's window: every script the app runs in it is kept (window events). */
    @Implements(WebView.class)
    public static class FenetrePage extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        /** The page is loaded once the launch is over; before that, no function of it answers. */
        boolean chargee = false;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
            super.evaluateJavascript(script, rappel);
            scripts.add(script);
            // A loaded page handles what it is handed.
            if (rappel != null) rappel.onReceiveValue(chargee ? "true" : "null");
        }
    }

    /** The device's screen capture, which Robolectric lacks: consent gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class CaptureEcran {
        @Implementation
        protected MediaProjection getMediaProjection(int resultat, Intent donnees) {
            if (resultat != Activity.RESULT_OK || donnees == null) return null;
            return new MediaProjection(org.robolectric.RuntimeEnvironment.getApplication(), null);
        }
    }

    /** A projection that mirrors a plain green screen into the surface it is given, one frame. */
    @Implements(MediaProjection.class)
    public static class EcranProjete {
        private MediaProjection.Callback rappel;
        private android.os.Handler filRappel;

        @Implementation
        protected void __constructor__(Context contexte, IMediaProjection projection,
                android.hardware.display.DisplayManager ecrans) {}

        @Implementation
        protected void registerCallback(MediaProjection.Callback rappel, android.os.Handler fil) {
            this.rappel = rappel;
            this.filRappel = fil;
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String nom, int largeur, int hauteur, int dpi, int drapeaux,
                Surface surface, VirtualDisplay.Callback rappelEcran, android.os.Handler fil) {
            Canvas toile = surface.lockCanvas(null);
            toile.drawColor(0xFF07C160);
            surface.unlockCanvasAndPost(toile);
            return null;
        }

        @Implementation
        protected void stop() {
            MediaProjection.Callback arret = rappel;
            rappel = null;
            if (arret != null) filRappel.post(arret::onStop);
        }
    }

    /** A frame of that plain screen, as the device hands it: RGBA rows, green. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ImageEcran extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            int largeur = getWidth();
            ByteBuffer pixels = ByteBuffer.allocateDirect(largeur * getHeight() * 4);
            while (pixels.hasRemaining()) pixels.put(new byte[] {0x07, (byte) 0xC1, 0x60, (byte) 0xFF});
            pixels.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override public int getRowStride() { return largeur * 4; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return pixels; }
            }};
        }
    }

    /** The device's speaker: which players are sounding now. */
    @Implements(MediaPlayer.class)
    public static class HautParleur extends ShadowMediaPlayer {
        static final Set<HautParleur> EN_LECTURE = ConcurrentHashMap.newKeySet();

        @Resetter
        public static void reinitialiser() {
            ShadowMediaPlayer.resetStaticState();
            EN_LECTURE.clear();
        }

        @Override @Implementation protected void start() { super.start(); EN_LECTURE.add(this); }
        @Override @Implementation protected void _stop() { super._stop(); EN_LECTURE.remove(this); }
        @Override @Implementation protected void _pause() { super._pause(); EN_LECTURE.remove(this); }
        @Override @Implementation protected void _reset() { super._reset(); EN_LECTURE.remove(this); }
        @Override @Implementation protected void _release() { super._release(); EN_LECTURE.remove(this); }
    }

    /** The system installer: a committed session waits for the end the host gives it. */
    @Implements(PackageInstaller.Session.class)
    public static class SessionInstallation extends ShadowPackageInstaller.ShadowSession {
        static final List<IntentSender> ENGAGEES = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Resetter
        public static void reinitialiser() {
            ENGAGEES.clear();
        }

        @Override
        @Implementation
        protected void commit(IntentSender retour) {
            ENGAGEES.add(retour);
        }
    }

    /** The page's side of the bridge: answers and events come back here. */
    private final class Page extends MessageHandler {
        Page(Bridge pont) {
            super(pont, pont.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall appel, PluginResult succes, PluginResult erreur) {
            String id = appel.getCallbackId();
            JSObject reponse;
            try {
                reponse = erreur != null ? new JSObject().put("erreur", new JSObject(erreur.toString()).optString("message"))
                        : succes != null ? new JSObject(succes.toString()) : new JSObject();
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            if (ecoutes.containsKey(id)) {
                evenement("evenement " + ecoutes.get(id) + " " + reponse);
                return;
            }
            synchronized (reponses) {
                reponses.put(id, reponse);
                String methode = enAttente.remove(id);
                if (methode != null) dire("<- " + methode + " " + reponse);
            }
        }
    }

    public final Application application;
    /** The running MainActivity, its controller and bridge: each launch of the app makes new ones. */
    public ActivityController<MainActivity> controleur;
    public MainActivity activite;
    public Bridge pont;
    private Page page;
    /** The receivers Android registers from the manifest, before the app runs. */
    private final Set<android.content.BroadcastReceiver> recepteursManifeste = new java.util.HashSet<>();
    /** The user closed the app: what starts MainActivity launches it anew. */
    private boolean fermee = false;
    private final PrintStream sortie;
    private final Map<String, String> ecoutes = new HashMap<>();
    private final Map<String, JSObject> reponses = new HashMap<>();
    private final Map<String, String> enAttente = new HashMap<>();
    /** How long appeler waits for an answer. */
    public long attenteMs = 10_000;
    /** Events the page received (listeners and window events), in order. */
    public final List<String> evenements = new ArrayList<>();
    private final Map<Integer, Notification> notifications = new HashMap<>();
    /** Screens of other apps the app opened (settings, viewers, installers), in order. */
    public final List<Intent> ecrans = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int prochainAppel = 1;
    private int scriptsLus = 0;
    private boolean enCapsule = false;
    private boolean sonne = false;

    /** Launches the app as Android does from the launcher. */
    public static Hote lancer(PrintStream sortie) {
        return new Hote(sortie);
    }

    private Hote(PrintStream sortie) {
        this.sortie = sortie;
        application = org.robolectric.RuntimeEnvironment.getApplication();
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // The device's default ringtone.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(application, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        // A phone: it has a proximity sensor.
        shadowOf((android.os.PowerManager) application.getSystemService(Context.POWER_SERVICE))
                .setIsWakeLockLevelSupported(android.os.PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.brivetra.dowen.firebaseinitprovider");
        shadowOf(application).getRegisteredReceivers().forEach(r -> recepteursManifeste.add(r.broadcastReceiver));
        ouvrir(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Android creates MainActivity with that intent; its page loads and adds its listeners. */
    private void ouvrir(Intent intent) {
        intent.setComponent(new ComponentName(application, MainActivity.class));
        controleur = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activite = controleur.get();
        pont = activite.getBridge();
        fermee = false;
        enCapsule = false;
        scriptsLus = 0;
        shadowOf(Looper.getMainLooper()).idle();
        ((FenetrePage) Shadow.extract(pont.getWebView())).chargee = true;
        page = new Page(pont);
        for (String nom : ECOUTES) {
            String id = String.valueOf(prochainAppel++);
            ecoutes.put(id, nom);
            page.postMessage(message(id, "addListener", new JSObject().put("eventName", nom)));
        }
        // The bridge runs a plugin's calls in order: once a later call is answered, the listeners are added.
        String dernier = String.valueOf(prochainAppel++);
        page.postMessage(message(dernier, "ping", new JSObject()));
        attendreQue(() -> reponse(dernier) != null);
        traiter();
    }

    /** The user closes the app (swipes it away): MainActivity and its bridge are destroyed, started services go on. */
    public void fermer() {
        if (fermee) return;
        controleur.pause().stop().destroy();
        fermee = true;
        // Android unregisters the receivers that the destroyed activity left registered: all but the manifest's.
        for (ShadowApplication.Wrapper recepteur : shadowOf(application).getRegisteredReceivers()) {
            if (!recepteursManifeste.contains(recepteur.broadcastReceiver)) {
                application.unregisterReceiver(recepteur.broadcastReceiver);
            }
        }
        traiter();
    }

    private static String message(String id, String methode, JSObject donnees) {
        return new JSObject().put("callbackId", id).put("pluginId", PLUGIN)
                .put("methodName", methode).put("options", donnees).toString();
    }

    /** A page call through the bridge, as the page's script sends it; returns its callback id. */
    public String envoyer(String methode, JSObject donnees) {
        if (fermee) throw new IllegalStateException("application fermée, aucune page");
        String id = String.valueOf(prochainAppel++);
        synchronized (reponses) {
            enAttente.put(id, methode);
        }
        page.postMessage(message(id, methode, donnees != null ? donnees : new JSObject()));
        return id;
    }

    /** A page call; waits up to attenteMs for its answer ({"erreur": …} on a rejection), else null. */
    public JSObject appeler(String methode, JSObject donnees) {
        String id = envoyer(methode, donnees);
        long fin = System.currentTimeMillis() + attenteMs;
        do {
            traiter();
            JSObject reponse = reponse(id);
            if (reponse != null) return reponse;
            pause(20);
        } while (System.currentTimeMillis() < fin);
        dire("<- " + methode + " : en attente");
        return null;
    }

    /** The answer to that call, once it came. */
    public JSObject reponse(String id) {
        synchronized (reponses) {
            return reponses.get(id);
        }
    }

    public JSObject appeler(String methode, String json) {
        try {
            return appeler(methode, new JSObject(json == null || json.isBlank() ? "{}" : json));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("JSON illisible : " + json);
        }
    }

    /** A Firebase push of that data map, delivered to the app's messaging service. */
    public void push(Map<String, String> donnees) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("google.message_id", "m" + System.nanoTime());
        donnees.forEach(intent::putExtra);
        ServiceController<DowinMessagingService> service = Robolectric.buildService(DowinMessagingService.class).create();
        service.get().handleIntent(intent);
        service.destroy();
        traiter();
    }

    /** Firebase hands the app a new token. */
    public void nouveauJeton(String jeton) {
        ServiceController<DowinMessagingService> service = Robolectric.buildService(DowinMessagingService.class).create();
        service.get().onNewToken(jeton);
        service.destroy();
        traiter();
    }

    /** An intent for MainActivity (a link, a notification's tap): handed to it, or launches the closed app. */
    public void intent(Intent intent) {
        intent.setComponent(new ComponentName(application, MainActivity.class));
        demarrer(intent);
        traiter();
    }

    /** MainActivity gets that intent: the running one, or the closed app is launched anew with it. */
    private void demarrer(Intent intent) {
        if (fermee) ouvrir(intent);
        else controleur.newIntent(intent);
    }

    public void retour() {
        activite.onBackPressed();
        traiter();
    }

    /** The user leaves the app (Home). */
    public void quitter() {
        controleur.userLeaving();
        traiter();
    }

    /** Whether a ringtone (or any sound) plays now. */
    public boolean sonne() {
        return !HautParleur.EN_LECTURE.isEmpty();
    }

    public boolean enArrierePlan() {
        return shadowOf(activite).isTaskMovedToBack();
    }

    /** The notifications shown now, by id. */
    public Map<Integer, Notification> notifications() {
        traiter();
        return new HashMap<>(notifications);
    }

    /** Taps a notification's body, or its button whose title starts with the given word. */
    public void toucher(int id, String bouton) throws PendingIntent.CanceledException {
        Notification notification = notifications().get(id);
        if (notification == null) throw new IllegalArgumentException("aucune notification " + id);
        PendingIntent cible = notification.contentIntent;
        if (bouton != null) {
            cible = boutons(notification).get(bouton.toLowerCase());
            if (cible == null) throw new IllegalArgumentException("aucun bouton " + bouton);
        }
        cible.send();
        traiter();
    }

    /** Buttons by lower-case title; a call's style keeps its answer and decline apart. */
    public static Map<String, PendingIntent> boutons(Notification notification) {
        Map<String, PendingIntent> boutons = new HashMap<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                boutons.put(action.title.toString().toLowerCase(), action.actionIntent);
            }
        }
        Bundle extras = notification.extras;
        PendingIntent repondre = extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        PendingIntent refuser = extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        if (repondre != null) boutons.put("décrocher", repondre);
        if (refuser != null) boutons.put("refuser", refuser);
        return boutons;
    }

    /** The user grants or refuses the permissions the app asked for, on the system's permission screen. */
    public void permission(boolean accordee) {
        attendreQue(() -> shadowOf(activite).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult demande = shadowOf(activite).peekNextStartedActivityForResult();
        if (demande == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(demande.intent.getAction())) {
            throw new IllegalStateException("aucune permission demandée");
        }
        // A user answers a dialog that is fully up: the activity marks the request current only after opening its screen.
        attendreQue(() -> ReflectionHelpers.<Boolean>getField(activite, "mHasCurrentPermissionsRequest"));
        shadowOf(activite).getNextStartedActivityForResult();
        String[] noms = demande.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] resultats = new int[noms.length];
        if (accordee) shadowOf(application).grantPermissions(noms);
        else shadowOf(application).denyPermissions(noms);
        java.util.Arrays.fill(resultats, accordee ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // As Android does: the answer comes back through the activity's result for that request.
        shadowOf(activite).receiveResult(demande.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, noms)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultats));
        traiter();
    }

    /** The user answers the screen the app opened for a result (e.g. the capture consent). */
    public void resultat(boolean accepte) {
        attendreQue(() -> shadowOf(activite).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult demande = shadowOf(activite).getNextStartedActivityForResult();
        if (demande == null) throw new IllegalStateException("aucun écran ouvert pour un résultat");
        shadowOf(activite).receiveResult(demande.intent,
                accepte ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                accepte ? new Intent("consentement") : null);
        traiter();
    }

    /** The user waits (10 s at most) for what the app is about to show, or its threads to produce. */
    public void attendreQue(java.util.function.BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < fin) {
            traiter();
            pause(20);
        }
    }

    /** Time passes until the next alarm, which fires. */
    public boolean alarme() throws PendingIntent.CanceledException {
        AlarmManager alarmes = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        var prochaine = shadowOf(alarmes).getNextScheduledAlarm();
        if (prochaine == null) return false;
        prochaine.operation.send();
        traiter();
        return true;
    }

    /** The default network changes: wifi, cellulaire, ethernet, or aucun (lost). */
    public void reseau(String transport) {
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.Network reseau = ShadowNetwork.newInstance(1);
        NetworkCapabilities capacites = ShadowNetworkCapabilities.newInstance();
        int type = "wifi".equals(transport) ? NetworkCapabilities.TRANSPORT_WIFI
                : "ethernet".equals(transport) ? NetworkCapabilities.TRANSPORT_ETHERNET
                : NetworkCapabilities.TRANSPORT_CELLULAR;
        shadowOf(capacites).addTransportType(type);
        shadowOf(cm).setNetworkCapabilities(reseau, capacites);
        for (ConnectivityManager.NetworkCallback rappel : shadowOf(cm).getNetworkCallbacks()) {
            if ("aucun".equals(transport)) rappel.onLost(reseau);
            else rappel.onAvailable(reseau);
        }
        traiter();
    }

    /** The device's location providers report a fix. */
    public void position(double lat, double lon) {
        LocationManager lm = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
        traiter();
    }

    /** Another app takes or gives back the audio focus (AudioManager.AUDIOFOCUS_* change). */
    public void focusAudio(int changement) {
        AudioManager am = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(changement);
        traiter();
    }

    /** In the settings the app opened, the user allows it to install apps. */
    public void autoriserInstallations() {
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
        traiter();
    }

    /** The system installer answers the committed sessions: ok, echec, or confirmer (asks the user). */
    public void installation(String issue) throws IntentSender.SendIntentException {
        Intent resultat = new Intent();
        if ("confirmer".equals(issue)) {
            resultat.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION);
            resultat.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        } else {
            resultat.putExtra(PackageInstaller.EXTRA_STATUS,
                    "ok".equals(issue) ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE);
        }
        for (IntentSender retour : SessionInstallation.ENGAGEES) {
            retour.sendIntent(application, 0, resultat, null, null);
        }
        if (!"confirmer".equals(issue)) SessionInstallation.ENGAGEES.clear();
        traiter();
    }

    /** Lets that much time pass: real time for the app's threads (3 s at most), then the main thread's clock. */
    public void attendre(long ms) {
        long fin = System.currentTimeMillis() + Math.min(ms, 3000);
        while (System.currentTimeMillis() < fin) {
            traiter();
            pause(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        traiter();
    }

    /** Does what Android does between two user steps, and prints what changed. */
    public void traiter() {
        for (int tour = 0; tour < 20; tour++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean fait = false;
            Intent service;
            while ((service = shadowOf(application).getNextStartedService()) != null) {
                lancerService(service);
                fait = true;
            }
            Intent ecran;
            while ((ecran = shadowOf(application).getNextStartedActivity()) != null) {
                fait = true;
                if (ecran.getComponent() != null
                        && MainActivity.class.getName().equals(ecran.getComponent().getClassName())) {
                    demarrer(ecran);
                } else {
                    ecrans.add(ecran);
                    dire("ecran " + (ecran.getAction() != null ? ecran.getAction() : ecran.getComponent())
                            + (ecran.getData() != null ? " " + ecran.getData() : ""));
                }
            }
            if (!fait) break;
        }
        if (activite.isInPictureInPictureMode() != enCapsule) {
            enCapsule = activite.isInPictureInPictureMode();
            activite.onPictureInPictureModeChanged(enCapsule, activite.getResources().getConfiguration());
            shadowOf(Looper.getMainLooper()).idle();
        }
        fermerServicesArretes();
        if (sonne() != sonne) {
            sonne = !sonne;
            dire(sonne ? "sonnerie : joue" : "sonnerie : arrêtée");
        }
        lireFenetre();
        lireNotifications();
    }

    @SuppressWarnings("unchecked")
    private void lancerService(Intent intent) {
        String classe = intent.getComponent().getClassName();
        ServiceController<? extends Service> controleurService = services.get(classe);
        try {
            if (controleurService == null) {
                controleurService = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(classe), intent).create();
                services.put(classe, controleurService);
            }
            controleurService.withIntent(intent).startCommand(0, prochainAppel++);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fermerServicesArretes() {
        services.entrySet().removeIf(entree -> {
            if (!shadowOf(entree.getValue().get()).isStoppedBySelf()) return false;
            entree.getValue().destroy();
            return true;
        });
    }

    private static final Pattern EVENEMENT_FENETRE =
            Pattern.compile("triggerEvent\\(\"([^\"]+)\", \"window\"(?:, (.*))?\\)$", Pattern.DOTALL);

    private void lireFenetre() {
        FenetrePage fenetre = Shadow.extract(pont.getWebView());
        while (scriptsLus < fenetre.scripts.size()) {
            String script = fenetre.scripts.get(scriptsLus++);
            Matcher m = EVENEMENT_FENETRE.matcher(script);
            if (m.find()) evenement("fenetre " + m.group(1) + (m.group(2) != null ? " " + m.group(2) : ""));
            else if (script.contains("window.dowin")) evenement("page " + script);
        }
    }

    private void lireNotifications() {
        NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, Notification> maintenant = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            maintenant.put(sbn.getId(), sbn.getNotification());
        }
        for (Map.Entry<Integer, Notification> entree : maintenant.entrySet()) {
            if (notifications.get(entree.getKey()) == entree.getValue()) continue;
            Notification n = entree.getValue();
            dire("notification + " + entree.getKey() + " : " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | boutons " + boutons(n).keySet());
        }
        for (Integer id : notifications.keySet()) {
            if (!maintenant.containsKey(id)) dire("notification - " + id);
        }
        notifications.clear();
        notifications.putAll(maintenant);
    }

    private void evenement(String ligne) {
        synchronized (evenements) {
            evenements.add(ligne);
        }
        dire(ligne);
    }

    private void dire(String ligne) {
        if (sortie != null) sortie.println(ligne.length() > 300 ? ligne.substring(0, 300) + "…" : ligne);
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A data map from a JSON object (a push's data). */
    public static Map<String, String> donnees(String json) {
        try {
            JSONObject objet = new JSONObject(json);
            Map<String, String> donnees = new HashMap<>();
            objet.keys().forEachRemaining(cle -> donnees.put(cle, objet.optString(cle)));
            return donnees;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("JSON illisible : " + json);
        }
    }
}
