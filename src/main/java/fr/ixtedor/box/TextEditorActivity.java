/*
 * Text notes of the Box. With the extra "item" (a BoxItem of kind text) the editor downloads the
 * file's text and a save replaces that document (upload with its record_id). With "new_folder" and
 * "format" ("txt" or "md"), from the "+" menu or the widget's note shortcut, the user gives a title
 * and a text, and a save stores "<title>.<format>" in that folder with the default share level.
 * The bytes go through a temporary file of the cache dir, hashed and sent by Uploader. A save
 * finishes with RESULT_OK so the Box list reloads; leaving with unsaved changes asks first. A
 * Markdown note can be seen rendered by Markdown.toHtml in a WebView. Downloads and uploads run on
 * plain threads and come back through a main-looper Handler.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Éditeur de notes texte / Markdown de la Box. */
public class TextEditorActivity extends Activity {

    private final Handler h = new Handler(Looper.getMainLooper());
    private Prefs prefs;
    /** Fichier ouvert, null pour une nouvelle note. */
    private BoxItem item;
    private String folder;
    private String format;
    private EditText title;
    private EditText body;
    /** Texte tel que chargé ou enregistré : la référence des modifications. */
    private String saved = "";
    private boolean saving;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = new Prefs(this);
        item = (BoxItem) getIntent().getSerializableExtra("item");
        folder = item != null ? item.parentFolder : getIntent().getStringExtra("new_folder");
        format = item != null ? item.ext : getIntent().getStringExtra("format");

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        page.setFitsSystemWindows(true);
        page.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), Ui.dp(this, 8));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 22, 0xFF202124, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> leave());
        head.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        String name = item != null ? item.name : S.t("md".equals(format)
                ? R.string.s_nouvelle_note_markdown : R.string.s_nouvelle_note_texte);
        TextView label = Ui.text(this, name, 16, 0xFF202124, true);
        label.setSingleLine(true);
        head.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(head);

        if (item == null) {
            title = Ui.field(this, S.t(R.string.s_titre_de_la_note), null);
            page.addView(title);
        }
        body = new EditText(this);
        body.setHint(S.t(R.string.s_ecrivez_votre_note_ici));
        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        body.setGravity(Gravity.TOP | Gravity.START);
        body.setTextSize(15);
        // Un fichier existant ne s'édite qu'une fois son texte chargé.
        body.setEnabled(item == null);
        page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        if ("md".equals(format)) {
            Button md = Ui.button(this, S.t(R.string.s_apercu_markdown), false);
            md.setOnClickListener(v -> preview());
            bar.addView(md, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        Button save = Ui.button(this, S.t(R.string.s_enregistrer), true);
        save.setOnClickListener(v -> save());
        bar.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        page.addView(bar);
        setContentView(page);

        if (item != null) load();
    }

    private void load() {
        new Thread(() -> {
            String text;
            try {
                text = new String(NetImages.download(item.urlDownload, 5 << 20), StandardCharsets.UTF_8);
            } catch (Exception e) {
                text = null;
            }
            final String t = text;
            h.post(() -> {
                if (t == null) {
                    Ui.toast(this, S.t(R.string.s_lecture_impossible_sur_ce_telephone));
                    finish();
                    return;
                }
                saved = t;
                body.setText(t);
                body.setEnabled(true);
            });
        }).start();
    }

    private boolean changed() {
        return !body.getText().toString().equals(saved)
                || (title != null && !title.getText().toString().trim().isEmpty());
    }

    /** Retour : demande confirmation s'il reste des modifications. */
    private void leave() {
        if (!changed()) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(S.t(R.string.s_modifications_non_enregistrees))
                .setPositiveButton(S.t(R.string.s_quitter_sans_enregistrer), (d, w) -> finish())
                .setNegativeButton(S.t(R.string.s_annuler), null)
                .show();
    }

    @Override
    public void onBackPressed() {
        leave();
    }

    private void preview() {
        WebView web = new WebView(this);
        web.loadDataWithBaseURL(null, Markdown.toHtml(body.getText().toString()), "text/html", "utf-8", null);
        new AlertDialog.Builder(this).setTitle(S.t(R.string.s_apercu_markdown)).setView(web)
                .setPositiveButton("OK", null).show();
    }

    private void save() {
        if (saving) return;
        saving = true;
        final String text = body.getText().toString();
        String t = title == null ? "" : title.getText().toString().trim();
        final String name = item != null ? item.name
                : (t.isEmpty() ? S.t(R.string.s_nouvelle_note) : t) + "." + format;
        new Thread(() -> {
            String err = null;
            try {
                File f = File.createTempFile("note", ".tmp", getCacheDir());
                try {
                    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
                    LocalFolders.Item it = new LocalFolders.Item();
                    it.file = f;
                    it.name = name;
                    it.rel = name;
                    it.size = f.length();
                    String sha = Uploader.sha256(this, it, p -> {}, () -> false);
                    // Un enregistrement est toujours voulu par l'utilisateur : gardé même si la Box
                    // a déjà ce contenu ailleurs ; record_id > 0 remplace le fichier ouvert.
                    Uploader.upload(this, new Api(prefs), it, sha, folder, prefs.share(),
                            item != null ? item.id : 0, true, p -> {}, () -> false);
                } finally {
                    f.delete();
                }
            } catch (Api.ApiException e) {
                err = "✗ " + e.getMessage();
            } catch (Exception e) {
                err = S.t(R.string.s_enregistrement_impossible_verifiez_l);
            }
            final String error = err;
            h.post(() -> {
                saving = false;
                if (error != null) {
                    Ui.toast(this, error);
                    return;
                }
                Ui.toast(this, S.t(R.string.s_enregistre_dans) + " " + Ui.boxPath(folder));
                setResult(RESULT_OK);
                finish();
            });
        }).start();
    }
}
