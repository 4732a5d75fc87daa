/*
 * Drives the settings screen's pairing-code connection against a BoxServer, and checks how Api
 * turns HTTP refusals into ApiException messages. The first test types a code into the first
 * EditText on the screen and presses the test button. It then polls the result TextView with
 * Box.until, because the outcome arrives later. It checks the saved token and account name, the
 * refusal of a reused code, and that confirming the disconnect clears the token. The second test
 * runs a com.sun HttpServer whose reply status is taken from the request query, so each status can
 * be mapped to the message the app shows.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BoxServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private BoxServer server;

    /**
     * stop() calls server without a null check, so each test assigns server before anything else.
     */
    @After public void stop() { server.stop(); }

    @Test public void pairingCodeConnectsOnceThenLogoutForgetsTheToken() throws Exception {
        server = Box.server();
        String code = server.newCode(server.account("Alice"));
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("open", 0)).setup().get();
        View root = a.getWindow().getDecorView();
        EditText field = MainScreenTest.find(root, EditText.class);
        TextView test = MainScreenTest.findText(root, S.t(R.string.s_tester_la_connexion));
        Prefs prefs = new Prefs(a);

        test.performClick();                                   // empty field, no token yet
        // resultView waits for the result TextView to appear with this exact first text and
        // returns it; the later steps keep polling the same view as its text changes.
        TextView result = resultView(root, "✗ " + S.t(R.string.s_saisissez_le_code_d_appairage));
        field.setText(code);
        test.performClick();
        Box.until(() -> result.getText().toString().startsWith(S.t(R.string.s_connecte_a_la_box_de)));
        // The account line must show the name followed by the s_quota_full pattern filled with
        // 0.0, 1.0 and 1.0, inside parentheses.
        assertTrue(result.getText().toString().contains("Alice (" + String.format(S.locale(),
                S.t(R.string.s_quota_full), 0.0, 1.0, 1.0) + ")"));
        assertTrue(prefs.token().startsWith("pbb_"));
        assertEquals("Alice", prefs.accountName());

        field.setText(code);                                   // single use: refused with the server's text
        test.performClick();
        // The expected text is the server's own error string after the cross, not a resource
        // string.
        Box.until(() -> result.getText().toString().equals("✗ Code d'appairage inconnu ou déjà utilisé."));

        MainScreenTest.findText(root, S.t(R.string.s_deconnecter_ce_telephone)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Token removal is polled rather than asserted at once, since it may happen after the
        // click returns.
        Box.until(() -> !prefs.hasToken());
    }

    private static TextView resultView(View root, String text) {
        // A one-slot array lets the lambda hand back the view it found, because a lambda can only
        // capture effectively final locals.
        TextView[] found = new TextView[1];
        Box.until(() -> (found[0] = MainScreenTest.findText(root, text)) != null);
        return found[0];
    }

    @Test public void refusalsBecomeMessagesByStatus() throws Exception {
        server = Box.server();
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() to build the Api base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            // The status is the number after the last '=' in the query: refusal() sends
            // "status=503", which gives 503.
            int status = Integer.parseInt(q.substring(q.lastIndexOf('=') + 1));
            // Only 418 gets a JSON body with an error field; every other status gets "<html>", so
            // its message must come from the status alone.
            byte[] body = (status == 418 ? "{\"error\":\"Trop gros\"}" : "<html>").getBytes();
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        Api api = new Api("http://127.0.0.1:" + http.getAddress().getPort() + "/", "pbb_x");
        try {
            assertEquals(S.t(R.string.s_acces_refuse_par_le_serveur), refusal(api, 401).getMessage());
            assertEquals(S.t(R.string.s_acces_refuse_par_le_serveur), refusal(api, 403).getMessage());
            assertEquals(S.t(R.string.s_serveur_tres_sollicite_nouvel_essai), refusal(api, 503).getMessage());
            assertEquals(S.t(R.string.s_erreur_http) + 500, refusal(api, 500).getMessage());
            assertEquals("Trop gros", refusal(api, 418).getMessage());      // the server's own text wins
            // A 200 reply whose body is not the expected JSON still raises, with code 200 and the
            // status written into the message.
            assertEquals(S.t(R.string.s_reponse_inattendue_du_serveur_http) + "200)", refusal(api, 200).getMessage());
            assertTrue(refusal(api, 415).permanentForFile());
            assertFalse(refusal(api, 503).permanentForFile());
        } finally {
            http.stop(0);
        }
        // Api was built from a literal token, so nothing was written to Prefs and the stored token
        // stays null.
        assertNull(new Prefs(Box.ctx()).token());
    }

    /**
     * Returns the ApiException that query raises, after checking that its code equals the
     * requested status; a call that succeeds fails the test with "no refusal".
     */
    private static Api.ApiException refusal(Api api, int status) throws IOException {
        try {
            api.query("ping", "status=" + status);
        } catch (Api.ApiException e) {
            assertEquals(status, e.code);
            return e;
        }
        throw new AssertionError("no refusal");
    }
}
