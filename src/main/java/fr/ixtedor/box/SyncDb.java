/*
 * Keeps sync state in one SQLite database through a process-wide singleton. The pairs table lists
 * watched source folders with their target. The files table stores, per pair, the last known size,
 * mtime, hash, status and doc id of each relative path. The history table is a capped activity
 * log. A sync pass reads rows for a pair, compares each local item with same, writes results back
 * with set, and calls forgetMissing with the paths still found. Changing a pair's target or
 * deleting the pair drops its file rows, so every file is seen as pending again.
 */
package fr.ixtedor.box;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Base locale : suivi de ce qui a été envoyé ou décidé, par dossier-source. */
public final class SyncDb extends SQLiteOpenHelper {
    /**
     * Status codes stored in files.status; PENDING is also the column default.
     */
    public static final int PENDING = 0;  // à traiter
    public static final int SYNCED = 1;   // envoyé
    public static final int PRESENT = 2;  // déjà présent
    public static final int IGNORED = 3;  // ignoré

    private static SyncDb instance;

    /**
     * Synchronized so all threads share one helper, built on the application context so it holds
     * no Activity.
     */
    public static synchronized SyncDb get(Context ctx) {
        if (instance == null) instance = new SyncDb(ctx.getApplicationContext());
        return instance;
    }

    private SyncDb(Context ctx) {
        // Schema version 1; raising the number makes the helper call onUpgrade, which currently
        // changes nothing.
        super(ctx, "box_sync.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pairs (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " source TEXT NOT NULL, label TEXT, target TEXT NOT NULL DEFAULT '',"
                + " enabled INTEGER NOT NULL DEFAULT 1, created INTEGER)");
        // The composite key (pair_id, rel) lets set replace a file's row in place, and the same
        // relative path can exist under different pairs.
        db.execSQL("CREATE TABLE files (pair_id INTEGER NOT NULL, rel TEXT NOT NULL,"
                + " size INTEGER, mtime INTEGER, sha TEXT,"
                + " status INTEGER NOT NULL DEFAULT 0, doc_id INTEGER NOT NULL DEFAULT 0,"
                + " error TEXT, updated INTEGER, PRIMARY KEY (pair_id, rel))");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " ts INTEGER, name TEXT, size INTEGER, result TEXT, folder TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) { /* version 1 : rien pour l'instant */ }

    // --- Dossiers surveillés ---

    public static final class Pair {
        public long id;
        public String source;
        public String label;
        public String target;
        public boolean enabled;
    }

    public List<Pair> pairs() {
        List<Pair> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, source, label, target, enabled FROM pairs ORDER BY id", null)) {
            while (c.moveToNext()) {
                Pair p = new Pair();
                p.id = c.getLong(0);
                p.source = c.getString(1);
                p.label = c.getString(2);
                p.target = c.getString(3);
                p.enabled = c.getInt(4) == 1;
                out.add(p);
            }
        }
        return out;
    }

    public long addPair(String source, String label, String target) {
        ContentValues v = new ContentValues();
        v.put("source", source);
        v.put("label", label);
        // A null target is stored as an empty string to satisfy the NOT NULL column.
        v.put("target", target == null ? "" : target);
        v.put("enabled", 1);
        v.put("created", System.currentTimeMillis());
        return getWritableDatabase().insert("pairs", null, v);
    }

