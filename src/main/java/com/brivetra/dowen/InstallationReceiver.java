package com.brivetra.dowen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/**
 * Reçoit le résultat d'une installation par PackageInstaller et ouvre,
 * si le système la demande, l'écran de confirmation d'installation.
 */
public class InstallationReceiver extends BroadcastReceiver {

  /** Action attendue pour le résultat d'installation. */
  static final String ACTION_RESULTAT = "com.brivetra.dowen.INSTALLATION_RESULTAT";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;
    if (!ACTION_RESULTAT.equals(intent.getAction())) return;

    // A missing status is treated as a failure.
    int statut = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    if (statut == PackageInstaller.STATUS_SUCCESS) {
      // Rien à afficher.
      Log.i("Dowin", "installation terminée");
      return;
    }

    if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // L'utilisateur doit confirmer : l'écran système arrive dans l'extra.
      Intent confirmation = null;
      try {
        // API 33 adds the typed getParcelableExtra. Older versions use the untyped one.
        if (Build.VERSION.SDK_INT >= 33) {
          confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        } else {
          confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
      } catch (Exception e) {
        Log.w("Dowin", "confirmation d'installation illisible : " + e.getMessage());
      }
      if (confirmation == null) {
        Log.w("Dowin", "confirmation d'installation absente");
        return;
      }
      // Le contexte d'un récepteur n'a pas de tâche : ce drapeau lui en
      // fabrique une pour ouvrir l'écran.
      confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        context.startActivity(confirmation);
      } catch (Exception e) {
        Log.w("Dowin", "écran de confirmation non ouvert : " + e.getMessage());
      }
      return;
    }

    // Every other status, including the default failure, is only logged. Nothing is shown to the
    // user.
    Log.w("Dowin", "installation échouée (" + statut + ") : " + message);
  }
}
