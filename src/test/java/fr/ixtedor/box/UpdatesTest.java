/*
 * Drives the in-app update path under Robolectric against a local BoxServer whose ping announces
 * the package AppPackage.file points to. Packages are built on the fly by aapt from a bare
 * manifest, so these tests need aapt and the framework resources at the given path.
 * Updates.checkIfDue pings and stores the announcement, and Updates.newerVersion judges whether it
 * is newer. Installer.start downloads and checks the package before its dialog offers to install,
 * which opens a PackageInstaller session once installs from unknown sources are permitted.
 */
package fr.ixtedor.box;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.AppPackage;
import standin.BoxServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private BoxServer server;
    private final Context ctx = Box.ctx();

    /**
     * AppPackage.file and Installer.launched are statics that outlive a test, so they go back to
     * null and false here.
     */
    @After public void stop() { if (server != null) server.stop(); AppPackage.file = null; Installer.launched = false; }

    /** A package made by aapt from a bare manifest, named 1.19.0. */
    File apk(String pkg, int code) throws Exception {
        // Each call gets its own folder, so the several packages one test builds do not overwrite
        // each other.
        File d = tmp.newFolder(), f = new File(d, "a.apk");
        Files.writeString(new File(d, "AndroidManifest.xml").toPath(), "<manifest xmlns:android="
                + "'http://schemas.android.com/apk/res/android' package='" + pkg + "' android:versionCode='"
                + code + "' android:versionName='1.19.0'/>");
        // -I hands aapt the framework resources that the android: attributes need; a non-zero exit
        // fails the test here rather than later.
        assertEquals(0, new ProcessBuilder("aapt", "package", "-M", d + "/AndroidManifest.xml", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", f.getPath()).start().waitFor());
        return f;
    }

    /**
     * The tests take an open PackageInstaller session as the sign that an install began.
     */
    int sessions() { return ctx.getPackageManager().getPackageInstaller().getAllSessions().size(); }

    void permit(boolean on) { shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(on); }

    String message(AlertDialog d) { return shadowOf(d).getMessage().toString(); }

    java.util.List<String> settingsTexts() {
        View root = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        return MainScreenTest.texts(root, new ArrayList<>());
    }

    /** The latest dialog once its install button shows. */
    AlertDialog ready() {
        // The download and the checks finish later, so this waits until the positive button is
        // shown.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Box.until(() -> d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        return d;
    }

    @Test public void bannerTapDownloadsChecksAndInstallsOncePermitted() throws Exception {
        AppPackage.file = apk("fr.ixtedor.box", 22);
        server = Box.connected("Alice");
        permit(false); // Robolectric keeps this setting from one test to the next
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ArrayList<View> bar = new ArrayList<>();
        // The banner appears only once the check has stored the announcement, so this polls for a
        // shown view carrying the version name.
        Box.until(() -> {
            c.get().getWindow().getDecorView().findViewsWithText(bar, "1.19.0", View.FIND_VIEWS_WITH_TEXT);
            return !bar.isEmpty() && bar.get(0).isShown();
        });
        bar.get(0).performClick();
        AlertDialog d = ready();
        assertEquals("Version 1.19.0\n" + S.t(R.string.upd_ready), message(d));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Installs are not yet permitted, so the install button leads to the unknown-sources
        // settings screen and opens no session.
        Box.until(() -> {
            Intent i = shadowOf(c.get()).getNextStartedActivity();
            return i != null && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction());
        });
        assertEquals(0, sessions());
        permit(true);
        // Resuming after permission is granted is what starts the install, giving one session and
        // the launched flag.
        c.pause().resume();
        assertTrue(Installer.launched);
        assertEquals(1, sessions());
        assertTrue(shadowOf(Notifs.nm(ctx)).getAllNotifications().isEmpty()); // automatic updates off
    }

    @Test public void refusesAnotherAppAnOlderCodeAnAlteredFileAndAFailedDownload() throws Exception {
        server = Box.connected("Alice");
        permit(true);
        File good = apk("fr.ixtedor.box", 22);
        Runnable none = () -> {};
        // announced package, then what changes before the download (the announced size or sha256,
        // the file served), then the message
        Object[][] cases = {{apk("org.example.other", 22), none, R.string.upd_invalid},
                {apk("fr.ixtedor.box", 21), none, R.string.upd_invalid},
                {good, (Runnable) () -> Updates.prefs(ctx).edit().putLong("size", 1).commit(), R.string.upd_invalid},
                {good, (Runnable) () -> Updates.prefs(ctx).edit().putString("sha256", "0".repeat(64)).commit(),
                        R.string.upd_invalid},
                {good, (Runnable) () -> AppPackage.file = null, R.string.upd_failed}};
        // Each case reruns the check, then its Runnable alters what was stored or served. For
        // example, a stored size of 1 against the real file's length must end in upd_invalid. A
        // null file, which makes the server answer 404, must end in upd_failed. In every case the
        // install button stays hidden.
        for (Object[] k : cases) {
            AppPackage.file = (File) k[0];
            // Without removing "checked" the check would not be due again; the automatic-update
            // test shows a second call returning false.
            Updates.prefs(ctx).edit().remove("checked").commit();
            assertTrue(Updates.checkIfDue(ctx));
            ((Runnable) k[1]).run();
            Installer.start(Robolectric.setupActivity(android.app.Activity.class), Updates.newerVersion(ctx),
                    Updates.downloadUrl(ctx), null);
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            Box.until(() -> message(d).endsWith(S.t((Integer) k[2])));
            assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        }
        assertEquals(0, sessions());
    }

    @Test public void autoUpdateStagesNotifiesAndInstallActivityInstalls() throws Exception {
        AppPackage.file = apk("fr.ixtedor.box", 22);
        server = Box.connected("Alice");
        ArrayList<View> sw = new ArrayList<>();
        Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView()
                .findViewsWithText(sw, S.t(R.string.au_switch), View.FIND_VIEWS_WITH_TEXT);
        // Tapping the switch turns automatic updates on, so the check below stages the package and
        // posts a notification.
        sw.get(0).performClick();
        assertTrue(Updates.checkIfDue(ctx));
        // Called right after a check, it is not due and returns false.
        assertFalse(Updates.checkIfDue(ctx));
        Notification n = shadowOf(Notifs.nm(ctx)).getAllNotifications().get(0);
        assertEquals("La version 1.19.0 est prête : touchez pour l'installer.", shadowOf(n).getContentText());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("La version 1.19.0 est prête à être installée.",
                message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
        permit(true);
        // The activity is built from the notification's own intent, as a tap on the notification
        // would build it.
        ActivityController<InstallActivity> c =
                Robolectric.buildActivity(InstallActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        ready().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Box.until(() -> Installer.launched);
        c.pause().resume();
        assertTrue(c.get().isFinishing());
        assertEquals(1, sessions());
    }

    @Test public void noNewerVersionHidesTheBannerAndInstallActivityClosesAtOnce() throws Exception {
        server = Box.connected("Alice");
        Updates.store(ctx, new JSONObject().put("version", "1.19.0"));
        // The stored 1.19.0 alone would count as newer. The check on launch replaces it with the
        // server's announcement, which has no package because AppPackage.file is null, and the
        // wait ends once no text carries that version.
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        Box.until(() -> MainScreenTest.texts(root, new ArrayList<>()).stream().noneMatch(t -> t.contains("1.19.0")));
        assertNull(Updates.newerVersion(ctx));
        assertTrue(Robolectric.buildActivity(InstallActivity.class).setup().get().isFinishing());
        assertTrue(settingsTexts().contains(S.t(R.string.au_none)));
        server.stop();
        server = null;
        // With the server stopped and "checked" cleared, the ping fails, checkIfDue returns false
        // and the settings screen reports being offline.
        Updates.prefs(ctx).edit().remove("checked").commit();
        assertFalse(Updates.checkIfDue(ctx));
        assertTrue(settingsTexts().contains(S.t(R.string.au_offline)));
    }

    @Test public void newerVersionComparesMajorMinorPatchAsNumbers() throws Exception {
        // Each pair is the announced version and the expected result. 1.18.1 counts as newer while
        // 1.18.0 and 1.18 do not. 1.100.0 counts while 1.9.9 does not, so parts compare as
        // numbers, not text. An empty version gives null.
        String[][] cases = {{"1.18.1", "1.18.1"}, {"1.19", "1.19"}, {"2.0.0", "2.0.0"}, {"1.100.0", "1.100.0"},
                {"1.18.0", null}, {"1.18", null}, {"1.9.9", null}, {"1.17.10", null}, {"0.99.99", null}, {"", null}};
        for (String[] k : cases) {
            Updates.store(ctx, new JSONObject().put("version", k[0]));
            assertEquals(k[0], k[1], Updates.newerVersion(ctx));
        }
    }
}
