/*
 * Viewer of a Box file (extra "item", a BoxItem). Images, PDFs, Markdown and plain text are
 * downloaded on a plain thread (NetImages' capped download, into the cache dir) and shown: a
 * bitmap decoded by NetImages.decodeFile, the PDF's pages one at a time through PdfRenderer with
 * their count, Markdown rendered by Markdown.toHtml in a WebView, text as text. Any other type
 * says there is no built-in preview and offers another app. With the extra "external" = true the
 * activity only hands the file to another app (ACTION_VIEW on its download URL, MIME type from its
 * extension) and finishes.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Aperçu d'un fichier de la Box, ou ouverture dans une autre application. */
public class PreviewActivity extends Activity {

    private final Handler h = new Handler(Looper.getMainLooper());
    private BoxItem item;
    private TextView head;
    private FrameLayout content;
    private PdfRenderer pdf;
    private ImageView pageView;
    private TextView pageLabel;
    private int page;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        item = (BoxItem) getIntent().getSerializableExtra("item");
        if (getIntent().getBooleanExtra("external", false)) {
            external();
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setFitsSystemWindows(true);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = Ui.text(this, "←", 22, Color.WHITE, true);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(S.t(R.string.s_retour));
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        head = Ui.text(this, item.name, 16, Color.WHITE, true);
        head.setSingleLine(true);
        bar.addView(head, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        boolean md = "md".equals(item.ext);
        if (!md && !"image".equals(item.kind) && !"pdf".equals(item.kind) && !"text".equals(item.kind)) {
            message(S.t(R.string.s_pas_d_apercu_integre_pour), true);
            return;
        }
        content.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                Ui.dp(this, 40), Ui.dp(this, 40), Gravity.CENTER));
        new Thread(() -> {
            File f = new File(getCacheDir(), "apercu." + item.ext);
            byte[] data;
            try {
                data = NetImages.download(item.urlDownload, 40 << 20); // 40 Mo max
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
            } catch (Exception e) {
                h.post(() -> message(S.t(R.string.s_telechargement_impossible), true));
                return;
            }
            // Image décodée ici, hors du fil principal, à la taille de l'écran au plus.
            Bitmap bmp = "image".equals(item.kind) ? NetImages.decodeFile(f,
                    getResources().getDisplayMetrics().heightPixels) : null;
            h.post(() -> {
                content.removeAllViews();
                if ("image".equals(item.kind)) image(bmp);
                else if ("pdf".equals(item.kind)) pdf(f);
                else if (md) markdown(new String(data, StandardCharsets.UTF_8));
                else text(new String(data, StandardCharsets.UTF_8));
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        if (pdf != null) pdf.close();
        super.onDestroy();
    }

    /** Message centré, avec au besoin le bouton « ouvrir avec une autre application ». */
    private void message(String text, boolean other) {
        content.removeAllViews();
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(Ui.dp(this, 32), 0, Ui.dp(this, 32), 0);
        TextView t = Ui.text(this, text, 15, Color.WHITE, false);
        t.setGravity(Gravity.CENTER);
        col.addView(t);
        if (other) {
            Button open = Ui.button(this, S.t(R.string.s_ouvrir_avec_une_autre_application_2), true);
            open.setOnClickListener(v -> external());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = Ui.dp(this, 16);
            col.addView(open, lp);
        }
        content.addView(col, new FrameLayout.LayoutParams(-1, -1));
    }

    private void image(Bitmap bmp) {
        if (bmp == null) {
            message(S.t(R.string.s_apercu_impossible_pour_cette_image), true);
            return;
        }
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(bmp);
        content.addView(iv, new FrameLayout.LayoutParams(-1, -1));
    }

    private void markdown(String md) {
        WebView web = new WebView(this);
        web.loadDataWithBaseURL(null, Markdown.toHtml(md), "text/html", "utf-8", null);
        content.addView(web, new FrameLayout.LayoutParams(-1, -1));
    }

    private void text(String s) {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.WHITE);
        TextView t = Ui.text(this, s, 14, 0xFF202124, false);
        t.setTextIsSelectable(true);
        t.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));
        sv.addView(t);
        content.addView(sv, new FrameLayout.LayoutParams(-1, -1));
    }

    private void pdf(File f) {
        try {
            pdf = new PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (SecurityException e) {
            message(S.t(R.string.s_ce_pdf_est_protege_par), false);
            return;
        } catch (Exception e) {
            message(S.t(R.string.s_apercu_du_pdf_impossible), false);
            return;
        }
        int n = pdf.getPageCount();
        head.setText(item.name + " · " + String.format(S.locale(), S.t(R.string.s_page_s), n));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        pageView = new ImageView(this);
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        col.addView(pageView, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout nav = new LinearLayout(this);
        nav.setGravity(Gravity.CENTER);
        TextView prev = Ui.text(this, "‹", 28, Color.WHITE, true);
        prev.setOnClickListener(v -> showPage(page - 1));
        pageLabel = Ui.text(this, "", 14, Color.WHITE, false);
        pageLabel.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        TextView next = Ui.text(this, "›", 28, Color.WHITE, true);
        next.setOnClickListener(v -> showPage(page + 1));
        nav.addView(prev);
        nav.addView(pageLabel);
        nav.addView(next);
        col.addView(nav, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        content.addView(col, new FrameLayout.LayoutParams(-1, -1));
        showPage(0);
    }

    /** Rend la page i à la largeur de l'écran (fond blanc, le PDF peut être transparent). */
    private void showPage(int i) {
        int n = pdf.getPageCount();
        if (i < 0 || i >= n) return;
        page = i;
        try (PdfRenderer.Page p = pdf.openPage(i)) {
            int w = getResources().getDisplayMetrics().widthPixels;
            Bitmap bmp = Bitmap.createBitmap(w, Math.max(1, w * p.getHeight() / p.getWidth()),
                    Bitmap.Config.ARGB_8888);
            bmp.eraseColor(Color.WHITE);
            p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            pageView.setImageBitmap(bmp);
        }
        pageLabel.setText(String.format(S.locale(), S.t(R.string.s_page), i + 1, n));
    }

    /** Confie le fichier (son adresse de téléchargement) à une autre application. */
    private void external() {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.ext.toLowerCase(Locale.ROOT));
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(item.urlDownload), mime != null ? mime : "*/*");
        try {
            startActivity(view);
        } catch (ActivityNotFoundException e) {
            Ui.toast(this, S.t(R.string.s_aucune_application_ne_sait_ouvrir));
        }
    }
}
