/*
 * Automatic updates. The switch in controls (end of the Settings page) is the "auto" key of the
 * "updates" preferences that Updates keeps. With it on, stage (run by Updates.checkIfDue after a
 * check, off the main thread) downloads the newer version into files/ (Installer.file), keeps it only
 * once Installer.ok accepts it, remembers its version under "staged" and posts a notification that
 * opens InstallActivity. A staged file counts only while its version is still the announced newer
 * one. onResume offers it once per version and installs it on "Installer" (it was checked when
 * staged); installStaged, for InstallActivity, hands it to Installer.start.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.io.File;
import java.io.IOException;

/** Mises à jour automatiques : téléchargement en arrière-plan puis proposition d'installer. */
final class AutoUpdate {
    static final String CHANNEL = "updates";
    static final int NOTIF_ID = 9;

    private AutoUpdate() {}

    /** Interrupteur et état des mises à jour, pour la page des réglages. */
    static View controls(Activity a) {
        SharedPreferences u = Updates.prefs(a);
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(Ui.dp(a, 6), Ui.dp(a, 16), Ui.dp(a, 6), 0);
        Switch sw = new Switch(a);
        sw.setText(S.t(R.string.au_switch));
        sw.setTextSize(15);
        sw.setTextColor(0xFF202124);
        sw.setMinHeight(Ui.dp(a, 48));
        sw.setChecked(u.getBoolean("auto", false));
        sw.setOnCheckedChangeListener((b, on) -> u.edit().putBoolean("auto", on).apply());
        l.addView(sw);
        // Une version plus récente connue passe avant l'échec de la dernière vérification.
        String v = Updates.newerVersion(a);
        l.addView(Ui.text(a, v != null ? S.t(R.string.s_nouvelle_version_disponible) + v
                : S.t(u.getBoolean("offline", false) ? R.string.au_offline : R.string.au_none),
                12, 0xFF5F6368, false));
        return l;
    }

    /** Télécharge la version plus récente si l'option est active (hors du thread principal). */
    static void stage(Context ctx) {
        SharedPreferences u = Updates.prefs(ctx);
        String v = Updates.newerVersion(ctx);
        if (!u.getBoolean("auto", false) || v == null || staged(ctx) != null) return;
        // Un seul paquet préparé à la fois : on efface les précédents.
        for (File old : ctx.getFilesDir().listFiles((d, n) -> n.startsWith("box-"))) old.delete();
        File f = Installer.file(ctx, ctx.getFilesDir());
        boolean good;
        try {
            Installer.fetch(Updates.downloadUrl(ctx), f, null);
            good = Installer.ok(ctx, f);
        } catch (IOException e) {
            good = false;
        }
        if (!good) { f.delete(); return; }
        u.edit().putString("staged", v).apply();
        NotificationManager nm = Notifs.nm(ctx);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, S.t(R.string.au_notif_ch),
                NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(NOTIF_ID, new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(S.t(R.string.au_title))
                .setContentText(String.format(S.t(R.string.au_notif_text), v))
                .setContentIntent(PendingIntent.getActivity(ctx, 0, new Intent(ctx, InstallActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    /** Le fichier préparé, s'il porte encore la version plus récente annoncée. */
    private static File staged(Context ctx) {
        String v = Updates.newerVersion(ctx);
        File f = Installer.file(ctx, ctx.getFilesDir());
        return v != null && v.equals(Updates.prefs(ctx).getString("staged", null)) && f.exists() ? f : null;
    }

    /** Au retour dans l'app : propose une fois d'installer la version préparée. */
    static void onResume(Activity a) {
        File f = staged(a);
        SharedPreferences u = Updates.prefs(a);
        if (f == null || u.getString("staged", "").equals(u.getString("offered", null))) return;
        u.edit().putString("offered", u.getString("staged", "")).apply();
        new AlertDialog.Builder(a).setTitle(S.t(R.string.au_title))
                .setMessage(String.format(S.t(R.string.au_msg), u.getString("staged", "")))
                .setPositiveButton(S.t(R.string.upd_btn_install), (d, w) -> Installer.install(a, f))
                .setNegativeButton(S.t(R.string.au_later), null)
                .show();
    }

    /** Lance l'installation de la version préparée ; faux s'il n'y a rien. */
    static boolean installStaged(Activity a) {
        File f = staged(a);
        if (f == null) return false;
        Installer.start(a, Updates.newerVersion(a), Updates.downloadUrl(a), f);
        return true;
    }
}
