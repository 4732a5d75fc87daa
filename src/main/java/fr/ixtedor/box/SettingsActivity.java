/*
 * Builds a settings screen entirely in code: four numbered collapsible cards plus an update block,
 * stacked in a scroll view. Each card body comes from a builder method that also stores the
 * widgets refreshed later. onCreate builds everything once. onResume subscribes to SyncState and
 * re-reads folders, counters and battery state; onPause unsubscribes and calls Scheduler.apply so
 * preference changes take effect. Network and database work runs on plain threads, and their view
 * updates and token changes are posted back through the main-thread Handler. Only one card is open
 * at a time, and opening the folders or tracking card re-reads its data.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is registered as a SyncState listener only between onResume and onPause, so
 * onSyncState writes to nowState only while the screen is in the foreground.
 */
public class SettingsActivity extends Activity implements SyncState.Listener {

    private Prefs prefs;
    /**
     * Bound to the main looper: testConnection and refreshTracking compute on background threads
     * and post every view change through this handler, because views may only be touched on the UI
     * thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * These views stay null until their card's builder runs in onCreate; the refresh methods
     * null-check one of them before use.
     */
    private TextView tokenState;
    private TextView testResult;
    private TextView pairsView;
    private TextView nowState;
    private TextView counters;
    private TextView historyView;
    /** Sélecteur du partage par défaut (capacités du compte) + aide affichée dessous. */
    private RadioGroup shareGroup;
    private TextView shareHelp;
    /**
     * Maps the share keys "private", "couple" and "foyer" to their buttons. It is filled in
     * network() and used both to turn a checked view id back into a key and to enable or dim
     * buttons per allowed option.
     */
    private final java.util.Map<String, RadioButton> shareButtons = new java.util.HashMap<>();
    private EditText tokenField;
    /** Bouton « Se déconnecter » de la section connexion (affiché seulement si connecté). */
    private View logoutBtn;
    /** Dalles repliables, dans l'ordre, avec leurs chevrons. */
    private final List<View> bodies = new ArrayList<>();
    /**
     * Parallel to bodies: index i in both lists belongs to the i-th section call, which is the
     * same index toggle and the "open" intent extra use.
     */
    private final List<TextView> chevrons = new ArrayList<>();
    // État batterie et notifications : visible et actionnable.
    private TextView batteryState;
    private TextView notifState;
    private View notifBtn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Created first because every builder below reads stored values from it.
        prefs = new Prefs(this);

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 32));
        wrap.setFitsSystemWindows(true);
        sc.addView(wrap);

        // En-tête simple : flèche retour + « Réglages ».
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 24, 0xFF202124, true);
        back.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 6), Ui.dp(this, 16), Ui.dp(this, 6));
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        top.addView(back);
        top.addView(Ui.text(this, S.t(R.string.s_reglages), 22, 0xFF202124, true));
        wrap.addView(top);
        wrap.addView(space(8));

        // Réglages dans des dalles repliables empilées.
        section(wrap, S.t(R.string.s_connexion_ixtedor),      S.t(R.string.s_ixtedor_fr_et_code_d), connection());
        section(wrap, S.t(R.string.s_dossiers_sauvegarde_automatique), S.t(R.string.s_dossiers_du_telephone_relies_a), folders());
        section(wrap, S.t(R.string.s_reseau_partage),      S.t(R.string.s_wi_fi_uniquement_partage_par),      network());
        section(wrap, S.t(R.string.s_suivi_batterie_secours),   S.t(R.string.s_compteurs_journal_batterie), tracking());

        // Réglages des mises à jour de l'application.
        wrap.addView(AutoUpdate.controls(this));

        TextView ver = Ui.text(this, "Ixtedor Box " + BuildInfo.VERSION, 12, 0xFF5F6368, false);
        ver.setGravity(Gravity.CENTER);
        ver.setPadding(0, Ui.dp(this, 12), 0, 0);
        wrap.addView(ver);

        setContentView(sc);
        // Sans jeton, on ouvre directement la connexion ; sinon la dalle demandée
        // par l'appelant, s'il y en a une.
        int open = getIntent().getIntExtra("open", prefs.hasToken() ? -1 : 0);
        if (open >= 0) toggle(open);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refreshes re-read state that may have changed while the screen was away, such as
        // folders added through PairsUi or notification permission changed in system settings.
        SyncState.I.add(this);
        PairsUi.onResume(this);
        refreshTracking();
        refreshBattery();
        refreshPairs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribing mirrors onResume, so no sync update reaches the views of a paused screen.
        SyncState.I.remove(this);
        // Les réglages ont pu changer ici : on aligne tout de suite la programmation.
        Scheduler.apply(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to PairsUi whatever the request code; this activity handles
        // none itself.
        PairsUi.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        // Only the request code is passed on; the grant results are not inspected here.
        PairsUi.onPermissionResult(this, requestCode);
    }

    @Override
    public void onSyncState(SyncState s) {
        // While running with a known total, done counts finished files, so done + 1 is the file in
        // progress. It is clamped to total: done=3, total=10 shows "4 / 10", and done=10, total=10
        // shows "10 / 10", not 11. With total 0 the raw message is shown instead.
        if (s.running) {
            // Fichier en cours N/total + pourcentage global.
            nowState.setText(s.total > 0
                    ? S.t(R.string.s_en_cours) + Math.min(s.done + 1, s.total) + " / " + s.total
                      + " · " + s.overallPct() + " %"
                    : s.message);
        } else {
            nowState.setText(s.message);
            // refreshTracking starts a thread on each call, so it runs only on non-running
            // updates, not on every progress tick.
            refreshTracking();   // les compteurs ont bougé
        }
    }

    /** Une dalle repliable : en-tête (n. + titre + sous-titre + chevron) et contenu. */
    private void section(LinearLayout wrap, String title, String sub, View body) {
        // Read before the add below, so idx equals this card's position in bodies and chevrons;
        // the header shows idx + 1.
        final int idx = bodies.size();

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.round(0xFFFFFFFF, 0xFFE0E3E7, 16, this));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        head.setMinimumHeight(Ui.dp(this, 64));

        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(Ui.text(this, (idx + 1) + ". " + title, 16, 0xFF202124, true));
        texts.addView(Ui.text(this, sub, 13, 0xFF5F6368, false));
        // Zero width with weight 1 lets the texts take all remaining width, which keeps the
        // chevron at the right edge.
        head.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView chev = Ui.text(this, "▾", 18, 0xFF5F6368, true);
        head.addView(chev);

        // The whole header row is the tap target, and it captures this card's own index.
        head.setOnClickListener(v -> toggle(idx));
        card.addView(head);

        body.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), Ui.dp(this, 16));
        // Every card starts collapsed; only toggle ever makes a body visible.
        body.setVisibility(View.GONE);
        card.addView(body);

        bodies.add(body);
        chevrons.add(chev);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(this, 10);
        wrap.addView(card, lp);
    }

    /** Ouvre la dalle {@code idx} en fermant les autres. */
    private void toggle(int idx) {
        // open is true when the tapped card is hidden. Tapping an already open card makes open
        // false, so show is false for every i and all cards close. For example, tapping card 2
        // while it is open collapses everything.
        boolean open = bodies.get(idx).getVisibility() != View.VISIBLE;
        for (int i = 0; i < bodies.size(); i++) {
            boolean show = open && i == idx;
            bodies.get(i).setVisibility(show ? View.VISIBLE : View.GONE);
            chevrons.get(i).setText(show ? "▴" : "▾");
        }
        // Indices 1 and 3 are the folders and tracking cards from onCreate's section order;
        // reordering the sections requires updating these.
        if (open && idx == 1) refreshPairs();
        if (open && idx == 3) { refreshTracking(); refreshBattery(); }
    }

    // ── Briques de contenu (remplissent le corps d'une dalle) ──────────────

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private View space(int dp) {
        View v = new View(this);
        // One pixel wide and dp tall, so it only adds vertical gap inside a vertical LinearLayout.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, Ui.dp(this, dp)));
        return v;
    }

    private TextView label(String s) {
        TextView t = Ui.text(this, s, 13, 0xFF5F6368, true);
        t.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        return t;
    }

    /** Interrupteur avec une aide texte optionnelle dessous. */
    private Switch toggleRow(LinearLayout parent, String label, String help, boolean checked) {
        Switch sw = new Switch(this);
        sw.setText(label);                       // « Titre  [bouton] » : le glissant à droite
        sw.setTextSize(15);
        sw.setTextColor(0xFF202124);
        sw.setChecked(checked);
        sw.setMinHeight(Ui.dp(this, 48));        // cible tactile confortable
        parent.addView(sw, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // With a null help string the switch stands alone, with no caption row.
        if (help != null) {
            TextView h = Ui.text(this, help, 12, 0xFF5F6368, false);
            h.setPaddingRelative(0, 0, Ui.dp(this, 56), Ui.dp(this, 6)); // évite le bouton, respire dessous
            parent.addView(h);
        }
        return sw;
    }

    private View buttonWith(String text, boolean primary, View.OnClickListener l) {
        Button b = Ui.button(this, text, primary);
        b.setOnClickListener(l);
        return b;
    }

    private void addButton(LinearLayout parent, View b) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        parent.addView(b, lp);
    }

    // ── Section CONNEXION — serveur fixe, jeton saisi ──────────────────────

    private View connection() {
        LinearLayout l = column();

        l.addView(label(S.t(R.string.s_serveur)));
        TextView srv = Ui.text(this, "🔒  https://service.example", 16, 0xFF202124, true);
        srv.setBackground(Ui.round(0xFFF1F3F8, 0, 12, this));
        srv.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        l.addView(srv);

        l.addView(label(S.t(R.string.s_code_d_appairage_ou_jeton)));
        // The field holds only new input. It is emptied after a successful test, so an empty field
        // means "re-test the token already in place".
        tokenField = Ui.field(this, S.t(R.string.s_abcd_2345_ou_pbb), null);
        // The visible-password variation keeps characters readable while turning off suggestions;
        // the caps flag asks the keyboard for upper case.
        tokenField.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        l.addView(tokenField);

        tokenState = Ui.text(this, "", 12, 0xFF5F6368, false);
        tokenState.setPadding(0, Ui.dp(this, 4), 0, 0);
        l.addView(tokenState);

        // Un seul bouton : teste le serveur et lie/rafraîchit le jeton.
        addButton(l, buttonWith(S.t(R.string.s_tester_la_connexion), true, v -> testConnection()));
        testResult = Ui.text(this, "", 14, 0xFF5F6368, false);
        testResult.setPadding(0, Ui.dp(this, 10), 0, 0);
        l.addView(testResult);

        TextView hint = Ui.text(this,
                S.t(R.string.s_creez_un_code_sur_ixtedor), 12, 0xFF5F6368, false);
        hint.setPadding(0, Ui.dp(this, 10), 0, 0);
        l.addView(hint);

        // Bouton de déconnexion, bien visible ; affiché seulement si un jeton est lié.
        logoutBtn = buttonWith(S.t(R.string.s_deconnecter_ce_telephone), false, v -> logout());
        addButton(l, logoutBtn);
        // Runs after logoutBtn is assigned, because it sets that button's visibility; tokenState
        // must also exist by now.
        updateTokenState();
        return l;
    }

    /** Rafraîchit l'état du jeton + visibilité du bouton « Se déconnecter ». */
    private void updateTokenState() {
        String tok = prefs.token();
        // Only a stored token with the "pbb_" prefix counts as connected; anything else shows the
        // no-account text and hides the logout button.
        boolean ok = tok != null && tok.startsWith("pbb_");
        String quota = "";
        // Les stats (compte + Go) ne s'affichent qu'une fois mémorisées par un
        // premier échange avec le serveur — sinon, rien à dire.
        if (ok && (prefs.usedMb() > 0 || prefs.limitMb() > 0)) {
            quota = prefs.limitMb() > 0
                    ? String.format(S.locale(), S.t(R.string.s_1f_go_0f_go), prefs.usedMb() / 1024.0, prefs.limitMb() / 1024.0)
                    : String.format(S.locale(), S.t(R.string.s_1f_go_utilises), prefs.usedMb() / 1024.0);
        }
        // Only the last six characters of the token are displayed, followed by the account name
        // when one is stored.
        tokenState.setText(ok
                ? S.t(R.string.s_connecte) + tok.substring(tok.length() - 6) + ")"
                  + (prefs.accountName().isEmpty() ? "" : S.t(R.string.s_compte) + prefs.accountName()) + quota
                : S.t(R.string.s_aucun_compte_connecte));
        if (logoutBtn != null) logoutBtn.setVisibility(ok ? View.VISIBLE : View.GONE);
    }

    private void testConnection() {
        // Le jeton saisi ne sert qu'à authentifier cette requête. Avec un code
        // d'appairage, on échange d'abord contre un jeton ; on ne persiste le jeton
        // que s'il marche — un échec ne touche pas à l'existant.
        final String oldTok = prefs.token();   // pour détecter un changement de compte
        // The field is read here, on the UI thread; the worker thread only sees this captured
        // string.
        final String rawInput = tokenField.getText().toString().trim();
        testResult.setTextColor(0xFF5F6368);
        testResult.setText(S.t(R.string.s_connexion_a) + "service.example…");
        new Thread(() -> {
            final String baseUrl = prefs.apiUrl();
            String msg;
            boolean ok = false;
            // Saisi ou déjà en place ; la persistance effective est différée à
            // l'UI thread, et seulement en cas de succès.
            String candidate = rawInput.isEmpty() ? oldTok : rawInput;
            try {
                // Input without the "pbb_" prefix is treated as a pairing code. It is exchanged
                // through pair, with manufacturer and model as the device label, and the
                // response's "token" string becomes the candidate. A missing field throws from
                // getString and lands in the generic catch.
                if (!rawInput.isEmpty() && !rawInput.startsWith("pbb_")) {
                    // Code d'appairage → échange contre un jeton.
                    candidate = new Api(baseUrl, null)
                            .pair(rawInput, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
                            .getString("token");
                }
                // Throwing an ApiException routes this case through the first catch, so the user
                // sees the prompt prefixed with "✗".
                if (candidate == null || candidate.isEmpty())
                    throw new Api.ApiException(0, S.t(R.string.s_saisissez_le_code_d_appairage), null);

                // Vérifie le jeton et récupère au passage le quota.
                JSONObject ping = new Api(baseUrl, candidate).ping();
                // storage is optional; a missing object or missing used_mb gives 0 used.
                JSONObject storage = ping.optJSONObject("storage");
                double usedMb = storage != null ? storage.optDouble("used_mb", 0) : 0;
                // A missing storage object or a null limit_mb selects the used-only text.
                // Otherwise used, limit and free are each divided by 1024: used_mb 5120, limit_mb
                // 20480 and free_mb 15360 give 5.0, 20.0 and 15.0.
                String quota = (storage == null || storage.isNull("limit_mb"))
                        ? String.format(S.locale(), S.t(R.string.s_quota_used), usedMb / 1024.0)
                        : String.format(S.locale(), S.t(R.string.s_quota_full),
                                usedMb / 1024.0, storage.optDouble("limit_mb") / 1024.0,
                                storage.optDouble("free_mb") / 1024.0);
                ok = true;
                msg = S.t(R.string.s_connecte_a_la_box_de) + ping.optString("user")
                        + " (" + quota + ")";
                // Persiste le jeton ; si un autre jeton était en place, on efface
                // ses suivis pour éviter les doublons de réenvoi.
                final String tok = candidate;
                // Preferences and views change only after ping succeeded, and only on the UI
                // thread. setToken runs first so storePing and updateTokenState see the new token.
                h.post(() -> {
                    prefs.setToken(tok);
                    // Alimente aussitôt la section compte (nom / quota).
                    SyncEngine.storePing(this, prefs, ping);
                    // Statuses are cleared only when a different non-null token is replaced; a
                    // first connection or a re-test of the same token keeps them.
                    if (oldTok != null && !oldTok.equals(tok)) SyncDb.get(this).clearStatuses();
                    tokenField.setText("");   // on n'affiche que le jeton en place
                    updateTokenState();
                    updateShareChoices();   // conjoint dispo selon la nouvelle capacité
                    // Applied now rather than waiting for onPause, so scheduling reflects the new
                    // token immediately.
                    Scheduler.apply(this);
                });
            } catch (Api.ApiException e) {
                msg = "✗ " + e.getMessage();
            } catch (java.net.UnknownHostException e) {
                msg = S.t(R.string.s_serveur_injoignable_verifiez_la_conn);
            } catch (javax.net.ssl.SSLException e) {
                msg = S.t(R.string.s_connexion_securisee_impossible_certi);
            } catch (Exception e) {
                msg = S.t(R.string.s_connexion_impossible) + e.getMessage();
            }
            // Copied into finals so the posted lambda can capture them.
            final String out = msg;
            final boolean good = ok;
            // Posted on the same handler after the success post, so the message queue runs the
            // token update before this result text.
            h.post(() -> {
                testResult.setTextColor(good ? 0xFF188038 : 0xFFC5221F);
                testResult.setText(out);
            });
        }).start();
    }

    /** Déconnexion de CE téléphone : confirme, puis oublie le jeton et nettoie.
        Réversible en se reconnectant. */
    private void logout() {
        // Nothing changes until the positive button is pressed; the negative button has a null
        // listener and only dismisses.
        new AlertDialog.Builder(this)
            .setTitle(S.t(R.string.s_deconnecter_ce_telephone_2))
            .setMessage(S.t(R.string.s_l_application_ne_pourra_plus))
            .setPositiveButton(S.t(R.string.s_deconnecter), (d, w) -> {
                // The order is: drop the token, clear statuses, reschedule, then redraw. The token
                // field and the share choices are left as they are.
                prefs.forgetToken();
                // Plus de jeton → plus de réenvoi : on purge les suivis périmés.
                SyncDb.get(this).clearStatuses();
                Scheduler.apply(this);           // garde-fou : plus rien ne se lance
                updateTokenState();
                testResult.setText("");
            })
            .setNegativeButton(S.t(R.string.s_annuler), null)
            .show();
    }

    // ── Section DOSSIERS — liaisons Dossier du téléphone → Destination web ──

    private View folders() {
        LinearLayout l = column();
        l.addView(label(S.t(R.string.s_dossiers_du_telephone_synchronises)));
        pairsView = Ui.text(this, "", 14, 0xFF202124, false);
        pairsView.setLineSpacing(0, 1.3f);
        l.addView(pairsView);

        // « Ajouter » délègue à PairsUi.
        addButton(l, buttonWith(S.t(R.string.s_ajouter_un_dossier_documents_downloa), false,
                v -> PairsUi.addFolder(this, this::refreshPairs)));
        addButton(l, buttonWith(S.t(R.string.s_modifier_un_dossier_relie_destinatio), false,
                v -> editPair()));

        // Synchronisation automatique en arrière-plan.
        l.addView(space(8));
        // The listener is attached after toggleRow has set the initial state, so building the row
        // writes nothing back.
        toggleRow(l, S.t(R.string.s_synchronisation_automatique_en_arrie),
                S.t(R.string.s_les_fichiers_ajoutes_ou_modifies), prefs.autoSync())
                .setOnCheckedChangeListener((b, v) -> { prefs.setAutoSync(v); Scheduler.apply(this); });

        // Déclenche l'envoi ; sans jeton ou sans dossier, on le signale.
        addButton(l, buttonWith(S.t(R.string.s_synchroniser_maintenant), true, v -> {
            // nowState is assigned further down in this method, but no click can occur before the
            // method returns, so it is set by then.
            if (!prefs.hasToken()) { nowState.setText(S.t(R.string.s_connectez_d_abord_l_application_2)); return; }
            if (SyncDb.get(this).pairs().isEmpty()) {
                nowState.setText(S.t(R.string.s_ajoutez_d_abord_un_dossier));
                return;
            }
            // Service au premier plan ; repli (service refusé) : thread immédiat.
            if (!SyncService.start(this)) new Thread(() -> SyncEngine.run(getApplicationContext(), null)).start();
            nowState.setText(S.t(R.string.s_synchronisation_lancee));
        }));
        nowState = Ui.text(this, "", 13, 0xFF5F6368, false);
        nowState.setPadding(0, Ui.dp(this, 8), 0, 0);
        l.addView(nowState);
        return l;
    }

    /** Met à jour la liste des liaisons (chemin téléphone → chemin Box). */
    private void refreshPairs() {
        // Returns quietly if the folders card has not been built yet.
        if (pairsView == null) return;
        List<SyncDb.Pair> list = SyncDb.get(this).pairs();
        if (list.isEmpty()) {
            pairsView.setText(S.t(R.string.s_aucun_dossier_relie_pour_le));
            return;
        }
        // One line per pair, marked by its enabled flag; trim removes the final newline.
        StringBuilder sb = new StringBuilder();
        for (SyncDb.Pair p : list) {
            sb.append(p.enabled ? "📁 " : "⏸ ")
              .append(PairsUi.sourceLabel(p)).append("  →  ")
              .append(Ui.boxPath(p.target)).append('\n');
        }
        pairsView.setText(sb.toString().trim());
    }

    /** Choisir un dossier relié dont on règle les options. */
    private void editPair() {
        // The list is captured so the dialog's "which" index maps into the same snapshot the
        // labels were built from.
        final List<SyncDb.Pair> list = SyncDb.get(this).pairs();
        if (list.isEmpty()) { Ui.toast(this, S.t(R.string.s_aucun_dossier_relie)); return; }
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            items[i] = PairsUi.sourceLabel(list.get(i)) + " → " + Ui.boxPath(list.get(i).target);
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_dossier_relie))
                .setItems(items, (d, which) -> PairsUi.pairOptions(this, list.get(which), this::refreshPairs))
                .show();
    }

    // ── Section RÉSEAU — Wi-Fi seul, visibilité par défaut ─────────────────

    private View network() {
        LinearLayout l = column();
        // Unlike auto-resume, this toggle also reapplies scheduling on every change.
        toggleRow(l, S.t(R.string.s_wi_fi_uniquement_2),
                S.t(R.string.s_aucun_envoi_automatique_sur_les), prefs.wifiOnly())
                .setOnCheckedChangeListener((b, v) -> { prefs.setWifiOnly(v); Scheduler.apply(this); });

        l.addView(label(S.t(R.string.s_partage_par_defaut_des_fichiers)));

        // Choix limités aux capacités du compte (voir updateShareChoices).
        shareGroup = new RadioGroup(this);
        // The first column holds the keys stored through prefs.setShare and tested against
        // prefs.shareOptions; the second holds the labels.
        String[][] opts = {
                {"private", S.t(R.string.s_prive_moi_uniquement)},
                {"couple",  S.t(R.string.s_mon_conjoint_et_moi)},
                {"foyer",   S.t(R.string.s_partage_avec_tout_le_foyer)},
        };
        for (String[] o : opts) {
            RadioButton rb = new RadioButton(this);
            rb.setText(o[1]);
            rb.setTextSize(15);
            rb.setMinHeight(Ui.dp(this, 44));
            // A generated id gives each button a distinct id, which the group needs for exclusive
            // checking and which the listener matches against checkedId.
            rb.setId(View.generateViewId());
            shareGroup.addView(rb);
            shareButtons.put(o[0], rb);
        }
        l.addView(shareGroup);

        // Texte d'aide : où vont les fichiers selon le choix.
        shareHelp = Ui.text(this, "", 12, 0xFF5F6368, false);
        l.addView(shareHelp);

        // Runs before the listener is attached, so the initial check causes no setShare write.
        updateShareChoices();
        shareGroup.setOnCheckedChangeListener((g, checkedId) -> {
            // Scans the three entries to turn the checked view id back into its share key.
            for (java.util.Map.Entry<String, RadioButton> e : shareButtons.entrySet())
                if (e.getValue().getId() == checkedId) prefs.setShare(e.getKey());
            updateShareHelp();
        });
        return l;
    }

    /** Rend le sélecteur de partage conforme aux capacités du compte et coche la
        valeur mémorisée (ou « privé » en repli). */
    private void updateShareChoices() {
        if (shareGroup == null) return;
        java.util.Set<String> allowed = prefs.shareOptions();
        // A stored choice that is no longer allowed is reset to "private" first. For example,
        // stored "couple" with allowed {private, foyer} becomes "private". Disallowed buttons are
        // disabled and drawn at 0.45 alpha.
        if (!allowed.contains(prefs.share())) prefs.setShare("private");
        for (java.util.Map.Entry<String, RadioButton> e : shareButtons.entrySet()) {
            boolean ok = allowed.contains(e.getKey());
            e.getValue().setEnabled(ok);
            e.getValue().setAlpha(ok ? 1f : 0.45f);
        }
        RadioButton cur = shareButtons.get(prefs.share());
        // When called after the listener exists, from testConnection, this setChecked fires the
        // listener, which stores the same key again and refreshes the help text.
        if (cur != null && !cur.isChecked()) cur.setChecked(true);
        updateShareHelp();
    }

    /** Explique la visibilité choisie et ce que permet (ou empêche) le compte courant. */
    private void updateShareHelp() {
        if (shareHelp == null) return;
        java.util.Set<String> allowed = prefs.shareOptions();
        String share = prefs.share();
        String s;
        // Any value other than "foyer" or "couple" gets the private explanation.
        if ("foyer".equals(share)) {
            s = S.t(R.string.s_les_fichiers_et_dossiers_crees);
        } else if ("couple".equals(share)) {
            s = S.t(R.string.s_les_fichiers_et_dossiers_crees_2);
        } else {
            s = S.t(R.string.s_les_fichiers_envoyes_sont_visibles);
        }
        // At most one hint is added, and a missing "foyer" option takes precedence over a missing
        // "couple" option.
        if (!allowed.contains("foyer")) {
            s += S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor_2);
        } else if (!allowed.contains("couple")) {
            s += S.t(R.string.s_conjoint_disponible_quand_votre_conj);
        }
        s += S.t(R.string.s_le_choix_s_applique_aux);
        shareHelp.setText(s);
    }

    // ── Section SUIVI — compteurs + journal des transferts envoyés/ignorés ─

    private View tracking() {
        LinearLayout l = column();
        counters = Ui.text(this, "", 15, 0xFF202124, false);
        counters.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        l.addView(counters);

        // Reprise automatique après une coupure réseau.
        toggleRow(l, S.t(R.string.s_reprise_automatique_en_cas_de),
                S.t(R.string.s_apres_une_coupure_reseau_l), prefs.autoResume())
                .setOnCheckedChangeListener((b, v) -> prefs.setAutoResume(v));

        // ── Envoi écran verrouillé : état batterie et notifications ─────────
        l.addView(label(S.t(R.string.s_envoi_ecran_verrouille)));
        batteryState = Ui.text(this, "", 14, 0xFF202124, false);
        l.addView(batteryState);
        notifState = Ui.text(this, "", 14, 0xFF202124, false);
        notifState.setPadding(0, Ui.dp(this, 6), 0, 0);
        l.addView(notifState);
        // Its visibility is set by refreshBattery: shown only while notifications are not visible.
        notifBtn = buttonWith(S.t(R.string.s_autoriser_les_notifications_de_synch),
                false, v -> Notifs.fix(this));
        addButton(l, notifBtn);
        addButton(l, buttonWith(S.t(R.string.s_desactiver_l_optimisation_de_batteri),
                true, v -> openBatterySettings()));
        TextView helpTip = Ui.text(this,
                S.t(R.string.s_pendant_l_envoi_la_notification) +
                S.t(R.string.s_le_processeur_et_le_wi) +
                S.t(R.string.s_arriere_plan_retirez_ixtedor_box), 12, 0xFF5F6368, false);
        helpTip.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        l.addView(helpTip);
        addButton(l, buttonWith(S.t(R.string.s_ouvrir_les_reglages_android_de),
                false, v -> openAppSettings()));

        // Remet en file les fichiers ignorés et relance l'envoi si connecté.
        addButton(l, buttonWith(S.t(R.string.s_reessayer_les_fichiers_ignores),
                false, v -> {
            // Ignored files are reset even without a token. The service starts only with a token,
            // and this path has no thread fallback, unlike "sync now".
            SyncDb.get(this).resetIgnored();
            refreshTracking();
            if (prefs.hasToken()) SyncService.start(this);
        }));

        l.addView(label(S.t(R.string.s_journal_des_transferts)));
        historyView = Ui.text(this, "", 13, 0xFF202124, false);
        historyView.setLineSpacing(0, 1.25f);
        l.addView(historyView);
        return l;
    }

    private boolean batteryExempt() {
        android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(POWER_SERVICE);
        // A null PowerManager returns false, so the screen then reports battery optimisation as
        // active.
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /** État batterie + notifications, visible dans l'application. */
    private void refreshBattery() {
        // Guarding batteryState also covers notifState and notifBtn, since tracking() creates all
        // three together.
        if (batteryState == null) return;
        boolean exempt = batteryExempt();
        batteryState.setText(exempt
                ? S.t(R.string.s_optimisation_de_batterie_desactivee_)
                : S.t(R.string.s_optimisation_de_batterie_active_andr));
        batteryState.setTextColor(exempt ? 0xFF188038 : 0xFFE37400);
        boolean canNotify = Notifs.visible(this);
        notifState.setText(canNotify
                ? S.t(R.string.s_notifications_autorisees_la_progress)
                : "⚠ " + Notifs.problem(this));
        notifState.setTextColor(canNotify ? 0xFF188038 : 0xFFE37400);
        // Bouton d'action seulement si ça ne va pas (inutile en état normal).
        notifBtn.setVisibility(canNotify ? View.GONE : View.VISIBLE);
    }

    private void openBatterySettings() {
        // Déjà exempté : liste générale. Sinon demande directe, puis liste
        // générale ; en dernier recours, l'écran de l'app.
        Intent[] cands = batteryExempt()
                ? new Intent[]{ new Intent(android.provider.Settings
                        .ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) }
                : new Intent[]{
                        new Intent(android.provider.Settings
                                .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                android.net.Uri.parse("package:" + getPackageName())),
                        new Intent(android.provider.Settings
                                .ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                };
        for (Intent i : cands) {
            try { startActivity(i); return; } catch (RuntimeException ignored) {}
        }
        openAppSettings();
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) {
            Ui.toast(this, S.t(R.string.s_ouvrez_parametres_applications_priva));
        }
    }

    private void refreshTracking() {
        if (counters == null) return;
        // Database access uses the application context rather than the activity.
        final android.content.Context ctx = getApplicationContext();
        new Thread(() -> {
            SyncDb db = SyncDb.get(ctx);
            int sent = db.count(SyncDb.SYNCED);
            int skip = db.count(SyncDb.PRESENT);
            int ignored = db.count(SyncDb.IGNORED);
            int queued = db.count(SyncDb.PENDING);
            StringBuilder sb = new StringBuilder();
            // Each history entry takes two lines: time, name and size, then the result, with the
            // folder appended when it is non-null. At most 60 entries are requested.
            for (SyncDb.Hist e : db.history(60)) {
                sb.append(Ui.dateTime(e.ts)).append(" · ").append(e.name).append(" (")
                  .append(Ui.size(e.size)).append(")\n   ").append(e.result);
                if (e.folder != null) sb.append(" → ").append(Ui.boxPath(e.folder));
                sb.append("\n");
            }
            // A value of 0 or less means no completed sync yet, so the literal "jamais" is shown.
            long last = prefs.lastSyncMs();
            String c = S.t(R.string.s_envoyes) + sent + S.t(R.string.s_deja_dans_la_box) + skip + "\n"
                    + S.t(R.string.s_en_attente_2) + queued + "\n"
                    + S.t(R.string.s_ignores) + ignored + "\n"
                    + S.t(R.string.s_derniere_synchronisation_complete_2)
                    + (last > 0 ? Ui.dateTime(last) : "jamais");
            // An empty builder means no history rows, so a placeholder message replaces the empty
            // text.
            final String history = sb.length() == 0 ? S.t(R.string.s_aucun_transfert_pour_le_moment) : sb.toString();
            // Counters and history are updated together in one UI-thread post, so the two views
            // never show results from different reads.
            h.post(() -> {
                counters.setText(c);
                historyView.setText(history);
            });
        }).start();
    }
}
