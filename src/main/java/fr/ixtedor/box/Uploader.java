package fr.ixtedor.box;

import android.content.Context;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class Uploader {
    private Uploader() {}

    static String sha256(Context ctx, LocalFolders.Item it, IntConsumer progress, BooleanSupplier cancel)
            throws IOException { throw new IOException("todo"); }

    static JSONObject upload(Context ctx, Api api, LocalFolders.Item it, String sha, String target,
                             String share, long recordId, boolean userImport, IntConsumer progress,
                             BooleanSupplier cancel) throws IOException { throw new IOException("todo"); }

    static String destination(String target, String relDir) { return target; }
}
