/*
 * STAND-IN server (see BoxServer): the browsing actions on the Box, and the download and thumbnail
 * URLs, which answer without the token header:
 *   GET /dl/{id}     the stored bytes of a document
 *   GET /thumb/{id}  the same bytes, for images only (404 otherwise)
 */
package standin;

final class BoxActions {
    private BoxActions() {}

    static void register(BoxServer s) {
        s.http().createContext("/dl/", ex -> serve(s, ex, false));
        s.http().createContext("/thumb/", ex -> serve(s, ex, true));
        // TEMPORARY (sync worktree): list_files answers only tree=1, the account's folders, until
        // the browsing actions replace it.
        s.on("list_files", (acc, req) -> {
            if (!"1".equals(req.param("tree"))) throw new BoxServer.Refusal(404, "Action inconnue");
            org.json.JSONArray tree = new org.json.JSONArray();
            for (Store.Folder f : s.store.folders)
                if (f.owner == acc) tree.put(new org.json.JSONObject().put("type", "folder").put("path", f.path));
            return new org.json.JSONObject().put("tree", tree);
        });
    }

    private static void serve(BoxServer s, com.sun.net.httpserver.HttpExchange ex, boolean thumb)
            throws java.io.IOException {
        String p = ex.getRequestURI().getPath();
        Store.Doc d;
        synchronized (s) {
            try { d = s.store.doc(Long.parseLong(p.substring(p.lastIndexOf('/') + 1))); }
            catch (NumberFormatException e) { d = null; }
        }
        if (d == null || (thumb && !"image".equals(kind(d.name)))) {
            BoxServer.send(ex, 404, "text/plain", "introuvable".getBytes());
            return;
        }
        BoxServer.send(ex, 200, "application/octet-stream", d.data);
    }

    static String ext(String name) {
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase();
    }

    /** Document kind from its extension, as list_files gives it. */
    static String kind(String name) {
        switch (ext(name)) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp": case "heic": return "image";
            case "mp4": case "mov": return "video";
            case "mp3": return "audio";
            case "pdf": return "pdf";
            case "txt": case "md": case "csv": case "log": return "text";
            case "zip": return "archive";
            default: return "file";
        }
    }
}
