package com.brivetra.dowen;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.UUID;

/**
 * Réception des messages Firebase : appels entrants, annulations, appels
 * manqués et messages. Regroupe aussi les préférences natives partagées
 * (jeton FCM, refus, appel traité, réponse automatique, preuve de push
 * d'appel) et la création des canaux de notification.
 */
public class DowinMessagingService extends FirebaseMessagingService {

    /** Action du bouton « Refuser » de la notification d'appel. */
    static final String ACTION_REFUSER = "com.brivetra.dowen.REFUSER_APPEL";
    static final String ACTION_REFUS_PAGE = "com.brivetra.dowen.REFUS_APPEL_NOTIFICATION";

    /** Appels entrants : priorité haute, sonnerie du téléphone. */
    private static final String CANAL_APPELS = "dowen-appels-entrants-v2";
    /**
     * Appels entrants quand la sonnerie est jouée par l'application
     * (DowinSonnerie) : canal sans son.
     */
    private static final String CANAL_SONNERIE = "dowen-appels-sonnerie-v1";
    private static final String CANAL_MESSAGES = "dowen-messages-v1";
    private static final String CANAL_MENTIONS = "dowen-mentions-v1";
    /** Préférences partagées avec les autres composants natifs. */
    static final String PREFERENCES = "dowin-natif";
    static final String CLE_JETON = "jeton-fcm";
    /**
     * Mode d'affichage de l'écran d'appel entrant natif :
     * {@link #ECRAN_APPEL_BANNIERE} (défaut) ou {@link #ECRAN_APPEL_PLEIN}.
     * Valeur absente ou inconnue → bannière.
     */
    static final String CLE_ECRAN_APPEL = "ecran-appel";
    static final String ECRAN_APPEL_BANNIERE = "banniere";
    static final String ECRAN_APPEL_PLEIN = "plein-ecran";

    /** Mode d'écran d'appel enregistré (bannière par défaut). */
    static String ecranAppel(Context contexte) {
        if (contexte == null) return ECRAN_APPEL_BANNIERE;
        try {
            String valeur = contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(CLE_ECRAN_APPEL, ECRAN_APPEL_BANNIERE);
            // Any stored value other than "plein-ecran", including an unreadable one, counts as
            // banner.
            return ECRAN_APPEL_PLEIN.equals(valeur) ? ECRAN_APPEL_PLEIN : ECRAN_APPEL_BANNIERE;
        } catch (Exception e) {
            return ECRAN_APPEL_BANNIERE;
        }
    }

    /**
     * Mémorise le mode d'écran d'appel. Toute valeur autre que
     * « plein-ecran » retombe sur la bannière.
     *
     * @return le mode effectivement retenu
     */
    static String reglerEcranAppel(Context contexte, String mode) {
        // The normalized mode is returned even when saving fails, so the caller sees what would be
        // stored.
        String retenu = ECRAN_APPEL_PLEIN.equals(mode) ? ECRAN_APPEL_PLEIN : ECRAN_APPEL_BANNIERE;
        try {
            if (contexte != null)
                contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .edit().putString(CLE_ECRAN_APPEL, retenu).apply();
        } catch (Exception ignorée) {
            // mémorisation non critique
        }
        return retenu;
    }
    /** Notification d'appel entrant. */
    static final int ID_APPEL = 208;
    /** Notification d'appel manqué. */
    private static final int ID_APPEL_MANQUE = 210;
    /**
     * This matches the "callId" key of the FCM data, which annulerAppel reads through this
     * constant.
     */
    static final String EXTRA_APPEL = "callId";
    static final String EXTRA_REPONDRE = "dowen.repondre";
    static final String EXTRA_REPONSE_TOKEN = "dowen.reponse.token";
    /** Appel actuellement annoncé. */
    static final String CLE_APPEL_EN_ATTENTE = "appel-en-attente";
    static final String CLE_DISCUSSION_A_OUVRIR = "discussion-a-ouvrir";
    /** Réponse automatique retenue pour un appel (drapeau, instant, callId). */
    static final String CLE_REPONSE_AUTO = "reponse-auto";
    static final String CLE_REPONSE_AUTO_INSTANT = "reponse-auto-instant";
    static final String CLE_REPONSE_AUTO_APPEL = "reponse-auto-appel";
    /**
     * Preuve de push d'appel (callId et instant de réception). Posée avant
     * toute annonce ; effacée sur {@code cancel_call} seulement si le callId
     * annulé est celui mémorisé.
     */
    static final String CLE_APPEL_PUSH = "appel-push";
    static final String CLE_APPEL_PUSH_INSTANT = "appel-push-instant";
    /** Jeton de réponse lié à un appel, porté par le bouton « Décrocher ». */
    static final String CLE_REPONSE_TOKEN = "reponse-token";
    static final String CLE_REPONSE_TOKEN_APPEL = "reponse-token-appel";
    static final String CLE_REPONSE_TOKEN_INSTANT = "reponse-token-instant";
    /**
     * 120_000 ms is 2 minutes. The two 60_000 ms values below are 1 minute each.
     */
    static final long FRAICHEUR_PUSH_APPEL_MS = 120_000L;
    static final long FRAICHEUR_REPONSE_AUTO_MS = 60_000L;
    static final long FRAICHEUR_REPONSE_TOKEN_MS = 60_000L;
    /**
     * 600_000 ms is 10 minutes. It is used for both the refused-call and handled-call checks.
     */
    private static final long DUREE_REFUS_MS = 600_000L;
    /**
     * Dernier appel refusé depuis la notification. Sert à ne pas afficher
     * ensuite l'« appel manqué » du même appel. Remplacé à chaque nouveau
     * refus.
     */
    static final String CLE_DERNIER_APPEL_REFUSE = "dernier-appel-refuse";
    static final String CLE_REFUS_INSTANT = "refus-instant";

