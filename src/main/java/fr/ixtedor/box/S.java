/*
 * Keeps the application context in a static field so code without a Context can look up strings,
 * pick a UI locale and show server warnings. init must run before t, because t reads the field
 * directly.
 */
package fr.ixtedor.box;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

final class S {
    private static Context app;

    private S() {}

    static void init(Context c) {
        // Stores the application context when one exists, so the static field does not keep an
        // Activity alive.
        app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    static String t(int id) {
        return app.getString(id);
    }

    static Locale locale() {
        Locale l = Locale.getDefault();
        String lg = l.getLanguage();
        if ("fr".equals(lg) || "en".equals(lg)
                || "de".equals(lg) || "es".equals(lg) || "it".equals(lg)
                || "nl".equals(lg) || "pt".equals(lg) || "tr".equals(lg)
                || "pl".equals(lg) || "ro".equals(lg) || "cs".equals(lg)
                || "sk".equals(lg) || "sv".equals(lg) || "uk".equals(lg)
                || "hu".equals(lg) || "da".equals(lg) || "hr".equals(lg)
                || "fi".equals(lg)) return l;
        // Arabic keeps the Gregorian calendar and Latin digits through Unicode locale extensions.
        if ("ar".equals(lg)) return Locale.forLanguageTag("ar-u-ca-gregory-nu-latn");
        // Sans traduction : l'interface retombe sur le français.
        return Locale.FRANCE;
    }

    static String lang() {
        return locale().getLanguage();
    }

    static void warn(JSONObject obj) {
        if (obj == null || app == null) return;
        String msg = obj.optString("warning", "").trim();
        if (msg.isEmpty()) return;
        // Posts to the main looper so the toast can show even when warn is called from a worker
        // thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show());
    }
}
