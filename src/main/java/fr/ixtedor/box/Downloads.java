/*
 * Saves a BoxItem into Downloads/Ixtedor through the system DownloadManager. Below API 29 without
 * the write permission, save asks for it with REQ_WRITE and returns -1 without enqueuing, so the
 * caller has to call again after the permission result. Otherwise it returns the id given by
 * enqueue.
 */
package fr.ixtedor.box;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

/** Téléchargement dans le dossier public Téléchargements, via le DownloadManager
 *  système. */
final class Downloads {
    static final int REQ_WRITE = 71;
    private Downloads() {}

    /** Nom sûr de fichier (caractères interdits → "_"). */
    static String safeName(String name) {
        // Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
        // characters 0x00 to 0x1f become "_", so "a/b:c.pdf" gives "a_b_c.pdf"; a null name or one
        // left empty after trim becomes "document".
        String n = name == null ? "document" : name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        return n.isEmpty() ? "document" : n;
    }

    /** Lance le téléchargement (demande la permission anciennes versions). */
    static long save(Activity a, BoxItem it) {
        if (Build.VERSION.SDK_INT < 29
                && a.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_WRITE);
            // -1 tells the caller that nothing was enqueued.
            return -1;
        }
        DownloadManager dm =
                (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request r = new DownloadManager.Request(
                Uri.parse(it.urlDownload));
        r.setTitle(it.name);
        r.setDescription("Ixtedor Box");
        r.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                "Ixtedor/" + safeName(it.name));
        r.addRequestHeader("User-Agent", "IxtedorBox-Android/" + BuildInfo.VERSION);
        return dm.enqueue(r);
    }
}
