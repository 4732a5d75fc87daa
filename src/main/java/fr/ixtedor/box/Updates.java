/*
 * What the server says about the app's latest version. The ping's "app" object (version, url, size,
 * sha256) is kept in the "updates" SharedPreferences file, which Installer reads to check a download
 * and AutoUpdate shares for its own keys. checkIfDue pings the server at most once every six hours
 * (from MainActivity's worker thread), records whether the check failed, and then lets AutoUpdate
 * stage the newer version. newerVersion compares MAJOR.MINOR.PATCH as numbers with BuildInfo.VERSION.
 */
package fr.ixtedor.box;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONObject;

/** Dernière version annoncée par le serveur. */
final class Updates {
    /** Intervalle minimal entre deux vérifications. */
    static final long EVERY_MS = 6 * 3600_000L;

    private Updates() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /** Garde l'annonce du ping ; null (rien d'annoncé) l'efface. */
    static void store(Context ctx, JSONObject app) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        if (app == null) e.remove("version").remove("url").remove("sha256").remove("size");
        else e.putString("version", app.optString("version")).putString("url", app.optString("url"))
                .putString("sha256", app.optString("sha256")).putLong("size", app.optLong("size", -1));
        e.apply();
    }

    /**
     * Interroge le serveur si la dernière vérification date assez et qu'un jeton existe (hors du
     * thread principal). Vrai quand l'annonce a été relue : le bandeau a pu changer.
     */
    static boolean checkIfDue(Context ctx) {
        Prefs prefs = new Prefs(ctx);
        SharedPreferences u = prefs(ctx);
        if (!prefs.hasToken() || System.currentTimeMillis() - u.getLong("checked", 0) < EVERY_MS) return false;
        try {
            SyncEngine.storePing(ctx, prefs, new Api(prefs).ping());
        } catch (IOException e) {
            // Pas de date enregistrée : on réessaiera au prochain retour dans l'app.
            u.edit().putBoolean("offline", true).apply();
            return false;
        }
        u.edit().putLong("checked", System.currentTimeMillis()).putBoolean("offline", false).apply();
        AutoUpdate.stage(ctx);
        return true;
    }

    /** La version annoncée si elle dépasse BuildInfo.VERSION, sinon null. */
    static String newerVersion(Context ctx) {
        String v = prefs(ctx).getString("version", null);
        if (v == null) return null;
        // Comparaison nombre par nombre : 1.100.0 > 1.9.9 ; une partie absente vaut 0.
        String[] a = v.split("\\."), b = BuildInfo.VERSION.split("\\.");
        try {
            for (int i = 0; i < 3; i++) {
                int x = i < a.length ? Integer.parseInt(a[i]) : 0, y = Integer.parseInt(b[i]);
                if (x != y) return x > y ? v : null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    static String downloadUrl(Context ctx) {
        return prefs(ctx).getString("url", null);
    }
}
