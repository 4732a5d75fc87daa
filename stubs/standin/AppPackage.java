/* STAND-IN server (see BoxServer): the app package it announces in ping and serves.
 *
 *   GET /app/box.apk   the package file's bytes (no token needed); 404 when no file was given
 *   ping's "app"       {version, code, size, sha256, url} read from that file at each ping (version
 *                      name and code through `aapt dump badging`, which the build needs anyway),
 *                      null when no file was given
 *
 * How it is given the file: tests set AppPackage.file (and set it back to null after); `main`
 * takes it from the system property standin.apk (java -Dstandin.apk=PATH … standin.BoxServer).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppPackage {
    /** The package announced and served; null: nothing is announced. */
    public static volatile File file =
            System.getProperty("standin.apk") == null ? null : new File(System.getProperty("standin.apk"));

    private AppPackage() {}

    static void register(BoxServer s) {
        s.http().createContext("/app/box.apk", ex -> {
            File f = file;
            if (f == null) BoxServer.send(ex, 404, "text/plain", "introuvable".getBytes());
            else BoxServer.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
        });
    }

    /** The "app" object of ping, or JSONObject.NULL when no package was given. */
    static Object announce(BoxServer s) throws JSONException {
        File f = file;
        if (f == null) return JSONObject.NULL;
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            Process p = new ProcessBuilder("aapt", "dump", "badging", f.getPath()).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'").matcher(out);
            if (!m.find()) throw new IOException("not a package: " + f + "\n" + out);
            return new JSONObject().put("version", m.group(2)).put("code", Long.parseLong(m.group(1)))
                    .put("size", data.length).put("sha256", Store.sha256(data)).put("url", s.root() + "/app/box.apk");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
