/*
 * Covers folder synchronisation from the phone to the server. A sync pair is added through
 * MainActivity or SettingsActivity, or directly through SyncDb, then a pass runs in SyncService,
 * through a SyncJobService hand-off, or by calling SyncEngine.run directly. Before each test
 * SyncDb's static instance is cleared, a connected server starts, a Wi-Fi network with internet is
 * reported, and an external Documents folder is created for put(). runService() runs the service
 * intent the app last started until SyncService.isActive() is false, so a test must trigger a pass
 * before calling it. Tree serves a fixed folder tree for the document-tree route.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.FileNotFoundException;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import standin.BoxServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** A folder tree as a document provider serves it: {id, parent, name, type, bytes}. */
    public static class Tree extends ContentProvider {
        /**
         * Each row is id, parent id, name, MIME type and content; the content's length doubles as
         * the reported size.
         */
        static final String[][] DOCS = {{"root", "", "Notes", Document.MIME_TYPE_DIR, ""},
                {"a", "root", "a.txt", "text/plain", "alpha"}, {"sub", "root", "sub", Document.MIME_TYPE_DIR, ""},
                {"b", "sub", "b.pdf", "application/pdf", "%PDF-b"}};
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            List<String> seg = u.getPathSegments();   // tree/root/document/ID[/children]
            MatrixCursor c = new MatrixCursor(cols);
            for (String[] d : DOCS) {
                // A children query has five path segments, so rows are matched on their parent id;
                // otherwise they are matched on their own id. Either way the compared value is
                // segment 3, the document id.
                if (!(seg.size() == 5 ? d[1] : d[0]).equals(seg.get(3))) continue;
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++)
                    row[i] = cols[i].equals(Document.COLUMN_SIZE) ? d[4].length() : cols[i].equals(Document.COLUMN_LAST_MODIFIED)
                            ? 1000 : d[List.of(Document.COLUMN_DOCUMENT_ID, "", Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE).indexOf(cols[i])];
                c.addRow(row);
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Looks the document up by the last URI segment and serves a temp copy of its content;
            // an unknown id or a failed write ends in FileNotFoundException.
            for (String[] d : DOCS) if (d[0].equals(u.getLastPathSegment())) try {
                File f = File.createTempFile("doc", null);
                return ParcelFileDescriptor.open(Files.write(f.toPath(), d[4].getBytes()).toFile(), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) { break; }
            throw new FileNotFoundException();
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private BoxServer server;
    private File dir;

    @Before public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(SyncDb.class, "instance", null);   // une base par test
        server = Box.connected("Alice");
        ShadowEnvironment.addExternalDir("shared");   // isExternalStorageManager() le lit
        // Wi-Fi is the default so passes are not held back; one test later switches to cellular to
        // exercise the Wi-Fi-only setting.
        network(NetworkCapabilities.TRANSPORT_WIFI);
        dir = new File(Environment.getExternalStorageDirectory(), "Documents");
        dir.mkdirs();
    }

    @After public void stop() { server.stop(); }

    private static void network(int transport) {
        ConnectivityManager cm = Box.ctx().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(transport);
        // Replaces the capabilities of the active network with internet plus the given transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private File put(String name, String text) throws Exception {
        return Files.write(new File(dir, name).toPath(), text.getBytes()).toFile();
    }

    /** Runs the service the app asked Android for, until its pass ends. */
    private static void runService() {
        Intent i = shadowOf((Application) Box.ctx()).getNextStartedService();
        // Fails if the app did not ask Android to start a service.
        assertNotNull(i);
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(SyncService.class, i).create().startCommand(0, 1);
        Box.until(() -> !SyncService.isActive());
    }

    private static String all(View v) {
        // Unlike texts(), this also includes hidden TextViews, with each text followed by a
        // newline, so counters can be found wherever they sit.
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(all(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void click(View root, int text) { MainScreenTest.findText(root, S.t(text)).performClick(); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Waits for FolderPicker's list to replace its loading dialog. */
    private static void folderList() {
        AlertDialog loading = dialog();
        // Dialogs are compared by identity: the wait ends once a different dialog has become the
        // latest one.
        Box.until(() -> dialog() != loading);
    }

    /**
     * The card is the parent of its label TextView, and clicks go to the card.
     */
    private static View card(View root, String label) { return (View) MainScreenTest.findText(root, label).getParent(); }

    private static void positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private List<String> history() {
        List<String> out = new ArrayList<>();
        // Only the 20 most recent history results are kept, most recent first going by the later
        // history().get(0) check.
        for (SyncDb.Hist h : SyncDb.get(Box.ctx()).history(20)) out.add(h.result);
        return out;
    }

    @Test public void presetFolderSyncsFromThePhoneTab() throws Exception {
        BoxServer.Account alice = server.account("Alice");
        put("notes.txt", "a"); put("plan.pdf", "%PDF"); put("setup.exe", "MZ");
        // The preference is written before the activity is built, so it opens on the phone tab.
        Box.ctx().getSharedPreferences("ui", 0).edit().putBoolean("phone_tab", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        PhoneView phone = MainScreenTest.find(root, PhoneView.class);
        TextView state = (TextView) ((ViewGroup) phone.getChildAt(0)).getChildAt(0);
        List<String> seen = new ArrayList<>();
        // Records the state label only while a pass is running with a known total, to capture the
        // progress text.
        SyncState.Listener l = s -> { if (s.running && s.total > 0) seen.add(state.getText().toString()); };
        SyncState.I.add(l);

        click(root, R.string.s_ajouter_un_dossier);
        shadowOf(dialog()).clickOnItem(2);                                   // Documents
        folderList();
        shadowOf(dialog()).clickOnItem(0);                                   // nouveau dossier
        positive();                                                          // « Téléphone/Documents »
        runService();
        SyncState.I.remove(l);
        Notification done = shadowOf(Notifs.nm(a)).getNotification(2);
        assertEquals(Notifs.DONE, done.getChannelId());
        // Two of the three files count as processed, because setup.exe is not sent.
        assertEquals(2 + S.t(R.string.s_fichiers_traites), shadowOf(done).getContentText());
        assertEquals(2, server.store.docs.size());
        for (Store.Doc d : server.store.docs) assertEquals("Téléphone/Documents", d.folder);
        // The progress label must have reached "2 / 2 · " at some point during the pass.
        assertTrue(seen.stream().anyMatch(x -> x.startsWith(S.t(R.string.s_synchronisation) + "2 / 2 · ")));

        String label = "📁 Documents  →  " + Ui.boxPath("Téléphone/Documents");
        phone.reload();
        Box.until(() -> all(phone).contains("✅ 2"));
        card(root, label).performClick();   // voir les fichiers
        List<String> t = MainScreenTest.texts(phone, new ArrayList<>());
        // The file list under the card shows two sent files and one warning, for setup.exe.
        assertEquals(2, t.stream().filter("✅"::equals).count());
        assertEquals(1, t.stream().filter("⚠"::equals).count());
        assertTrue(state.getText().toString().startsWith(S.t(R.string.s_derniere_synchronisation_complete)));

        click(root, R.string.s_synchroniser);                                // rien de neuf
        runService();
        // With nothing new, the second pass adds no history entry.
        assertEquals(2, history().size());

        put("notes.txt", "changed");
        server.store.put(alice, "Ailleurs", "old.jpg", "same".getBytes(), "private");
        // photo.jpg has the same bytes as a document already stored elsewhere, so it is reported
        // as already in the box and not uploaded. The three documents are the replaced notes,
        // plan.pdf and old.jpg.
        put("photo.jpg", "same");
        click(root, R.string.s_synchroniser);
        runService();
        assertEquals(3, server.store.docs.size());
        assertEquals("changed", new String(server.store.docs.stream().filter(d -> d.name.equals("notes.txt")).findFirst().get().data));
        assertTrue(history().contains(S.t(R.string.s_nouvelle_version_envoyee)));
        assertTrue(history().contains(S.t(R.string.s_deja_dans_la_box_2)));

        card(root, label).performLongClick();
        shadowOf(dialog()).clickOnItem(0);                                   // nouvelle destination
        folderList();
        shadowOf(dialog()).clickOnItem(2);                                   // Ailleurs
        runService();
        // Changing the destination triggers a pass, and the pair's target must now be Ailleurs.
        assertEquals("Ailleurs", SyncDb.get(a).pairs().get(0).target);
        String moved = "📁 Documents  →  " + Ui.boxPath("Ailleurs");
        Box.until(() -> MainScreenTest.findText(root, moved) != null);
        card(root, moved).performLongClick();
        shadowOf(dialog()).clickOnItem(1);                                   // pause
        put("later.txt", "later");
        click(root, R.string.s_synchroniser);
        runService();
        // The pair is paused, so later.txt is not sent and the count stays at three.
        assertEquals(3, server.store.docs.size());
        Box.until(() -> all(phone).contains(S.t(R.string.s_en_pause)));
        card(root, moved).performLongClick();
        shadowOf(dialog()).clickOnItem(2);                                   // retirer
        positive();
        assertTrue(SyncDb.get(a).pairs().isEmpty());
        // Removing the pair leaves no pairs, and count(1) returns zero.
        assertEquals(0, SyncDb.get(a).count(1));
    }

    @Test public void pickedTreeSyncsWhenAllFilesAccessIsRefused() throws Exception {
        Robolectric.buildContentProvider(Tree.class).create("tree");
        // Setting MANAGE_EXTERNAL_STORAGE to MODE_ERRORED makes all-files access look refused,
        // which sends folder selection down the document-tree route.
        shadowOf(Box.ctx().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Box.ctx().getApplicationInfo().uid, Box.ctx().getPackageName(), AppOpsManager.MODE_ERRORED);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(a.getWindow().getDecorView(), R.string.s_ajouter_un_dossier_documents_downloa);
        shadowOf(dialog()).clickOnItem(2);                                   // Documents, sans accès
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();     // choisir un sous-dossier
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The picker result points at the root of the tree served by Tree.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("tree", "root")));
        folderList();
        shadowOf(dialog()).clickOnItem(1);                                   // Ma Box (racine)
        runService();
        // The pair's label comes from the tree root's display name.
        assertEquals("Notes", SyncDb.get(a).pairs().get(0).label);
        assertEquals(2, server.store.docs.size());
        assertEquals("alpha", new String(server.store.docs.get(0).data));
        // b.pdf keeps its sub folder under the chosen root, while a.txt goes to the root itself.
        assertEquals("sub", server.store.docs.get(1).folder);
    }

    @Test public void settingsCountOversizedFilesAndRetryThem() throws Exception {
        // The 10-byte file exceeds a limit of 5, so the pass ignores it.
        server.account("Alice").maxFileSize = 5;
        put("big.txt", "0123456789");
        SyncDb.get(Box.ctx()).addPair(dir.getPath(), "Documents", "Notes");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Box.ctx(), SettingsActivity.class).putExtra("open", 1)).setup().get();
        View root = a.getWindow().getDecorView();
        click(root, R.string.s_synchroniser_maintenant);
        runService();
        Box.until(() -> all(root).contains(S.t(R.string.s_ignores) + 1));
        // The ignored row keeps the error text shown to the user.
        assertEquals(S.t(R.string.s_trop_volumineux_2_go_maximum),
                SyncDb.get(a).rows(1).get("big.txt").error);

        // After the limit is raised, the retry button requeues the ignored file, and it is sent to
        // the pair's Notes target.
        server.account("Alice").maxFileSize = 100;
        click(root, R.string.s_reessayer_les_fichiers_ignores);
        runService();
        Box.until(() -> all(root).contains(S.t(R.string.s_envoyes) + 1));
        assertTrue(all(root).contains("big.txt"));
        assertEquals("Notes", server.store.docs.get(0).folder);

        // Wi-Fi seul sur le réseau mobile : la passe attend, une reprise est prévue dans 15 min.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        ((android.widget.Switch) MainScreenTest.findText(root, S.t(R.string.s_wi_fi_uniquement_2))).setChecked(true);
        put("new.txt", "n");
        click(root, R.string.s_synchroniser_maintenant);
        runService();
        JobInfo retry = Box.ctx().getSystemService(JobScheduler.class).getPendingJob(Scheduler.JOB_RETRY);
        // With Wi-Fi only on a cellular network, new.txt waits: a retry job is pending with a
        // 15-minute minimum latency, and nothing new is stored.
        assertEquals(15 * 60_000L, retry.getMinLatencyMillis());
        assertEquals(1, server.store.docs.size());
    }

    @Test public void scheduledJobHandsANewFileToTheService() throws Exception {
        // Only txt files are selected, and new.txt matches.
        new Prefs(Box.ctx()).setExtensions(Set.of("txt"));
        SyncDb.get(Box.ctx()).addPair(dir.getPath(), "Documents", "");
        put("new.txt", "new");
        SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
        // The JobParameters carry JOB_PERIODIC with every other field empty; true from onStartJob
        // means the job finishes later, after it has handed the pass to SyncService.
        assertTrue(job.onStartJob(new JobParameters(null, null, Scheduler.JOB_PERIODIC, null, null, null, 0,
                false, false, false, null, null, null)));
        Box.until(() -> shadowOf(job).getIsJobFinished());
        runService();
        assertEquals("new", new String(server.store.docs.get(0).data));
    }

    @Test public void engineRules() throws Exception {
        BoxServer.Account alice = server.account("Alice");
        SyncDb db = SyncDb.get(Box.ctx());
        long id = db.addPair(dir.getPath(), "Documents", "");
        File f = put("a.txt", "abc");
        long mtime = f.lastModified();

        // Interrupted once hashed: the hash stays stored and the next pass trusts it.
        assertEquals(SyncEngine.Result.RETRY, SyncEngine.run(Box.ctx(), () -> db.rows(id).get("a.txt") != null));
        assertEquals(Store.sha256("abc".getBytes()), db.rows(id).get("a.txt").sha);
        put("a.txt", "xyz").setLastModified(mtime);                        // same size and date
        // Same size and date, so the stored hash of "abc" is sent with the bytes "xyz"; the server
        // refuses the mismatch and nothing is stored.
        assertEquals(SyncEngine.Result.RETRY, SyncEngine.run(Box.ctx(), null));   // server: not the announced hash
        assertTrue(server.store.docs.isEmpty());

        put("a.txt", "abc").setLastModified(mtime);
        alice.limitMb = 0.000001;
        // The original bytes are back, and the tiny limit makes the pass end with QUOTA; a null
        // limit then lifts the cap.
        assertEquals(SyncEngine.Result.QUOTA, SyncEngine.run(Box.ctx(), null));
        alice.limitMb = null;
        String token = new Prefs(Box.ctx()).token();
        new Prefs(Box.ctx()).setToken("pbb_unknown");
        // An unknown token ends the pass with AUTH_ERROR; the real token is restored afterwards.
        assertEquals(SyncEngine.Result.AUTH_ERROR, SyncEngine.run(Box.ctx(), null));
        new Prefs(Box.ctx()).setToken(token);

        // A format the server refuses at upload time: ignored, logged, the pass goes on.
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(Box.ctx(), () -> { alice.extensions.remove("txt"); return false; }));
        // The server stops accepting txt during the pass, yet the pass still ends with DONE; the
        // row records status 3, and the latest history entry starts with s_ignore_3.
        assertEquals(3, db.rows(id).get("a.txt").status);
        assertTrue(history().get(0).startsWith(S.t(R.string.s_ignore_3)));

        // Sent, changed, then interrupted once hashed: the next pass still replaces the document.
        put("b.pdf", "%PDF-1");
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(Box.ctx(), null));
        put("b.pdf", "%PDF-22");
        // The stop check fires once the changed b.pdf row is back at status 0, so the pass halts
        // with RETRY. The next pass must still replace the document, leaving one with the new
        // bytes.
        assertEquals(SyncEngine.Result.RETRY, SyncEngine.run(Box.ctx(), () -> db.rows(id).get("b.pdf").status == 0));
        assertEquals(SyncEngine.Result.DONE, SyncEngine.run(Box.ctx(), null));
        assertEquals(1, server.store.docs.size());
        assertEquals("%PDF-22", new String(server.store.docs.get(0).data));
    }
}
