/*
 * Checks importing picked documents into the open folder, and the rules Uploader applies to each
 * upload. Picked serves byte arrays from a static map keyed by the last URI segment; pick() fills
 * that map and returns the matching content URI. The first test opens a folder in MainActivity and
 * returns three picked files through the ACTION_OPEN_DOCUMENT result. It expects two uploads, two
 * new history entries, and an error dialog naming the refused file. The second test calls Uploader
 * directly to get the status the server gives each upload.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BoxServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /** Picked documents as a document provider hands them out. */
    public static class Picked extends ContentProvider {
        /**
         * Static, so entries added by pick() stay in place until the same name is put again.
         */
        static final Map<String, byte[]> FILES = new HashMap<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            String name = u.getLastPathSegment();   // « …sans-taille… » : taille non fournie
            // Names containing "sans-taille" report a null SIZE, so the import must also work when
            // the provider gives no length; other names report their byte count.
            c.addRow(new Object[]{name, name.contains("sans-taille") ? null : FILES.get(name).length});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            try {
                // The bytes are copied to a temp file because ParcelFileDescriptor.open needs a
                // File; an IOException is rethrown as FileNotFoundException, the only checked
                // exception openFile declares.
                File f = File.createTempFile("picked", null);
                Files.write(f.toPath(), FILES.get(u.getLastPathSegment()));
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) { throw new FileNotFoundException(e.toString()); }
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private BoxServer server;

    @After public void stop() { server.stop(); }

    private static Uri pick(String name, String text) {
        Picked.FILES.put(name, text.getBytes());
        return Uri.parse("content://picked/doc/" + name);
    }

    @Test public void importsPickedFilesIntoTheOpenFolder() throws Exception {
        server = Box.connected("Alice");
        BoxServer.Account alice = server.account("Alice");
        server.store.mkdirs(alice, "Docs");
        Robolectric.buildContentProvider(Picked.class).create("picked");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = MainScreenTest.find(a.getWindow().getDecorView(), ListView.class);
        // The root listing holds only the Docs folder; opening it shows an empty list.
        Box.until(() -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);   // opens « Docs »
        Box.until(() -> list.getCount() == 0);
        // The history size is captured before the import, so the later check counts exactly the
        // entries the import adds.
        int logged = SyncDb.get(a).history(300).size();

        // Three files: a text, a PDF whose size is unknown, and an executable that must be
        // refused.
        ClipData clip = new ClipData("files", new String[]{"*/*"}, new ClipData.Item(pick("notes.txt", "deux\nlignes")));
        clip.addItem(new ClipData.Item(pick("scan-sans-taille.pdf", "%PDF-1.4")));
        clip.addItem(new ClipData.Item(pick("setup.exe", "MZ")));
        Intent data = new Intent();
        data.setClipData(clip);
        MainScreenTest.findText(a.getWindow().getDecorView(), "+").performClick();   // « + » › importer
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The picker result carries all three URIs in its ClipData rather than in getData().
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, data);
        // Only two rows appear because setup.exe is not stored.
        Box.until(() -> list.getCount() == 2);

        assertEquals(2, server.store.docs.size());
        for (Store.Doc d : server.store.docs) {
            assertEquals("Docs", d.folder);
            // Each stored document must hold the exact bytes that were picked under its name.
            assertEquals(new String(Picked.FILES.get(d.name)), new String(d.data));
        }
        assertEquals(logged + 2, SyncDb.get(a).history(300).size());
        AlertDialog errors = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog lists the failures, and it must name the refused file.
        assertTrue(shadowOf(errors).getMessage().toString().contains("setup.exe"));
    }

    @Test public void uploadRulesRefuseWhatTheServerMustNotKeep() throws Exception {
        server = Box.connected("Alice");
        File f = File.createTempFile("photo", ".jpg");
        Files.write(f.toPath(), "jpeg bytes".getBytes());
        LocalFolders.Item it = new LocalFolders.Item();
        // The fields are set by hand; size must equal the real file length, because sha256 checks
        // it, as the last step shows.
        it.file = f; it.name = "photo.jpg"; it.rel = "photo.jpg"; it.size = f.length();
        Api api = new Api(new Prefs(Box.ctx()));
        // Progress is ignored and the cancel check always answers false, so the hash covers the
        // whole file.
        String sha = Uploader.sha256(Box.ctx(), it, p -> {}, () -> false);

        // A hash that does not match the bytes is refused with 400.
        assertEquals(400, refusal(api, it, "0".repeat(64), 0));                      // hash mismatch
        JSONObject first = Uploader.upload(Box.ctx(), api, it, sha, "Photos", "private", 0, false, p -> {}, () -> false);
        assertEquals("created", first.getString("status"));
        // The same hash sent to a different folder is reported as a duplicate instead of being
        // stored twice.
        assertEquals("duplicate", Uploader.upload(Box.ctx(), api, it, sha, "Ailleurs", "private", 0, false,
                p -> {}, () -> false).getString("status"));
        // Passing the doc_id of the first upload replaces that document rather than creating
        // another.
        assertEquals("replaced", Uploader.upload(Box.ctx(), api, it, sha, "Photos", "private",
                first.getLong("doc_id"), false, p -> {}, () -> false).getString("status"));
        // A limit far below the file size makes the server answer 507.
        server.account("Alice").limitMb = 0.000001;
        assertEquals(507, refusal(api, it, sha, 0));                                   // quota
        // Only the name changes; its extension alone is enough for a 415 refusal.
        it.name = "photo.exe";
        assertEquals(415, refusal(api, it, sha, 0));                                   // format
        // After created, duplicate, replaced and three refusals, only the one replaced document
        // remains.
        assertEquals(1, server.store.docs.size());

        // Claiming one byte more than the file holds makes sha256 fail with
        // s_fichier_plus_court_que_prevu.
        it.size++;                                                                     // file cut short
        try { Uploader.sha256(Box.ctx(), it, p -> {}, () -> false); throw new AssertionError(); }
        catch (IOException e) { assertEquals(S.t(R.string.s_fichier_plus_court_que_prevu), e.getMessage()); }
    }

    /**
     * Returns the status of the ApiException that Uploader.upload raises, after checking that it
     * has a message; an accepted upload fails the test.
     */
    private static int refusal(Api api, LocalFolders.Item it, String sha, long recordId) throws IOException {
        try {
            Uploader.upload(Box.ctx(), api, it, sha, "Photos", "private", recordId, false, p -> {}, () -> false);
        } catch (Api.ApiException e) {
            assertNotNull(e.getMessage());
            return e.code;
        }
        throw new AssertionError("accepted");
    }
}
