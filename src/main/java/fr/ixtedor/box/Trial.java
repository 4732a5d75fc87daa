/*
 * The trial period, counted from the app's first start. The first call to Trial writes the start
 * time into its own private SharedPreferences file ("trial") and nothing ever rewrites it; the
 * length is the constant LENGTH_MS. wrap puts a slim banner with the trial's end above the main
 * page during the trial, and after it a notice (with a button to the service's site) instead of
 * the page; refreshBanner brings the last wrapped view up to date. push is where every widget
 * view gets applied: the widget's own views during the trial, the pbw_trial layout after it.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Période d'essai : bandeau, avis de fin d'essai, widget bloqué après l'essai. */
final class Trial {
    private Trial() {}

    /** Durée de l'essai : 30 jours. */
    static final long LENGTH_MS = 30L * 24 * 3600 * 1000;
    /** Site du service, ouvert depuis l'avis de fin d'essai. */
    static final String SITE = "https://service.example";

    /** Dernière vue enveloppée (celle de l'activité à l'écran). */
    private static WeakReference<LinearLayout> shown;

    /** Fin de l'essai ; note le premier démarrage. */
    private static long end(Context c) {
        SharedPreferences p = c.getSharedPreferences("trial", Context.MODE_PRIVATE);
        if (!p.contains("start")) p.edit().putLong("start", System.currentTimeMillis()).commit();
        return p.getLong("start", 0) + LENGTH_MS;
    }

    /** Le contenu sous un bandeau d'essai, ou l'avis de fin d'essai à sa place. */
    static View wrap(Activity a, View content) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setTag(content);
        shown = new WeakReference<>(box);
        fill(box);
        return box;
    }

    /** Remet à jour la vue enveloppée (fin d'essai survenue entre-temps). */
    static void refreshBanner() {
        LinearLayout box = shown == null ? null : shown.get();
        if (box != null) fill(box);
    }

    private static void fill(LinearLayout box) {
        Activity a = (Activity) box.getContext();
        box.removeAllViews();
        long end = end(a);
        if (end > System.currentTimeMillis()) {
            TextView banner = Ui.text(a, "⏳ " + Ui.dateTime(end) + " · " + S.t(R.string.trial_needs),
                    12, 0xFFC2410C, true);
            banner.setBackgroundColor(0xFFFFEDD5);
            banner.setGravity(Gravity.CENTER);
            banner.setPadding(Ui.dp(a, 12), Ui.dp(a, 4), Ui.dp(a, 12), Ui.dp(a, 4));
            box.addView(banner, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            box.addView((View) box.getTag(), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            return;
        }
        // Fin d'essai : l'avis seul, sans la page derrière.
        box.setGravity(Gravity.CENTER);
        box.setPadding(Ui.dp(a, 24), 0, Ui.dp(a, 24), 0);
        TextView title = Ui.text(a, S.t(R.string.trial_expired), 20, 0xFF202124, true);
        TextView sub = Ui.text(a, S.t(R.string.trial_needs), 15, 0xFF5F6368, false);
        title.setGravity(Gravity.CENTER);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 20));
        box.addView(title);
        box.addView(sub);
        View open = Ui.button(a, S.t(R.string.trial_open), true);
        open.setOnClickListener(v -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE))));
        box.addView(open);
    }

    /** Applique la vue du widget pendant l'essai ; après, l'avis pbw_trial qui ouvre l'app. */
    static void push(Context ctx, AppWidgetManager m, int id, RemoteViews v) {
        if (end(ctx) <= System.currentTimeMillis()) {
            v = new RemoteViews(ctx.getPackageName(), R.layout.pbw_trial);
            v.setOnClickPendingIntent(R.id.pbt_root, PendingIntent.getActivity(ctx, 14,
                    new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        }
        m.updateAppWidget(id, v);
    }
}
