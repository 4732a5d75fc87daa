/*
 * Runs background sync through JobScheduler. Three fixed job ids all start SyncJobService: a
 * periodic job, a job fired by media store changes, and a one-shot delayed retry. apply is the
 * entry point. It cancels every job when auto sync is off or no token is stored. Otherwise it
 * schedules the periodic job and then the media trigger. Scheduling again with the same id
 * replaces the pending job, and all three jobs share the Wi-Fi-only network rule from Prefs.
 */
package fr.ixtedor.box;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.provider.MediaStore;

/**
 * Planification par JobScheduler.
 * La planification survit au redémarrage du téléphone (setPersisted).
 */
public final class Scheduler {
    static final int JOB_PERIODIC = 1;   // synchro régulière
    static final int JOB_NEW_MEDIA = 2;  // nouveau média détecté (changement de médiathèque)
    static final int JOB_RETRY = 3;      // reprise différée

    private static JobScheduler jobScheduler(Context ctx) {
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private static ComponentName service(Context ctx) {
        return new ComponentName(ctx, SyncJobService.class);
    }

    private static int networkType(Prefs prefs) {
        // Wi-Fi only maps to unmetered networks, so what is enforced is "no metered connection"
        // rather than Wi-Fi itself.
        return prefs.wifiOnly() ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
    }

    /** (Re)programme la synchronisation périodique, ou annule tous les jobs. */
    public static void apply(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        JobScheduler js = jobScheduler(ctx);

        if (!prefs.autoSync() || !prefs.hasToken()) {
            js.cancel(JOB_PERIODIC);
            js.cancel(JOB_NEW_MEDIA);
            js.cancel(JOB_RETRY);
            return;
        }

        JobInfo job = new JobInfo.Builder(JOB_PERIODIC, service(ctx))
                .setPeriodic(30 * 60 * 1000L)
                .setRequiredNetworkType(networkType(prefs))
                .setPersisted(true)
                .build();
        js.schedule(job);
        // A content-trigger job runs once per schedule, so the media job is queued again each time
        // the periodic job is applied.
        scheduleNewMedia(ctx);
    }

    /** Job déclenché par les changements de l'index média. */
    public static void scheduleNewMedia(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        if (!prefs.autoSync() || !prefs.hasToken()) return;
        JobInfo job = new JobInfo.Builder(JOB_NEW_MEDIA, service(ctx))
                .addTriggerContentUri(new JobInfo.TriggerContentUri(
                        MediaStore.Files.getContentUri("external"),
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .setTriggerContentUpdateDelay(15_000)
                .setTriggerContentMaxDelay(60_000)
                .setRequiredNetworkType(networkType(prefs))
                .build();
        jobScheduler(ctx).schedule(job);
    }

    /**
     * Après une passe (job ou service) : reprise automatique (option) 2 minutes après un RETRY ;
     * en attente de réseau, après 15 minutes.
     */
    static void retryAfter(Context ctx, SyncEngine.Result result) {
        boolean resume = result == SyncEngine.Result.RETRY && new Prefs(ctx).autoResume();
        if (result == SyncEngine.Result.WAIT_WIFI || resume) {
            // A retry comes after 120,000 ms when auto-resume applies to RETRY, and after
            // 900,000 ms when waiting for a network.
            scheduleRetry(ctx, resume ? 2 * 60_000L : 15 * 60_000L);
        }
    }

    /** Relance différée, au plus tôt après delayMs. */
    public static void scheduleRetry(Context ctx, long delayMs) {
        Prefs prefs = new Prefs(ctx);
        // Retries depend on autoResume, not autoSync, so a retry can be queued while automatic
        // sync is off.
        if (!prefs.autoResume() || !prefs.hasToken()) return;
        JobInfo job = new JobInfo.Builder(JOB_RETRY, service(ctx))
                .setMinimumLatency(delayMs)
                .setOverrideDeadline(delayMs + 6L * 3600 * 1000L)
                .setRequiredNetworkType(networkType(prefs))
                .setBackoffCriteria(60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)
                .build();
        jobScheduler(ctx).schedule(job);
    }
}
