/*
 * Runs a foreground service that long-polls the server's /api/veille endpoint on one background
 * thread and passes call and message events to DowinMessagingService for display. onStartCommand
 * stores the URL and token from the intent in the "dowin-natif" preferences, goes foreground and
 * starts the polling thread. The loop reads those preferences again on every request, so a later
 * start with new access changes the target without a new thread. The cursor depuis is sent with
 * each request and replaced by the server's seq, so events already received are not fetched again.
 * Every way of stopping sets the shared volatile flags and disconnects the request in flight, so a
 * blocked read ends at once. Counters, timestamps and the last error go to preferences, and the
 * static etat reads them back for the JavaScript side.
 */
package com.brivetra.dowen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service d'avant-plan de veille : il interroge /api/veille en attente
 * longue et annonce les appels et les messages même application fermée.
 * Un curseur (« depuis ») évite de rejouer les évènements déjà reçus.
 */
public class DowinVeilleService extends Service {

  /**
   * The start action stores any access extras it carries. The stop action is also what the
   * notification button sends.
   */
  public static final String ACTION_DEMARRER = "com.brivetra.dowen.DEMARRER_VEILLE";
  public static final String ACTION_ARRETER = "com.brivetra.dowen.ARRETER_VEILLE";
  public static final String EXTRA_URL = "url";
  public static final String EXTRA_JETON = "jeton";
  public static final String EXTRA_APPAREIL = "appareil";

  private static final String CANAL = "dowen-veille-v1";
  private static final int ID_NOTIFICATION = 212;
  /**
   * Backoff is indexed by consecutive failures: the first waits 2000 ms, and the fourth and later
   * ones all wait 30000 ms.
   */
  private static final long[] REPOS_APRES_ERREUR_MS = { 2000, 5000, 15000, 30000 };
  // Le serveur tient la requête 55 s ; le client coupe un peu après, pour
  // trancher lui-même les liens réseau muets.
  private static final int ATTENTE_S = 55;
  private static final int DELAI_CONNEXION_MS = 20000;
  /**
   * 75000 ms leaves 20 s beyond the 55 s hold before a silent read is given up.
   */
  private static final int DELAI_LECTURE_MS = 75000;

  // Clés des préférences de la veille.
  static final String CLE_JETON = "veille-jeton";
  static final String CLE_URL = "veille-url";
  static final String CLE_CONNEXIONS = "veille-connexions";
  static final String CLE_EVENEMENTS = "veille-evenements";
  static final String CLE_DERNIER_EVENEMENT = "veille-dernier-evenement";
  static final String CLE_DERNIER_APPEL = "veille-dernier-appel";
  static final String CLE_APPAREIL = "veille-appareil";
  /**
   * Written after every successful reply, even one with no events; etat turns it into ageMs.
   */
  static final String CLE_DERNIER_CONTACT = "veille-dernier-contact";

  /**
   * Static lock that guards the fil field, both when the thread starts and when onDestroy
   * interrupts it.
   */
  private static final Object VERROU = new Object();
  /**
   * Static so that etat can report it without a service instance; the loop and the event batch
   * both stop as soon as it turns false.
   */
  private static volatile boolean actif = false;

