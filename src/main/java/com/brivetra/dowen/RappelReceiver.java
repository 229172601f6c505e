package com.brivetra.dowen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Échéance qui arrive : ce récepteur poste une notification de rappel dont le
 * tap ouvre l'application sur la discussion concernée. Pas de réseau ici :
 * tout arrive dans les extras de l'intent.
 */
public class RappelReceiver extends BroadcastReceiver {

    /** Canal dédié : les échéances sont distinguées des messages. */
    static final String CANAL_RAPPELS = "dowen-rappels-v1";

    static final String EXTRA_ID = "dowen.rappel.id";
    static final String EXTRA_TITRE = "dowen.rappel.titre";
    static final String EXTRA_CORPS = "dowen.rappel.corps";
    static final String EXTRA_CHAT = "dowen.rappel.chat";

    @Override
    public void onReceive(Context contexte, Intent intention) {
        if (intention == null) return;
        String titre = intention.getStringExtra(EXTRA_TITRE);
        String corps = intention.getStringExtra(EXTRA_CORPS);
        String discussion = intention.getStringExtra(EXTRA_CHAT);

        creerCanal(contexte);

        int drapeaux = PendingIntent.FLAG_UPDATE_CURRENT;
        // Mutabilité explicite : intent immuable.
        drapeaux |= PendingIntent.FLAG_IMMUTABLE;

        // Le tap ouvre l'application ; la discussion est mémorisée pour y atterrir.
        Intent ouvrir = new Intent(contexte, MainActivity.class);
        ouvrir.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (discussion != null && !discussion.isEmpty()) {
            ouvrir.putExtra(MainActivity.EXTRA_DISCUSSION_A_OUVRIR, discussion);
        }
        PendingIntent piOuvrir = PendingIntent.getActivity(contexte,
            discussion != null ? discussion.hashCode() : 41, ouvrir, drapeaux);

        NotificationCompat.Builder b = new NotificationCompat.Builder(contexte, CANAL_RAPPELS)
            .setSmallIcon(R.mipmap.ic_stat_dowin)
            .setContentTitle(titre != null && !titre.isEmpty() ? titre : "Échéance")
            .setContentText(corps == null ? "" : corps)
            // BigText : laisse la place de lire tout le texte du rappel.
            .setStyle(new NotificationCompat.BigTextStyle().bigText(corps != null ? corps : ""))
            .setContentIntent(piOuvrir)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setColor(DowinMessagingService.COULEUR_VERTE);

        try {
            long idRappel = intention.getLongExtra(EXTRA_ID, 0);
            NotificationManagerCompat.from(contexte)
                .notify((int) (idRappel % 200) + 20992, b.build());
        } catch (SecurityException erreur) {
            Log.w("Dowin", "rappel refusé : " + erreur.getMessage());
        }
    }

    /** Canal « Rappels d'échéance », créé s'il n'existe pas encore. */
    static void creerCanal(Context contexte) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm =
            (NotificationManager) contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(CANAL_RAPPELS) != null) return;
        NotificationChannel c = new NotificationChannel(CANAL_RAPPELS,
            "Rappels d’échéance", NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("Une date approche dans un groupe : l’application prévient, même fermée.");
        c.setShowBadge(true);
        nm.createNotificationChannel(c);
    }
}
