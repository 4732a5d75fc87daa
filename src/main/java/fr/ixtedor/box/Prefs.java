/*
 * The app's settings in one SharedPreferences file: the token and account figures that the server's
 * ping hands back, the sync options and the time of the last complete pass. apiUrl() is the fixed
 * service unless the "api_url" setting points elsewhere (how runs and tests reach a server on this
 * machine).
 */
package fr.ixtedor.box;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Réglages de l'application. */
final class Prefs {
    static final String API_URL = "https://service.example/api";

    private final SharedPreferences p;

    Prefs(Context ctx) {
        p = ctx.getSharedPreferences("box", Context.MODE_PRIVATE);
    }

    String apiUrl() { return p.getString("api_url", API_URL); }

    String token() { return p.getString("token", null); }
    boolean hasToken() { String t = token(); return t != null && !t.isEmpty(); }
    void setToken(String token) { p.edit().putString("token", token).apply(); }
    void forgetToken() { p.edit().remove("token").apply(); }

    boolean autoSync() { return p.getBoolean("auto_sync", true); }
    void setAutoSync(boolean on) { p.edit().putBoolean("auto_sync", on).apply(); }
    boolean wifiOnly() { return p.getBoolean("wifi_only", false); }
    void setWifiOnly(boolean on) { p.edit().putBoolean("wifi_only", on).apply(); }
    boolean autoResume() { return p.getBoolean("auto_resume", true); }
    void setAutoResume(boolean on) { p.edit().putBoolean("auto_resume", on).apply(); }

    /** Partage par défaut : private, couple ou foyer. */
    String share() { return p.getString("share", "private"); }
    void setShare(String share) { p.edit().putString("share", share).apply(); }
    Set<String> shareOptions() {
        return new HashSet<>(p.getStringSet("share_options", Collections.singleton("private")));
    }
    void setShareOptions(Set<String> options) { p.edit().putStringSet("share_options", options).apply(); }

    /** Extensions acceptées par le compte (vide tant que le serveur n'a rien dit). */
    Set<String> extensions() { return new HashSet<>(p.getStringSet("extensions", Collections.emptySet())); }
    void setExtensions(Set<String> exts) { p.edit().putStringSet("extensions", exts).apply(); }

    String accountName() { return p.getString("account", ""); }
    void setAccountName(String name) { p.edit().putString("account", name).apply(); }

    double usedMb() { return p.getFloat("used_mb", 0); }
    /** -1 : espace illimité. */
    double limitMb() { return p.getFloat("limit_mb", 0); }
    void setStorage(double usedMb, double limitMb) {
        p.edit().putFloat("used_mb", (float) usedMb).putFloat("limit_mb", (float) limitMb).apply();
    }

    long lastSyncMs() { return p.getLong("last_sync", 0); }
    void setLastSyncMs(long ms) { p.edit().putLong("last_sync", ms).apply(); }
}
