/*
 * The start, as a user would run the app: starts the Dowen server's stand-in, launches the real
 * MainActivity under Robolectric through the host part (Hote: the page and Android's side, no
 * app logic), then reads one step a line from standard input and prints what the app answers,
 * sends to the page and shows. Run by stubs/demarrer.sh. Steps:
 *   page METHODE [JSON]        a page call to the DowinNative plugin
 *   push JSON                  a Firebase push (its data map)
 *   jeton TOKEN                Firebase hands a new token
 *   lien URL                   an invitation link opened (launches the app if it is closed)
 *   retour | quitter           Back, or leaving the app (Home)
 *   fermer                     the user closes the app (swipes it away); services go on, and
 *                              whatever starts MainActivity then (a tap, a link) launches it anew
 *   toucher ID [BOUTON]        a tap on a notification, or on one of its buttons
 *   permission oui|non         the permission asked for is granted or refused
 *   resultat oui|non           the user's answer to a screen opened for a result (consent)
 *   alarme                     time passes until the next alarm
 *   reseau wifi|cellulaire|ethernet|aucun    the network changes
 *   position LAT LON           the location providers report a fix
 *   autoriser                  in the settings, the user allows the app to install apps
 *   installation ok|echec|confirmer   the system installer answers the app's install sessions
 *   focus perdu|temporaire|rendu   another app takes or gives back the audio focus
 *   attendre MS                time passes
 *   evenement JETON JSON       the other side queues a standby event on the server (call, message)
 *   refus                      the declines the server received
 */
package com.brivetra.dowen.stubs;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        DowenServer serveur = new DowenServer(Integer.getInteger("dowen.port", 8787),
                Path.of(System.getProperty("dowen.dossier", "target/fichiers")).toAbsolutePath());
        serveur.ajouterJeton(System.getProperty("dowen.jeton", "jeton-demo"));
        System.out.println("serveur Dowen (stand-in) sur http://localhost:" + serveur.port());
        Hote hote = Hote.lancer(System.out);
        hote.attenteMs = 3000;
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String ligne;
        while ((ligne = entree.readLine()) != null) {
            ligne = ligne.trim();
            if (ligne.isEmpty() || ligne.startsWith("#")) continue;
            System.out.println("> " + ligne);
            String[] mots = ligne.split("\\s+", 3);
            String reste = ligne.contains(" ") ? ligne.substring(ligne.indexOf(' ') + 1).trim() : "";
            try {
                switch (mots[0]) {
                    case "page": hote.appeler(mots[1], mots.length > 2 ? mots[2] : "{}"); break;
                    case "push": hote.push(Hote.donnees(reste)); break;
                    case "jeton": hote.nouveauJeton(reste); break;
                    case "lien": hote.intent(new Intent(Intent.ACTION_VIEW, Uri.parse(reste))); break;
                    case "retour": hote.retour(); break;
                    case "quitter": hote.quitter(); break;
                    case "fermer": hote.fermer(); break;
                    case "toucher": hote.toucher(Integer.parseInt(mots[1]), mots.length > 2 ? mots[2] : null); break;
                    case "permission": hote.permission("oui".equals(reste)); break;
                    case "resultat": hote.resultat("oui".equals(reste)); break;
                    case "alarme": if (!hote.alarme()) System.out.println("aucune alarme"); break;
                    case "reseau": hote.reseau(reste); break;
                    case "position": hote.position(Double.parseDouble(mots[1]), Double.parseDouble(mots[2])); break;
                    case "autoriser": hote.autoriserInstallations(); break;
                    case "installation": hote.installation(reste); break;
                    case "focus":
                        hote.focusAudio("perdu".equals(reste) ? AudioManager.AUDIOFOCUS_LOSS
                                : "temporaire".equals(reste) ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                : AudioManager.AUDIOFOCUS_GAIN);
                        break;
                    case "attendre": hote.attendre(Long.parseLong(reste)); break;
                    case "evenement":
                        System.out.println("serveur : seq " + serveur.ajouterEvenement(mots[1], mots[2]));
                        hote.attendre(0);
                        break;
                    case "refus": System.out.println("serveur : refus " + serveur.refus()); break;
                    default: System.out.println("étape inconnue : " + mots[0]);
                }
            } catch (Exception e) {
                System.out.println("échec : " + e);
            }
        }
        hote.attendre(0);
        serveur.arreter();
    }
}
