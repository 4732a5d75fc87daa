/*
 * Test helpers: the stand-in server on 127.0.0.1, the app pointed at it, and waiting for the app's
 * plain threads while the main looper runs.
 */
package fr.ixtedor.box;

import android.content.Context;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.BoxServer;

final class Box {
    private Box() {}

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** Starts the stand-in and points the app at it (the "api_url" setting). */
    static BoxServer server() throws Exception {
        BoxServer s = new BoxServer(0);
        ctx().getSharedPreferences("box", Context.MODE_PRIVATE).edit().putString("api_url", s.url()).commit();
        return s;
    }

    /** As server(), with the app already connected as that user. */
    static BoxServer connected(String user) throws Exception {
        BoxServer s = server();
        new Prefs(ctx()).setToken(s.tokenFor(s.account(user)));
        return s;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
}
