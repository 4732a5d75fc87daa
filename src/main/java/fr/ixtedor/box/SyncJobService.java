/*
 * Handles system-scheduled wake-ups by running a sync pass on a background thread when no pass is
 * active and something is pending. Preference goes to handing work to the foreground SyncService,
 * and the pass runs here only if that service cannot start. The result decides whether a retry is
 * scheduled, and a stop request cancels the pass through the volatile flag.
 */
package fr.ixtedor.box;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Réveil programmé par le système : lance une passe de synchronisation en
 * arrière-plan quand aucune n'est en cours.
 */
public class SyncJobService extends JobService {

    /**
     * Passe à vrai dans {@link #onStopJob(JobParameters)} : la passe en cours
     * s'interrompt alors au fichier suivant (annulation coopérative).
     */
    private volatile boolean stopped;

    /**
     * onStartJob is called on the main thread, so the checks and the pass run on a separate
     * thread.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        // Job « nouveaux médias » : reprogrammé pour le déclenchement
        // suivant.
        if (params.getJobId() == Scheduler.JOB_NEW_MEDIA) {
            // The media job is scheduled again every time it fires.
            Scheduler.scheduleNewMedia(this);
        }
        stopped = false;
        new Thread(() -> {
            if (SyncService.isActive() || SyncEngine.isRunning()) {
                jobFinished(params, false); // une passe tourne déjà
                return;
            }
            // Rien d'envoyable : inutile de lancer une passe.
            if (SyncEngine.pendingCount(this) == 0) {
                jobFinished(params, false);
                return;
            }
            // Le service de premier plan prend le relais s'il a pu démarrer.
            if (SyncService.start(this)) {
                jobFinished(params, false);
                return;
            }
            Scheduler.retryAfter(this, SyncEngine.run(this, () -> stopped));
            jobFinished(params, false);
        }, "ixtedor-sync-job").start();
        // Returning true keeps the job alive until jobFinished is called from the thread.
        return true; // travail lancé en tâche de fond
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopped = true; // la passe en cours s'interrompt au prochain fichier
        // A stopped job always gets a retry in 60,000 ms.
        Scheduler.scheduleRetry(this, 60_000L);
        return false; // ne pas replanifier ce job
    }
}
