package com.brivetra.dowen;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * L'activité Capacitor de l'application : elle retient les ouvertures venues
 * des notifications (appel, discussion) et les liens d'invitation, et gère
 * l'affichage par-dessus le verrouillage ainsi que la capsule d'appel.
 */
public class MainActivity extends BridgeActivity {

    /** Clé des préférences « dowin-natif » où le lien d'invitation attend la page. */
    static final String CLE_LIEN_INVITATION = "dowen.lien-invitation";

    /** Intent extra portant l'identifiant de l'appel à ouvrir. */
    public static final String EXTRA_APPEL_A_OUVRIR = "dowen.appel";

    /** Intent extra portant la discussion à ouvrir. */
    public static final String EXTRA_DISCUSSION_A_OUVRIR = "dowen.discussion";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enregistre le plugin natif avant que la WebView ne soit créée.
        registerPlugin(DowinNativePlugin.class);
        // Regarde l'intent de lancement AVANT que retenirOuverture ne l'efface.
        boolean appelDemande = intentionAppel(getIntent());
        // Retient une ouverture demandée par une notification, avant que la WebView existe.
        retenirOuverture(getIntent());
        // Retient un lien d'invitation : trop tôt pour l'appliquer dans la page.
        retenirLienInvitation(getIntent());
        super.onCreate(savedInstanceState);
        // Un appel reçu téléphone verrouillé doit s'afficher au-dessus du verrou.
        if (appelDemande) afficherParDessus("intention d'appel", this);
        // Bouton Retour : sous Android 13+, il faut s'inscrire explicitement.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                this::gererRetour);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        retenirOuverture(intent);
        // L'activité existe déjà et la WebView tourne : le lien est appliqué
        // directement dans la page (voir appliquerLienDansPage).
        String lien = retenirLienInvitation(intent);
        if (lien != null) appliquerLienDansPage(lien);
        // Même raisonnement que dans onCreate, pour une instance déjà en cours.
        if (intentionAppel(intent)) afficherParDessus("nouvelle intention d'appel", this);
    }

    /** Mémorise le lien d'invitation de l'intent (s'il y en a un) pour la page. */
    private String retenirLienInvitation(Intent intent) {
        String fragment = lienInvitation(intent);
        if (fragment == null) return null;
        getSharedPreferences("dowin-natif", MODE_PRIVATE).edit()
            .putString(CLE_LIEN_INVITATION, fragment).apply();
        Log.i("Dowin", "lien d'invitation retenu pour la page");
        return fragment;
    }

    /** Fragment « #join=… », « #add=… » ou « #pair=… » d'un intent VIEW, sinon null. */
    private static String lienInvitation(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri donnees = intent.getData();
        if (donnees == null) return null;
        String fragment = donnees.getFragment();
        if (fragment == null || fragment.isEmpty()) return null;
        if (!fragment.contains("join=") && !fragment.contains("add=") && !fragment.contains("pair=")) {
            return null;
        }
        return "#" + fragment;
    }

    /** Transmet le lien à la page ; la clé retenue n'est effacée que si la page l'a traité. */
    private void appliquerLienDansPage(String fragment) {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) return;
            String script = "window.dowin && typeof window.dowin.traiterLienEntrant === 'function' && window.dowin.traiterLienEntrant("
                + JSONObject.quote(fragment) + ")";
            getBridge().getWebView().post(() -> {
                try {
                    getBridge().getWebView().evaluateJavascript(script, resultat -> {
                        if ("true".equals(resultat)) {
                            getSharedPreferences("dowin-natif", MODE_PRIVATE).edit()
                                .remove(CLE_LIEN_INVITATION).apply();
                        }
                    });
                } catch (Exception ignoree) {
                    // Le lien reste retenu pour la page.
                }
            });
        } catch (Exception ignoree) {
            // Le lien reste retenu pour la page.
        }
    }

    /**
     * Affiche l'activité au-dessus de l'écran de verrouillage et allume l'écran,
     * sans jamais forcer le déverrouillage. Avant Android 8.1, passe par les
     * drapeaux de fenêtre équivalents.
     */
    static void afficherParDessus(String raison, Activity activite) {
        if (activite == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                activite.setShowWhenLocked(true);
                activite.setTurnScreenOn(true);
            } else {
                activite.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            Log.i("Dowin", "écran d'appel au-dessus du verrouillage (" + raison + ")");
        } catch (Exception e) {
            // Jamais bloquant : l'appel reste joignable en déverrouillant soi-même.
            Log.w("Dowin", "affichage au-dessus du verrouillage refusé : " + e.getMessage());
        }
    }

    /** Retire l'affichage au-dessus du verrouillage et le réveil de l'écran. */
    static void rendreEcranNormal(Activity activite) {
        if (activite == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 27) {
                activite.setShowWhenLocked(false);
                activite.setTurnScreenOn(false);
            } else {
                activite.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } catch (Exception e) {
            Log.w("Dowin", "écran normal non rétabli : " + e.getMessage());
        }
    }

    /** Si l'intent porte un appel : on réveille la fenêtre devant le verrou. */
    private static boolean intentionAppel(Intent intent) {
        if (intent == null) return false;
        return intent.hasExtra(EXTRA_APPEL_A_OUVRIR)
            || intent.hasExtra("dowen.reponse.token")
            || intent.hasExtra("dowen.repondre");
    }

    /**
     * Retient en SharedPreferences l'appel ou la discussion à ouvrir, demandés
     * par une notification, pour que la page les relise quand elle est prête.
     * Un jeton de réponse valide enregistre aussi la réponse automatique.
     */
    private void retenirOuverture(Intent intent) {
        if (intent == null) return;
        String callId = intent.getStringExtra(EXTRA_APPEL_A_OUVRIR);
        String discussion = intent.getStringExtra(EXTRA_DISCUSSION_A_OUVRIR);
        if (callId == null && discussion == null) return;
        String token = intent.getStringExtra("dowen.reponse.token");
        if (DowinMessagingService.jetonReponseValide(this, callId, token)) {
            DowinMessagingService.enregistrerReponseAuto(this, callId);
            DowinMessagingService.diffuserOuverture(this, callId, true);
            DowinMessagingService.effacerJetonReponse(this);
        }
        SharedPreferences.Editor ed =
            getSharedPreferences("dowin-natif", MODE_PRIVATE).edit();
        if (callId != null) ed.putString("appel-en-attente", callId);
        if (discussion != null) ed.putString("discussion-a-ouvrir", discussion);
        ed.apply();
        // getIntent() renverrait sinon encore ces extras plus tard.
        intent.removeExtra(EXTRA_APPEL_A_OUVRIR);
        intent.removeExtra(EXTRA_DISCUSSION_A_OUVRIR);
    }

    /** Bouton Retour du téléphone. Un appel en cours rétrécit en capsule ;
     *  sinon la page reçoit « dowen:retour » si elle l'écoute, et à défaut
     *  l'application passe en arrière-plan. */
    private void gererRetour() {
        if (DowinNativePlugin.appelEnCours && Build.VERSION.SDK_INT >= 26) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(
                        DowinNativePlugin.pipLargeur, DowinNativePlugin.pipHauteur))
                    .build());
                return;
            } catch (Exception e) {
                // Capsule impossible : l'appel continue dans la fenêtre.
                Log.w("Dowen", "capsule refusée au retour : " + e.getMessage());
            }
        }
        if (DowinNativePlugin.retourEcoute) {
            Bridge pont = getBridge();
            if (pont != null) {
                pont.triggerWindowJSEvent("dowen:retour", "{}");
                return;
            }
        }
        moveTaskToBack(true);
    }

    @Override
    public void onBackPressed() {
        gererRetour();
    }

    /** Quand l'utilisateur quitte l'application pendant un appel, l'appel
     *  passe en image dans l'image. */
    @Override
    public void onUserLeaveHint() {
        if (DowinNativePlugin.appelEnCours && Build.VERSION.SDK_INT >= 26) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(
                        DowinNativePlugin.pipLargeur, DowinNativePlugin.pipHauteur))
                    .build());
            } catch (Exception e) {
                Log.w("Dowin", "capsule refusée au départ : " + e.getMessage());
            }
        }
        super.onUserLeaveHint();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean enMode, Configuration config) {
        super.onPictureInPictureModeChanged(enMode, config);
        DowinNativePlugin.diffuserCapsule(enMode);
    }

}
