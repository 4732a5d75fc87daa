/*
 * Settings of one placed widget: its look (light, dark, anthracite or automatic with the system),
 * the background transparency step (0 to 9, the pbw_bg_<look>_<n> drawables) and what a tap on its
 * header does (open, import, note). The launcher opens it when the widget is placed, and the
 * widget's gear opens it through pending(). "Appliquer" saves through WStyle, redraws the widgets
 * and returns RESULT_OK with the widget id; leaving without applying returns RESULT_CANCELED.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;

/** Réglages d'un widget : apparence, transparence du fond, action au toucher. */
public class WidgetConfigure extends Activity {

    /** Ouvre ces réglages pour ce widget (un PendingIntent distinct par widget). */
    static PendingIntent pending(Context ctx, int widgetId) {
        return PendingIntent.getActivity(ctx, widgetId, new Intent(ctx, WidgetConfigure.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Quitter sans appliquer : le lanceur renonce à poser le widget.
        setResult(RESULT_CANCELED);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16));
        page.addView(Ui.text(this, S.t(R.string.s_regler_ce_widget), 20, 0xFF202124, true));

        page.addView(title(S.t(R.string.s_apparence)));
        RadioGroup look = choices(page, WStyle.get(this, "look", id),
                R.string.s_clair, R.string.s_sombre, R.string.s_anthracite_pro,
                R.string.s_auto_clair_sombre_selon_le);

        page.addView(title(S.t(R.string.s_transparence_du_fond)));
        SeekBar alpha = new SeekBar(this);
        alpha.setMax(9);
        alpha.setProgress(WStyle.get(this, "alpha", id));
        page.addView(alpha);

        page.addView(title(S.t(R.string.s_action_au_toucher)));
        page.addView(Ui.text(this, S.t(R.string.s_choisissez_ce_que_fait_le), 13, 0xFF5F6368, false));
        RadioGroup click = choices(page, WStyle.get(this, "click", id),
                R.string.s_ouvrir_ma_box, R.string.s_importer_un_fichier, R.string.s_ecrire_une_nouvelle_note);

        View apply = Ui.button(this, S.t(R.string.s_appliquer), true);
        apply.setOnClickListener(v -> {
            WStyle.save(this, id, picked(look), alpha.getProgress(), picked(click));
            BoxWidget.push(this);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            finish();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 20);
        page.addView(apply, lp);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
    }

    private View title(String text) {
        View t = Ui.text(this, text, 15, 0xFF202124, true);
        t.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 4));
        return t;
    }

    /** Un groupe de choix, le n° checked coché. */
    private RadioGroup choices(LinearLayout page, int checked, int... labels) {
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setText(S.t(labels[i]));
            r.setId(View.generateViewId());
            g.addView(r);
            if (i == checked) g.check(r.getId());
        }
        page.addView(g);
        return g;
    }

    /** Rang du choix coché dans le groupe. */
    private static int picked(RadioGroup g) {
        return g.indexOfChild(g.findViewById(g.getCheckedRadioButtonId()));
    }
}
