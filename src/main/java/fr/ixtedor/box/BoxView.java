/*
 * Builds the vertical Android view for browsing a remote box. It has a header with back,
 * breadcrumb and refresh, a debounced search field, a storage line, and a list with a floating add
 * button. Every listing and change runs on a new background thread that calls Api, and results
 * come back through a main-looper Handler. A generation counter throws away listing replies that a
 * newer reload has replaced. The current path and query are shared by the header, reload, the row
 * binder and the action dialogs. Changes go through call(), whose callback usually reloads the
 * list, and opening or picking files hands off to the host activity with REQ_OPEN or REQ_IMPORT.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Vue « Ma Box » : navigation de dossiers, recherche, actions. */
final class BoxView extends LinearLayout {

    /**
     * Both codes go to startActivityForResult on the host activity, so its result handling tells
     * the import flow apart from the open flow by these values.
     */
    static final int REQ_IMPORT = 41;   // startImport() : sélection de fichiers à envoyer
    static final int REQ_OPEN = 42;     // ouverture d'un élément (aperçu / éditeur)

    /**
     * Host activity: it starts the editor, preview and file picker for results, and every dialog
     * and toast is built on it.
     */
    private final Activity act;
    /**
     * Read for the token, the quota figures, the share options and the default share level, and
     * handed to every new Api instance.
     */
    private final Prefs prefs;
    /**
     * Bound to the main looper so that background threads can post UI updates through it; it also
     * carries the delayed search runnable.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();

    private final TextView crumb;
    private final TextView back;
    private final TextView empty;
    private final TextView storage;
    private final ProgressBar loading;
    private final EditText search;
    private final android.widget.ListView list;

    private String path = "";       // dossier courant (vide = racine)
    private String query = "";      // recherche en cours
    /**
     * Set by the first reply that is still current, even an error reply, so onShown loads only
     * once and later retries go through refresh or navigation.
     */
    private boolean loadedOnce;
    private int generation;         // annule les réponses obsolètes
    private List<BoxItem> items = new ArrayList<>();
    // true = dossier courant appartenant à l'utilisateur
    private boolean folderMine = true;

