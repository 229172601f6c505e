package com.brivetra.dowen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Refuse un appel depuis le bouton de la notification native : enregistre le
 * refus, retire la notification, coupe la sonnerie depuis le natif, efface
 * l'appel en attente, relaie le refus à la page et prévient le serveur.
 */
public class RefusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexte, Intent intention) {
        if (contexte == null || intention == null) return;
        if (!"com.brivetra.dowen.REFUSER_APPEL".equals(intention.getAction())) return;
        DowinMessagingService.relacherReveil();
        String callId = intention.getStringExtra("callId");
        // 1. Mémorise le callId refusé avant toute autre chose.
        DowinMessagingService.enregistrerRefus(contexte, callId);
        // 2. Retire la notification d'appel.
        try {
            NotificationManagerCompat.from(contexte).cancel(DowinMessagingService.ID_APPEL);
        } catch (Exception e) {
            Log.w("Dowin", "notification d'appel non retirée : " + e.getMessage());
        }
        // 3. Coupe la sonnerie depuis le natif, appli fermée comme ouverte.
        DowinSonnerie.arreter(callId);
        // 4. Efface « appel-en-attente » pour que le prochain lancement ne
        //    retombe pas sur un appel déjà refusé.
        try {
            contexte.getSharedPreferences("dowin-natif", Context.MODE_PRIVATE).edit()
                .remove("appel-en-attente")
                .apply();
        } catch (Exception e) {
            Log.w("Dowin", "appel en attente non effacé : " + e.getMessage());
        }
        DowinMessagingService.effacerPushAppel(contexte, callId);
        // 5. Relaie le refus à la page (sans effet si l'appli est fermée).
        try {
            Intent relais = new Intent("com.brivetra.dowen.REFUS_APPEL_NOTIFICATION");
            relais.setPackage(contexte.getPackageName());
            if (callId != null) relais.putExtra("callId", callId);
            contexte.sendBroadcast(relais);
        } catch (Exception e) {
            Log.w("Dowin", "refus non relayé à la page : " + e.getMessage());
        }
        Log.i("Dowin", "appel refusé depuis la notification (callId=" + callId + ")");
        // 6. Prévient le serveur, indépendamment du relais.
        prevenirServeur(contexte, callId);
    }

    private static final String URL_SERVEUR_REPLI = "https://dowen.example";
    private static final String CHEMIN_REFUS = "/api/call/decline";

    /**
     * POST /api/call/decline en arrière-plan (goAsync + thread dédié) :
     * onReceive tourne sur le thread principal.
     */
    private void prevenirServeur(Context contexte, String callId) {
        if (callId == null || callId.isEmpty()) return;
        String fcmToken = DowinMessagingService.lireJeton(contexte);
        if (fcmToken == null || fcmToken.isEmpty()) return;
        final BroadcastReceiver.PendingResult attente = goAsync();
        try {
            new Thread(() -> {
                try {
                    posterRefus(contexte, callId, fcmToken);
                } finally {
                    attente.finish();
                }
            }, "dowin-refus-serveur").start();
        } catch (Exception e) {
            Log.w("Dowin", "refus serveur non lancé : " + e.getMessage());
            attente.finish();
        }
    }

    private static void posterRefus(Context contexte, String callId, String fcmToken) {
        HttpURLConnection conn = null;
        try {
            String base = urlServeur(contexte);
            URL url = new URL(base + CHEMIN_REFUS);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String corps = new JSONObject()
                .put("callId", callId)
                .put("fcmToken", fcmToken)
                .toString();
            try (OutputStream sortie = conn.getOutputStream()) {
                sortie.write(corps.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            Log.i("Dowin", "refus transmis au serveur : HTTP " + code);
        } catch (Exception e) {
            Log.w("Dowin", "refus non transmis au serveur : " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** server.url depuis assets/capacitor.config.json, sans l'éventuel / de
     *  fin — repli si le fichier est illisible ou si server.url est vide. */
    private static String urlServeur(Context contexte) {
        try (InputStream flux = contexte.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            byte[] bloc = new byte[4096];
            int lus;
            while ((lus = flux.read(bloc)) > 0) {
                tampon.write(bloc, 0, lus);
            }
            JSONObject config = new JSONObject(
                new String(tampon.toByteArray(), StandardCharsets.UTF_8));
            JSONObject serveur = config.optJSONObject("server");
            String url = serveur != null ? serveur.optString("url", "") : "";
            if (!url.isEmpty()) {
                return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
            }
        } catch (Exception e) {
            Log.w("Dowin", "URL du serveur illisible : " + e.getMessage());
        }
        return URL_SERVEUR_REPLI;
    }
}
