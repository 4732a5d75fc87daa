/*
 * Runs the main screen: it builds a vertical page in code, with a header, two banners, the BoxView
 * and PhoneView content views and a bottom tab bar, and routes activity callbacks to those views.
 * onCreate must build the page before it restores the saved tab, because selectTab uses the fields
 * that buildUi assigns. While resumed, the activity listens to the shared SyncState and removes
 * itself in onPause. Sync changes reach the phone view and, when the phone tab is shown, schedule
 * a delayed reload. onResume also runs the update check and the sync auto-start on a background
 * thread, and posts any UI work back through the main-thread handler h.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity implements SyncState.Listener {

    private Prefs prefs;
    private BoxView box;
    private PhoneView phone;
    private TextView tabBox;
    private TextView tabPhone;
    private TextView updateBar;
    private TextView connectBar;

    /**
     * Bound to the main looper, so runnables posted from the onResume background thread and the
     * delayed phone refreshes run on the UI thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean phoneTab;
    /**
     * Version of the last SyncState that counted as a change. Starting at -1 makes the first state
     * with any other version count as one.
     */
    private int lastVersion = -1;
    /**
     * Set once the sync service has been auto-started and never cleared in this class, so
     * auto-start happens at most once per activity instance.
     */
    private boolean autoStarted;

    /**
     * A single shared instance, so that removeCallbacks in onSyncState can cancel a pending
     * refresh before it posts the next one.
     */
    private final Runnable refreshPhone = new Runnable() {
        @Override public void run() { phone.reload(); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        setContentView(Trial.wrap(this, buildUi()));

        // onglet conserve entre les lancements
        selectTab(getSharedPreferences("ui", MODE_PRIVATE).getBoolean("phone_tab", false));
        Scheduler.apply(this);
        Notifs.askOnceIfNeeded(this);

        // Without a token, the settings screen opens with "open" set to 0 and any widget action in
        // the launch intent is left unhandled.
        if (!prefs.hasToken()) {
            // pas encore connectee : on ouvre directement les reglages
            startActivity(new Intent(this, SettingsActivity.class)
                    .putExtra("open", 0));
        } else {
            handleWidget(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        handleWidget(intent);
    }

    /** Action demandee par le widget : on bascule sur "Ma box" et,
     *  pour un import, on declenche l'ajout de fichiers tout de suite. */
    private void handleWidget(Intent intent) {
        // Returns early for a null intent or an intent without a widget action. selectTab(false)
        // runs before startImport so that the box view is visible when the import begins.
        String a = intent == null ? null : intent.getStringExtra(BoxWidget.EXTRA_ACTION);
        if (a == null) return;
        intent.removeExtra(BoxWidget.EXTRA_ACTION); // ne pas rejouer l'action
        selectTab(false);
        if ("import".equals(a)) box.startImport();
    }

    /**
     * Adds the views top to bottom and assigns box, phone, tabBox, tabPhone, updateBar and
     * connectBar, which every later method uses.
     */
    private View buildUi() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        page.setFitsSystemWindows(true);

        // --- bandeau du haut : titre + reglages (icone cliquable) ---
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPaddingRelative(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 6),
                Ui.dp(this, 2));
        TextView title = Ui.text(this, "Ixtedor Box", 22, 0xFF202124, true);
        // Width 0 with weight 1 gives the title all spare width, which pushes the gear button to
        // the end.
        header.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton gear = new ImageButton(this);
        gear.setImageResource(R.drawable.ic_settings);
        // Alpha 0 in the colour gives a transparent, rounded touch background.
        gear.setBackground(Ui.round(0x00FFFFFF, 0, 24, this));
        gear.setContentDescription(S.t(R.string.s_reglages));
        gear.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        header.addView(gear, new LinearLayout.LayoutParams(
                Ui.dp(this, 48), Ui.dp(this, 48)));
        page.addView(header);

        // --- bandeau de mise a jour (cache par defaut) ---
        updateBar = bar("", v -> openUpdate());
        // Starts hidden with empty text. updateUpdateBar fills it and shows it only when a newer
        // version exists.
        page.addView(updateBar, barParams());

        // --- bandeau de guidance (cache si l'app est connectee) ---
        connectBar = bar(S.t(R.string.s_connectez_l_application_a_votre_2), v -> {
            startActivity(new Intent(this, SettingsActivity.class)
                    .putExtra("open", 0));
        });
        page.addView(connectBar, barParams());

        // --- contenu : les deux ecrans, visibilite basculee par les onglets ---
        box = new BoxView(this);
        // Both content views use height 0 and weight 1. selectTab always hides one of them, so the
        // visible one fills the space between the banners and the tabs.
        page.addView(box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        phone = new PhoneView(this);
        page.addView(phone, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // --- separateur + onglets ---
        View sep = new View(this);
        sep.setBackgroundColor(0xFFE0E3E7);
        page.addView(sep, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 1)));

        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(Ui.dp(this, 12), Ui.dp(this, 6),
                Ui.dp(this, 12), Ui.dp(this, 6));
        tabBox = navTab("☁️", S.t(R.string.s_ma_box));
        tabPhone = navTab("📱", S.t(R.string.s_telephone_synchro));
        tabBox.setOnClickListener(v -> selectTab(false));
        tabPhone.setOnClickListener(v -> selectTab(true));
        tabs.addView(tabBox, new LinearLayout.LayoutParams(0,
                Ui.dp(this, 56), 1));
        tabs.addView(tabPhone, new LinearLayout.LayoutParams(0,
                Ui.dp(this, 56), 1));
        page.addView(tabs);

        return page;
    }

    /**
     * Shared banner style. Every bar starts GONE, and onResume or updateUpdateBar decide its
     * visibility.
     */
    private TextView bar(String text, View.OnClickListener click) {
        TextView t = Ui.text(this, text, 13, 0xFFC2410C, true);
        t.setBackground(Ui.round(0xFFFFEDD5, 0, 12, this));
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                Ui.dp(this, 14), Ui.dp(this, 10));
        t.setMinHeight(Ui.dp(this, 44));
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setVisibility(View.GONE);
        t.setOnClickListener(click);
        return t;
    }

    private LinearLayout.LayoutParams barParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(Ui.dp(this, 12), Ui.dp(this, 2),
                Ui.dp(this, 12), Ui.dp(this, 8));
        return lp;
    }

    private TextView navTab(String icon, String label) {
        // Icon on the first line, label on the second.
        TextView t = Ui.text(this, icon + "\n" + label, 13, 0xFF5F6368, true);
        t.setGravity(Gravity.CENTER);
        t.setLineSpacing(0, 1.05f);
        return t;
    }

    /**
     * Called from onCreate, the tab clicks, handleWidget and the back key. It switches visibility,
     * highlight and accessibility text, saves the choice, and then refreshes only the view that is
     * now shown.
     */
    private void selectTab(boolean isPhone) {
        phoneTab = isPhone;
        box.setVisibility(isPhone ? View.GONE : View.VISIBLE);
        phone.setVisibility(isPhone ? View.VISIBLE : View.GONE);
        tabBox.setTextColor(isPhone ? 0xFF5F6368 : 0xFFC2410C);
        tabPhone.setTextColor(isPhone ? 0xFFC2410C : 0xFF5F6368);
        tabBox.setBackground(isPhone ? null
                : Ui.round(0xFFFFEDD5, 0, 18, this));
        tabPhone.setBackground(isPhone ? Ui.round(0xFFFFEDD5, 0, 18, this) : null);
        // lecteurs d'ecran : onglet clair + etat
        tabBox.setContentDescription(S.t(R.string.s_onglet_ma_box) + (isPhone ? "" : S.t(R.string.s_selectionne)));
        tabPhone.setContentDescription(S.t(R.string.s_onglet_telephone_et_synchronisation)
                + (isPhone ? S.t(R.string.s_selectionne) : ""));
        // memorise pour reouvrir l'app au meme endroit
        getSharedPreferences("ui", MODE_PRIVATE).edit()
                .putBoolean("phone_tab", isPhone).apply();
        if (isPhone) phone.reload(); else box.onShown();
    }

    @Override
    public void onBackPressed() {
        // retour systeme : sortir d'une vue secondaire avant de quitter l'app
        if (!phoneTab && box.back()) return;
        if (phoneTab) {
            selectTab(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // PairsUi handles the result first. When it reports that it handled the result, nothing
        // else runs.
        if (PairsUi.onActivityResult(this, req, res, data)) return;
        // REQ_IMPORT returns picked files. A multiple selection arrives as ClipData and a single
        // one as getData. When neither is present, importUris receives an empty list.
        if (req == BoxView.REQ_IMPORT && res == RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            box.importUris(uris);
        } else if (req == BoxView.REQ_OPEN && res == RESULT_OK) {
            box.reload();
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // Only the request code is forwarded. The permission names and grant results are not used
        // here.
        PairsUi.onPermissionResult(this, req);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Installer.onResume(this);
        AutoUpdate.onResume(this);
        Trial.refreshBanner();
        SyncState.I.add(this);
        PairsUi.onResume(this);
        // The connection banner is shown only while no token is stored.
        boolean connected = prefs.hasToken();
        connectBar.setVisibility(connected ? View.GONE : View.VISIBLE);
        updateUpdateBar();
        if (phoneTab) phone.reload();
        else box.onShown();
        // Hands the phone view the current shared state right away, without waiting for a
        // callback.
        phone.onSyncState(SyncState.I);

        // verifications reseau hors du thread principal
        Context app = getApplicationContext();
        // Network-bound checks run on this background thread. For example, an update found by
        // checkIfDue is displayed through h.post. Sync auto-starts only when every condition
        // holds: it has not auto-started yet, the auto-sync setting is on, a token exists, neither
        // the engine nor the service is running, the network suits the Wi-Fi-only setting, and at
        // least one item is pending.
        new Thread(() -> {
            // verification de MAJ (affichee en bandeau)
            if (Updates.checkIfDue(app)) h.post(this::updateUpdateBar);

            // queues en attente a l'ouverture de l'app : on demarre la synchro
            // dans la foulee. Desactivable dans les reglages.
            if (!autoStarted && prefs.autoSync() && prefs.hasToken()
                    && !SyncEngine.isRunning() && !SyncService.isActive()
                    && SyncEngine.networkOk(app, prefs.wifiOnly())
                    && SyncEngine.pendingCount(app) > 0) {
                autoStarted = true;
                // The service is started from the main thread through h.
                h.post(() -> SyncService.start(this));
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes the widgets and removes the listener that onResume added.
        BoxWidget.updateAll(this);
        SyncState.I.remove(this);
    }

    @Override
    public void onSyncState(SyncState s) {
        // The phone view receives every state, including progress-only ones.
        phone.onSyncState(s);
        // Example with lastVersion 5: version 5 while running returns here. Version 5 after
        // running stops passes through, keeps lastVersion at 5 and schedules a refresh.
        if (s.version == lastVersion && s.running) return; // progression pure
        lastVersion = s.version;
        // onglet telephone affiche : rafraichissement differe, le dernier remplace le precedent
        if (phoneTab) {
            // Debounce: each change cancels the pending refresh, so at most one is queued. The
            // delay is 1500 ms while sync runs and 200 ms once it stops.
            h.removeCallbacks(refreshPhone);
            h.postDelayed(refreshPhone, s.running ? 1500 : 200);
        }
    }

    private void updateUpdateBar() {
        // A null result means no newer version, and the banner is hidden.
        String newer = Updates.newerVersion(this);
        updateBar.setVisibility(newer == null ? View.GONE : View.VISIBLE);
        if (newer != null) {
            updateBar.setText(S.t(R.string.s_nouvelle_version_disponible) + newer + S.t(R.string.s_mettre_a_jour));
            updateBar.setContentDescription(S.t(R.string.s_nouvelle_version) + newer + S.t(R.string.s_disponible_toucher_pour_telecharger_));
        }
    }

    private void openUpdate() {
        // The version and URL are read again at click time, not taken from what the banner
        // displayed.
        Installer.start(this, Updates.newerVersion(this),
                Updates.downloadUrl(this), null);
    }
}