    BoxView(Activity a) {
        super(a);
        act = a;
        prefs = new Prefs(a);
        setOrientation(VERTICAL);

        // En-tête : retour • fil d'Ariane • actualiser
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 8), 0, Ui.dp(a, 8), Ui.dp(a, 4));
        back = Ui.text(a, "←", 22, 0xFF202124, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_dossier_parent));
        // Wired to back(), so the same rule applies here as for the system back key: first end a
        // search, then go up one folder.
        back.setOnClickListener(v -> back());
        head.addView(back, new LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        crumb = Ui.text(a, S.t(R.string.s_ma_box), 16, 0xFF202124, true);
        crumb.setSingleLine(true);
        // Truncating at the start keeps the deepest folder name visible when the path is too long
        // for the header.
        crumb.setEllipsize(android.text.TextUtils.TruncateAt.START);
        head.addView(crumb, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView refresh = Ui.text(a, "⟳", 22, 0xFFC2410C, true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setContentDescription(S.t(R.string.s_actualiser));
        refresh.setOnClickListener(v -> reload());
        head.addView(refresh, new LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        addView(head);

        // Recherche dans la Box
        search = Ui.field(a, S.t(R.string.s_rechercher_dans_ma_box), null);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a2) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(Editable e) {
                // Trimmed, so a field holding only spaces counts as no search and lists the
                // current folder.
                query = e.toString().trim();
                handler.removeCallbacks(searchLater);
                // Each keystroke cancels the pending reload and schedules a new one. reload
                // therefore runs only once typing has paused for 450 ms, and it reads query at
                // that moment.
                handler.postDelayed(searchLater, 450); // anti-rebond
            }
        });
        LayoutParams searchLp = new LayoutParams(-1, -2);
        searchLp.setMargins(Ui.dp(a, 12), 0, Ui.dp(a, 12), Ui.dp(a, 4));
        addView(search, searchLp);

        // Ligne d'espace utilisé (renseignée à chaque chargement de dossier)
        storage = Ui.text(a, "", 12, 0xFF5F6368, false);
        storage.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 4));
        addView(storage);

        // Contenu : liste + message d'état + bouton flottant
        FrameLayout content = new FrameLayout(a);
        list = new android.widget.ListView(a);
        list.setDivider(null);
        list.setAdapter(adapter);
        // The button is 60 dp with an 18 dp margin, so it takes up 78 dp; 88 dp of bottom padding
        // lets the last row scroll clear of it.
        list.setPadding(0, 0, 0, Ui.dp(a, 88)); // place sous le bouton flottant
        // Without this, rows would be clipped at the padding edge instead of scrolling under the
        // floating button.
        list.setClipToPadding(false);
        // Positions index straight into items, because the list has no header rows and the adapter
        // reads the same list.
        list.setOnItemClickListener((p, v, pos, id) -> open(items.get(pos)));
        list.setOnItemLongClickListener((p, v, pos, id) -> { actions(items.get(pos)); return true; });
        content.addView(list);

        empty = Ui.text(a, "", 15, 0xFF5F6368, false);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(a, 32), 0, Ui.dp(a, 32), 0);
        content.addView(empty, new FrameLayout.LayoutParams(-1, -1));

        loading = new ProgressBar(a);
        content.addView(loading, new FrameLayout.LayoutParams(
                Ui.dp(a, 40), Ui.dp(a, 40), Gravity.CENTER));

        // « + » : nouveau dossier, import d'un fichier du téléphone ou nouvelle note
        TextView fab = Ui.text(a, "+", 30, Color.WHITE, true);
        fab.setGravity(Gravity.CENTER);
        fab.setBackground(Ui.round(0xFFC2410C, 0, 28, a));
        fab.setElevation(Ui.dp(a, 6));
        fab.setContentDescription(S.t(R.string.s_ajouter_nouveau_dossier_importer_un));
        fab.setOnClickListener(v -> plusMenu());
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                Ui.dp(a, 60), Ui.dp(a, 60), Gravity.BOTTOM | Gravity.END);
        fp.setMargins(0, 0, Ui.dp(a, 18), Ui.dp(a, 18));
        content.addView(fab, fp);

        // Zero height with weight 1 makes the content area fill whatever the header, search field
        // and storage line leave.
        addView(content, new LayoutParams(-1, 0, 1));
        updateHead();
    }

    /** Chargé la première fois que la vue est affichée. */
    void onShown() {
        if (!loadedOnce) reload();
    }

    /** Niveau au-dessus (dossier parent ou fin de recherche). False = rien à faire. */
    boolean back() {
        // Clearing the field fires the watcher, which empties query and schedules the debounced
        // reload. A first back press therefore ends the search without changing folder.
        if (!query.isEmpty()) {
            search.setText("");
            return true;
        }
        // Returns false at the root with no search, so the caller can handle back itself (for
        // example by leaving the screen).
        if (path.isEmpty()) return false;
        // Drops the last segment: "a/b/c" gives index 3 and "a/b"; "a" gives -1 and the root.
        int i = path.lastIndexOf('/');
        navigate(i >= 0 ? path.substring(0, i) : "");
        return true;
    }

    /** Aller dans un dossier (chemin sans slash). */
    void navigate(String newPath) {
        // Null means the root. Setting the path does not clear an active query, so a search stays
        // active across navigate().
        path = newPath == null ? "" : newPath;
        updateHead();
        reload();
    }

    private void updateHead() {
        boolean searching = !query.isEmpty();
        crumb.setText(searching ? S.t(R.string.s_resultats_pour) + query + " \u00bb" : Ui.boxPath(path));
        // At the root with no search the arrow is INVISIBLE rather than GONE, so its 44 dp slot
        // stays and the breadcrumb does not shift.
        back.setVisibility(path.isEmpty() && !searching ? View.INVISIBLE : View.VISIBLE);
        // Espace utilisé / quota
        double used = prefs.usedMb(), limit = prefs.limitMb();
        // When both figures are zero or below, the line is left as it was, which starts out empty.
        if (used > 0 || limit > 0) {
            storage.setText(limit > 0
                    ? String.format(S.locale(), S.t(R.string.s_espace_1f_go_utilises_sur), used / 1024, limit / 1024)
                    : String.format(S.locale(), S.t(R.string.s_espace_utilise_1f_go), used / 1024));
        }
    }

    void reload() {
        // With no token there is no request: the list is emptied and a connect message takes the
        // place of the empty-state text.
        if (!prefs.hasToken()) {
            items = new ArrayList<>();
            adapter.notifyDataSetChanged();
            loading.setVisibility(View.GONE);
            empty.setText(S.t(R.string.s_connectez_l_application_a_votre));
            return;
        }
        // Each reload takes a new number. If two reloads take 5 and then 6, the reply for 5 finds
        // generation at 6 and is dropped.
        final int gen = ++generation;
        // Snapshots taken on the UI thread, so the request and the empty-state text match this
        // call even if the user navigates or types meanwhile.
        final String p = path, q = query;
        loading.setVisibility(View.VISIBLE);
        empty.setText("");
        updateHead();
        new Thread(() -> {
            List<BoxItem> result = new ArrayList<>();
            String err = null;
            boolean mine = true;
            try {
                // Recherche (q) ou contenu du dossier (path)
                String params = q.isEmpty() ? "path=" + Api.enc(p) : "q=" + Api.enc(q);
                JSONObject resp = new Api(prefs).query("list_files", params);
                // Folders are appended before files, so in every listing folders come first in the
                // order the response gives them.
                result.addAll(BoxItem.parseAll(resp.optJSONArray("folders")));
                result.addAll(BoxItem.parseAll(resp.optJSONArray("files")));
                // Les infos du dossier courant nous disent s'il est à moi
                JSONObject f = resp.optJSONObject("folder");
                // Missing folder info or a missing "mine" key both count as owned.
                mine = f == null || f.optBoolean("mine", true);
            } catch (Api.ApiException e) {
                // A 404 in a subfolder posts navigate("") before the result. navigate bumps
                // generation, so this reply is dropped and the root load's result is shown instead
                // of the message.
                err = e.code == 404 ? S.t(R.string.s_ce_dossier_n_existe_plus) : e.getMessage();
                // Dossier disparu : remonter à la racine
                if (e.code == 404 && !p.isEmpty())
                    handler.post(() -> navigate(""));
            } catch (Exception e) {
                // Any other failure, such as a network error or a reply that does not parse, gets
                // the same generic message.
                err = S.t(R.string.s_box_injoignable_verifiez_la_connexio);
            }
            final String error = err;
            final boolean isMine = mine;
            handler.post(() -> {
                if (gen != generation) return; // navigation entre-temps
                loadedOnce = true;
                loading.setVisibility(View.GONE);
                if (error != null) {
                    // On error, items and folderMine keep the previous listing; only the loader
                    // and the message change.
                    empty.setText("⚠ " + error + S.t(R.string.s_touchez_pour_reessayer));
                    return;
                }
                items = result;
                folderMine = isMine;
                adapter.notifyDataSetChanged();
                // Jumps back to the top so a new folder or result set does not open at the old
                // scroll position.
                list.setSelection(0);
                empty.setText(result.isEmpty()
                        ? S.t(q.isEmpty() ? R.string.s_ce_dossier_est_vide_touchez : R.string.s_aucun_resultat)
                        : "");
            });
        }).start();
    }

    private void open(BoxItem item) {
        // Folders open in place. Files go to the text editor or the preview activity, with the
        // BoxItem passed as the "item" extra and REQ_OPEN as request code.
        if (item.folder) {
            if (!query.isEmpty()) {         // ouvrir un résultat quitte la recherche
                query = "";
                search.setText("");
            }
            // Clearing the field here also fires the watcher, which schedules its own debounced
            // reload on top of the one navigate starts.
            navigate(item.path);
        } else if ("text".equals(item.kind) && isEditable(item)) {
            // Texte éditable → éditeur
            act.startActivityForResult(new Intent(act, TextEditorActivity.class)
                    .putExtra("item", item), REQ_OPEN);
        } else {
            act.startActivityForResult(new Intent(act, PreviewActivity.class)
                    .putExtra("item", item), REQ_OPEN);
        }
    }

    /**
     * Only the four listed extensions open in the editor, and the match is case-sensitive, so
     * "TXT" goes to preview. A null extension is treated as "" and is never editable.
     */
    private static boolean isEditable(BoxItem i) {
        String ext = i.ext == null ? "" : i.ext;
        return ext.equals("txt") || ext.equals("md") || ext.equals("csv")
                || ext.equals("log");
    }

    // ---- Ajouter (dossier, import ou note) ----

    private void plusMenu() {
        // Without a token no menu is shown, since every choice would need the server.
        if (!prefs.hasToken()) {
            Ui.toast(act, S.t(R.string.s_connectez_d_abord_l_application));
            return;
        }
        String here = Ui.boxPath(path);
        String[] opts = { S.t(R.string.s_nouveau_dossier),
                          S.t(R.string.s_importer_un_fichier_du_telephone),
                          S.t(R.string.s_creer_une_note_texte),
                          S.t(R.string.s_creer_une_note_markdown_md) };
        new AlertDialog.Builder(act)
                .setTitle(S.t(R.string.s_ajouter_dans) + here)
                .setItems(opts, (d, w) -> {
                    // w is the position in opts: 0 new folder, 1 import, 2 text note, 3 Markdown
                    // note; only 3 maps to "md".
                    if (w == 0) {
                        Ui.ask(act, S.t(R.string.s_nouveau_dossier_2),
                                S.t(R.string.s_nom_du_dossier), null, S.t(R.string.s_creer),
                                this::createFolder);
                    } else if (w == 1) {
                        startImport(); // sélecteur de fichiers système
                    } else {
                        // Note texte/Markdown dans le dossier courant
                        act.startActivityForResult(new Intent(act, TextEditorActivity.class)
                                .putExtra("new_folder", path)
                                .putExtra("format", w == 3 ? "md" : "txt"), REQ_OPEN);
                    }
                })
                .show();
    }

    /** Lance le sélecteur de fichiers système (ouvert depuis l'activité hôte). */
    void startImport() {
        // The host activity can call this directly, so it repeats the token check done in
        // plusMenu.
        if (!prefs.hasToken()) {
            Ui.toast(act, S.t(R.string.s_connectez_d_abord_l_application));
            return;
        }
        // Any MIME type, several files at once, and only documents that can be opened as a stream.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            act.startActivityForResult(i, REQ_IMPORT);
        } catch (RuntimeException e) {
            Ui.toast(act, S.t(R.string.s_aucun_selecteur_de_fichiers_disponib));
        }
    }

    private void createFolder(String name) {
        JSONObject body = new JSONObject();
        // JSON errors are swallowed, so a failed put just leaves that field out of the request.
        try { body.put("op", "create"); body.put("path", path); body.put("name", name); }
        catch (Exception e) {}
        // On success the view moves into the path returned in the response, or stays in the
        // current folder if the reply has none.
        call("manage_folder", body, S.t(R.string.s_dossier_cree),
                d -> navigate(d.optString("path", path)));
    }

    /** Envoie les fichiers (URIs) vers le dossier courant. */
    void importUris(List<Uri> uris) {
        // An empty selection shows no dialog and skips the final reload.
        if (uris.isEmpty()) return;
        final String dest = path; // dossier de destination figé au lancement
        ProgressDialog pd = new ProgressDialog(act);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(100);
        // The dialog cannot be dismissed by back or an outside tap; only the Annuler button stops
        // the work, by setting the flag.
        pd.setCancelable(false);
        pd.setTitle(S.t(R.string.s_envoi_vers) + Ui.boxPath(dest));
        pd.setMessage(S.t(R.string.s_preparation));
        // A one-element array so the button lambda can write the flag and the upload thread can
        // read it.
        final boolean[] cancel = {false};
        pd.setButton(ProgressDialog.BUTTON_NEGATIVE, S.t(R.string.s_annuler), (d, w) -> cancel[0] = true);
        pd.show();

        new Thread(() -> {
            Api api = new Api(prefs);
            int ok = 0;
            StringBuilder errors = new StringBuilder();
            // The flag is checked before each file, so files after a cancel are never started.
            for (int i = 0; i < uris.size() && !cancel[0]; i++) {
                LocalFolders.Item lf = LocalFolders.fromUri(act, uris.get(i));
                // With three files the second is labelled "2 / 3 · name"; a single file shows just
                // its name.
                String lab = (uris.size() > 1 ? (i + 1) + " / " + uris.size() + " · " : "") + lf.name;
                handler.post(() -> { pd.setMessage(S.t(R.string.s_analyse_de) + lab); pd.setProgress(0); });
                try {
                    // The hash is computed before the upload and passed to it. Both steps report
                    // percentages into the same bar and poll the same cancel flag.
                    String sha = Uploader.sha256(act, lf,
                            pct -> handler.post(() -> pd.setProgress(pct)), () -> cancel[0]);
                    handler.post(() -> pd.setMessage(S.t(R.string.s_envoi_de) + lab));
                    JSONObject saved = Uploader.upload(act, api, lf, sha, dest,
                            prefs.share(), 0, true,
                            pct -> handler.post(() -> pd.setProgress(pct)), () -> cancel[0]);
                    // Counted only once upload returns; both the hashing and the upload must
                    // succeed.
                    ok++;
                    // Journal des envois
                    SyncDb.get(act).log(lf.name, lf.size,
                            S.t(R.string.s_importe) + Ui.shareLabel(saved.optString("visibility")), dest);
                } catch (Api.ApiException e) {
                    // API errors are recorded per file and the loop goes on with the next one.
                    errors.append("• ").append(lf.name).append(" : ").append(e.getMessage()).append("\n");
                } catch (Exception e) {
                    // After a cancel, a non-API exception ends the loop without an error line;
                    // otherwise it is noted as an interrupted connection.
                    if (cancel[0]) break;
                    errors.append("• ").append(lf.name).append(S.t(R.string.s_connexion_interrompue));
                }
            }
            final int fok = ok;
            // Any error gives a dialog titled with the success count. If everything succeeded, a
            // singular or plural toast is shown; if nothing ran and nothing failed, there is only
            // the reload, which always happens.
            handler.post(() -> {
                pd.dismiss();
                if (errors.length() > 0)
                    new AlertDialog.Builder(act).setTitle(fok + S.t(R.string.s_fichier_s_envoye_s))
                            .setMessage(errors.toString().trim()).setPositiveButton("OK", null).show();
                else if (fok > 0)
                    Ui.toast(act, fok > 1 ? fok + S.t(R.string.s_fichiers_envoyes_dans_la_box)
                            : S.t(R.string.s_fichier_envoye_dans_la_box));
                reload();
            });
        }).start();
    }

    // ---- Actions sur un élément ----

    private void actions(BoxItem item) {
        // Labels and actions are filled in step, so index w in the dialog picks the matching
        // runnable.
        List<String> opts = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();

        // Files get open, save and open-externally; folders only get open.
        if (!item.folder) {
            opts.add(S.t(R.string.s_ouvrir));                      acts.add(() -> open(item));
            opts.add(S.t(R.string.s_enregistrer_sur_le_telephone));  acts.add(() -> saveToPhone(item));
            opts.add(S.t(R.string.s_ouvrir_avec_une_autre_application)); acts.add(() ->
                    act.startActivityForResult(new Intent(act, PreviewActivity.class)
                            .putExtra("item", item).putExtra("external", true), REQ_OPEN));
        } else {
            opts.add(S.t(R.string.s_ouvrir_2)); acts.add(() -> open(item));
        }
        // Rename, move, share and delete are offered only for items the user owns.
        if (item.mine) {
            opts.add(S.t(R.string.s_renommer));   acts.add(() -> rename(item));
            opts.add(S.t(R.string.s_deplacer));   acts.add(() -> move(item));
            opts.add(S.t(R.string.s_partage_2) + Ui.shareLong(item.visibility));
                                                  acts.add(() -> share(item));
            opts.add(S.t(R.string.s_supprimer));  acts.add(() -> delete(item));
        }
        // Items not owned get a shared, read-only suffix, with the owner's name only when it is
        // non-empty.
        String title = item.name + (item.mine ? "" : S.t(R.string.s_partage_3)
                + (item.owner.isEmpty() ? "" : S.t(R.string.s_par) + item.owner)
                + S.t(R.string.s_lecture_seule));
        new AlertDialog.Builder(act).setTitle(title)
                .setItems(opts.toArray(new String[0]), (d, w) -> acts.get(w).run())
                .show();
    }

    /** Télécharge un fichier dans Téléchargements › IxteDor. */
    void saveToPhone(BoxItem item) {
        // The toast appears only when Downloads.save returns zero or more.
        if (Downloads.save(act, item) >= 0)
            Ui.toast(act, S.t(R.string.s_telechargement_de) + item.name + S.t(R.string.s_dans_telechargements_ixtedor));
    }

    private void rename(BoxItem item) {
        // The field is prefilled with the folder name or with the file title, matching the field
        // each request changes.
        String current = item.folder ? item.name : item.title;
        Ui.ask(act, S.t(R.string.s_renommer_2), S.t(R.string.s_nouveau_nom), current, S.t(R.string.s_renommer_2), newName -> {
            JSONObject b = new JSONObject();
            try {
                // Folders go to manage_folder with op, path and name; files go to edit_item with
                // id and title.
                if (item.folder) { b.put("op", "rename"); b.put("path", item.path); b.put("name", newName); }
                else { b.put("id", item.id); b.put("title", newName); }
            } catch (Exception e) {}
            call(item.folder ? "manage_folder" : "edit_item", b, S.t(R.string.s_renomme),
                    d -> reload());
        });
    }

    private void move(BoxItem item) {
        // The folder's own path is passed only when moving a folder; for a file that argument is
        // null.
        FolderPicker.pick(act, S.t(R.string.s_deplacer_2) + item.name + S.t(R.string.s_vers),
                item.folder ? item.path : null, null, dest -> {
            JSONObject b = new JSONObject();
            try {
                // Folders send their path and the destination as dest; files send their id and the
                // destination as folder.
                if (item.folder) { b.put("op", "move"); b.put("path", item.path); b.put("dest", dest); }
                else { b.put("id", item.id); b.put("folder", dest); }
            } catch (Exception e) {}
            call(item.folder ? "manage_folder" : "edit_item", b,
                    S.t(R.string.s_deplace_vers) + Ui.boxPath(dest) + ".", d -> reload());
        });
    }

    private void share(BoxItem item) {
        // Seuls les niveaux de partage proposés par le compte sont offerts
        List<String> opts = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // A fixed order, filtered by the account's options, so labels and opts stay aligned by
        // index.
        for (String o : new String[]{ "private", "couple", "foyer" })
            if (prefs.shareOptions().contains(o)) { opts.add(o); labels.add(Ui.shareLong(o)); }
        // A single level leaves nothing to switch to, so a hint to join a household is shown
        // instead of a dialog.
        if (opts.size() == 1) {
            Ui.toast(act, S.t(R.string.s_rejoignez_un_foyer_sur_ixtedor));
            return;
        }
        // Preselects the current level: "couple" among private and couple gives 1; an unknown
        // value gives -1, which is raised to 0.
        final int[] sel = {Math.max(0, opts.indexOf(item.visibility))};
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        CheckBox cb = new CheckBox(act);
        cb.setText(S.t(R.string.s_appliquer_aussi_aux_fichiers_et));
        cb.setChecked(true);
        AlertDialog.Builder b = new AlertDialog.Builder(act)
                .setTitle(S.t(R.string.s_partage_de) + item.name + " »")
                .setSingleChoiceItems(labels.toArray(new String[0]), sel[0],
                        (d, w) -> sel[0] = w)
                .setPositiveButton(S.t(R.string.s_appliquer), (d, w) -> {
                    JSONObject body = new JSONObject();
                    try {
                        if (item.folder) {
                            body.put("op", "share");
                            body.put("path", item.path);
                            body.put("visibility", opts.get(sel[0]));
                            // The checkbox state goes as 1 or 0; it starts checked, so folder
                            // changes reach the files unless the user unticks it.
                            body.put("apply_to_files", cb.isChecked() ? 1 : 0);
                        } else {
                            body.put("id", item.id);
                            body.put("visibility", opts.get(sel[0]));
                        }
                    } catch (Exception e) {}
                    call(item.folder ? "manage_folder" : "edit_item", body,
                            S.t(R.string.s_partage_mis_a_jour) + labels.get(sel[0]) + ".", d2 -> reload());
                })
                .setNegativeButton(S.t(R.string.s_annuler), null);
        // Only folders show the checkbox; for files the unused box is never attached.
        if (item.folder) {
            box.setPadding(Ui.dp(act, 20), 0, Ui.dp(act, 20), 0);
            box.addView(cb);
            b.setView(box);
        }
        b.show();
    }

    private void delete(BoxItem item) {
        // The folder message includes item.files so the user sees how many files will go with it.
        String msg = item.folder
                ? S.t(R.string.s_supprimer_definitivement_le_dossier) + item.name + S.t(R.string.s_et_tout_son_contenu)
                        + item.files + S.t(R.string.s_fichier_s)
                : S.t(R.string.s_supprimer_definitivement) + item.name + S.t(R.string.s_de_la_box);
        new AlertDialog.Builder(act)
                .setTitle(S.t(R.string.s_supprimer_2))
                .setMessage(msg + S.t(R.string.s_cette_action_est_irreversible))
                .setPositiveButton(S.t(R.string.s_supprimer_2), (d, w) -> {
                    JSONObject body = new JSONObject();
                    try {
                        body.put("type", item.folder ? "folder" : "file");
                        if (item.folder) body.put("path", item.path);
                        else body.put("id", item.id);
                        // Each delete request carries an explicit confirm field alongside its type
                        // and target.
                        body.put("confirm", "delete");
                    } catch (Exception e) {}
                    call("delete_item", body, S.t(R.string.s_supprime), d2 -> reload());
                })
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    // ---- Appel API en tâche de fond + retour UI ----

    interface Done { void on(JSONObject data); }

    /**
     * Posts body to action off the UI thread. On success, the toast and then the callback run on
     * the main thread with the full response; on failure, a toast with the API message or a
     * generic one is shown and done is not called.
     */
    private void call(String action, JSONObject body, String okMsg, Done done) {
        new Thread(() -> {
            try {
                JSONObject resp = new Api(prefs).post(action, body);
                handler.post(() -> { Ui.toast(act, okMsg); done.on(resp); });
            } catch (Api.ApiException e) {
                handler.post(() -> Ui.toast(act, "✗ " + e.getMessage()));
            } catch (Exception e) {
                handler.post(() -> Ui.toast(act, S.t(R.string.s_connexion_impossible_reessayez)));
            }
        }).start();
    }

    // ---- Adaptateur de la liste ----

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int i) { return items.get(i); }
        /**
         * The position doubles as the row id, since the adapter has no stable ids.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int i, View convert, ViewGroup parent) {
            // Rows are reused when Android hands back a Row, and every field is reset in bind, so
            // no state from the old item is left.
            Row row = convert instanceof Row ? (Row) convert : new Row();
            row.bind(items.get(i));
            return row;
        }
    }

    /** Une ligne : vignette ou icône + nom + sous-titre + menu d'actions. */
    private final class Row extends LinearLayout implements NetImages.Target {
        /**
         * Stacked over the icon in the same 44 dp frame; while the thumbnail is hidden, the icon
         * shows.
         */
        final ImageView thumb = new ImageView(act);
        final TextView icon = Ui.text(act, "", 26, 0xFF202124, false);
        final TextView name = Ui.text(act, "", 15, 0xFF202124, true);
        final TextView sub = Ui.text(act, "", 12, 0xFF5F6368, false);
        final TextView more = Ui.text(act, "⋮", 22, 0xFF5F6368, true);
        /**
         * Identifies the thumbnail this row is waiting for; bind replaces it whenever the row is
         * recycled.
         */
        String key;
        BoxItem item;

        Row() {
            super(act);
            setGravity(Gravity.CENTER_VERTICAL);
            setPaddingRelative(Ui.dp(act, 14), Ui.dp(act, 8), Ui.dp(act, 4), Ui.dp(act, 8));
            setMinimumHeight(Ui.dp(act, 64));

            FrameLayout ic = new FrameLayout(act);
            icon.setGravity(Gravity.CENTER);
            ic.addView(icon, new FrameLayout.LayoutParams(Ui.dp(act, 44), Ui.dp(act, 44)));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clips the bitmap to the rounded background's outline so thumbnails get its corners.
            thumb.setClipToOutline(true);
            thumb.setBackground(Ui.round(0xFFF1F4F8, 0, 8, act));
            ic.addView(thumb, new FrameLayout.LayoutParams(Ui.dp(act, 44), Ui.dp(act, 44)));
            addView(ic, new LayoutParams(Ui.dp(act, 44), Ui.dp(act, 44)));

            LinearLayout col = new LinearLayout(act);
            col.setOrientation(VERTICAL);
            col.setPaddingRelative(Ui.dp(act, 12), 0, Ui.dp(act, 4), 0);
            name.setSingleLine(true);
            name.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            sub.setSingleLine(true);
            sub.setEllipsize(android.text.TextUtils.TruncateAt.END);
            col.addView(name);
            col.addView(sub);
            addView(col, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            more.setGravity(Gravity.CENTER);
            more.setContentDescription(S.t(R.string.s_actions));
            // Guards clicks that come before the first bind.
            more.setOnClickListener(v -> { if (item != null) actions(item); });
            addView(more, new LayoutParams(Ui.dp(act, 44), Ui.dp(act, 48)));
        }

        void bind(BoxItem it) {
            item = it;
            icon.setText(Ui.icon(it.kind));
            name.setText(it.name);
            // In search results a file's subtitle is prefixed with its parent folder, since
            // results come from many folders.
            String s = it.subtitle();
            // En recherche : indiquer dans quel dossier vit le résultat
            if (!query.isEmpty() && !it.folder)
                s = Ui.boxPath(it.parentFolder) + " · " + s;
            sub.setText(s);
            // Built from id and size, so a changed file gets a new key. It is null when there is
            // no thumbnail URL, and the row keeps its icon.
            key = (it.urlThumb != null) ? "t" + it.id + "_" + it.size : null;
            // Hidden before each load so a recycled row never shows the previous item's image.
            thumb.setVisibility(GONE);
            NetImages.get(act).load(key, it.urlThumb, this, 160);
        }

        /**
         * Reports the key from the latest bind.
         */
        @Override public String boundKey() { return key; }
        /**
         * A null bitmap hides the thumbnail again so the icon stays visible.
         */
        @Override public void setBitmap(Bitmap bmp) {
            thumb.setImageBitmap(bmp);
            thumb.setVisibility(bmp != null ? VISIBLE : GONE);
        }
    }

    // Anti-rebond de la recherche
    private final Runnable searchLater = this::reload;
}
