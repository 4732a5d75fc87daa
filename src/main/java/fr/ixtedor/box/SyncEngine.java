/*
 * Runs one synchronisation pass that uploads files from the enabled local folders to the server,
 * and gives counts for display. A pass takes a global lock, checks the token, the enabled folders
 * and the network, then pings the server to refresh account settings. It then scans each folder
 * against the rows stored in SyncDb and marks unsupported or oversized files as IGNORED. The
 * remaining files are hashed in batches, and each batch's hashes are sent to the server in one
 * query. Only files whose hash the server lacks are uploaded. Progress and messages go through the
 * shared SyncState singleton, which is published after each step.
 */
package fr.ixtedor.box;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le moteur de synchronisation : on calcule un SHA-256 par fichier, on
 * interroge le serveur pour savoir s'il le possède déjà, et on n'envoie que
 * ce qui lui manque.
 */
public final class SyncEngine {

    /** Résultat d'une passe. */
    public enum Result {
        DONE,          // tout envoyé, ou rien à faire
        RETRY,         // erreur réseau/serveur : réessayer plus tard
        BUSY,          // une passe déjà en cours
        NOT_CONFIGURED,
        WAIT_WIFI,     // contrainte réseau non satisfaite
        AUTH_ERROR,    // jeton refusé (HTTP 401)
        QUOTA          // espace plein (HTTP 507)
    }

    /** Annulation coopérative. */
    public interface Control {
        boolean cancelled();
    }

    /**
     * Process-wide flag shared by every instance and caller. Only run() sets it, through
     * compareAndSet, so a second concurrent call gets BUSY instead of starting a parallel pass.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    /**
     * A file needs work when it has no stored row, when the stored row no longer matches it, or
     * when its row is still at PENDING (hashed but not settled). For example, an unchanged file
     * whose row is at SYNCED is skipped.
     */
    private static boolean needsWork(SyncDb.Row row, LocalFolders.Item it) {
        return row == null || !row.same(it) || row.status == SyncDb.PENDING;
    }

    private final Context ctx;
    private final Prefs prefs;
    private final SyncDb db;
    private final Control ctl;
    /**
     * The same singleton that the static run() resets, so the counters written here reach whatever
     * reads SyncState.
     */
    private final SyncState st = SyncState.I;

    private Api api;
    /**
     * Default limit of 2000 MiB (2,097,152,000 bytes). runInner replaces it with the server's
     * max_file_size when the ping returns one.
     */
    private long maxSize = 2000L * 1024 * 1024;
    private Set<String> exts = new HashSet<>();

    public static boolean isRunning() { return RUNNING.get(); }

