/*
 * STAND-IN server (see BoxServer): uploads and the hash check.
 *
 *   upload        POST, the file's bytes as the body; query: folder, name, size, sha256, visibility,
 *                 record_id (> 0 replaces that document), keep (1: store even when the account holds
 *                 that content already)
 *                 → {status: "created" | "replaced" | "duplicate", doc_id, folder, visibility}
 *                 400 bytes received differ from size/sha256, 404 record_id unknown, 403 not the owner,
 *                 413 over max_file_size, 415 extension not accepted, 507 quota full.
 *   check_hashes  POST {hashes: [{sha256, size}]} → {present: [sha256 the account holds]}
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class UploadActions {
    private UploadActions() {}

    static void register(BoxServer s) {
        s.on("upload", (acc, req) -> upload(s, acc, req));
        s.on("check_hashes", (acc, req) -> {
            JSONArray asked = req.json().optJSONArray("hashes"), present = new JSONArray();
            for (int i = 0; asked != null && i < asked.length(); i++) {
                String sha = asked.getJSONObject(i).optString("sha256");
                if (held(s, acc, sha) != null) present.put(sha);
            }
            return new JSONObject().put("present", present);
        });
    }

    private static Store.Doc held(BoxServer s, BoxServer.Account acc, String sha) {
        for (Store.Doc d : s.store.docs) if (d.owner == acc && d.sha.equals(sha)) return d;
        return null;
    }

    private static JSONObject upload(BoxServer s, BoxServer.Account acc, BoxServer.Request req) throws Exception {
        String name = req.param("name"), folder = req.param("folder"), ext = BoxActions.ext(name);
        byte[] data = req.body;
        if (!acc.extensions.contains(ext))
            throw new BoxServer.Refusal(415, "Format non accepté (." + ext + ")");
        if (data.length > acc.maxFileSize) throw new BoxServer.Refusal(413, "Fichier trop volumineux");
        if (data.length != Long.parseLong(req.param("size")) || !Store.sha256(data).equals(req.param("sha256")))
            throw new BoxServer.Refusal(400, "Fichier reçu incomplet ou différent de l'annoncé");
        long recordId = Long.parseLong(req.params.getOrDefault("record_id", "0"));
        Store.Doc d = recordId > 0 ? s.store.doc(recordId) : null;
        if (recordId > 0 && d == null) throw new BoxServer.Refusal(404, "Document introuvable");
        if (d != null && d.owner != acc) throw new BoxServer.Refusal(403, "Ce document ne vous appartient pas");
        long after = s.store.usedBytes(acc) + data.length - (d == null ? 0 : d.data.length);
        if (acc.limitMb != null && after > acc.limitMb * 1048576)
            throw new BoxServer.Refusal(507, "Espace de stockage plein");
        String status = "created";
        if (d != null) {
            Store.setData(d, data);
            status = "replaced";
        } else if ((d = held(s, acc, Store.sha256(data))) != null && !"1".equals(req.param("keep"))) {
            status = "duplicate";
        } else {
            String vis = req.param("visibility");
            d = s.store.put(acc, folder, name, data, acc.shareOptions.contains(vis) ? vis : "private");
        }
        return new JSONObject().put("status", status).put("doc_id", d.id).put("folder", d.folder)
                .put("visibility", d.visibility);
    }
}