  private Thread fil;
  private volatile boolean arretDemande = false;
  /**
   * The connection currently waiting on the server. It is published before the blocking call and
   * cleared in its finally block, so another thread can disconnect it.
   */
  private volatile HttpURLConnection lienCourant;
  /**
   * Held only in memory: each new service instance starts polling from cursor 0.
   */
  private long depuis = 0;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent can be null when the system recreates a START_STICKY service; the access stored
    // in preferences is then used.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_ARRETER.equals(action)) {
      arreter("demande explicite");
      return START_NOT_STICKY;
    }

    // L'accès peut arriver par l'intent ou déjà être rangé dans les
    // préférences.
    String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
    String jeton = intent != null ? intent.getStringExtra(EXTRA_JETON) : null;
    String appareil = intent != null ? intent.getStringExtra(EXTRA_APPAREIL) : null;
    // Stored access is overwritten only when both URL and token are non-empty; the device id is
    // optional.
    if (url != null && !url.isEmpty() && jeton != null && !jeton.isEmpty()) {
      enregistrerAcces(url, jeton, appareil);
    }
    String urlUtilise = lire(CLE_URL);
    String jetonUtilise = lire(CLE_JETON);
    // Rechecked from preferences, so a start with no extras still works if an earlier start saved
    // the access.
    if (urlUtilise.isEmpty() || jetonUtilise.isEmpty()) {
      Log.w("Dowin", "veille impossible : adresse ou jeton absent");
      enregistrerErreur("adresse du serveur ou jeton absent");
      // Lancé par startForegroundService : Android exige l'avant-plan, même pour s'arrêter aussitôt.
      try {
        creerCanal();
        startForeground(ID_NOTIFICATION, construireNotification());
      } catch (Exception ignore) {
        // L'erreur est déjà enregistrée ; le service s'arrête de toute façon.
      }
      stopSelf();
      return START_NOT_STICKY;
    }

    if (!ACTION_ARRETER.equals(action)) {
      // Démarrage explicite : la veille n'est plus « arrêtée à la main ».
      ecrireBooleen(CLE_ARRETEE, false);
    }
    creerCanal();
    Notification notification = construireNotification();
    boolean enAvantPlan = false;
    // From API 29 the special-use type is tried first; any exception falls back to the untyped
    // call below.
    if (Build.VERSION.SDK_INT >= 29) {
      try {
        startForeground(ID_NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        enAvantPlan = true;
      } catch (Exception e) {
        // Type d'avant-plan refusé : on retente sans type ci-dessous.
        Log.w("Dowin", "veille : type d'avant-plan refusé — " + e.getMessage());
      }
    }
    if (!enAvantPlan) {
      try {
        startForeground(ID_NOTIFICATION, notification);
      } catch (Exception e) {
        Log.e("Dowin", "veille : avant-plan impossible — " + e.getMessage());
        enregistrerErreur("avant-plan impossible : " + e.getMessage());
        stopSelf();
        return START_NOT_STICKY;
      }
    }
    // The flags must be set before demarrerFil, or a new thread would leave its loop at once. A
    // repeated start whose thread is still alive only refreshes the stored access.
    actif = true;
    arretDemande = false;
    demarrerFil();
    Log.i("Dowin", "veille démarrée (" + urlUtilise + ")");
    // START_STICKY lets the system recreate the service, which then arrives with the null-intent
    // path above.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    // Order matters: the flags stop the loop, the disconnect unblocks a pending read, and the
    // interrupt wakes a backoff sleep.
    arretDemande = true;
    actif = false;
    couperLaRequete();
    synchronized (VERROU) {
      if (fil != null) {
        fil.interrupt();
        fil = null;
      }
    }
    Log.i("Dowin", "veille arrêtée");
    super.onDestroy();
  }

  // -------------------------------------------------------------------
  //  Démarrage et arrêt
  // -------------------------------------------------------------------

  static void demarrer(Context context, String url, String jeton, String appareil) {
    // Static entry for callers without a service instance; a failure is recorded for the screen
    // instead of thrown.
    if (context == null) return;
    try {
      Intent intent = new Intent(context, DowinVeilleService.class);
      intent.setAction(ACTION_DEMARRER);
      if (url != null) intent.putExtra(EXTRA_URL, url);
      if (jeton != null) intent.putExtra(EXTRA_JETON, jeton);
      if (appareil != null) intent.putExtra(EXTRA_APPAREIL, appareil);
      // From API 26 this obliges the service to call startForeground soon, which is why the
      // missing-access path still goes foreground.
      if (Build.VERSION.SDK_INT >= 26) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception e) {
      // On note l'échec pour que l'écran puisse le dire au lieu de se taire.
      Log.w("Dowin", "veille non démarrée : " + e.getMessage());
      enregistrerErreur(context, "démarrage refusé : " + e.getMessage());
    }
  }

  static void arreter(Context context) {
    if (context == null) return;
    // Le souhait d'arrêt est noté avant même l'envoi de l'intention.
    ecrireBooleen(context, CLE_ARRETEE, true);
    try {
      Intent intent = new Intent(context, DowinVeilleService.class);
      intent.setAction(ACTION_ARRETER);
      // A plain startService is enough, because the stop branch of onStartCommand never calls
      // startForeground.
      context.startService(intent);
    } catch (Exception e) {
      Log.w("Dowin", "veille non arrêtée proprement : " + e.getMessage());
    }
  }

  /**
   * Stops from inside the service: it marks the service stopped by hand, cuts the request, removes
   * the notification and calls stopSelf; onDestroy then interrupts the thread.
   */
  private void arreter(String raison) {
    Log.i("Dowin", "veille arrêtée (" + raison + ")");
    ecrireBooleen(CLE_ARRETEE, true);
    arretDemande = true;
    actif = false;
    couperLaRequete();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  // -------------------------------------------------------------------
  //  Boucle de veille
  // -------------------------------------------------------------------

  private void demarrerFil() {
    synchronized (VERROU) {
      // Keeps at most one live polling thread per instance.
      if (fil != null && fil.isAlive()) return;
      fil = new Thread(this::boucle, "dowin-veille");
      fil.start();
    }
  }

  private void boucle() {
    // Counts consecutive failures only; any successful reply resets it.
    int echecs = 0;
    boolean premier = true;
    while (actif && !arretDemande) {
      try {
        JSONObject reponse = interroger();
        // Null only when the service was stopped while the body was being read.
        if (reponse == null) return; // veille coupée entre-temps
        echecs = 0;
        if (premier) {
          premier = false;
          compter(CLE_CONNEXIONS);
          Log.i("Dowin", "veille connectée au curseur " + depuis);
        }
        // optLong keeps the current cursor if seq is missing; for example, depuis 40 and seq 43
        // make the next request send depuis=43.
        depuis = reponse.optLong("seq", depuis);
        ecrireLong(CLE_DERNIER_CONTACT, System.currentTimeMillis());

        JSONArray evenements = reponse.optJSONArray("evenements");
        // Empty replies loop straight back into a new request, updating only the last contact, not
        // the event time or latency.
        if (evenements == null || evenements.length() == 0) continue;

        // Le serveur indique combien de temps il a tenu la requête :
        // l'excédent de la durée mesurée ici est gardé comme latence.
        long tenu = reponse.optLong("tenu", 0);
        // For example, a request measured at 55300 ms with tenu 55000 stores a latency of 300 ms.
        // Without tenu, or with a shorter measured time, nothing is stored.
        if (tenu > 0 && derniereDureeRequete > tenu) {
          ecrireLong(CLE_DERNIERE_LATENCE, derniereDureeRequete - tenu);
        }
        ecrireLong(CLE_DERNIER_EVENEMENT, System.currentTimeMillis());

        // The batch loop checks actif, so a stop in mid-batch leaves the remaining events
        // unannounced.
        for (int i = 0; i < evenements.length() && actif; i++) {
          JSONObject evenement = evenements.optJSONObject(i);
          if (evenement != null) traiter(evenement);
        }
      } catch (JetonRefuse refus) {
        Log.w("Dowin", "veille arrêtée : jeton refusé par le serveur");
        enregistrerErreur("jeton refusé — ouvrez Dowin pour le renouveler");
        arreter("jeton refusé");
        return;
      } catch (Exception e) {
        // Exceptions thrown because a stop disconnected the request end the thread quietly,
        // without overwriting the last error.
        if (!actif || arretDemande) return;
        echecs++;
        String cause = e.getClass().getSimpleName() + " : " + e.getMessage();
        enregistrerErreur(cause);
        // For example, echecs 1 uses index 0 (2 s), and echecs 6 uses min(5, 3) = 3 (30 s).
        long repos = REPOS_APRES_ERREUR_MS[Math.min(echecs - 1, REPOS_APRES_ERREUR_MS.length - 1)];
        Log.w("Dowin", "veille interrompue (" + e.getMessage() + "), reprise dans " + (repos / 1000) + " s");
        // False means a stop or an interrupt happened during the wait, so the thread ends.
        if (!dormir(repos)) return;
      }
    }
  }

  /** Attente interruptible : un arrêt ne doit pas subir une seconde de trop. */
  private boolean dormir(long millisecondes) {
    // Sleeps in slices of at most 500 ms and checks the flags between them, so a 2000 ms wait
    // checks four times. It returns whether the service should keep polling.
    long fin = System.currentTimeMillis() + millisecondes;
    while (System.currentTimeMillis() < fin) {
      if (!actif || arretDemande) return false;
      try {
        Thread.sleep(Math.min(500, fin - System.currentTimeMillis()));
      } catch (InterruptedException e) {
        // Restores the interrupt status before giving up, so the interrupt is not lost.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    return actif && !arretDemande;
  }

  /**
   * A distinct checked type lets boucle tell a refused token apart from errors it retries.
   */
  private static class JetonRefuse extends Exception {
    JetonRefuse() { super("jeton refusé"); }
  }

  /** Durée de la dernière requête, comparée au « tenu » du serveur. */
  private volatile long derniereDureeRequete = 0;

  /**
   * Reads the URL and token fresh on each call. It strips every trailing slash before adding the
   * path, so the path is never doubled, then adds the hold time, the cursor and the URI-encoded
   * device id if one is stored.
   */
  private JSONObject interroger() throws IOException, JetonRefuse {
    String url = lire(CLE_URL);
    String jeton = lire(CLE_JETON);
    if (url.isEmpty() || jeton.isEmpty()) {
      throw new IOException("adresse ou jeton absent");
    }
    StringBuilder adresse = new StringBuilder(url);
    while (adresse.length() > 0 && adresse.charAt(adresse.length() - 1) == '/') {
      adresse.setLength(adresse.length() - 1);
    }
    adresse.append("/api/veille?attente=").append(ATTENTE_S).append("&depuis=").append(depuis);
    String appareil = lire(CLE_APPAREIL);
    if (!appareil.isEmpty()) {
      adresse.append("&appareil=").append(Uri.encode(appareil));
    }

    HttpURLConnection lien = null;
    boolean reussi = false;
    // elapsedRealtime is used so that wall-clock changes do not distort the measured duration.
    long debut = SystemClock.elapsedRealtime();
    try {
      lien = (HttpURLConnection) new URL(adresse.toString()).openConnection();
      lien.setRequestMethod("GET");
      lien.setConnectTimeout(DELAI_CONNEXION_MS);
      lien.setReadTimeout(DELAI_LECTURE_MS);
      lien.setUseCaches(false);
      lien.setInstanceFollowRedirects(true);
      lien.setRequestProperty("authorization", "Bearer " + jeton);
      lien.setRequestProperty("accept", "application/json");
      lien.setRequestProperty("user-agent", "DowinVeille/1.81");
      // Published before getResponseCode, which blocks for up to the server's hold, so
      // couperLaRequete can end that wait.
      lienCourant = lien;

      int code = lien.getResponseCode();
      // 401 and 403 both count as a refused token; any other non-200 code becomes an IOException
      // and is retried with backoff.
      if (code == 401 || code == 403) throw new JetonRefuse();
      if (code != 200) throw new IOException("HTTP " + code);

      String corps = lireTexte(lien.getInputStream());
      // Marks the body as fully read; the finally block disconnects only connections that did not
      // get this far.
      reussi = true;
      // A stop that came during the read discards the reply, and boucle ends on the null.
      if (!actif) return null;
      try {
        return new JSONObject(corps);
      } catch (Exception e) {
        throw new IOException("réponse illisible : " + e.getMessage());
      }
    } finally {
      // Measured in finally, so failed requests overwrite the duration too; boucle uses it only
      // after a reply with events.
      derniereDureeRequete = SystemClock.elapsedRealtime() - debut;
      lienCourant = null;
      if (lien != null && !reussi) {
        try { lien.disconnect(); } catch (Exception ignore) { }
      }
    }
  }

  // -------------------------------------------------------------------
  //  Traitement des évènements
  // -------------------------------------------------------------------

  private void traiter(JSONObject evenement) {
    // Types other than appel and message are ignored without a log; a missing nom becomes
    // "Correspondant".
    String type = evenement.optString("type", "");
    String nom = evenement.optString("nom", "Correspondant");
    try {
      if ("appel".equals(type)) {
        String callId = evenement.optString("callId", "");
        boolean video = evenement.optBoolean("video", false);
        // Le dernier appel est mémorisé avant l'annonce elle-même.
        ecrireTexte(CLE_DERNIER_APPEL, callId);
        compter(CLE_EVENEMENTS);
        Log.i("Dowin", "veille : appel annoncé (callId=" + callId + ")");
        DowinMessagingService.annoncerAppel(this, nom, video, callId, "veille");
      } else if ("message".equals(type)) {
        // An empty chatId is passed on as null.
        String chatId = evenement.optString("chatId", "");
        compter(CLE_EVENEMENTS);
        Log.i("Dowin", "veille : message annoncé");
        // La veille ne transmet pas le contenu : le texte annonce seulement
        // un message en attente.
        DowinMessagingService.annoncerMessage(this, nom, "Message chiffré en attente", chatId.isEmpty() ? null : chatId, "veille");
      }
    } catch (Exception e) {
      // Un évènement mal formé ne doit pas casser la veille.
      Log.w("Dowin", "veille : évènement ignoré (" + e.getMessage() + ")");
    }
  }

  // -------------------------------------------------------------------
  //  Notification de veille
  // -------------------------------------------------------------------

  private void creerCanal() {
    // Notification channels exist only from API 26; earlier versions use the builder's priority
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager gestionnaire =
      (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created once. After that the system keeps its settings, so changes below only
    // apply under a new channel id.
    if (gestionnaire == null || gestionnaire.getNotificationChannel(CANAL) != null) return;
    // Basse importance : c'est un service à l'état persistant, pas une
    // alerte. Le bruit est réservé aux appels et aux messages eux-mêmes.
    NotificationChannel canal = new NotificationChannel(
      CANAL, "Veille (appels et messages)", NotificationManager.IMPORTANCE_LOW);
    canal.setDescription(
      "Maintient une connexion directe au serveur pour recevoir les appels application fermée.");
    canal.setShowBadge(false);
    canal.setSound(null, null);
    canal.enableVibration(false);
    gestionnaire.createNotificationChannel(canal);
  }

  private Notification construireNotification() {
    Intent ouvrir = new Intent(this, MainActivity.class);
    ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_IMMUTABLE is required for pending intents on recent Android versions;
    // FLAG_UPDATE_CURRENT refreshes extras on an existing one.
    int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent piOuvrir = PendingIntent.getActivity(this, 0, ouvrir, drapeaux);

    Intent arreter = new Intent(this, DowinVeilleService.class);
    arreter.setAction(ACTION_ARRETER);
    // The stop button sends ACTION_ARRETER back to onStartCommand, which leads to arreter("demande
    // explicite").
    PendingIntent piArreter = PendingIntent.getService(this, 3, arreter, drapeaux);

    return new NotificationCompat.Builder(this, CANAL)
      .setSmallIcon(R.mipmap.ic_stat_dowin)
      .setContentTitle("Dowen est joignable")
      .setContentText("Les appels et les messages arrivent même application fermée.")
      .setContentIntent(piOuvrir)
      .setOngoing(true)
      .setSilent(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setColor(DowinMessagingService.COULEUR_VERTE)
      .addAction(R.drawable.ic_notif_raccrocher, "Arrêter la veille", piArreter)
      .build();
  }

  // -------------------------------------------------------------------
  //  État : passé au JavaScript
  // -------------------------------------------------------------------

  /** Instantané du service, lu sans modifier ses préférences. */
  static JSObject etat(Context context) {
    // actif is filled in before the context check, so even a null context yields the running flag.
    JSObject etat = new JSObject();
    etat.put("actif", actif);
    if (context == null) return etat;
    try {
      SharedPreferences prefs = context.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
      String url = prefs.getString(CLE_URL, "");
      long dernier = prefs.getLong(CLE_DERNIER_CONTACT, 0);
      long erreur = prefs.getLong(CLE_DERNIERE_ERREUR_INSTANT, 0);
      // voulue stays true unless a stop was recorded, by hand or by a refused token.
      etat.put("voulue", !prefs.getBoolean(CLE_ARRETEE, false));
      etat.put("serveur", url == null ? "" : url);
      etat.put("jetonPresent", !prefs.getString(CLE_JETON, "").isEmpty());
      etat.put("dernierContact", dernier);
      // -1 means no contact yet; max(0) keeps the age non-negative if the wall clock moved back.
      etat.put("ageMs", dernier > 0 ? Math.max(0, System.currentTimeMillis() - dernier) : -1);
      etat.put("connexions", prefs.getInt(CLE_CONNEXIONS, 0));
      etat.put("evenements", prefs.getInt(CLE_EVENEMENTS, 0));
      etat.put("dernierAppel", prefs.getString(CLE_DERNIER_APPEL, ""));
      // -1 means no latency has been measured yet.
      etat.put("latenceMs", prefs.getLong(CLE_DERNIERE_LATENCE, -1));
      etat.put("dernierEvenement", prefs.getLong(CLE_DERNIER_EVENEMENT, 0));
      etat.put("erreur", prefs.getString(CLE_DERNIERE_ERREUR, ""));
      etat.put("erreurInstant", erreur);
    } catch (Exception e) {
      Log.w("Dowin", "état de la veille illisible : " + e.getMessage());
    }
    return etat;
  }

  static final String CLE_DERNIERE_ERREUR = "veille-derniere-erreur";
  static final String CLE_DERNIERE_ERREUR_INSTANT = "veille-derniere-erreur-instant";
  static final String CLE_ARRETEE = "veille-arretee";
  static final String CLE_DERNIERE_LATENCE = "veille-derniere-latence";

  /**
   * Never returns null: a missing key, a null value or any exception all give "".
   */
  private String lire(String cle) {
    try {
      SharedPreferences prefs = getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
      String valeur = prefs.getString(cle, "");
      return valeur != null ? valeur : "";
    } catch (Exception e) {
      return "";
    }
  }

  private void enregistrerAcces(String url, String jeton, String appareil) {
    try {
      SharedPreferences.Editor editeur = getSharedPreferences("dowin-natif", Context.MODE_PRIVATE)
        .edit().putString(CLE_URL, url).putString(CLE_JETON, jeton);
      // An empty device id leaves the stored one in place.
      if (appareil != null && !appareil.isEmpty()) editeur.putString(CLE_APPAREIL, appareil);
      // apply writes to disk asynchronously, but later reads of the same preferences in this
      // process see the value at once.
      editeur.apply();
    } catch (Exception e) {
      Log.w("Dowin", "accès de veille non enregistré : " + e.getMessage());
    }
  }

  private void ecrireBooleen(String cle, boolean valeur) {
    ecrireBooleen(this, cle, valeur);
  }

  private static void ecrireBooleen(Context context, String cle, boolean valeur) {
    try {
      context.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE).edit().putBoolean(cle, valeur).apply();
    } catch (Exception e) {
      Log.w("Dowin", "préférence « " + cle + " » non écrite : " + e.getMessage());
    }
  }

  private void ecrireLong(String cle, long valeur) {
    try {
      SharedPreferences prefs = getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
      prefs.edit().putLong(cle, valeur).apply();
    } catch (Exception e) {
      Log.w("Dowin", "préférence « " + cle + " » non écrite : " + e.getMessage());
    }
  }

  private void ecrireTexte(String cle, String valeur) {
    try {
      getSharedPreferences("dowin-natif", Context.MODE_PRIVATE)
        .edit().putString(cle, valeur != null ? valeur : "").apply();
    } catch (Exception e) {
      Log.w("Dowin", "préférence « " + cle + " » non écrite : " + e.getMessage());
    }
  }

  /**
   * Read-then-write increment; a missing counter starts from 0, so the first call stores 1.
   */
  private void compter(String cle) {
    try {
      SharedPreferences prefs = getSharedPreferences("dowin-natif", Context.MODE_PRIVATE);
      prefs.edit().putInt(cle, prefs.getInt(cle, 0) + 1).apply();
    } catch (Exception e) {
      Log.w("Dowin", "compteur « " + cle + " » non incrémenté : " + e.getMessage());
    }
  }

  private void enregistrerErreur(String message) {
    enregistrerErreur(this, message);
  }

  /**
   * Static so that demarrer can record a failed start without a service instance; it stores the
   * message with the time it happened.
   */
  private static void enregistrerErreur(Context context, String message) {
    try {
      context.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE).edit()
        .putString(CLE_DERNIERE_ERREUR, message != null ? message : "")
        .putLong(CLE_DERNIERE_ERREUR_INSTANT, System.currentTimeMillis())
        .apply();
    } catch (Exception e) {
      Log.w("Dowin", "erreur de veille non enregistrée : " + e.getMessage());
    }
  }

  private void couperLaRequete() {
    // Copied to a local first because the polling thread can clear the field at the same moment.
    HttpURLConnection lien = lienCourant;
    lienCourant = null;
    if (lien != null) {
      try { lien.disconnect(); } catch (Exception ignore) { }
    }
  }

  /**
   * Decodes the body as UTF-8 in 4096-character chunks until the end of the stream;
   * try-with-resources closes the reader and the stream.
   */
  private static String lireTexte(InputStream flux) throws IOException {
    StringBuilder texte = new StringBuilder();
    try (BufferedReader lecteur = new BufferedReader(
      new InputStreamReader(flux, StandardCharsets.UTF_8))) {
      char[] tampon = new char[4096];
      int lus;
      while ((lus = lecteur.read(tampon)) > 0) {
        texte.append(tampon, 0, lus);
      }
    }
    return texte.toString();
  }
}
