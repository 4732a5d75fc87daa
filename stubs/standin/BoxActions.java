/*
 * STAND-IN server (see BoxServer): the browsing actions on the Box, and the download and thumbnail
 * URLs, which answer without the token header:
 *   GET /dl/{id}     the stored bytes of a document
 *   GET /thumb/{id}  the same bytes, for images only (404 otherwise)
 *
 * Actions (wire shape in BoxServer; paths are "a/b", "" = root):
 *   list_files    GET  path=P   → {folder {mine}, folders[], files[]}: direct subfolders and files of P;
 *                                  404 when P is not a folder the account may see
 *                      q=TEXT   → {folders[], files[]}: everything visible whose name contains TEXT
 *                                  (any case); files carry their "folder"
 *                      tree=1   → {tree[]}: every folder the account may see, sorted by path
 *   manage_folder POST {op:"create", path (parent), name}           → {path} of the new folder
 *                      {op:"rename", path, name}                    → {path}
 *                      {op:"move", path, dest}  (dest is created)   → {path}
 *                      {op:"share", path, visibility, apply_to_files 1|0} → {path}
 *                      Renaming or moving a folder carries its subfolders and documents along;
 *                      apply_to_files=1 gives the level to everything inside too.
 *   edit_item     POST {id, [title] (the extension stays), [folder] (created), [visibility]} → the file
 *   delete_item   POST {type:"folder"|"file", path|id, confirm:"delete"} → {ok:true}; a folder goes with
 *                      everything inside
 * Folder object: {type:"folder", path, name, mine, owner, visibility, files (documents inside, recursively)}
 * File object:   {type:"file", id, name, title, ext, kind, size, folder, mine, owner, visibility,
 *                 url: root/dl/{id}, thumb: root/thumb/{id} for images, else null}
 * An item shared "couple" or "foyer" is seen, read-only (mine=false), by the other members of its
 * owner's household. Refusals: unknown id or path 404, not the owner 403, missing name, bad level,
 * missing confirmation or unknown op 400, a folder of that path already there 409.
 */