    // Couleur d'accent du petit carré de la notification
    private static final int COULEUR_ROUGE = 0xFFE64340;
    /** Vert d'accent, pour les appels et les messages. */
    static final int COULEUR_VERTE = 0xFF07C160;

    /**
     * Réveil CPU pris dès la réception d'un appel entrant, borné par
     * {@link #DUREE_REVEIL_MS}.
     */
    private static final Object VERROU_REVEIL = new Object();
    private static PowerManager.WakeLock verrouReveil;
    private static final String ETIQUETTE_REVEIL = "dowin:reveil-appel";

    /**
     * Appelé quand Firebase renouvelle le jeton. On le mémorise pour que
     * l'écran Réglages puisse le montrer.
     */
    @Override
    public void onNewToken(String jeton) {
        super.onNewToken(jeton);
        enregistrerJeton(this, jeton);
    }

    /** Retient le jeton Firebase (ignoré s'il est vide). */
    static void enregistrerJeton(Context contexte, String jeton) {
        if (jeton == null || jeton.isEmpty()) return;
        contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(CLE_JETON, jeton).apply();
        // Only the token's length is logged, not its value.
        Log.i("Dowin", "jeton FCM enregistré (" + jeton.length() + " caractères)");
    }

    /** Jeton Firebase du téléphone ('' tant qu'il n'est pas encore connu). */
    static String lireJeton(Context contexte) {
        // An empty string here means no token has been received yet.
        return contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(CLE_JETON, "");
    }

    /**
     * Mémorise un appel refusé depuis la notification, pour ne pas le
     * signaler ensuite comme « appel manqué ».
     */
    static void enregistrerRefus(Context contexte, String appel) {
        if (appel == null || appel.isEmpty()) return;
        try {
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CLE_DERNIER_APPEL_REFUSE, appel)
                    .putLong(CLE_REFUS_INSTANT, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Log.w("Dowin", "refus d'appel non mémorisé : " + e.getMessage());
        }
    }

