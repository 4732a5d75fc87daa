/*
 * Relay screen for a staged update. onCreate asks AutoUpdate.installStaged and closes at once when
 * it returns false. Each onResume lets Installer handle the resume, and once Installer.launched is
 * set, the flag is cleared and the activity finishes.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activité relais qui lance l'installation d'une mise à jour préparée, puis se
 * ferme une fois l'installation lancée.
 */
public class InstallActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Rien à installer : on ferme.
        if (!AutoUpdate.installStaged(this)) finish();
    }

    @Override protected void onResume() {
        super.onResume();
        // Installation lancée : l'activité n'a plus de raison d'être.
        Installer.onResume(this);
        // Clearing the shared static flag before finishing keeps a later InstallActivity from
        // closing at once on a stale value.
        if (Installer.launched) { Installer.launched = false; finish(); }
    }
}
