/*
 * "Ma Box" tab of MainActivity against the stand-in server: browsing, search, the item and "+" menus
 * (through their dialogs), thumbnails, save to phone, read-only shared items, and the reply rules.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.BoxServer;
import standin.Store;

/**
 * Each test starts a local BoxServer, opens MainActivity and drives the Ma Box list, waiting
 * through Box.until because replies come from plain threads and are posted to the main looper. The
 * tall h2000dp screen keeps every row of these short lists laid out as a child of the ListView,
 * which shows() and row() read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BoxViewTest {
    private BoxServer server;
    private BoxServer.Account alice, bob;
    private MainActivity act;
    private BoxView box;
    private ListView list;

    /**
     * Every test calls start() first, so the server set there is the one stopped here.
     */
    @After public void stop() { server.stop(); }

    /**
     * The app is connected as Alice, and Bob's account is kept for items he owns. The share
     * options set here are what the Partage choices offer, such as the foyer visibility used in
     * itemActionsChangeTheServer.
     */
    private void start() throws Exception {
        server = Box.connected("Alice");
        alice = server.account("Alice");
        bob = server.account("Bob");
        new Prefs(Box.ctx()).setShareOptions(Set.of("private", "couple", "foyer"));
    }

    /**
     * Builds and resumes the activity, finds the BoxView and its ListView inside the decor view,
     * then waits for the first listing.
     */
    private void open(String... names) {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        box = MainScreenTest.find(act.getWindow().getDecorView(), BoxView.class);
        list = MainScreenTest.find(box, ListView.class);
        shows(names);
    }

    private List<String> texts(View v) { return MainScreenTest.texts(v, new ArrayList<>()); }

    /** Waits for the list to show these names (icon, name, subtitle, ⋮ in each row). */
    private void shows(String... names) {
        // List.equals checks both order and count, so a stale row or a wrong order keeps waiting
        // until the 10 s timeout.
        Box.until(() -> {
            List<String> n = new ArrayList<>();
            // Index 1 is the name, as in ["📁", "Photos", "1 fichier", "⋮"].
            for (int i = 0; i < list.getChildCount(); i++) n.add(texts(list.getChildAt(i)).get(1));
            return n.equals(List.of(names));
        });
    }

    /**
     * Only laid-out children are searched; an absent name fails with that name.
     */
    private ViewGroup row(String name) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).get(1).equals(name)) return (ViewGroup) list.getChildAt(i);
        throw new AssertionError(name);
    }

    /**
     * The click goes through the ListView, so BoxView's own item listener opens the folder or
     * file.
     */
    private void click(String name) { list.performItemClick(row(name), list.getPositionForView(row(name)), 0); }

    /**
     * While a server call runs, the latest dialog is a ProgressDialog; waiting it out returns the
     * menu or prompt that follows.
     */
    private static AlertDialog dialog() {
        Box.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items() {
        List<String> l = new ArrayList<>();
        // dialog() is called on each read, so each read sees the latest dialog after any progress
        // dialog.
        for (int i = 0; i < dialog().getListView().getCount(); i++) l.add(dialog().getListView().getItemAtPosition(i).toString());
        return l;
    }

    private static void pick(String label) {
        List<String> l = items();
        // Labels match by contains, and the first match wins.
        for (int i = 0; i < l.size(); i++) if (l.get(i).contains(label)) { shadowOf(dialog()).clickOnItem(i); return; }
        throw new AssertionError(label + " not in " + l);
    }

    /**
     * The row's third child is taken as its ⋮ button, which opens the item menu.
     */
    private void menu(String name, String label) { row(name).getChildAt(2).performClick(); pick(label); }

    private static void ok() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }

    /**
     * Fills the first EditText of the latest dialog, then confirms it.
     */
    private static void answer(String text) {
        MainScreenTest.find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        ok();
    }

    @Test public void browsesOpensGoesBackSearchesAndShowsThumbnail() throws Exception {
        start();
        // An 8×8 red PNG gives the server real image bytes, so a thumbnail can be drawn.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFFFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.store.put(alice, "Photos/2024", "plage.png", png.toByteArray(), "private");
        server.store.put(alice, "", "notes.txt", "abc".getBytes(), "private");
        server.store.mkdirs(alice, "Docs");
        // 512 and 1024, each divided by 1024, give the 0.5 Go and 1.0 Go checked below.
        new Prefs(Box.ctx()).setStorage(512, 1024);
        // The expected order puts folders first: Docs, Photos, then notes.txt.
        open("Docs", "Photos", "notes.txt");
        assertEquals(List.of("📁", "Photos", "1 fichier", "⋮"), texts(row("Photos")));
        assertTrue(texts(box).contains("Espace : 0.5 Go utilisés sur 1.0 Go"));
        click("Photos");
        shows("2024");
        assertTrue(texts(box).contains("Ma Box › Photos"));
        click("2024");
        shows("plage.png");
        // The thumbnail arrives after the row does, so the test waits until its ImageView becomes
        // visible.
        Box.until(() -> MainScreenTest.find(row("plage.png"), ImageView.class).getVisibility() == View.VISIBLE);
        MainScreenTest.findText(box, "←").performClick();
        shows("2024");
        act.onBackPressed();
        shows("Docs", "Photos", "notes.txt");
        // The new file only shows after the ⟳ reload.
        server.store.put(alice, "", "liste.txt", "x".getBytes(), "private");
        MainScreenTest.findText(box, "⟳").performClick();
        shows("Docs", "Photos", "liste.txt", "notes.txt");

        // Upper-case "PLAGE" still finds plage.png.
        MainScreenTest.find(box, EditText.class).setText("PLAGE");
        // Moves the looper clock on by 500 ms, so a search posted with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shows("plage.png");
        assertTrue(texts(row("plage.png")).get(2).startsWith("Ma Box › Photos › 2024 · "));
        assertTrue(texts(box).contains("Résultats pour « PLAGE »"));
    }

    @Test public void itemActionsChangeTheServer() throws Exception {
        start();
        Store.Doc doc = server.store.put(alice, "", "rapport.pdf", "pdf".getBytes(), "private");
        server.store.put(alice, "Archives", "vieux.txt", "x".getBytes(), "private");
        server.store.mkdirs(alice, "Projets");
        open("Archives", "Projets", "rapport.pdf");

        menu("rapport.pdf", "Renommer");
        // The Box keeps the colon and the .pdf extension; the phone copy below turns it into
        // "bilan_ 2024.pdf".
        answer("bilan: 2024");
        shows("Archives", "Projets", "bilan: 2024.pdf");
        menu("bilan: 2024.pdf", "Enregistrer sur le téléphone");
        DownloadManager.Request r = shadowOf(act.getSystemService(DownloadManager.class)).getRequest(0);
        // The download points at /dl/ followed by the document id.
        assertEquals(server.root() + "/dl/" + doc.id, shadowOf(r).getUri().toString());
        assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/Ixtedor/bilan_ 2024.pdf"));

        menu("bilan: 2024.pdf", "Déplacer");
        pick("Projets");
        shows("Archives", "Projets");
        assertEquals("Projets", doc.folder);
        // Sharing the folder also changes the visibility of the document inside it.
        menu("Projets", "Partage");
        pick("tout le foyer");
        ok();
        Box.until(() -> "foyer".equals(doc.visibility));
        assertEquals("foyer", server.store.folder(alice, "Projets").visibility);

        menu("Archives", "Déplacer");
        // A folder is not offered as a destination for itself.
        assertFalse(items().toString().contains("Archives"));
        pick("Nouveau dossier");
        // Spaces and extra slashes are dropped: " /Vieux / 2023/ " becomes Vieux/2023, so Archives
        // ends up at Vieux/2023/Archives.
        answer(" /Vieux / 2023/ ");
        shows("Projets", "Vieux");
        // docs.get(1) is vieux.txt, the second document put.
        assertEquals("Vieux/2023/Archives", server.store.docs.get(1).folder);
        // Deleting Vieux removes vieux.txt and the nested folder, which leaves only the renamed
        // rapport.pdf.
        menu("Vieux", "Supprimer");
        ok();
        shows("Projets");
        assertEquals(1, server.store.docs.size());
        assertNull(server.store.folder(alice, "Vieux/2023"));

        MainScreenTest.findText(box, "+").performClick();
        pick("Nouveau dossier");
        // A blank name creates no folder, so the two folders counted below are Projets and
        // Factures.
        answer("  ");
        MainScreenTest.findText(box, "+").performClick();
        pick("Nouveau dossier");
        answer("Factures");
        Box.until(() -> texts(box).contains("Ma Box › Factures"));
        assertEquals(2, server.store.folders.size());
    }

    @Test public void sharedItemsOfBobAreReadOnly() throws Exception {
        start();
        server.store.put(bob, "", "menu.pdf", "abc".getBytes(), "foyer");
        server.store.put(bob, "", "secret.pdf", "abc".getBytes(), "private");
        // Recettes is shared as couple, while secret.pdf stays private and hidden from Alice.
        server.store.mkdirs(bob, "Recettes").visibility = "couple";
        open("Recettes", "menu.pdf");
        // "3 o" is the size of "abc".
        assertEquals("3 o · partagé par Bob", texts(row("menu.pdf")).get(2));
        row("menu.pdf").getChildAt(2).performClick();
        assertEquals("menu.pdf (partagé par Bob, lecture seule)", shadowOf(dialog()).getTitle().toString());
        // The read-only menu offers no rename, move, share or delete.
        assertEquals(List.of("Ouvrir", "Enregistrer sur le téléphone", "Ouvrir avec une autre application"), items());
    }

    @Test public void missingFolderGoesBackToRootDroppingItsStaleReply() throws Exception {
        start();
        server.store.put(alice, "", "r.txt", "x".getBytes(), "private");
        open("r.txt");
        // The server is held while the main looper runs, so the 404's two posts (navigate("") then
        // its own reply) are both waiting before either runs, and the root reload can't answer yet.
        synchronized (server) { box.navigate("Parti"); ShadowLooper.idleMainLooper(); }
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
        // This short sleep gives the 404's second post time to queue behind the first.
        Thread.sleep(50);
        synchronized (server) {
            ShadowLooper.idleMainLooper();   // navigate("") posted by the 404, then the 404's own reply
            assertTrue(texts(box).contains("Ma Box"));
            // No ⚠ means the stale 404 reply was dropped rather than shown.
            assertFalse(texts(box).toString().contains("⚠"));
        }
        // Once the server is released, the root reload answers.
        shows("r.txt");
    }
}
