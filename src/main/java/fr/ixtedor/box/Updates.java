package fr.ixtedor.box;

import android.content.Context;

import org.json.JSONObject;

final class Updates {
    private Updates() {}
    static void store(Context ctx, JSONObject app) {}
    static boolean checkIfDue(Context ctx) { return false; }
    static String newerVersion(Context ctx) { return null; }
    static String downloadUrl(Context ctx) { return null; }
}
