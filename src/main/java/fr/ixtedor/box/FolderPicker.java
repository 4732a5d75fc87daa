/*
 * Lets the user choose a destination folder path on the server. pick shows a progress dialog and
 * fetches the whole tree through list_files with tree=1 on a background thread, skipping the
 * excluded subtree. Back on the UI thread it lists a "new folder" entry, the root and the indented
 * folders. An existing folder or the root ("") goes straight to the callback, while "new folder"
 * asks for a name and normalizes it first. On an error, a dismissed list or an empty name, the
 * callback is never called.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Sélecteur de dossiers destination (arborescence indentée), avec « nouveau dossier ». */
final class FolderPicker {
    /**
     * Receives a path with "/" separators, or "" for the root.
     */
    interface Callback { void onPicked(String folderPath); }

    private FolderPicker() {}

    /**
     * @param excludePath dossier à exclure de la liste (ses sous-dossiers aussi),
     *                    ou null pour tout proposer.
     * @param suggestedNew suggestion pré-remplie si l'on crée un nouveau dossier.
     */
    static void pick(Activity a, String title, String excludePath, String suggestedNew,
                     Callback cb) {
        // The dialog is indeterminate and cancelable; cancelling does not stop the thread, which
        // dismisses the dialog again when it finishes.
        ProgressDialog pd = ProgressDialog.show(a, null, S.t(R.string.s_chargement_des_dossiers_de_la), true, true);
        new Thread(() -> {
            List<String> paths = new ArrayList<>();
            String err = null;
            try {
                JSONObject d = new Api(new Prefs(a)).query("list_files", "tree=1");
                for (BoxItem it : BoxItem.parseAll(d.optJSONArray("tree"))) {
                    // Exclure un dossier et tout son contenu (pas de destination absurde).
                    if (excludePath != null && !excludePath.isEmpty()
                            && (it.path.equals(excludePath)
                                || it.path.startsWith(excludePath + "/"))) continue;
                    paths.add(it.path);
                }
            } catch (Api.ApiException e) { err = e.getMessage(); }
            catch (Exception e) { err = S.t(R.string.s_connexion_impossible_verifiez_intern); }
            final String error = err;
            a.runOnUiThread(() -> {
                pd.dismiss();
                // If the activity is closing, no toast or list is shown.
                if (a.isFinishing()) return;
                if (error != null) { Ui.toast(a, error); return; }
                // Arborescence indentée + entrée « nouveau dossier » en tête.
                List<String> labels = new ArrayList<>();
                List<String> values = new ArrayList<>();
                // values runs in parallel with labels: null marks the "new folder" entry, and ""
                // the root.
                labels.add(S.t(R.string.s_nouveau_dossier_3)); values.add(null);
                labels.add(S.t(R.string.s_ma_box_racine));     values.add("");
                for (String p : paths) {
                    // Depth is the number of slashes: "a/b/c" has depth 2, so it gets twelve
                    // spaces and the label "c".
                    int depth = p.length() - p.replace("/", "").length();
                    StringBuilder ind = new StringBuilder();
                    for (int i = 0; i < depth; i++) ind.append("      ");
                    labels.add(ind + "📁  " + p.substring(p.lastIndexOf('/') + 1));
                    values.add(p);
                }
                // Liste en boîte de dialogue ; « nouveau dossier » demande un nom.
                new AlertDialog.Builder(a).setTitle(title)
                        .setItems(labels.toArray(new String[0]), (dialog, position) -> {
                            String v = values.get(position);
                            if (v != null) cb.onPicked(v);
                            else Ui.ask(a, S.t(R.string.s_nouveau_dossier_2),
                                    S.t(R.string.s_ex_telephone_documents_pour_un),
                                    suggestedNew, S.t(R.string.s_choisir), n -> {
                                        // Spaces around slashes are removed, then leading and
                                        // trailing slashes: "/Photos / Trips/" becomes
                                        // "Photos/Trips".
                                        String nn = n.replaceAll("\\s*/\\s*", "/")
                                                .replaceAll("^/+|/+$", "");
                                        if (!nn.isEmpty()) cb.onPicked(nn);
                                    });
                        })
                        .setNegativeButton(S.t(R.string.s_annuler), null).show();
            });
        }).start();
    }
}
