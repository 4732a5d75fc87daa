/*
 * Sends one phone file to the Box: sha256 reads it once for its hash, upload streams it to the
 * "upload" action with that hash and its size, so the server can check what it received. Both report
 * an int percent and stop, with an IOException, as soon as cancel answers true; a file that ends
 * before its announced size throws too; an unknown size (-1) becomes, in sha256, the bytes read. A
 * refusal of the server throws Api.ApiException.
 */
package fr.ixtedor.box;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/** Hachage et envoi d'un fichier du téléphone. */
final class Uploader {
    private Uploader() {}

    /** SHA-256 du fichier, en hexadécimal. */
    static String sha256(Context ctx, LocalFolders.Item it, IntConsumer progress, BooleanSupplier cancel)
            throws IOException {
        MessageDigest md;
        try { md = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
        long read = 0;
        try (InputStream in = it.open(ctx)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancel.getAsBoolean()) throw new IOException(S.t(R.string.s_analyse_interrompue));
                md.update(buf, 0, n);
                read += n;
                progress.accept(percent(read, it.size));
            }
        }
        if (it.size < 0) it.size = read;   // taille non fournie : celle qui a été lue
        else if (read != it.size) throw new IOException(S.t(R.string.s_fichier_plus_court_que_prevu));
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Envoie le fichier dans le dossier target de la Box. recordId > 0 remplace ce document.
     * userImport : import demandé par l'utilisateur (true) ou synchro (false) ; un import est gardé
     * même si la Box a déjà ce contenu ailleurs, la synchro reçoit alors « duplicate ».
     */
    static JSONObject upload(Context ctx, Api api, LocalFolders.Item it, String sha, String target,
                             String share, long recordId, boolean userImport, IntConsumer progress,
                             BooleanSupplier cancel) throws IOException {
        HttpURLConnection c = api.open("upload", "folder=" + Api.enc(target) + "&name=" + Api.enc(it.name)
                + "&size=" + it.size + "&sha256=" + sha + "&visibility=" + Api.enc(share)
                + "&record_id=" + recordId + "&keep=" + (userImport ? 1 : 0), "POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setFixedLengthStreamingMode(it.size);
        long sent = 0;
        try (InputStream in = it.open(ctx); OutputStream out = c.getOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while (sent < it.size && (n = in.read(buf, 0, (int) Math.min(buf.length, it.size - sent))) > 0) {
                if (cancel.getAsBoolean()) throw new IOException(S.t(R.string.s_envoi_interrompu));
                out.write(buf, 0, n);
                sent += n;
                progress.accept(percent(sent, it.size));
            }
            if (sent < it.size) throw new IOException(S.t(R.string.s_fichier_raccourci_pendant_l_envoi));
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
        return Api.read(c);
    }

    /** Chemin Box d'un fichier synchronisé : destination du dossier + sous-dossier du fichier. */
    static String destination(String target, String relDir) {
        if (target == null || target.isEmpty()) return relDir == null ? "" : relDir;
        return relDir == null || relDir.isEmpty() ? target : target + "/" + relDir;
    }

    private static int percent(long done, long total) {
        return total <= 0 ? 100 : (int) Math.min(100, done * 100 / total);
    }
}