    /** Appel refusé récemment (moins de {@link #DUREE_REFUS_MS}) ? */
    static boolean appelRefuse(Context contexte, String appel) {
        if (appel == null || appel.isEmpty()) return false;
        try {
            SharedPreferences prefs =
                    contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String dernier = prefs.getString(CLE_DERNIER_APPEL_REFUSE, "");
            long instant = prefs.getLong(CLE_REFUS_INSTANT, 0);
            // With nothing stored, the key is "" and the instant is 0, so a non-empty callId never
            // matches.
            return appel.equals(dernier)
                    && (System.currentTimeMillis() - instant) <= DUREE_REFUS_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /** Appel qui vient d'être traité (décroché ou refusé). */
    static final String CLE_APPEL_TRAITE = "appel-traite";
    static final String CLE_TRAITE_INSTANT = "traite-instant";

    /** Mémorise un appel traité, avec son instant. */
    static void enregistrerAppelTraite(Context contexte, String appel) {
        if (contexte == null || appel == null || appel.isEmpty()) return;
        try {
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CLE_APPEL_TRAITE, appel)
                    .putLong(CLE_TRAITE_INSTANT, System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Log.w("Dowin", "appel traité non mémorisé : " + e.getMessage());
        }
    }

    /** Appel traité récemment (moins de {@link #DUREE_REFUS_MS}) ? */
    static boolean appelTraite(Context contexte, String appel) {
        if (contexte == null || appel == null || appel.isEmpty()) return false;
        try {
            SharedPreferences prefs =
                    contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String dernier = prefs.getString(CLE_APPEL_TRAITE, "");
            long instant = prefs.getLong(CLE_TRAITE_INSTANT, 0);
            return appel.equals(dernier)
                    && (System.currentTimeMillis() - instant) <= DUREE_REFUS_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Dernière annonce engagée par un canal, au format "canal|cle|instant",
     * pour ne pas annoncer deux fois la même chose reçue par deux canaux.
     */
    static final String CLE_DERNIERE_ANNONCE = "derniere-annonce";
    /** Durée au-delà de laquelle une annonce ne sert plus à écarter un doublon. */
    private static final long DUREE_ANNONCE_MS = 90_000L;

    /**
     * Annonce un appel entrant, sauf s'il a déjà été refusé, traité, ou
     * annoncé récemment par l'autre canal.
     *
     * @return true si l'appel a été annoncé
     */
    static boolean annoncerAppel(Context contexte, String correspondant, boolean video,
                                 String appel, String canal) {
        // A null context announces nothing. A null or empty callId skips the checks below, which
        // all require a callId.
        if (contexte == null) return false;

        // Déjà refusé depuis la notification : on n'affiche rien.
        if (appelRefuse(contexte, appel)) {
            Log.i("Dowin", "appel déjà refusé, non annoncé (" + canal + " : " + appel + ")");
            try {
                // A refused call may still have a notification posted earlier by the other
                // channel. This cancel removes it.
                NotificationManagerCompat.from(contexte).cancel(ID_APPEL); // retire le résidu si encore affiché
            } catch (Exception ignorée) {
                // non critique : s'il n'y a rien, il n'y a rien à retirer
            }
            return false;
        }

        // Déjà décroché ou refusé : on n'affiche rien non plus.
        if (appelTraite(contexte, appel)) {
            Log.i("Dowin", "appel déjà traité, non annoncé (" + canal + " : " + appel + ")");
            try {
                NotificationManagerCompat.from(contexte).cancel(ID_APPEL);
            } catch (Exception ignorée) {
                // non critique : s'il n'y a rien, il n'y a rien à retirer
            }
            return false;
        }

        if (annonceParAutreCanal(contexte, canal, appel)) {
            Log.i("Dowin", "appel déjà annoncé par l'autre canal (" + appel + ")");
            return false;
        }

        // The pending callId is written before ringing starts, so a cancel_call that arrives
        // meanwhile can match it in annulerAppel.
        if (appel != null && !appel.isEmpty()) {
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit().putString(CLE_APPEL_EN_ATTENTE, appel).apply();
        }
        enregistrerPushAppel(contexte, appel);
        // This is recorded before the notification is posted, so the other channel sees the
        // announcement as early as possible.
        retenirAnnonce(contexte, canal, appel);
        // The return value picks the notification channel: the silent channel when the app plays
        // the ringtone, otherwise the channel that uses the phone ringtone.
        boolean sonne = DowinSonnerie.demarrer(contexte, appel);
        afficherAppelEntrant(contexte, correspondant, video, appel, sonne);
        return true;
    }

    /**
     * Annonce un message, sauf si l'autre canal l'a déjà annoncé
     * récemment pour la même discussion.
     */
    static boolean annoncerMessage(Context contexte, String expediteur, String corps,
                                   String canalDiscussion, String canal) {
        if (contexte == null) return false;
        // The duplicate key is the chatId. A null chatId never counts as a duplicate and is never
        // recorded.
        if (annonceParAutreCanal(contexte, canal, canalDiscussion)) {
            Log.i("Dowin", "message déjà annoncé par l'autre canal ("
                    + canalDiscussion + ")");
            return false;
        }
        retenirAnnonce(contexte, canal, canalDiscussion);
        afficherMessageEntrant(contexte, expediteur, corps, canalDiscussion);
        return true;
    }

    /**
     * L'autre canal a-t-il déjà annoncé cette même clé (appel ou
     * discussion) récemment ?
     */
    static boolean annonceParAutreCanal(Context contexte, String monCanal, String cle) {
        // Only the single latest announcement is kept. A newer announcement for another key
        // replaces it, so a duplicate is caught only for the most recent key and only within 90 s.
        if (contexte == null || cle == null || cle.isEmpty()) return false;
        try {
            String derniere = contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(CLE_DERNIERE_ANNONCE, "");
            if (derniere == null || derniere.isEmpty()) return false;
            // format "canal|cle|instant"
            String[] morceaux = derniere.split("\\|", 3);
            if (morceaux.length < 3) return false;
            if (!cle.equals(morceaux[1])) return false;   // autre clé
            // The same channel delivering the same key again is not treated as a duplicate. Only a
            // repeat from the other channel is dropped.
            if (monCanal.equals(morceaux[0])) return false; // même canal : pas un doublon
            long instant = Long.parseLong(morceaux[2]);
            return (System.currentTimeMillis() - instant) <= DUREE_ANNONCE_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /** Retient que ce canal vient d'annoncer cette clé. */
    static void retenirAnnonce(Context contexte, String canal, String cle) {
        if (contexte == null || cle == null || cle.isEmpty()) return;
        try {
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CLE_DERNIERE_ANNONCE,
                            canal + "|" + cle + "|" + System.currentTimeMillis())
                    .apply();
        } catch (Exception e) {
            Log.w("Dowin", "annonce non mémorisée : " + e.getMessage());
        }
    }

    /**
     * Pose la preuve d'un push d'appel entrant : l'instant toujours, le
     * callId seulement s'il est connu.
     */
    static void enregistrerPushAppel(Context contexte, String appel) {
        if (contexte == null) return;
        try {
            SharedPreferences.Editor editeur =
                    contexte.getSharedPreferences(PREFERENCES,
                            Context.MODE_PRIVATE).edit()
                            .putLong(CLE_APPEL_PUSH_INSTANT, System.currentTimeMillis());
            // The instant is always written, even without a callId. A later cancel cannot clear it
            // then, since effacerPushAppel needs a matching callId.
            if (appel != null && !appel.isEmpty()) {
                editeur.putString(CLE_APPEL_PUSH, appel);
            }
            editeur.apply();
            Log.i("Dowin", "push d'appel horodaté (callId=" + appel + ")");
        } catch (Exception e) {
            Log.w("Dowin", "push d'appel non horodaté : " + e.getMessage());
        }
    }

    /**
     * Efface la preuve de push si le callId annulé est celui mémorisé,
     * ainsi que la réponse automatique et le jeton de réponse de ce même
     * appel (ou sans appel associé). Ceux d'un autre appel restent.
     */
    static void effacerPushAppel(Context contexte, String appel) {
        if (contexte == null || appel == null || appel.isEmpty()) return;
        try {
            SharedPreferences prefs = contexte.getSharedPreferences(PREFERENCES,
                    Context.MODE_PRIVATE);
            // Nothing is cleared unless the cancelled callId equals the stored push callId. A
            // cancel for an older call therefore leaves a newer call's state intact.
            if (!appel.equals(prefs.getString(CLE_APPEL_PUSH, ""))) return;
            String autoAppel = prefs.getString(CLE_REPONSE_AUTO_APPEL, "");
            SharedPreferences.Editor ed = prefs.edit()
                    .remove(CLE_APPEL_PUSH).remove(CLE_APPEL_PUSH_INSTANT);
            // Example: push "A" with auto-answer "B". Cancelling "A" removes the push proof but
            // keeps B's auto-answer. An auto-answer with no callId is removed.
            if (autoAppel == null || autoAppel.isEmpty() || appel.equals(autoAppel)) {
                ed = ed.remove(CLE_REPONSE_AUTO)
                       .remove(CLE_REPONSE_AUTO_INSTANT)
                       .remove(CLE_REPONSE_AUTO_APPEL);
            }
            String tokenAppel = prefs.getString(CLE_REPONSE_TOKEN_APPEL, "");
            if (tokenAppel == null || tokenAppel.isEmpty()
                    || appel.equals(tokenAppel)) {
                ed = ed.remove(CLE_REPONSE_TOKEN)
                       .remove(CLE_REPONSE_TOKEN_APPEL)
                       .remove(CLE_REPONSE_TOKEN_INSTANT);
            }
            ed.apply();
        } catch (Exception e) {
            Log.w("Dowin", "push d'appel non effacé : " + e.getMessage());
        }
    }

    /**
     * Enregistre la réponse automatique pour un appel.
     *
     * @return true si elle a été retenue
     */
    static boolean enregistrerReponseAuto(Context contexte, String appel) {
        if (contexte == null || appel == null || appel.isEmpty()) return false;
        // The pending call is also recorded here, so a later cancel for this callId is recognized
        // by annulerAppel.
        try {
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CLE_APPEL_EN_ATTENTE, appel)
                    .putString(CLE_REPONSE_AUTO_APPEL, appel)
                    .putBoolean(CLE_REPONSE_AUTO, true)
                    .putLong(CLE_REPONSE_AUTO_INSTANT, System.currentTimeMillis())
                    .apply();
            Log.i("Dowin", "réponse automatique retenue (callId=" + appel + ")");
            return true;
        } catch (Exception e) {
            Log.w("Dowin", "réponse automatique non retenue : " + e.getMessage());
            return false;
        }
    }

    /**
     * Crée un jeton local aléatoire, lié à l'appel, qui prouve que l'Intent
     * de réponse vient du bouton « Décrocher » de la notification.
     *
     * @return le jeton, ou chaîne vide en cas d'échec
     */
    static String creerJetonReponse(Context contexte, String appel) {
        if (contexte == null || appel == null || appel.isEmpty()) return "";
        try {
            // A random UUID with the dashes removed gives 32 hex characters. Each call overwrites
            // the previous token, so only the most recently announced call's answer button is
            // accepted.
            String jeton = UUID.randomUUID().toString().replace("-", "");
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(CLE_REPONSE_TOKEN, jeton)
                    .putString(CLE_REPONSE_TOKEN_APPEL, appel)
                    .putLong(CLE_REPONSE_TOKEN_INSTANT, System.currentTimeMillis())
                    .apply();
            Log.i("Dowin", "jeton de réponse créé (callId=" + appel + ")");
            return jeton;
        } catch (Exception e) {
            Log.w("Dowin", "jeton de réponse non créé : " + e.getMessage());
            return "";
        }
    }

    /**
     * Vérifie le jeton de réponse : même jeton, même callId, et créé il y a
     * moins de {@link #FRAICHEUR_REPONSE_TOKEN_MS}.
     */
    static boolean jetonReponseValide(Context contexte, String appel, String jeton) {
        if (contexte == null || appel == null || appel.isEmpty()
                || jeton == null || jeton.isEmpty()) return false;
        try {
            SharedPreferences prefs = contexte.getSharedPreferences(PREFERENCES,
                    Context.MODE_PRIVATE);
            String attendu = prefs.getString(CLE_REPONSE_TOKEN, "");
            String appelAttendu = prefs.getString(CLE_REPONSE_TOKEN_APPEL, "");
            long instant = prefs.getLong(CLE_REPONSE_TOKEN_INSTANT, 0L);
            // An instant of 0 means no token was ever stored. It is rejected even though 0 would
            // otherwise compare as very old.
            boolean frais = instant > 0L
                    && System.currentTimeMillis() - instant <= FRAICHEUR_REPONSE_TOKEN_MS;
            return frais
                    && jeton.equals(attendu)
                    && appel.equals(appelAttendu);
        } catch (Exception e) {
            Log.w("Dowin", "jeton de réponse non vérifié : " + e.getMessage());
            return false;
        }
    }

    /** Efface le jeton de réponse. */
    static void effacerJetonReponse(Context contexte) {
        if (contexte == null) return;
        try {
            contexte.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .remove(CLE_REPONSE_TOKEN)
                    .remove(CLE_REPONSE_TOKEN_APPEL)
                    .remove(CLE_REPONSE_TOKEN_INSTANT)
                    .apply();
        } catch (Exception e) {
            Log.w("Dowin", "jeton de réponse non effacé : " + e.getMessage());
        }
    }

    /** Relaie l'ouverture d'une notification vers la page, par diffusion interne. */
    static void diffuserOuverture(Context contexte, String appel, boolean repondre) {
        if (contexte == null) return;
        try {
            Intent relais = new Intent("com.brivetra.dowen.OUVERTURE_NOTIFICATION");
            // Restricting the broadcast to this package keeps other apps from receiving it.
            relais.setPackage(contexte.getPackageName());
            if (appel != null) relais.putExtra(EXTRA_APPEL, appel);
            relais.putExtra(EXTRA_REPONDRE, repondre);
            contexte.sendBroadcast(relais);
        } catch (Exception e) {
            Log.w("Dowin", "ouverture non relayée à la page : " + e.getMessage());
        }
    }

    /**
     * Prend un réveil CPU partiel, borné par {@link #DUREE_REVEIL_MS}, dès la
     * réception d'un appel entrant. Sans effet s'il est déjà tenu ; les
     * erreurs sont journalisées.
     */
    static void acquerirReveil(Context contexte) {
        if (contexte == null) return;
        try {
            // Contexte d'application : le verrou ne doit rien retenir du service.
            android.os.PowerManager pm = (android.os.PowerManager) contexte
                    .getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // The lock is static and shared, so creating, acquiring and releasing it go through
            // one monitor.
            synchronized (VERROU_REVEIL) {
                if (verrouReveil == null) {
                    verrouReveil = pm.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK, ETIQUETTE_REVEIL);
                    // Without reference counting, repeated acquires do not stack and a single
                    // release frees the lock.
                    verrouReveil.setReferenceCounted(false);
                }
                // The lock is not re-acquired while held, so a second incoming call does not
                // extend the 20 s timeout.
                if (!verrouReveil.isHeld()) {
                    verrouReveil.acquire(DUREE_REVEIL_MS);
                    Log.i("Dowin", "réveil CPU acquis pour un appel entrant "
                            + "(" + DUREE_REVEIL_MS + " ms au plus)");
                }
            }
        } catch (Exception e) {
            Log.w("Dowin", "réveil CPU refusé : " + e.getMessage());
        }
    }

    /** Relâche le réveil CPU s'il est tenu. */
    static void relacherReveil() {
        try {
            synchronized (VERROU_REVEIL) {
                if (verrouReveil != null && verrouReveil.isHeld()) {
                    verrouReveil.release();
                    Log.i("Dowin", "réveil CPU libéré");
                }
            }
        } catch (Exception e) {
            Log.w("Dowin", "réveil CPU non libéré : " + e.getMessage());
        }
    }

    /** Le réveil CPU est-il actuellement tenu ? */
    static boolean reveilTenus() {
        try {
            synchronized (VERROU_REVEIL) {
                return verrouReveil != null && verrouReveil.isHeld();
            }
        } catch (Exception e) {
            Log.w("Dowin", "état du réveil CPU illisible : " + e.getMessage());
            return false;
        }
    }

    /** Durée maximale du réveil CPU tant qu'aucun appel ne le relâche. */
    static final long DUREE_REVEIL_MS = 20_000L;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Routing is driven by the "type" entry of the data payload. Unknown or missing types fall
        // through to the message notification.
        Map<String, String> donnees = message.getData();
        String type = donnees.get("type");

        if ("call".equals(type)) {
            // Réveil CPU et preuve de push avant le routage.
            acquerirReveil(this);
            enregistrerPushAppel(this, donnees.get("callId"));
        }

        // Annulation ou appel manqué signalé par le serveur.
        if ("cancel_call".equals(type) || "missed_call".equals(type)) {
            annulerAppel(donnees, "missed_call".equals(type));
            return;
        }

        if ("call".equals(type)) {
            String appel = donnees.get("callId");
            boolean annonce = annoncerAppel(this,
                    premierNonVide(donnees.get("name"), donnees.get("sender"),
                            donnees.get("from"), "Correspondant"),
                    "1".equals(donnees.get("video")) || "true".equals(donnees.get("video")),
                    appel, "fcm");
            // Appel non annoncé : inutile de garder le réveil CPU.
            if (!annonce) relacherReveil();
            return;
        }

        afficherMessage(donnees);
    }

    /**
     * L'application peut-elle utiliser une notification plein écran ?
     * L'autorisation n'est vérifiée qu'à partir d'Android 14.
     */
    static boolean pleinEcranAutorise(Context contexte) {
        // canUseFullScreenIntent exists only from API 34. Earlier versions report true.
        if (android.os.Build.VERSION.SDK_INT < 34) return true;
        android.app.NotificationManager gestionnaire =
                (android.app.NotificationManager) contexte.getSystemService(
                        Context.NOTIFICATION_SERVICE);
        return gestionnaire != null && gestionnaire.canUseFullScreenIntent();
    }

    /**
     * Affiche la notification d'appel entrant, sonnerie du téléphone.
     */
    static void afficherAppelEntrant(Context contexte, String correspondant,
                                     boolean video, String appel) {
        afficherAppelEntrant(contexte, correspondant, video, appel, false);
    }

    /**
     * @param sonnerieNative true si l'application joue elle-même la
     *  sonnerie : la notification passe alors sur le canal sans son
     *  (CANAL_SONNERIE) ; sinon sur CANAL_APPELS (sonnerie du téléphone).
     */
    static void afficherAppelEntrant(Context contexte, String correspondant,
                                     boolean video, String appel,
                                     boolean sonnerieNative) {
        String canalAppels = sonnerieNative ? CANAL_SONNERIE : CANAL_APPELS;
        if (sonnerieNative) {
            creerCanalSonnerie(contexte);
        } else {
            creerCanalAppels(contexte);
        }
        String titre = correspondant; // le nom du correspondant
        String texte = video ? "Appel vidéo entrant" : "Appel entrant";

        // FLAG_IMMUTABLE keeps the extras from being changed by the receiver. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent with the same request code.
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | android.app.PendingIntent.FLAG_IMMUTABLE;

        // Corps de la notification et plein écran : ouvre MainActivity.
        Intent ouvrirIntent = new Intent(contexte, MainActivity.class);
        ouvrirIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (appel != null) ouvrirIntent.putExtra("dowen.appel", appel);
        PendingIntent piOuvrir =
                PendingIntent.getActivity(contexte, 10, ouvrirIntent, flags);

        // Bouton Décrocher : porte le jeton de réponse lié à cet appel.
        String jetonReponse = creerJetonReponse(contexte, appel);
        Intent repondreIntent = new Intent(contexte, MainActivity.class);
        if (appel != null) repondreIntent.putExtra("dowen.appel", appel);
        repondreIntent.putExtra(EXTRA_REPONSE_TOKEN, jetonReponse);
        PendingIntent piRepondre = PendingIntent.getActivity(contexte, 14,
                repondreIntent, flags);
        Intent refuserIntent = new Intent(contexte, RefusReceiver.class);
        refuserIntent.setAction(ACTION_REFUSER);
        if (appel != null) refuserIntent.putExtra(EXTRA_APPEL, appel);
        PendingIntent piRefuser = PendingIntent.getBroadcast(contexte, 11,
                refuserIntent, flags);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(contexte, canalAppels)
                        .setSmallIcon(R.mipmap.ic_stat_dowin)
                        .setContentTitle(titre).setContentText(texte)
                        .setContentIntent(piOuvrir)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setOngoing(true).setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setColor(COULEUR_VERTE);
        // The same open intent serves as the full-screen intent. With high priority it can take
        // over the screen when the device is locked.
        builder.setFullScreenIntent(piOuvrir, true);

        // CallStyle is used from Android 12 (API 31). Earlier versions get plain Answer and
        // Decline actions.
        if (Build.VERSION.SDK_INT >= 31) {
            Person appelant = new Person.Builder()
                    .setName(titre).setImportant(true).build();
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(
                    appelant, piRefuser, piRepondre));
        } else {
            // Avant Android 12 : boutons d'action classiques.
            builder.addAction(R.drawable.ic_notif_decrocher, "Décrocher", piRepondre);
            builder.addAction(R.drawable.ic_notif_raccrocher, "Refuser", piRefuser);
        }

        afficher(contexte, builder.build(), ID_APPEL);
        // This runs after the notification is posted, so the notification stays visible even if
        // the direct activity start fails.
        ouvrirEcranAppelSiDemande(contexte, appel);
    }

    /**
     * Ouvre directement l'écran d'appel si l'écran est éteint, verrouillé,
     * ou si le mode plein écran est choisi.
     */
    static void ouvrirEcranAppelSiDemande(Context contexte, String appel) {
        if (contexte == null) return;
        try {
            PowerManager puissance = (PowerManager) contexte.getSystemService(Context.POWER_SERVICE);
            boolean ecranEteint = puissance != null && !puissance.isInteractive();
            KeyguardManager verrou = (KeyguardManager) contexte.getSystemService(Context.KEYGUARD_SERVICE);
            boolean verrouille = verrou != null && verrou.isKeyguardLocked();
            boolean pleinEcran = ECRAN_APPEL_PLEIN.equals(ecranAppel(contexte));
            // The screen opens directly only when it is off, locked, or full-screen mode is
            // chosen. With the screen on, unlocked and in banner mode, the banner is the only
            // thing shown.
            if (!ecranEteint && !verrouille && !pleinEcran) return;
            Intent ouvrir = new Intent(contexte, MainActivity.class);
            // NEW_TASK is required because the context may be a service rather than an activity.
            ouvrir.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appel != null && !appel.isEmpty()) ouvrir.putExtra("dowen.appel", appel);
            contexte.startActivity(ouvrir);
            Log.i("Dowin", "écran d'appel ouvert explicitement (écran "
                    + (ecranEteint ? "éteint" : "allumé") + ", verrou "
                    + (verrouille ? "posé" : "absent") + ", mode "
                    + (pleinEcran ? "plein écran" : "bannière") + ")");
        } catch (Exception e) {
            Log.w("Dowin", "ouverture explicite de l'écran d'appel refusée : " + e.getMessage());
        }
    }

