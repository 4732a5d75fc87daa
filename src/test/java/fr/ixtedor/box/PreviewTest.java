/*
 * Checks how PreviewActivity handles each kind of file. open() stores the bytes under the account
 * and builds the item with EditorTest.item; null data skips storing and uses id 99, so the
 * download fails. Pictures and Markdown are shown inside the activity. Other kinds show a button
 * that sends ACTION_VIEW to another app, and the "external" extra sends it straight away.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.BoxServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private BoxServer server;

    @After public void stop() { server.stop(); }

    private PreviewActivity open(String name, byte[] data, String kind, boolean external) throws Exception {
        // Ids come from the store in the order of the puts, which is why the later checks expect
        // /dl/1 for the first stored file and /dl/2 for the second.
        long id = data == null ? 99 : server.store.put(server.account("Alice"), "", name, data, "private").id;
        return Robolectric.buildActivity(PreviewActivity.class, new Intent(Box.ctx(), PreviewActivity.class)
                .putExtra("item", EditorTest.item(server, id, name, kind)).putExtra("external", external)).setup().get();
    }

    @Test public void showsPicturesAndMarkdown() throws Exception {
        server = Box.connected("Alice");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x30 PNG made in the test; the decoded bitmap on screen must keep those
        // dimensions.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        PreviewActivity a = open("photo.png", png.toByteArray(), "image", false);
        Box.until(() -> MainScreenTest.find(a.getWindow().getDecorView(), ImageView.class) != null);
        Bitmap shown = ((BitmapDrawable) MainScreenTest.find(a.getWindow().getDecorView(), ImageView.class).getDrawable()).getBitmap();
        assertEquals("40x30", shown.getWidth() + "x" + shown.getHeight());

        PreviewActivity m = open("notes.md", "# Titre\n- un\n- deux".getBytes(), "text", false);
        Box.until(() -> MainScreenTest.find(m.getWindow().getDecorView(), WebView.class) != null);
        WebView web = MainScreenTest.find(m.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Titre</h1><ul><li>un</li><li>deux</li></ul>"));
    }

    @Test public void otherFilesGoToAnotherApp() throws Exception {
        server = Box.connected("Alice");
        // An archive has no built-in preview, so the screen must show the
        // s_pas_d_apercu_integre_pour text.
        PreviewActivity z = open("photos.zip", "PK".getBytes(), "archive", false);
        assertTrue(MainScreenTest.texts(z.getWindow().getDecorView(), new ArrayList<>())
                .contains(S.t(R.string.s_pas_d_apercu_integre_pour)));
        EditorTest.click(z, R.string.s_ouvrir_avec_une_autre_application_2);
        Intent view = shadowOf(z).getNextStartedActivity();
        // The intent must carry the file's download URL and the MIME type for ".zip".
        assertEquals(Intent.ACTION_VIEW + " " + server.root() + "/dl/1 application/zip",
                view.getAction() + " " + view.getData() + " " + view.getType());

        PreviewActivity x = open("plan.pdf", "%PDF".getBytes(), "pdf", true);   // « Ouvrir avec une autre application »
        // With external set, the activity starts the viewer and finishes during setup, so there is
        // nothing to wait for.
        assertTrue(x.isFinishing());
        view = shadowOf(x).getNextStartedActivity();
        assertEquals(server.root() + "/dl/2 application/pdf", view.getData() + " " + view.getType());

        // No document is stored under id 99, so the preview must end with the download-failure
        // text.
        PreviewActivity gone = open("perdu.png", null, "image", false);
        Box.until(() -> MainScreenTest.texts(gone.getWindow().getDecorView(), new ArrayList<>())
                .contains(S.t(R.string.s_telechargement_impossible)));
    }
}
