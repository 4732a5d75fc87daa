/*
 * The look of one placed widget and its size rules. Per-widget settings (look, background
 * transparency step, header tap action) live in their own SharedPreferences file ("widgets"),
 * keyed by widget id; WidgetConfigure writes them, of() and click() read them and forget() drops
 * them for deleted widgets. The automatic look follows the system's night mode. frame, texts,
 * muteds, buttons and chips paint a RemoteViews with the pbw_bg_/pbw_btn_/pbw_chip_ drawables and
 * text colours of the look. sizeDp reads the size the launcher gives in the widget's options;
 * density turns it into a detail level for BoxWidget.
 */
package fr.ixtedor.box;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

/** Apparence et taille d'un widget posé. */
final class WStyle {
    /** Apparences, dans l'ordre des choix de WidgetConfigure. */
    static final int LIGHT = 0, DARK = 1, ANTH = 2, AUTO = 3;

    /** Fonds par apparence, du plus opaque (0) au plus transparent (9). */
    private static final int[][] BG = {
        {R.drawable.pbw_bg_light_0, R.drawable.pbw_bg_light_1, R.drawable.pbw_bg_light_2,
         R.drawable.pbw_bg_light_3, R.drawable.pbw_bg_light_4, R.drawable.pbw_bg_light_5,
         R.drawable.pbw_bg_light_6, R.drawable.pbw_bg_light_7, R.drawable.pbw_bg_light_8,
         R.drawable.pbw_bg_light_9},
        {R.drawable.pbw_bg_dark_0, R.drawable.pbw_bg_dark_1, R.drawable.pbw_bg_dark_2,
         R.drawable.pbw_bg_dark_3, R.drawable.pbw_bg_dark_4, R.drawable.pbw_bg_dark_5,
         R.drawable.pbw_bg_dark_6, R.drawable.pbw_bg_dark_7, R.drawable.pbw_bg_dark_8,
         R.drawable.pbw_bg_dark_9},
        {R.drawable.pbw_bg_anth_0, R.drawable.pbw_bg_anth_1, R.drawable.pbw_bg_anth_2,
         R.drawable.pbw_bg_anth_3, R.drawable.pbw_bg_anth_4, R.drawable.pbw_bg_anth_5,
         R.drawable.pbw_bg_anth_6, R.drawable.pbw_bg_anth_7, R.drawable.pbw_bg_anth_8,
         R.drawable.pbw_bg_anth_9}};
    private static final int[] BTN = {R.drawable.pbw_btn_light, R.drawable.pbw_btn_dark, R.drawable.pbw_btn_anth};
    private static final int[] CHIP = {R.drawable.pbw_chip_light, R.drawable.pbw_chip_dark, R.drawable.pbw_chip_anth};
    private static final int[] TEXT = {0xFF202124, 0xFFE8EAED, 0xFFF1F3F4};
    private static final int[] MUTED = {0xFF5F6368, 0xFF9AA0A6, 0xFFB0BEC5};
    private static final int[] CHIP_TEXT = {0xFFC2410C, 0xFFE8EAED, 0xFFF1F3F4};

    private final int look, alpha;

    private WStyle(int look, int alpha) { this.look = look; this.alpha = alpha; }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    /** Réglage d'un widget : "look" (AUTO par défaut), "alpha" ou "click" (0 par défaut). */
    static int get(Context c, String name, int id) {
        return prefs(c).getInt(name + "_" + id, "look".equals(name) ? AUTO : 0);
    }

    static void save(Context c, int id, int look, int alpha, int click) {
        prefs(c).edit().putInt("look_" + id, look).putInt("alpha_" + id, alpha)
                .putInt("click_" + id, click).apply();
    }

    /** Apparence du widget ; « auto » suit le mode sombre du système. */
    static WStyle of(Context ctx, int id) {
        int look = get(ctx, "look", id);
        if (look == AUTO) {
            int night = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            look = night == Configuration.UI_MODE_NIGHT_YES ? DARK : LIGHT;
        }
        return new WStyle(look, get(ctx, "alpha", id));
    }

    void frame(RemoteViews v) { v.setInt(R.id.pbw_frame, "setBackgroundResource", BG[look][alpha]); }

    void texts(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, TEXT[look]); }

    void muteds(RemoteViews v, int... ids) { for (int id : ids) v.setTextColor(id, MUTED[look]); }

    void buttons(RemoteViews v, int... ids) {
        for (int id : ids) {
            v.setInt(id, "setBackgroundResource", BTN[look]);
            v.setTextColor(id, 0xFFFFFFFF);
        }
    }

    void chips(RemoteViews v, int... ids) {
        for (int id : ids) {
            v.setInt(id, "setBackgroundResource", CHIP[look]);
            v.setTextColor(id, CHIP_TEXT[look]);
        }
    }

    /**
     * Niveau de détail selon la taille : 0 minimum (moins de 150 dp de large), 3 texte agrandi
     * (250 × 180 dp et plus), 1 large (au moins deux fois plus large que haut), sinon 2 normal.
     */
    static int density(Context ctx, int id) {
        int[] d = sizeDp(ctx, id);
        if (d[0] < 150) return 0;
        if (d[0] >= 250 && d[1] >= 180) return 3;
        if (d[0] >= 2 * d[1]) return 1;
        return 2;
    }

    /**
     * {largeur, hauteur} en dp, les plus petites que le lanceur annonce (elles valent dans les
     * deux orientations) ; tant qu'il n'en a annoncé aucune, celle de la mise en page d'origine.
     */
    static int[] sizeDp(Context ctx, int id) {
        Bundle o = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(id);
        int w = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int h = o.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        return w == 0 ? new int[]{250, 110} : new int[]{w, h};
    }

    static void show(RemoteViews v, int id, boolean visible) {
        v.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
    }

    static void sizeSp(RemoteViews v, int id, float sp) {
        v.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /** Action du toucher sur l'en-tête : 0 ouvrir, 1 importer, 2 note. */
    static int click(Context ctx, int id) { return get(ctx, "click", id); }

    /** Oublie les réglages des widgets supprimés. */
    static void forget(Context ctx, int[] ids) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        for (int id : ids) e.remove("look_" + id).remove("alpha_" + id).remove("click_" + id);
        e.apply();
    }
}