    private SyncEngine(Context ctx, Control ctl) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = new Prefs(ctx);
        this.db = SyncDb.get(ctx);
        // A null control becomes one that never cancels, so the many ctl.cancelled() checks need
        // no null test.
        this.ctl = ctl == null ? () -> false : ctl;
    }

    /**
     * Nombre de fichiers réellement en attente d'envoi (tous dossiers actifs
     * confondus) : les formats non acceptés et les fichiers déjà envoyés ne
     * comptent pas.
     */
    public static int pendingCount(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        // Without a token nothing counts as pending, even if files exist.
        if (!prefs.hasToken()) return 0;
        SyncDb db = SyncDb.get(ctx);
        Set<String> exts = prefs.extensions();
        int pending = 0;
        for (SyncDb.Pair p : db.pairs()) {
            // Disabled folders and folders that can no longer be read are left out of the count.
            if (!p.enabled || !LocalFolders.canRead(ctx, p)) continue;
            Map<String, SyncDb.Row> rows = db.rows(p.id);
            for (LocalFolders.Item it : LocalFolders.list(ctx, p)) {
                if (!LocalFolders.allowed(exts, it)) continue;
                // Size is not checked here, so a file over the limit that has not yet been marked
                // counts as pending.
                if (needsWork(rows.get(it.rel), it)) pending++;
            }
        }
        return pending;
    }

    /**
     * Décomposition par dossier : (envoyés, en attente, ignorés).
     */
    public static int[] pairCounts(Context ctx, SyncDb.Pair p, List<LocalFolders.Item> items) {
        Map<String, SyncDb.Row> rows = SyncDb.get(ctx).rows(p.id);
        Set<String> exts = new Prefs(ctx).extensions();
        int done = 0, pending = 0, skipped = 0;
        for (LocalFolders.Item it : items) {
            SyncDb.Row r = rows.get(it.rel);
            // Tests run in order, so a disallowed extension always counts as skipped, whatever its
            // row says. The result is indexed as 0 done, 1 pending, 2 skipped.
            if (!LocalFolders.allowed(exts, it)
                    || (r != null && r.same(it) && r.status == SyncDb.IGNORED)) {
                skipped++;
            } else if (r != null && r.same(it) && r.done()) {
                done++;
            } else {
                pending++;
            }
        }
        return new int[]{done, pending, skipped};
    }

    /**
     * Passe complète, de bout en bout, gardée par un verrou unique : une
     * seule passe à la fois, sous verrou de réveil.
     */
    public static Result run(Context context, Control control) {
        // Returns BUSY before anything is acquired, so the finally block never releases a lock or
        // flag it does not own.
        if (!RUNNING.compareAndSet(false, true)) return Result.BUSY;
        PowerManager.WakeLock wl =
                ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "privaboxbox:sync");
        // Not reference-counted, so the single release() in finally fully frees it. The acquire
        // timeout of 3,600,000 ms (one hour) bounds the hold if a pass hangs.
        wl.setReferenceCounted(false);
        wl.acquire(60L * 60 * 1000);
        SyncState st = SyncState.I;
        // Progress is reset before the pass starts, so no stale counts from a previous pass are
        // shown.
        st.running = true;
        st.total = 0;
        st.done = 0;
        st.currentPct = 0;
        st.currentName = "";
        st.problem = false;
        st.message = S.t(R.string.s_preparation_de_la_synchronisation);
        st.publish(true);
        try {
            return new SyncEngine(context, control).runInner();
        } catch (Exception e) {
            st.message = S.t(R.string.s_erreur) + e.getMessage();
            st.problem = true;
            return Result.RETRY;
        } finally {
            // Runs on every path after the lock was taken. State is published before the flag is
            // cleared, and the wake lock is released last.
            st.running = false;
            st.currentName = "";
            st.publish(true);
            RUNNING.set(false);
            wl.release();
        }
    }

    /**
     * Vrai si le réseau actif donne accès à Internet. Avec
     * {@code requireWifi}, seulement en Wi-Fi ou en Ethernet.
     */
    public static boolean networkOk(Context ctx, boolean requireWifi) {
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network net = cm.getActiveNetwork();
        if (net == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        // A missing capability set counts the same as having no Internet access.
        if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false;
        }
        if (!requireWifi) return true;
        // With requireWifi, a metered or cellular network that has Internet still returns false.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /** Enregistre les réglages de compte renvoyés par le ping. */
    static void storePing(Context ctx, Prefs prefs, JSONObject pong) {
        prefs.setAccountName(pong.optString("user", ""));
        Set<String> shares = new HashSet<>();
        JSONArray so = pong.optJSONArray("share_options");
        if (so != null) for (int i = 0; i < so.length(); i++) shares.add(so.optString(i));
        prefs.setShareOptions(shares);
        // If the server sent no share options, or no longer offers the stored choice, sharing
        // falls back to "private".
        if (!prefs.shareOptions().contains(prefs.share())) prefs.setShare("private");

        Set<String> exts = new HashSet<>();
        JSONArray ea = pong.optJSONArray("extensions");
        if (ea != null) for (int i = 0; i < ea.length(); i++) exts.add(ea.optString(i));
        // An empty or missing extension list keeps the previously stored one.
        if (!exts.isEmpty()) prefs.setExtensions(exts);
        JSONObject st = pong.optJSONObject("storage");
        if (st != null) {
            // A null limit_mb is stored as -1, and a missing used_mb is stored as 0.
            double limit = st.isNull("limit_mb") ? -1 : st.optDouble("limit_mb", -1);
            prefs.setStorage(st.optDouble("used_mb", 0), limit);
        }
        Updates.store(ctx, pong.optJSONObject("app"));
        BoxWidget.push(ctx);
    }

    private Result runInner() throws Exception {
        // Checks run from cheapest to costliest: token, enabled folders, network, then the server
        // ping.
        if (!prefs.hasToken()) {
            msg(S.t(R.string.s_connectez_l_application_a_ixtedor), true);
            return Result.NOT_CONFIGURED;
        }

        List<SyncDb.Pair> pairs = new ArrayList<>();
        for (SyncDb.Pair p : db.pairs()) if (p.enabled) pairs.add(p);
        if (pairs.isEmpty()) {
            msg(S.t(R.string.s_aucun_dossier_du_telephone_n_2), false);
            return Result.NOT_CONFIGURED;
        }

        if (!networkOk(ctx, prefs.wifiOnly())) {
            msg(prefs.wifiOnly() ? S.t(R.string.s_en_attente_d_une_connexion)
                    : S.t(R.string.s_en_attente_d_une_connexion_2), false);
            return Result.WAIT_WIFI;
        }

        api = new Api(prefs);
        try {
            JSONObject pong = api.ping();
            // Read before storePing so the server limit governs the size check in the scan below.
            maxSize = pong.optLong("max_file_size", maxSize);
            storePing(ctx, prefs, pong);
        } catch (Api.ApiException e) {
            msg(e.getMessage(), true);
            // HTTP 401 means the token was refused, and any other API error is treated as
            // temporary.
            return e.code == 401 ? Result.AUTH_ERROR : Result.RETRY;
        } catch (IOException e) {
            msg(S.t(R.string.s_serveur_injoignable_nouvel_essai_aut), true);
            return Result.RETRY;
        }
        // Re-read after storePing so that a list just received from the server applies to this
        // pass.
        exts = prefs.extensions();

        // Analyse de tous les dossiers actifs.
        List<Todo> todo = new ArrayList<>();
        boolean denied = false;
        for (SyncDb.Pair p : pairs) {
            // An unreadable folder is skipped but remembered, so the pass can report it if nothing
            // else needs work.
            if (!LocalFolders.canRead(ctx, p)) { denied = true; continue; }
            msg(S.t(R.string.s_analyse_du_dossier) + p.label + "\u2026", false);
            List<LocalFolders.Item> items = LocalFolders.list(ctx, p);
            Map<String, SyncDb.Row> rows = db.rows(p.id);
            Set<String> presentRels = new HashSet<>();
            for (LocalFolders.Item it : items) {
                presentRels.add(it.rel);
                SyncDb.Row r = rows.get(it.rel);
                if (!needsWork(r, it)) continue;
                if (!LocalFolders.allowed(exts, it)) {
                    if (r == null || !r.same(it) || r.status != SyncDb.IGNORED) {
                        // The existing docId is kept when a file is marked IGNORED, so a later
                        // replacement can still target the remote document.
                        db.set(p.id, it, null, SyncDb.IGNORED,
                                r == null ? 0 : r.docId,
                                S.t(R.string.s_format_non_accepte_par_la) + it.ext() + ")");
                    }
                } else if (it.size > maxSize) {
                    db.set(p.id, it, null, SyncDb.IGNORED,
                            r == null ? 0 : r.docId, S.t(R.string.s_trop_volumineux_2_go_maximum));
                } else {
                    Todo t = new Todo();
                    t.pair = p; t.it = it; t.row = r;
                    todo.add(t);
                }
            }
            // Fichiers disparus du téléphone : oubliés localement.
            db.forgetMissing(p.id, presentRels);
        }

        st.total = todo.size();
        st.done = 0;
        if (todo.isEmpty()) {
            // When a folder was unreadable, the problem message is kept and finishOk is not
            // called, so the last-sync time is not advanced. The result is still DONE.
            if (denied) msg(S.t(R.string.s_un_dossier_relie_n_est), true);
            else finishOk();
            return Result.DONE;
        }

        // Par lots : hachage, interrogation « as-tu ce haché ? », puis envoi
        // de ce qui manque au serveur.
        final int batchSize = 50;
        // For example, 120 files give batches 0–49, 50–99 and 100–119, with one hash query per
        // batch.
        for (int bs = 0; bs < todo.size(); bs += batchSize) {
            List<Todo> batch = todo.subList(bs, Math.min(todo.size(), bs + batchSize));
            JSONArray check = new JSONArray();
            for (Todo t : batch) {
                if (ctl.cancelled()) return Result.RETRY;
                st.currentName = t.it.name;
                st.currentPct = 0;
                msg(S.t(R.string.s_analyse_de) + t.it.name, false);
                try {
                    // The stored hash is reused only when the row still matches the file, which
                    // avoids reading the file again.
                    if (t.row != null && t.row.same(t.it) && t.row.sha != null) {
                        // Un fichier inchangé garde son empreinte, sans
                        // relecture à chaque passe.
                        t.sha = t.row.sha;
                    } else {
                        t.sha = Uploader.sha256(ctx, t.it, currentPct -> {
                            st.currentPct = currentPct;
                            st.publish(false);
                        }, ctl::cancelled);
                    }
                } catch (IOException e) {
                    // A read cut short by cancellation ends the pass without marking the file
                    // unreadable. Otherwise the file is marked IGNORED and t.sha stays null.
                    if (ctl.cancelled()) return Result.RETRY;
                    db.set(t.pair.id, t.it, null, SyncDb.IGNORED,
                            t.row == null ? 0 : t.row.docId, S.t(R.string.s_illisible_sur_le_telephone));
                    continue;
                }
                // The hash is saved as PENDING before the server is asked, so a pass interrupted
                // after this point reuses it next time. A sent file keeps its docId, which the
                // next pass then replaces.
                db.set(t.pair.id, t.it, t.sha, SyncDb.PENDING,
                        t.row == null || t.row.status > SyncDb.SYNCED ? 0 : t.row.docId, null);
                JSONObject o = new JSONObject();
                o.put("sha256", t.sha);
                o.put("size", t.it.size);
                check.put(o);
            }

            Set<String> known = new HashSet<>();
            try {
                // A batch where every file was unreadable sends no query, and every hash counts as
                // unknown.
                JSONArray present = check.length() > 0 ? api.checkHashes(check) : null;
                if (present != null) for (int i = 0; i < present.length(); i++) {
                    known.add(present.getString(i));
                }
            } catch (Api.ApiException e) {
                msg(e.getMessage(), true);
                return e.code == 401 ? Result.AUTH_ERROR : Result.RETRY;
            } catch (IOException e) {
                msg(S.t(R.string.s_connexion_interrompue_reprise_automa), true);
                return Result.RETRY;
            }

            for (Todo t : batch) {
                // A file with no hash was already recorded as unreadable, but it still counts
                // toward progress.
                if (t.sha == null) { step(); continue; } // illisible : déjà noté
                if (known.contains(t.sha)) {
                    // The server already holds this content, so it is marked PRESENT without uploading.
                    db.set(t.pair.id, t.it, t.sha, SyncDb.PRESENT,
                            t.row == null ? 0 : t.row.docId, null);
                    db.log(t.it.name, t.it.size, S.t(R.string.s_deja_dans_la_box_2),
                            Uploader.destination(t.pair.target, t.it.relDir()));
                    step();
                    continue;
                }
                if (ctl.cancelled()) return Result.RETRY;
                // The network is checked again before each upload, because the connection can
                // change during a long pass.
                if (!networkOk(ctx, prefs.wifiOnly())) {
                    msg(prefs.wifiOnly() ? S.t(R.string.s_wi_fi_perdu_la_synchronisation)
                            : S.t(R.string.s_connexion_perdue_reprise_automatique), true);
                    return Result.WAIT_WIFI;
                }

                Result r = uploadOne(t);
                // A non-null result stops the whole pass, while null moves on to the next file.
                if (r != null) return r;
                step();
            }
        }

        finishOk();
        return Result.DONE;
    }

    /**
     * Envoie un fichier. Renvoie null si le fichier est traité (envoyé, déjà
     * présent, ou ignoré de façon permanente) ; sinon le {@link Result} qui
     * arrête la passe.
     */
    private Result uploadOne(Todo t) {
        st.currentName = t.it.name;
        st.currentPct = 0;
        msg("", false);
        String target = Uploader.destination(t.pair.target, t.it.relDir());
        // Fichier déjà envoyé puis modifié (ou haché à l'état 0 par une passe interrompue) :
        // on remplace le document existant.
        long recordId = (t.row != null && t.row.docId > 0 && (t.row.status == SyncDb.PENDING
                || t.row.status == SyncDb.SYNCED && !t.row.same(t.it))) ? t.row.docId : 0;
        try {
            JSONObject res;
            try {
                res = Uploader.upload(ctx, api, t.it, t.sha, target, prefs.share(),
                        recordId, false,
                        currentPct -> {
                            st.currentPct = currentPct;
                            st.publish(false);
                        }, ctl::cancelled);
            } catch (Api.ApiException e) {
                // Document distant devenu invalide : on renvoie comme un
                // nouveau fichier.
                if (recordId > 0 && (e.code == 404 || e.code == 403 || e.code == 422)) {
                    res = Uploader.upload(ctx, api, t.it, t.sha, target, prefs.share(),
                            0, false,
                            currentPct -> {
                                st.currentPct = currentPct;
                                st.publish(false);
                            }, ctl::cancelled);
                } else {
                    throw e;
                }
            }
            String status = res.optString("status");
            long docId = res.optLong("doc_id", 0);
            // The server can report a duplicate at upload time as well. The row then takes
            // PRESENT with the docId the server returned.
            if ("duplicate".equals(status)) {
                db.set(t.pair.id, t.it, t.sha, SyncDb.PRESENT, docId, null);
                db.log(t.it.name, t.it.size, S.t(R.string.s_deja_dans_la_box_2),
                        res.optString("folder", target));
            } else {
                db.set(t.pair.id, t.it, t.sha, SyncDb.SYNCED, docId, null);
                String note = "replaced".equals(status) ? S.t(R.string.s_nouvelle_version_envoyee)
                        : S.t(R.string.s_envoye)
                                + Ui.shareLabel(res.optString("visibility"));
                db.log(t.it.name, t.it.size, note, res.optString("folder", target));
            }
            return null;
        } catch (Api.ApiException e) {
            if (e.code == 401) { msg(e.getMessage(), true); return Result.AUTH_ERROR; }
            if (e.code == 507) { msg(e.getMessage(), true); return Result.QUOTA; }
            // 403 is treated as permanent for this file even when permanentForFile() says
            // otherwise. A permanent error marks the file IGNORED and lets the pass continue.
            if (!e.permanentForFile() && e.code != 403) {
                msg(e.getMessage() + S.t(R.string.s_nouvel_essai_automatique), true);
                return Result.RETRY;
            }
            db.set(t.pair.id, t.it, t.sha, SyncDb.IGNORED,
                    t.row == null ? 0 : t.row.docId, e.getMessage());
            db.log(t.it.name, t.it.size, S.t(R.string.s_ignore_3) + e.getMessage(), target);
            return null;
        } catch (IOException e) {
            // An I/O error caused by cancellation returns RETRY without showing a connection
            // message.
            if (ctl.cancelled()) return Result.RETRY;
            msg(S.t(R.string.s_connexion_interrompue_pendant_l_envo), true);
            return Result.RETRY;
        } catch (Exception e) {
            msg(S.t(R.string.s_erreur) + e.getMessage(), true);
            return Result.RETRY;
        }
    }

    private void finishOk() {
        // Called only when the pass reached its end with nothing left to report, and it is the
        // only place that records the last-sync time.
        prefs.setLastSyncMs(System.currentTimeMillis());
        st.currentPct = 0;
        msg("", false);
    }

    private void step() {
        st.done++;
        st.currentPct = 0;
        // Bumping version along with done lets readers of SyncState tell that a file was settled.
        st.version++;
        st.publish(true);
    }

    private void msg(String message, boolean problem) {
        st.message = message;
        st.problem = problem;
        st.publish(true);
    }

    /** Une entrée à envoyer, avec son haché une fois calculé. */
    private static final class Todo {
        SyncDb.Pair pair;
        LocalFolders.Item it;
        SyncDb.Row row;
        /**
         * sha stays null until hashing succeeds, and it remains null for a file that could not be
         * read.
         */
        String sha;
    }
}