    /**
     * Traite une annulation ou un appel manqué signalé par le serveur :
     * relâche le réveil CPU, arrête la sonnerie et retire la notification
     * si l'annulation vise l'appel en attente, efface la preuve de push, et
     * signale l'appel manqué s'il n'a pas été refusé.
     */
    private void annulerAppel(Map<String, String> donnees, boolean manque) {
        // The wake lock is released first, whether or not the cancellation concerns the pending
        // call.
        relacherReveil();
        String appel = donnees.get(EXTRA_APPEL);
        String attendu = "";
        try {
            attendu = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .getString(CLE_APPEL_EN_ATTENTE, "");
            if (attendu == null) attendu = "";
        } catch (Exception e) {
            Log.w("Dowin", "appel en attente illisible : " + e.getMessage());
        }
        // Sans numéro d'un côté ou de l'autre, on agit. Avec les deux, seulement
        // si l'appel annulé est l'appel en attente.
        boolean concerne = (appel == null || appel.isEmpty()
                || attendu.isEmpty() || appel.equals(attendu));
        if (!concerne) {
            Log.i("Dowin", "annulation ignorée : elle vise " + appel
                    + ", l'appel en attente est " + attendu);
        } else {
            DowinSonnerie.arreter(appel);
            try {
                NotificationManagerCompat.from(this).cancel(ID_APPEL);
            } catch (Exception e) {
                Log.w("Dowin", "notification d'appel non retirée : " + e.getMessage());
            }
            try {
                getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .edit().remove(CLE_APPEL_EN_ATTENTE).apply();
            } catch (Exception e) {
                Log.w("Dowin",
                        "appel en attente non effacé : " + e.getMessage());
            }
        }
        // This runs even when the cancellation was ignored above, because effacerPushAppel checks
        // on its own against the stored push callId. So a cancel for "A" can clear A's proof while
        // B's notification stays.
        effacerPushAppel(this, appel);
        Log.i("Dowin", manque
                ? "appel manqué signalé par le serveur" : "appel annulé par le serveur");

        // A missed-call notice is shown even when the cancellation did not concern the pending
        // call. Only a refusal recorded in the last 10 minutes suppresses it.
        if (manque) {
            if (appelRefuse(this, appel)) {
                Log.i("Dowin", "appel manqué ignoré : appel refusé depuis la notification");
            } else {
                afficherAppelManque(this, premierNonVide(donnees.get("name"),
                        donnees.get("sender"), donnees.get("from"), "Correspondant"), appel);
            }
        }
    }

