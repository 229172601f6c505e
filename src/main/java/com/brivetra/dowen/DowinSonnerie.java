package com.brivetra.dowen;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Sonnerie d'appel entrant jouée par l'application elle-même, côté natif :
 * elle sonne application fermée comme ouverte, et s'arrête seule au bout de
 * {@link #DUREE_MAX_MS}, comme la sonnerie de la page.
 */
final class DowinSonnerie {

    /** Durée max de la sonnerie, celle de la sonnerie de la page. */
    private static final long DUREE_MAX_MS = 90_000L;

    private static final Object VERROU = new Object();
    private static MediaPlayer lecteur;
    /** Appel pour lequel le téléphone sonne ('' pour un appel sans identifiant). */
    private static String appelSonnant = "";
    private static final Handler minuteur = new Handler(Looper.getMainLooper());
    private static final Runnable arretAuto = DowinSonnerie::arreter;

    private DowinSonnerie() {}

    /**
     * Fait sonner le téléphone pour cet appel (sonnerie par défaut, usage
     * sonnerie, en boucle).
     *
     * @return true si l'application joue la sonnerie ; false si elle ne le
     *  peut pas, et la notification prend alors la sonnerie du téléphone
     */
    static boolean demarrer(Context contexte, String callId) {
        if (contexte == null) return false;
        synchronized (VERROU) {
            arreter();
            MediaPlayer nouveau = null;
            try {
                Uri son = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (son == null) return false;
                nouveau = new MediaPlayer();
                nouveau.setDataSource(contexte.getApplicationContext(), son);
                nouveau.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                nouveau.setLooping(true);
                nouveau.prepare();
                nouveau.start();
                lecteur = nouveau;
                appelSonnant = callId != null ? callId : "";
                minuteur.postDelayed(arretAuto, DUREE_MAX_MS);
                Log.i("Dowin", "sonnerie native démarrée (callId=" + callId + ")");
                return true;
            } catch (Exception e) {
                Log.w("Dowin", "sonnerie native impossible : " + e.getMessage());
                if (nouveau != null) {
                    try { nouveau.release(); } catch (Exception ignore) {}
                }
                return false;
            }
        }
    }

    /** Arrête la sonnerie, quel que soit l'appel. */
    static void arreter() {
        synchronized (VERROU) {
            minuteur.removeCallbacks(arretAuto);
            MediaPlayer courant = lecteur;
            lecteur = null;
            appelSonnant = "";
            if (courant == null) return;
            try { if (courant.isPlaying()) courant.stop(); } catch (Exception ignore) {}
            try { courant.release(); } catch (Exception ignore) {}
            Log.i("Dowin", "sonnerie native arrêtée");
        }
    }

    /**
     * Arrête la sonnerie si elle sonne pour cet appel. Sans identifiant d'un
     * côté ou de l'autre, elle s'arrête aussi.
     */
    static void arreter(String callId) {
        synchronized (VERROU) {
            if (callId != null && !callId.isEmpty() && !appelSonnant.isEmpty()
                    && !callId.equals(appelSonnant)) {
                Log.i("Dowin", "sonnerie maintenue : elle sonne pour " + appelSonnant);
                return;
            }
            arreter();
        }
    }
}
