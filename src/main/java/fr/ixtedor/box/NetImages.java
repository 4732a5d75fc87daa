/*
 * Singleton loader for thumbnails, with a memory LruCache measured in KB, a disk cache in the app
 * cache directory and a fixed pool of four threads. load answers from memory on the calling
 * thread. On a miss it clears the target, then fetches on the pool: fetch downloads the file to
 * disk if needed and decodes a down-sampled bitmap, which goes into the memory cache and is posted
 * to the main thread. Target.boundKey is checked before the work starts and again before delivery,
 * so a recycled view never receives another item's image.
 */
package fr.ixtedor.box;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Chargement des miniatures de la Box : cache memoire, cache disque, 4 fils de telechargement. */
final class NetImages {

    /** Consommateur de miniature, avec garde anti-recyclage. */
    interface Target {
        void setBitmap(Bitmap bitmap);
        /** Cle de l'apercu actuellement demande (garde anti-recyclage). */
        String boundKey();
    }

    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache;
    private final File dir;

    private static NetImages instance;

    /**
     * Synchronized, so concurrent first calls create only one instance. It keeps the application
     * context rather than the caller's.
     */
    static synchronized NetImages get(Context context) {
        if (instance == null) {
            instance = new NetImages(context.getApplicationContext());
        }
        return instance;
    }

    private NetImages(Context context) {
        // un septieme de la memoire du processus (en Ko) + cache disque
        int memKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 7);
        cache = new LruCache<String, Bitmap>(memKb) {
            @Override protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
        dir = new File(context.getCacheDir(), "ixtedor_box_images");
        if (!dir.isDirectory()) dir.mkdirs();
    }

    /** Remplit la miniature (null tant que rien n'est pret). Respecte le recyclage. */
    void load(String key, String url, Target target, int sizePx) {
        if (key == null || url == null) {
            target.setBitmap(null);
            return;
        }
        Bitmap hit = cache.get(key);
        if (hit != null) {
            target.setBitmap(hit);
            return;
        }
        // Cleared before the asynchronous work, so a reused view does not keep showing its
        // previous bitmap.
        target.setBitmap(null);
        pool.execute(() -> {
            // This check runs on a pool thread, so boundKey is called off the main thread.
            if (!key.equals(target.boundKey())) return; // l'apercu a deja defile
            Bitmap bitmap = fetch(key, url, sizePx);
            if (bitmap == null) return;
            cache.put(key, bitmap);
            main.post(() -> {
                if (key.equals(target.boundKey())) target.setBitmap(bitmap);
            });
        });
    }

    /**
     * Obtient l'image de facon synchrone (telechargement si absente du disque,
     * puis decodage), sans passer par le cache memoire. Null si echec.
     */
    Bitmap fetch(String key, String url, int sizePx) {
        // Characters outside [A-Za-z0-9_.-] become "_". Example: key "3:a/b" becomes "3_a_b.img".
        // forget deletes the files whose names start with "<accountId>_".
        File cached = new File(dir, key.replaceAll("[^A-Za-z0-9_.-]", "_") + ".img");
        try {
            // A zero-length file is treated as missing and downloaded again.
            if (!cached.isFile() || cached.length() == 0) {
                byte[] data = download(url, 40 << 20); // 40 Mo max
                // The data is written to a .tmp file and then renamed, so an interrupted write is
                // never taken as a cached image.
                File tmp = new File(dir, cached.getName() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(data); }
                if (!tmp.renameTo(cached)) tmp.delete();
            }
            return decodeFile(cached, sizePx);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Bitmap deja charge en memoire, null sinon (aucun reseau). */
    Bitmap memory(String key) {
        return key == null ? null : cache.get(key);
    }

    /** Vide le cache memoire et efface les fichiers disque d'un compte. */
    void forget(long accountId) {
        // evictAll clears the whole memory cache, not just this account's entries.
        cache.evictAll();
        File[] files = dir.listFiles();
        if (files == null) return;
        String prefix = accountId + "_";
        for (File file : files) {
            if (file.getName().startsWith(prefix)) file.delete();
        }
    }

    static Bitmap decodeFile(File file, int sizePx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0) return null;
        int sample = 1;
        int max = Math.max(bounds.outWidth, bounds.outHeight);
        while (max / (sample * 2) >= sizePx) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), decode);
    }

    static byte[] download(String url, int maxBytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "IxtedorBox-Android/" + BuildInfo.VERSION);
        // Any status other than 200 disconnects and throws.
        int status = c.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + status);
        }
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // The limit is checked after each 64 KB chunk, so the buffer can exceed 40 MiB by
                // up to one chunk before the exception is thrown.
                if (out.size() > maxBytes) {
                    throw new IOException(S.t(R.string.s_fichier_trop_volumineux));
                }
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }
}