    /** Notification « Appel manqué de … » ; le tap ouvre MainActivity. */
    static void afficherAppelManque(Context contexte, String correspondant, String appel) {
        creerCanalMessages(contexte);
        // An empty or null name falls back to "Correspondant", matching the incoming-call title.
        String qui = (correspondant != null && !correspondant.isEmpty())
                ? correspondant : "Correspondant";
        String contenu = "Appel manqué de " + qui;
        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | android.app.PendingIntent.FLAG_IMMUTABLE;
        Intent ouvrirIntent = new Intent(contexte, MainActivity.class);
        ouvrirIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (appel != null && !appel.isEmpty()) {
            ouvrirIntent.putExtra("dowen.appel", appel);
        }
        PendingIntent piOuvrir =
                PendingIntent.getActivity(contexte, 13, ouvrirIntent, flags);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(contexte, CANAL_MESSAGES)
                        .setSmallIcon(R.mipmap.ic_stat_dowin)
                        .setContentTitle("Appel manqué")
                        .setContentText(contenu)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contenu))
                        .setContentIntent(piOuvrir)
                        .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setColor(COULEUR_ROUGE);
        afficher(contexte, builder.build(), ID_APPEL_MANQUE);
    }

    private void afficherMessage(Map<String, String> donnees) {
        String expediteur = premierNonVide(donnees.get("name"), donnees.get("sender"),
                donnees.get("from"), "Dowen");
        // premierNonVide returns null only when every value is null or empty. Each caller ends
        // with a literal, so the result here is never null.
        String corps = premierNonVide(donnees.get("body"), "Nouveau message");
        annoncerMessage(this, expediteur, corps, donnees.get("chatId"), "fcm");
    }

    /**
     * Notification de message entrant ; le tap ouvre la discussion. Une
     * notification par discussion.
     */
    static void afficherMessageEntrant(Context contexte, String expediteur, String corps,
                                       String chatId) {
        creerCanalMessages(contexte);
        String qui = (expediteur != null && !expediteur.isEmpty()) ? expediteur : "Dowen";
        String contenu = (corps != null && !corps.isEmpty()) ? corps : "Nouveau message";

        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | android.app.PendingIntent.FLAG_IMMUTABLE;
        Intent ouvrirIntent = new Intent(contexte, MainActivity.class);
        ouvrirIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (chatId != null) ouvrirIntent.putExtra("dowen.discussion", chatId);
        PendingIntent piOuvrir = PendingIntent.getActivity(contexte,
                chatId != null ? chatId.hashCode() : 209, ouvrirIntent, flags);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(contexte, CANAL_MESSAGES)
                        .setSmallIcon(R.mipmap.ic_stat_dowin)
                        .setContentTitle(qui).setContentText(contenu)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contenu))
                        .setContentIntent(piOuvrir)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true).setAutoCancel(true)
                        .setColor(COULEUR_VERTE);
        afficher(contexte, builder.build(),
                chatId != null ? chatId.hashCode() : 209);
    }

    /**
     * Notification de mention dans un groupe ; une par discussion, distincte
     * de celle des messages.
     */
    static void afficherMentionEntrant(Context contexte, String expediteur, String texte,
                                       String chatId) {
        creerCanalMentions(contexte);
        String qui = (expediteur != null && !expediteur.isEmpty()) ? expediteur : "Dowen";
        String contenu = (texte != null && !texte.isEmpty()) ? texte : "Vous avez été mentionné";

        int flags = android.app.PendingIntent.FLAG_UPDATE_CURRENT
                | android.app.PendingIntent.FLAG_IMMUTABLE;
        Intent ouvrirIntent = new Intent(contexte, MainActivity.class);
        ouvrirIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (chatId != null) ouvrirIntent.putExtra("dowen.discussion", chatId);
        PendingIntent piOuvrir = PendingIntent.getActivity(contexte,
                (chatId != null ? chatId.hashCode() : 0) + 12288, ouvrirIntent, flags);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(contexte, CANAL_MENTIONS)
                        .setSmallIcon(R.mipmap.ic_stat_dowin)
                        .setContentTitle(qui + " vous a mentionné")
                        .setContentText(contenu)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contenu))
                        .setContentIntent(piOuvrir)
                        .setWhen(System.currentTimeMillis())
                        .setShowWhen(true).setAutoCancel(true)
                        .setColor(COULEUR_VERTE);
        // Décalage de 12288 : identifiant distinct de la notification de message
        // de la même discussion.
        int idMentions = (chatId != null ? chatId.hashCode() : 0) + 12288;
        afficher(contexte, builder.build(), idMentions);
    }

    /** Crée le canal des mentions (idempotent), importance haute. */
    static void creerCanalMentions(Context contexte) {
        if (Build.VERSION.SDK_INT < 26) return;
        android.app.NotificationManager nm = (android.app.NotificationManager)
                contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CANAL_MENTIONS) != null) return;
        android.app.NotificationChannel canal = new android.app.NotificationChannel(
                CANAL_MENTIONS, "Mentions", android.app.NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Un message me cite dans un groupe.");
        canal.setShowBadge(true);
        nm.createNotificationChannel(canal);
    }

    /**
     * Crée le canal "Appels et messages entrants" (idempotent) : sonnerie
     * du téléphone et vibration, importance haute.
     */
    static void creerCanalAppels(Context contexte) {
        if (Build.VERSION.SDK_INT < 26) return; // canaux apparus en 8.0
        android.app.NotificationManager nm = (android.app.NotificationManager)
                contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel's sound and vibration cannot be changed once it exists. This returns early
        // when the id already exists, so changing them takes a new channel id.
        if (nm == null || nm.getNotificationChannel(CANAL_APPELS) != null) return;

        android.app.NotificationChannel canal = new android.app.NotificationChannel(
                CANAL_APPELS, "Appels et messages entrants",
                android.app.NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Un appel entrant, quand l’application est fermée.");
        canal.setShowBadge(true);

        // Sonnerie par défaut du téléphone, jouée comme sonnerie de notification.
        android.net.Uri sonnerie = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_RINGTONE);
        android.media.AudioAttributes attr = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        canal.setSound(sonnerie, attr);

        // Trois vibrations longues.
        canal.enableVibration(true);
        // The pattern is 0 ms delay, then 1000 ms on and 800 ms off, three times, for about 4.6 s
        // in all.
        canal.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800, 1000});

        // Respecte Ne pas déranger.
        canal.setBypassDnd(false);
        nm.createNotificationChannel(canal);
    }

    /**
     * Crée le canal des appels dont la sonnerie est jouée par l'application
     * (idempotent) : sans son, avec vibration, importance haute.
     */
    static void creerCanalSonnerie(Context contexte) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager)
                contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CANAL_SONNERIE) != null) return;

        NotificationChannel canal = new NotificationChannel(
                CANAL_SONNERIE, "Appels entrants (sonnerie de l’application)",
                NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Un appel entrant, application fermée : la sonnerie est tenue par l’application.");
        canal.setShowBadge(true);
        // Without sound, the app's own ringtone is the only audible ring on this channel.
        // Vibration still comes from the channel.
        canal.setSound(null, null);
        canal.enableVibration(true);
        canal.setVibrationPattern(new long[]{0, 1000, 800, 1000, 800, 1000});
        canal.setBypassDnd(false);
        nm.createNotificationChannel(canal);
    }

    /** Crée le canal des messages entrants (idempotent), importance par défaut. */
    static void creerCanalMessages(Context contexte) {
        if (Build.VERSION.SDK_INT < 26) return;
        android.app.NotificationManager nm = (android.app.NotificationManager)
                contexte.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CANAL_MESSAGES) != null) return;

        android.app.NotificationChannel canal = new android.app.NotificationChannel(
                CANAL_MESSAGES, "Messages",
                android.app.NotificationManager.IMPORTANCE_DEFAULT);
        canal.setDescription("Un nouveau message, quand l’application est fermée.");
        canal.setShowBadge(true);
        nm.createNotificationChannel(canal);
    }

    /**
     * Publie une notification (rien si la permission de les poster n'a pas
     * été accordée — pas de crash).
     */
    static void afficher(Context contexte, Notification notification, int id) {
        try {
            // Only SecurityException is caught, which is what is thrown when permission to post
            // notifications is missing.
            NotificationManagerCompat.from(contexte).notify(id, notification);
        } catch (SecurityException e) {
            Log.w("Dowen", "notification refusée : " + e.getMessage());
        }
    }

    /**
     * Returns the first non-null, non-empty value, or null if there is none.
     */
    private static String premierNonVide(String... valeurs) {
        for (String v : valeurs) if (v != null && !v.isEmpty()) return v;
        return null;
    }
}
