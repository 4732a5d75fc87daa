/*
 * Exercises TextEditorActivity: creating new notes, with a Markdown preview, replacing an opened
 * text, and the failure paths. item() builds a BoxItem the way a folder listing would, with its
 * url pointing at the server's /dl/<id> path. edits() collects EditTexts in tree order, so a new
 * note exposes title then body at indexes 0 and 1, while an opened file's body is at index 0.
 * click() presses a view found by its resource label. Tests wait with Box.until for loading and
 * saving to finish before reading server.store.
 */
package fr.ixtedor.box;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BoxServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private BoxServer server;

    @After public void stop() { server.stop(); }

    /** The file as list_files would describe it. */
    static BoxItem item(BoxServer s, long id, String name, String kind) throws Exception {
        return BoxItem.parseAll(new JSONArray().put(new JSONObject().put("type", "file").put("id", id)
                .put("name", name).put("kind", kind).put("ext", name.substring(name.lastIndexOf('.') + 1))
                .put("url", s.root() + "/dl/" + id))).get(0);
    }

    /**
     * A pre-order walk, so the list follows the order of the view tree and the indexes used by the
     * tests stay stable.
     */
    static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static List<EditText> edits(Activity a) { return edits(a.getWindow().getDecorView(), new ArrayList<>()); }

    static void click(Activity a, int label) {
        MainScreenTest.findText(a.getWindow().getDecorView(), S.t(label)).performClick();
    }

    private static TextEditorActivity note(String folder, String format) {
        // new_folder selects the destination folder and format selects the extension; together
        // they open an empty note rather than an existing file.
        return Robolectric.buildActivity(TextEditorActivity.class, new Intent(Box.ctx(), TextEditorActivity.class)
                .putExtra("new_folder", folder).putExtra("format", format)).setup().get();
    }

    @Test public void newNotesAreStoredInTheirFolder() throws Exception {
        server = Box.connected("Alice");
        new Prefs(Box.ctx()).setShare("couple");
        TextEditorActivity a = note("Docs", "md");                     // « + » › note Markdown
        edits(a).get(0).setText("Courses");
        edits(a).get(1).setText("# Liste\n- pain");
        click(a, R.string.s_apercu_markdown);
        WebView web = MainScreenTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), WebView.class);
        // The preview is checked through the last HTML loaded into the WebView of the latest
        // dialog, which must hold the rendered heading and list.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Liste</h1><ul><li>pain</li></ul>"));
        click(a, R.string.s_enregistrer);
        Box.until(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Store.Doc d = server.store.docs.get(0);
        // Folder, name and visibility are compared as one string: the name gains ".md" from the
        // format, and the visibility comes from the earlier setShare("couple").
        assertEquals("Docs/Courses.md couple", d.folder + "/" + d.name + " " + d.visibility);
        assertEquals("# Liste\n- pain", new String(d.data, UTF_8));

        TextEditorActivity w = note("", "txt");                        // raccourci du widget, sans titre
        edits(w).get(1).setText("# Liste\n- pain");                   // même contenu : gardé quand même
        click(w, R.string.s_enregistrer);
        Box.until(w::isFinishing);
        d = server.store.docs.get(1);
        // With no title the name falls back to "Nouvelle note" plus the format's extension, and
        // the empty folder leaves a leading slash.
        assertEquals("/Nouvelle note.txt", d.folder + "/" + d.name);
    }

    @Test public void anOpenedTextIsReplacedOnlyWhenSaved() throws Exception {
        server = Box.connected("Alice");
        Store.Doc d = server.store.put(server.account("Alice"), "Docs", "todo.txt", "avant\n".getBytes(), "private");
        Intent open = new Intent(Box.ctx(), TextEditorActivity.class).putExtra("item", item(server, d.id, d.name, "text"));
        // The same intent is opened twice, first leaving without saving and then saving. d is read
        // again each time to see what the server holds.
        for (boolean save : new boolean[]{false, true}) {
            TextEditorActivity a = Robolectric.buildActivity(TextEditorActivity.class, open).setup().get();
            EditText body = edits(a).get(0);
            // The body is edited only after the downloaded content has appeared in it.
            Box.until(() -> body.getText().toString().equals("avant\n"));
            body.setText("après");
            if (save) click(a, R.string.s_enregistrer);
            else {
                // Back with unsaved changes must raise the confirmation dialog; its positive
                // button leaves and discards the edit.
                a.onBackPressed();
                AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(S.t(R.string.s_modifications_non_enregistrees), shadowOf(ask).getTitle());
                ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // quitter sans enregistrer
            }
            Box.until(a::isFinishing);
            assertEquals(save ? "après" : "avant\n", new String(d.data, UTF_8));
        }
        // Saving replaced the existing document in place instead of adding a second one.
        assertEquals(1, server.store.docs.size());
    }

    @Test public void failuresAreShown() throws Exception {
        server = Box.connected("Alice");
        // Id 99 is not in the store, so opening must end the activity and show the read-failure
        // toast.
        TextEditorActivity gone = Robolectric.buildActivity(TextEditorActivity.class, new Intent(Box.ctx(),
                TextEditorActivity.class).putExtra("item", item(server, 99, "x.txt", "text"))).setup().get();
        Box.until(gone::isFinishing);
        assertEquals(S.t(R.string.s_lecture_impossible_sur_ce_telephone), ShadowToast.getTextOfLatestToast());

        // The document belongs to a different account, so saving it is refused and the toast shows
        // the server's text.
        Store.Doc d = server.store.put(server.account("Bob"), "", "bob.txt", "b".getBytes(), "foyer");
        TextEditorActivity a = Robolectric.buildActivity(TextEditorActivity.class, new Intent(Box.ctx(),
                TextEditorActivity.class).putExtra("item", item(server, d.id, d.name, "text"))).setup().get();
        Box.until(() -> edits(a).get(0).isEnabled());
        edits(a).get(0).setText("x");
        click(a, R.string.s_enregistrer);
        Box.until(() -> "✗ Ce document ne vous appartient pas".equals(ShadowToast.getTextOfLatestToast()));
        // With the server stopped, the second save shows the generic failure text; the activity
        // stays open and the stored bytes are unchanged.
        server.stop();
        click(a, R.string.s_enregistrer);
        Box.until(() -> S.t(R.string.s_enregistrement_impossible_verifiez_l).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("b", new String(d.data, UTF_8));
    }
}
