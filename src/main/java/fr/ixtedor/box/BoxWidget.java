/*
 * Home-screen widget that shows storage use and shortcut buttons, drawn from values saved in
 * Prefs. updateAll runs on system updates. It pushes a display from preferences right away, then,
 * when a token exists, pings the server on a background thread and hands the result to
 * SyncEngine.storePing. push builds one RemoteViews per placed widget id. It picks a large or
 * small layout and a detail level from WStyle, then wires clicks either to SettingsActivity when
 * not connected or to MainActivity and TextEditorActivity otherwise. Each finished view is handed
 * to Trial.push.
 */
package fr.ixtedor.box;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

/**
 * Widget ÉCRAN D'ACCUEIL : stockage utilisé, espace dispo, et raccourcis
 * d'import/de nouvelle note/d'ouverture de l'app. Affichage + raccourcis ;
 * les actions lourdes (import, création) restent dans l'app.
 */
public class BoxWidget extends AppWidgetProvider {

    /** Action passée à MainActivity depuis les raccourcis du widget. */
    static final String EXTRA_ACTION = "widget_action";

    /**
     * Deleted ids go to WStyle.forget, so the per-widget style settings kept for those ids are
     * dropped.
     */
    @Override public void onDeleted(Context c, int[] ids) { WStyle.forget(c, ids); }
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) { updateAll(c); }
    /**
     * A resize only calls push, with no server ping, because the texts do not change; only the
     * layout and the detail level depend on size.
     */
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) {
        push(c); // redimensionnement → niveaux adaptés à la nouvelle taille
    }

    /** Rafraîchit tous les widgets : affichage local + ping en arrière-plan. */
    static void updateAll(Context c) {
        Context app = c.getApplicationContext();
        // With no placed widget, both the redraw and the network ping are skipped.
        if (ids(app).length == 0) return;
        push(app); // affichage immédiat depuis les préférences
        Prefs p = new Prefs(app);
        // Without a token there is no ping; the display just pushed already shows the connect
        // prompt.
        if (!p.hasToken()) return;
        // Ping du serveur, résultat enregistré par SyncEngine.
        new Thread(() -> {
            // Any failure, network errors included, is swallowed, and the widgets keep the values
            // just pushed from preferences.
            try { SyncEngine.storePing(app, p, new Api(p).ping()); } catch (Exception ignored) {}
        }, "ixtedor-box-widget").start();
    }

    /**
     * Lists every placed instance of this provider: push loops over it, and updateAll uses its
     * length to stop early.
     */
    private static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c)
                .getAppWidgetIds(new ComponentName(c, BoxWidget.class));
    }

    /**
     * At 1024 MB or more the value is shown in GB with one decimal, otherwise in whole MB, using
     * the separator of S.locale(): 1536 gives "1.5 " plus the GB unit, and 512 gives "512 " plus
     * the MB unit.
     */
    private static String go(double mb) {
        return mb >= 1024 ? String.format(S.locale(), "%.1f ", mb / 1024.0) + S.t(R.string.s_unit_gb)
                          : String.format(S.locale(), "%.0f ", mb) + S.t(R.string.s_unit_mb);
    }

    /** Repousse l'affichage de tous les widgets. */
    static void push(Context c) {
        AppWidgetManager man = AppWidgetManager.getInstance(c);
        Prefs p = new Prefs(c);

        // Stockage lu dans les préférences.
        final double used = p.usedMb();
        final double limit = p.limitMb();
        final int pct;
        final String usedTxt, dispoTxt;
        if (!p.hasToken()) {
            pct = 0;
            usedTxt  = S.t(R.string.s_connectez_l_application);
            dispoTxt = S.t(R.string.s_touchez_pour_ouvrir_les_reglages);
        } else if (limit > 0) {
            // The percentage is capped at 100: used 1500 with limit 1024 gives round(146.5) = 146,
            // then 100; used 256 with limit 1024 gives 25.
            pct = (int) Math.min(100, Math.round(100.0 * used / limit));
            usedTxt  = go(used) + S.t(R.string.s_utilises_sur) + go(limit);
            // Free space is floored at zero, so usage beyond the limit shows zero available rather
            // than a negative number.
            dispoTxt = go(Math.max(0, limit - used)) + S.t(R.string.s_disponibles);
        } else {
            // A limit of zero or below is treated as unlimited, and the bar stays at 0.
            pct = 0;
            usedTxt  = go(used) + S.t(R.string.s_utilises);
            dispoTxt = S.t(R.string.s_espace_illimite);
        }

        for (int id : ids(c)) {
            final int style = WStyle.density(c, id);
            int[] dims = WStyle.sizeDp(c, id);
            // The large layout is chosen when the second value from WStyle.sizeDp is at least 100.
            boolean large = dims[1] >= 100;
            // Style 0 is the minimum detail level and 1 is wide; style 3 only changes the text
            // size below.
            boolean min  = style == 0;
            boolean wide = style == 1;
            RemoteViews v = new RemoteViews(c.getPackageName(), large
                    ? R.layout.widget_box : R.layout.widget_box_small);

            // Thème du widget (fond, textes, boutons).
            WStyle st = WStyle.of(c, id);
            st.frame(v);
            st.texts(v, R.id.w_used);
            st.muteds(v, R.id.w_free, R.id.pbw_gear);
            st.buttons(v, R.id.w_import);
            st.chips(v, R.id.w_note, R.id.w_open);
            // These calls come after chips, so on the large layout w_note and w_open also get text
            // styling, and the title gets muted styling.
            if (large) {
                st.muteds(v, R.id.w_title);
                st.texts(v, R.id.w_note, R.id.w_open);
            }

            // Niveau de détail épousant la taille du widget. Minimum masque le titre,
            // les boutons et l'espace disponible.
            if (large) {
                WStyle.show(v, R.id.w_title, !min && !wide);
                WStyle.show(v, R.id.w_btns,  !min);
                WStyle.show(v, R.id.w_free,  !min);
            } else {
                // On the small layout the chips depend on the first sizeDp value: 150 or more
                // shows the note chip, and 200 or more adds the open chip; at 180 only the note
                // chip shows.
                WStyle.show(v, R.id.w_note, dims[0] >= 150);
                WStyle.show(v, R.id.w_open, dims[0] >= 200);
                WStyle.show(v, R.id.w_free, !min);
            }

            // Texte agrandi sur grand widget, réduit au minimum.
            float base = style == 3 ? 18f
                       : min ? 12f
                       : (large ? 15f : 13f);
            // Style 3 gets 18 sp on either layout; the minimum style gets 12; otherwise the large
            // layout gets 15 and the small one 13.
            WStyle.sizeSp(v, R.id.w_used, base);

            // Engrenage → configuration du widget.
            v.setOnClickPendingIntent(R.id.pbw_gear,
                    WidgetConfigure.pending(c, id));

            v.setTextViewText(R.id.w_used, usedTxt);
            v.setTextViewText(R.id.w_free, dispoTxt);
            // Only the large layout has the bar; it is hidden when there is no limit or no token.
            if (large) {
                v.setProgressBar(R.id.w_bar, 100, pct, false);
                v.setViewVisibility(R.id.w_bar, limit > 0 && p.hasToken() ? View.VISIBLE : View.GONE);
            }

            // Request codes 10 to 13 keep the PendingIntents apart. The same code and intent is
            // shared by all widget ids, and FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing one.
            if (!p.hasToken()) {
                // Pas connecté : tout route vers les réglages.
                PendingIntent toSettings = PendingIntent.getActivity(c, 10,
                        new Intent(c, SettingsActivity.class).putExtra("open", 0),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Header, import, note and open all lead to settings, including the chips hidden
                // at the current size.
                for (int vid : new int[]{R.id.w_head, R.id.w_import, R.id.w_note, R.id.w_open}) {
                    v.setOnClickPendingIntent(vid, toSettings);
                }
            } else {
                // Raccourcis importer / ouvrir → MainActivity avec l'action appropriée.
                v.setOnClickPendingIntent(R.id.w_import, PendingIntent.getActivity(c, 11,
                        new Intent(c, MainActivity.class).putExtra(EXTRA_ACTION, "import")
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                // The note shortcut opens the editor directly with an empty "new_folder" and the
                // "txt" format.
                v.setOnClickPendingIntent(R.id.w_note, PendingIntent.getActivity(c, 12,
                        new Intent(c, TextEditorActivity.class)
                                .putExtra("new_folder", "").putExtra("format", "txt"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                PendingIntent openPi = PendingIntent.getActivity(c, 13,
                        new Intent(c, MainActivity.class).putExtra(EXTRA_ACTION, "open")
                                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                v.setOnClickPendingIntent(R.id.w_open, openPi);
                // En-tête : action choisie pour ce widget (1 = importer, 2 = note).
                int action = WStyle.click(c, id);
                PendingIntent headPi;
                // Actions 1 and 2 reuse request codes 11 and 12 with the same intents as the
                // import and note buttons, so they resolve to the same PendingIntents; any other
                // value falls back to opening the app.
                if (action == 1)
                    headPi = PendingIntent.getActivity(c, 11,
                            new Intent(c, MainActivity.class).putExtra(EXTRA_ACTION, "import")
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else if (action == 2)
                    headPi = PendingIntent.getActivity(c, 12,
                            new Intent(c, TextEditorActivity.class)
                                    .putExtra("new_folder", "").putExtra("format", "txt"),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    headPi = openPi;   // par défaut : ouvrir l'application
                v.setOnClickPendingIntent(R.id.w_head, headPi);
            }
            // Applying the finished view for this id is left to Trial.push.
            Trial.push(c, man, id, v);
        }
    }
}