package standin;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BoxActions {
    private BoxActions() {}

    static void register(BoxServer s) {
        s.http().createContext("/dl/", ex -> serve(s, ex, false));
        s.http().createContext("/thumb/", ex -> serve(s, ex, true));
        s.on("list_files", (acc, req) -> list(s, acc, req));
        s.on("manage_folder", (acc, req) -> manage(s, acc, req.json()));
        s.on("edit_item", (acc, req) -> edit(s, acc, req.json()));
        s.on("delete_item", (acc, req) -> delete(s, acc, req.json()));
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

    // ---- who sees what ----

    private static boolean sees(BoxServer.Account acc, BoxServer.Account owner, String visibility) {
        return owner == acc || (!"private".equals(visibility) && owner.household.equals(acc.household));
    }

    private static boolean inside(String path, String folder) {
        return path.equals(folder) || path.startsWith(folder + "/");
    }

    private static String parent(String path) {
        int i = path.lastIndexOf('/');
        return i < 0 ? "" : path.substring(0, i);
    }

    private static String join(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    private static JSONObject folderJson(BoxServer s, BoxServer.Account acc, Store.Folder f) throws JSONException {
        int n = 0;
        for (Store.Doc d : s.store.docs)
            if (d.owner == f.owner && inside(d.folder, f.path) && sees(acc, d.owner, d.visibility)) n++;
        return new JSONObject().put("type", "folder").put("path", f.path)
                .put("name", f.path.substring(f.path.lastIndexOf('/') + 1)).put("mine", f.owner == acc)
                .put("owner", f.owner.user).put("visibility", f.visibility).put("files", n);
    }

    private static JSONObject fileJson(BoxServer s, BoxServer.Account acc, Store.Doc d) throws JSONException {
        String ext = ext(d.name), kind = kind(d.name);
        return new JSONObject().put("type", "file").put("id", d.id).put("name", d.name)
                .put("title", ext.isEmpty() ? d.name : d.name.substring(0, d.name.length() - ext.length() - 1))
                .put("ext", ext).put("kind", kind).put("size", d.data.length).put("folder", d.folder)
                .put("mine", d.owner == acc).put("owner", d.owner.user).put("visibility", d.visibility)
                .put("url", s.root() + "/dl/" + d.id)
                .put("thumb", "image".equals(kind) ? s.root() + "/thumb/" + d.id : JSONObject.NULL);
    }

    private static JSONObject list(BoxServer s, BoxServer.Account acc, BoxServer.Request req) throws Exception {
        String path = req.param("path"), q = req.param("q").toLowerCase();
        boolean tree = "1".equals(req.param("tree")), search = !q.isEmpty();
        TreeMap<String, JSONObject> folders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, JSONObject> files = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Store.Folder here = null;
        for (Store.Folder f : s.store.folders) {
            if (!sees(acc, f.owner, f.visibility)) continue;
            if (f.path.equals(path) && (here == null || f.owner == acc)) here = f;
            String name = f.path.substring(f.path.lastIndexOf('/') + 1);
            if (tree || (search ? name.toLowerCase().contains(q) : parent(f.path).equals(path)))
                folders.put(tree ? f.path : name + "\n" + f.path + "\n" + f.owner.user, folderJson(s, acc, f));
        }
        if (tree) return new JSONObject().put("tree", new JSONArray(folders.values()));
        if (!search && !path.isEmpty() && here == null) throw new BoxServer.Refusal(404, "Dossier introuvable.");
        for (Store.Doc d : s.store.docs)
            if (sees(acc, d.owner, d.visibility) && (search ? d.name.toLowerCase().contains(q) : d.folder.equals(path)))
                files.put(d.name + "\n" + d.id, fileJson(s, acc, d));
        JSONObject out = new JSONObject().put("folders", new JSONArray(folders.values()))
                .put("files", new JSONArray(files.values()));
        if (!search) out.put("folder", new JSONObject().put("mine", here == null || here.owner == acc));
        return out;
    }

    // ---- changes ----

    /** The account's own folder at that path: 404 if none is seen there, 403 if it is someone else's. */
    private static Store.Folder own(BoxServer s, BoxServer.Account acc, String path) throws BoxServer.Refusal {
        Store.Folder f = s.store.folder(acc, path);
        if (f != null) return f;
        for (Store.Folder o : s.store.folders)
            if (o.path.equals(path) && sees(acc, o.owner, o.visibility))
                throw new BoxServer.Refusal(403, "Ce dossier appartient à " + o.owner.user + " : lecture seule.");
        throw new BoxServer.Refusal(404, "Dossier introuvable.");
    }

    private static Store.Doc ownDoc(BoxServer s, BoxServer.Account acc, long id) throws BoxServer.Refusal {
        Store.Doc d = s.store.doc(id);
        if (d == null || !sees(acc, d.owner, d.visibility)) throw new BoxServer.Refusal(404, "Fichier introuvable.");
        if (d.owner != acc) throw new BoxServer.Refusal(403, "Ce fichier appartient à " + d.owner.user + " : lecture seule.");
        return d;
    }

    private static String name(JSONObject b) throws BoxServer.Refusal {
        String n = b.optString("name").trim();
        if (n.isEmpty()) throw new BoxServer.Refusal(400, "Nom manquant.");
        return n;
    }

    private static String level(BoxServer.Account acc, String v) throws BoxServer.Refusal {
        if (!acc.shareOptions.contains(v)) throw new BoxServer.Refusal(400, "Niveau de partage non proposé : " + v);
        return v;
    }

    private static JSONObject manage(BoxServer s, BoxServer.Account acc, JSONObject b) throws Exception {
        String op = b.optString("op"), path = b.optString("path");
        if ("create".equals(op)) {
            String name = name(b);
            if (!path.isEmpty()) own(s, acc, path);
            return new JSONObject().put("path", s.store.mkdirs(acc, join(path, name)).path);
        }
        Store.Folder f = own(s, acc, path);
        String to;
        if ("rename".equals(op)) to = join(parent(path), name(b));
        else if ("move".equals(op)) to = join(b.optString("dest"), path.substring(path.lastIndexOf('/') + 1));
        else if ("share".equals(op)) {
            f.visibility = level(acc, b.optString("visibility"));
            if (b.optInt("apply_to_files") == 1) {
                for (Store.Folder o : s.store.folders) if (o.owner == acc && inside(o.path, path)) o.visibility = f.visibility;
                for (Store.Doc d : s.store.docs) if (d.owner == acc && inside(d.folder, path)) d.visibility = f.visibility;
            }
            return new JSONObject().put("path", path);
        } else throw new BoxServer.Refusal(400, "Opération inconnue : " + op);
        if (to.equals(path)) return new JSONObject().put("path", to);
        if (inside(to, path)) throw new BoxServer.Refusal(400, "Un dossier ne peut aller dans lui-même.");
        if (s.store.folder(acc, to) != null) throw new BoxServer.Refusal(409, "Un dossier « " + to + " » existe déjà.");
        for (Store.Folder o : s.store.folders)
            if (o.owner == acc && inside(o.path, path)) o.path = to + o.path.substring(path.length());
        for (Store.Doc d : s.store.docs)
            if (d.owner == acc && inside(d.folder, path)) d.folder = to + d.folder.substring(path.length());
        s.store.mkdirs(acc, to);
        return new JSONObject().put("path", to);
    }

    private static JSONObject edit(BoxServer s, BoxServer.Account acc, JSONObject b) throws Exception {
        Store.Doc d = ownDoc(s, acc, b.optLong("id"));
        if (b.has("title")) {
            String t = b.optString("title").trim(), ext = ext(d.name);
            if (t.isEmpty()) throw new BoxServer.Refusal(400, "Nom manquant.");
            d.name = ext.isEmpty() ? t : t + "." + ext;
        }
        if (b.has("folder")) {
            d.folder = b.optString("folder");
            s.store.mkdirs(acc, d.folder);
        }
        if (b.has("visibility")) d.visibility = level(acc, b.optString("visibility"));
        return fileJson(s, acc, d);
    }

    private static JSONObject delete(BoxServer s, BoxServer.Account acc, JSONObject b) throws Exception {
        if (!"delete".equals(b.optString("confirm"))) throw new BoxServer.Refusal(400, "Suppression non confirmée.");
        if ("folder".equals(b.optString("type"))) {
            String path = own(s, acc, b.optString("path")).path;
            s.store.folders.removeIf(o -> o.owner == acc && inside(o.path, path));
            s.store.docs.removeIf(d -> d.owner == acc && inside(d.folder, path));
        } else s.store.docs.remove(ownDoc(s, acc, b.optLong("id")));
        return new JSONObject().put("ok", true);
    }
}
