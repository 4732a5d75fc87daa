/*
 * Manages the two sync notification channels and the POST_NOTIFICATIONS runtime permission, which
 * applies from API 33. visible and problem test in the same order (permission, app-wide switch,
 * progress channel), so problem names the first check that visible would fail. fix and
 * askOnceIfNeeded share the "notif_asked" flag in the "ui" preferences, the same file that stores
 * the main screen's tab.
 */
package fr.ixtedor.box;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** Canaux et autorisation des notifications (la progression de synchro y vit). */
final class Notifs {
    static final String PROGRESS = "sync_progress";
    static final String DONE = "sync_done";
    /**
     * Request code passed to requestPermissions. The system returns the result to the activity's
     * onRequestPermissionsResult.
     */
    static final int REQ = 61;

    private Notifs() {}

    static NotificationManager nm(Context ctx) {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Runs every time visible runs. Re-creating an existing channel id does not reset the
     * importance the user has chosen.
     */
    static void ensureChannels(Context ctx) {
        NotificationManager n = nm(ctx);
        NotificationChannel progress = new NotificationChannel(PROGRESS,
                S.t(R.string.s_synchronisation_en_cours), NotificationManager.IMPORTANCE_DEFAULT);
        progress.setDescription(S.t(R.string.s_progression_de_l_envoi_des));
        // The progress channel stays silent, with no vibration and no badge, even at default
        // importance.
        progress.setSound(null, null);
        progress.enableVibration(false);
        progress.setShowBadge(false);
        progress.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        n.createNotificationChannel(progress);

        NotificationChannel done = new NotificationChannel(DONE,
                S.t(R.string.s_synchronisation_terminee), NotificationManager.IMPORTANCE_LOW);
        done.setShowBadge(false);
        n.createNotificationChannel(done);
    }

    static boolean permissionMissing(Context ctx) {
        // Below API 33 there is no runtime permission, so it is never reported missing.
        return Build.VERSION.SDK_INT >= 33
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    /** Progression visible : permission accordee, notifications de l'app et canal de progression actifs. */
    static boolean visible(Context ctx) {
        if (permissionMissing(ctx)) return false;
        NotificationManager n = nm(ctx);
        if (!n.areNotificationsEnabled()) return false;
        ensureChannels(ctx);
        NotificationChannel c = n.getNotificationChannel(PROGRESS);
        // A channel that cannot be found counts as visible. Only IMPORTANCE_NONE hides progress.
        return c == null || c.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /** Cause a afficher quand la progression n'est pas visible. */
    static String problem(Context ctx) {
        if (permissionMissing(ctx)) {
            return S.t(R.string.s_notifications_non_autorisees_la_prog);
        }
        if (!nm(ctx).areNotificationsEnabled()) {
            return S.t(R.string.s_notifications_de_ixtedor_box_desact);
        }
        // Fallback cause, meaningful only when visible has returned false.
        return S.t(R.string.s_le_canal_synchronisation_en_cours);
    }

    /** Demande systeme si elle peut encore apparaitre, sinon page des reglages. */
    static void fix(Activity a) {
        if (permissionMissing(a)) {
            SharedPreferences ui = a.getSharedPreferences("ui", Activity.MODE_PRIVATE);
            // True when the permission was requested before and the system offers no rationale. In
            // that case a new request is skipped and the settings screens open instead. On the
            // first call the flag is false, so a request is made.
            boolean immediateDecline = ui.getBoolean("notif_asked", false)
                    && !a.shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS);
            if (!immediateDecline) {
                ui.edit().putBoolean("notif_asked", true).apply();
                a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
                return;
            }
        }
        Intent intent;
        // With the permission granted and app notifications on, the progress channel's own
        // settings open. Otherwise the app-level notification page opens.
        if (!permissionMissing(a) && nm(a).areNotificationsEnabled()) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, PROGRESS);
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName());
        }
        try {
            a.startActivity(intent);
        } catch (RuntimeException e) {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        }
    }

    /** Demande l'autorisation une seule fois, si elle manque. */
    static void askOnceIfNeeded(Activity a) {
        // Unlike fix, this asks at most once ever and never falls back to the settings screens.
        if (!permissionMissing(a)) return;
        SharedPreferences ui = a.getSharedPreferences("ui", Activity.MODE_PRIVATE);
        if (ui.getBoolean("notif_asked", false)) return;
        ui.edit().putBoolean("notif_asked", true).apply();
        a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ);
    }
}
