/*
 * Runs one sync pass in the foreground (type dataSync), so Android lets it finish with the screen
 * off. start asks Android for the service and answers false when Android refuses it, so the caller
 * runs the pass on a thread instead. The pass runs on its own thread; stopping the service cancels
 * it. While it runs, the progress notification (Notifs.PROGRESS) follows SyncState; at the end a
 * notification on Notifs.DONE tells what was done, and Scheduler.retryAfter applies the retry rule.
 */
package fr.ixtedor.box;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Service de premier plan qui porte une passe de synchronisation. */
public class SyncService extends Service {
    private static final int ID_PROGRESS = 1;
    private static final int ID_DONE = 2;

    /** Vrai du démarrage du service à la fin de sa passe. */
    private static volatile boolean active;
    /** Passe à vrai quand le service est arrêté : la passe s'interrompt. */
    private volatile boolean stopped;

    private final SyncState.Listener listener = s -> {
        if (s.running) Notifs.nm(this).notify(ID_PROGRESS, progress(s));
    };

    /** Démarre le service ; faux si Android le refuse (l'appelant lance alors un thread). */
    static boolean start(Context ctx) {
        try {
            ctx.startForegroundService(new Intent(ctx, SyncService.class));
            return true;
        } catch (RuntimeException e) {
            // Démarrage en arrière-plan interdit (Android 12+) ou refus du système.
            return false;
        }
    }

    static boolean isActive() { return active; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android exige startForeground après chaque startForegroundService, même si une passe
        // tourne déjà ; la notification reste la même.
        Notifs.ensureChannels(this);
        startForeground(ID_PROGRESS, progress(SyncState.I));
        if (active) return START_NOT_STICKY;
        active = true;
        stopped = false;
        SyncState.I.add(listener);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            SyncEngine.Result r = SyncEngine.run(this, () -> stopped);
            Scheduler.retryAfter(this, r);
            main.post(() -> {
                SyncState.I.remove(listener);
                // BUSY : une autre passe tourne et publie elle-même son état.
                if (r != SyncEngine.Result.BUSY) Notifs.nm(this).notify(ID_DONE, done(SyncState.I));
                active = false;
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        }, "ixtedor-sync").start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        SyncState.I.remove(listener);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private Notification.Builder base(String channel) {
        return new Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** « n / total · nom » et la barre, ou le message de l'étape en cours. */
    private Notification progress(SyncState s) {
        return base(Notifs.PROGRESS)
                .setContentTitle(S.t(R.string.s_synchronisation_ixtedor_box_en_cour))
                .setContentText(s.total > 0
                        ? Math.min(s.done + 1, s.total) + " / " + s.total
                          + (s.currentName.isEmpty() ? "" : " · " + s.currentName)
                        : s.message)
                .setProgress(100, s.overallPct(), s.total <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** Fin de passe : le problème rencontré, ou le nombre de fichiers traités. */
    private Notification done(SyncState s) {
        String text = s.problem ? "⚠ " + s.message
                : s.done > 0 ? s.done + S.t(s.done > 1 ? R.string.s_fichiers_traites : R.string.s_fichier_traite)
                : S.t(R.string.s_tout_est_a_jour);
        return base(Notifs.DONE)
                .setContentTitle(S.t(s.problem ? R.string.s_synchronisation_ixtedor_box
                        : R.string.s_synchronisation_ixtedor_box_termine))
                .setContentText(text)
                .setAutoCancel(true)
                .build();
    }
}
