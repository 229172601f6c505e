/*
 * Keeps a call alive as a foreground service that shows a persistent call notification.
 * onStartCommand routes on the intent action: a stop or missing action tears the service down,
 * ACTION_UPDATE redraws the notification only while the static actif flag says the foreground is
 * held, and any other action promotes the service to the foreground, adding the media-projection
 * type for ACTION_PROJECTION. The notification's buttons send package-scoped broadcasts, and
 * diffuserRaccrochage sends the same hang-up broadcast from code. estActif exposes actif so other
 * classes can check the call state without binding.
 */
package com.brivetra.dowen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Service d'appel au premier plan : il tient la communication en vie en
 * arrière-plan, montre l'appel dans une notification persistante dont les
 * boutons reviennent à la page (« raccrocher », « decrocher »), et passe au
 * premier plan de projection avant un partage d'écran.
 */
public class DowinCallService extends Service {

    static final String ACTION_UPDATE = "com.brivetra.dowen.UPDATE_CALL";
    static final String ACTION_STOP = "com.brivetra.dowen.STOP_CALL";
    /**
     * Like any action other than STOP and UPDATE, this one starts the foreground. On API 29 and
     * above it also adds the media-projection type.
     */
    static final String ACTION_PROJECTION = "com.brivetra.dowen.START_PROJECTION";
    /** Diffusions relayées à la page par le récepteur de DowinNativePlugin. */
    static final String ACTION_RACCROCHER = "com.brivetra.dowen.HANGUP";
    static final String ACTION_DECROCHER = "com.brivetra.dowen.ACCEPT";
    /** État d'un appel qui sonne encore pour l'utilisateur : il peut décrocher. */
    static final String ETAT_SONNERIE = "ringing";

    /**
     * creerCanal leaves an existing channel untouched, and Android keeps a channel's sound and
     * importance once it is created. Changes to those settings therefore only take effect under a
     * new id.
     */
    private static final String CANAL = "dowen-appel-en-cours-v1";
    /**
     * The same id goes to startForeground and to notify, so an update replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int ID_NOTIFICATION = 211;

    /**
     * Set to true only after startForeground succeeds, and cleared by arreter and onDestroy. It is
     * volatile because estActif may read it from threads other than the one that runs the service
     * callbacks.
     */
    private static volatile boolean actif = false;

    /** Le service d'appel tient-il le premier plan ? */
    static boolean estActif() {
        return actif;
    }

    /** Envoie « raccrocher » à la page, comme le bouton de la notification. */
    static void diffuserRaccrochage(Context contexte) {
        // With a null context nothing is sent and no error is raised.
        if (contexte == null) return;
        Intent raccrocher = new Intent(ACTION_RACCROCHER);
        // setPackage limits delivery to this application's own receivers, which match the
        // PendingIntent built for the notification button.
        raccrocher.setPackage(contexte.getPackageName());
        contexte.sendBroadcast(raccrocher);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without an action is handled like ACTION_STOP.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action) || action == null) {
            arreter();
            return START_NOT_STICKY;
        }
        // Missing title and text get defaults in construireNotification. A missing "depuis" reads
        // as 0, which hides the chronometer.
        String titre = intent.getStringExtra("titre");
        String texte = intent.getStringExtra("texte");
        String etat = intent.getStringExtra("etat");
        long depuis = intent.getLongExtra("depuis", 0L);
        // The notification is built once, before branching, so the update path and the start path
        // show the same content.
        Notification notification = construireNotification(titre, texte, etat, depuis);
        if (ACTION_UPDATE.equals(action)) {
            // Sans appel au premier plan, il n'y a rien à mettre à jour.
            if (!actif) {
                // If this update intent is what created the service, stopSelf ends it again
                // without it ever reaching the foreground.
                stopSelf();
                return START_NOT_STICKY;
            }
            try {
                // A SecurityException is only logged, and the previous notification stays on
                // screen.
                NotificationManagerCompat.from(this).notify(ID_NOTIFICATION, notification);
            } catch (SecurityException e) {
                Log.w("Dowin", "notification d'appel non mise à jour : " + e.getMessage());
            }
            return START_NOT_STICKY;
        }
        try {
            // The startForeground overload that takes a service type exists only from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                if (ACTION_PROJECTION.equals(action)) {
                    // The types are OR'd, so the phone-call type is kept. For example,
                    // ACTION_PROJECTION yields PHONE_CALL | MEDIA_PROJECTION.
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                }
                startForeground(ID_NOTIFICATION, notification, type);
            } else {
                startForeground(ID_NOTIFICATION, notification);
            }
            actif = true;
            Log.i("Dowin", "service d'appel au premier plan (" + action + ")");
        } catch (Exception e) {
            Log.e("Dowin", "service d'appel : premier plan impossible — " + e.getMessage());
            // If the foreground cannot be taken, the service stops instead of running on in the
            // background, and actif stays false.
            arreter();
        }
        // START_NOT_STICKY on every path means the system will not recreate the service after
        // killing it, so the caller must start it again.
        return START_NOT_STICKY;
    }

    private void arreter() {
        // The flag is cleared first, so estActif returns false as soon as the stop begins.
        actif = false;
        // STOP_FOREGROUND_REMOVE also takes the call notification off the screen.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // This covers destruction that does not go through arreter, such as an external
        // stopService.
        actif = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: it cannot be bound.
        return null;
    }

    private Notification construireNotification(String titre, String texte, String etat,
                                                long depuis) {
        // This runs on every build but does nothing once the channel exists.
        creerCanal();
        // FLAG_UPDATE_CURRENT refreshes existing PendingIntents with the same request code.
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        Intent ouvrir = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings back an existing MainActivity rather than
        // stacking a new one.
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent piOuvrir = PendingIntent.getActivity(this, 30, ouvrir, drapeaux);
        PendingIntent piRaccrocher = PendingIntent.getBroadcast(this, 31,
                new Intent(ACTION_RACCROCHER).setPackage(getPackageName()), drapeaux);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CANAL)
                .setSmallIcon(R.mipmap.ic_stat_dowin)
                .setContentTitle(titre != null && !titre.isEmpty() ? titre : "Appel")
                .setContentText(texte != null ? texte : "")
                .setContentIntent(piOuvrir)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(DowinMessagingService.COULEUR_VERTE);
        // depuis is the call's start time in epoch milliseconds. A value of 0 or less hides the
        // time entirely.
        if (depuis > 0) {
            // Le chronomètre compte depuis le début de l'appel.
            builder.setWhen(depuis).setShowWhen(true).setUsesChronometer(true);
        } else {
            builder.setShowWhen(false);
        }
        // The Accept button is added only while ringing. It is added before Hang up, so it appears
        // first.
        if (ETAT_SONNERIE.equals(etat)) {
            PendingIntent piDecrocher = PendingIntent.getBroadcast(this, 32,
                    new Intent(ACTION_DECROCHER).setPackage(getPackageName()), drapeaux);
            builder.addAction(R.drawable.ic_call_accept, "Décrocher", piDecrocher);
        }
        builder.addAction(R.drawable.ic_call_end, "Raccrocher", piRaccrocher);
        return builder.build();
    }

    private void creerCanal() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(
                CANAL, "Appel en cours", NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Tient l’appel en cours quand l’application passe en arrière-plan.");
        canal.setSound(null, null);
        nm.createNotificationChannel(canal);
    }
}