    public boolean hasSource(String source) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM pairs WHERE source=?", new String[]{source})) {
            // Exact string match on source, so two spellings of the same folder count as different
            // sources.
            return c.moveToFirst();
        }
    }

    public void setPairEnabled(long id, boolean enabled) {
        ContentValues v = new ContentValues();
        v.put("enabled", enabled ? 1 : 0);
        getWritableDatabase().update("pairs", v, "id=?", new String[]{String.valueOf(id)});
    }

    /** Change la destination : les statuts du dossier sont remis à zéro. */
    public void setPairTarget(long id, String target) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("target", target == null ? "" : target);
        db.update("pairs", v, "id=?", new String[]{String.valueOf(id)});
        // Dropping the file rows makes every file of this pair look new, so the next pass handles
        // them all again for the new target.
        db.delete("files", "pair_id=?", new String[]{String.valueOf(id)});
    }

    /** Supprime l'association et les statuts de ses fichiers. */
    public void deletePair(long id) {
        SQLiteDatabase db = getWritableDatabase();
        // File rows are removed first because the schema has no foreign key that would remove them
        // along with the pair.
        db.delete("files", "pair_id=?", new String[]{String.valueOf(id)});
        db.delete("pairs", "id=?", new String[]{String.valueOf(id)});
    }

    // --- État des fichiers (clé = chemin relatif) ---

    public static final class Row {
        public String rel;
        public long size;
        public long mtime;
        public String sha;
        public int status;
        public long docId;
        public String error;

        /**
         * A file sent and a file already present on the other side both count as finished; PENDING
         * and IGNORED do not.
         */
        public boolean done() { return status == SYNCED || status == PRESENT; }

        /** Signature bon marché : taille + date de modification. */
        public boolean same(LocalFolders.Item it) {
            // No hash is compared here: a file whose content changed but kept the same size and
            // mtime counts as unchanged.
            return size == it.size && mtime == it.mtime;
        }
    }

    public Map<String, Row> rows(long pairId) {
        Map<String, Row> out = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT rel, size, mtime, sha, status, doc_id, error FROM files WHERE pair_id=?",
                new String[]{String.valueOf(pairId)})) {
            while (c.moveToNext()) {
                Row r = new Row();
                r.rel = c.getString(0);
                r.size = c.getLong(1);
                r.mtime = c.getLong(2);
                r.sha = c.getString(3);
                r.status = c.getInt(4);
                r.docId = c.getLong(5);
                r.error = c.getString(6);
                // Keyed by rel, which the primary key makes unique within one pair.
                out.put(r.rel, r);
            }
        }
        return out;
    }

    public void set(long pairId, LocalFolders.Item it, String sha, int status, long docId, String error) {
        ContentValues v = new ContentValues();
        v.put("pair_id", pairId);
        v.put("rel", it.rel);
        v.put("size", it.size);
        v.put("mtime", it.mtime);
        v.put("sha", sha);
        v.put("status", status);
        v.put("doc_id", docId);
        v.put("error", error);
        v.put("updated", System.currentTimeMillis());
        // CONFLICT_REPLACE overwrites the existing (pair_id, rel) row, so each call replaces every
        // column rather than merging with the old values.
        getWritableDatabase().insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Nettoie les fichiers de la base qui n'existent plus sur le téléphone. */
    public void forgetMissing(long pairId, Set<String> stillThere) {
        SQLiteDatabase db = getWritableDatabase();
        // Loads all rows of the pair, then deletes them one by one outside a transaction. Any path
        // absent from stillThere is deleted, so an empty set clears the whole pair.
        for (String rel : rows(pairId).keySet()) {
            if (!stillThere.contains(rel)) {
                db.delete("files", "pair_id=? AND rel=?", new String[]{String.valueOf(pairId), rel});
            }
        }
    }

    /**
     * Counts across all pairs, not for a single pair.
     */
    public int count(int status) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM files WHERE status=?", new String[]{String.valueOf(status)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Repasse les ignorés en attente. */
    public void resetIgnored() {
        ContentValues v = new ContentValues();
        v.put("status", PENDING);
        v.putNull("error");
        // Also clears the stored error, so reset rows keep only their size, mtime and hash from
        // the earlier pass.
        getWritableDatabase().update("files", v, "status=?", new String[]{String.valueOf(IGNORED)});
    }

    /** Remet à zéro l'état de tous les fichiers. */
    public void clearStatuses() {
        getWritableDatabase().execSQL("DELETE FROM files");
    }

    // --- Journal d'activité ---

    public static final class Hist {
        public long ts;
        public String name;
        public long size;
        public String result;
        public String folder;
    }

    public void log(String name, long size, String result, String folder) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("name", name);
        v.put("size", size);
        v.put("result", result);
        v.put("folder", folder);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("history", null, v);
        // Rotation : on garde les 300 dernières lignes.
        db.execSQL("DELETE FROM history WHERE id NOT IN"
                + " (SELECT id FROM history ORDER BY id DESC LIMIT 300)");
    }

    public List<Hist> history(int limit) {
        List<Hist> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, name, size, result, folder FROM history ORDER BY id DESC LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Hist h = new Hist();
                h.ts = c.getLong(0);
                h.name = c.getString(1);
                h.size = c.getLong(2);
                h.result = c.getString(3);
                h.folder = c.getString(4);
                out.add(h);
            }
        }
        return out;
    }
}
