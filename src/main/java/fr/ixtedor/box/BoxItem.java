/*
 * One folder or file of the Box as list_files describes it. It travels in an Intent (extra "item")
 * to the editor and the preview, so it is Serializable.
 */
package fr.ixtedor.box;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Élément de la Box : dossier ou fichier. */
final class BoxItem implements Serializable {
    long id;
    String name = "";
    /** Titre du fichier (nom sans extension), celui que l'on renomme. */
    String title = "";
    /** Chemin d'un dossier ("a/b"). */
    String path = "";
    boolean folder;
    String kind = "";
    String ext = "";
    boolean mine = true;
    String owner = "";
    String visibility = "private";
    /** Nombre de fichiers d'un dossier. */
    int files;
    long size;
    String urlDownload;
    String urlThumb;
    /** Dossier qui contient le fichier. */
    String parentFolder = "";

    String subtitle() {
        String s = folder ? files + S.t(files > 1 ? R.string.s_fichiers : R.string.s_fichier)
                : Ui.size(size);
        if (!mine && !owner.isEmpty()) s += S.t(R.string.s_partage_par) + owner;
        else if (!"private".equals(visibility)) s += Ui.shareLabel(visibility);
        return s;
    }

    static List<BoxItem> parseAll(JSONArray a) {
        List<BoxItem> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            BoxItem it = new BoxItem();
            it.folder = "folder".equals(o.optString("type"));
            it.id = o.optLong("id", 0);
            it.path = o.optString("path", "");
            it.name = o.optString("name", "");
            it.title = o.optString("title", it.name);
            it.kind = it.folder ? "folder" : o.optString("kind", "");
            it.ext = o.optString("ext", "");
            it.mine = o.optBoolean("mine", true);
            it.owner = o.optString("owner", "");
            it.visibility = o.optString("visibility", "private");
            it.files = o.optInt("files", 0);
            it.size = o.optLong("size", 0);
            it.urlDownload = o.isNull("url") ? null : o.optString("url", null);
            it.urlThumb = o.isNull("thumb") ? null : o.optString("thumb", null);
            it.parentFolder = o.optString("folder", "");
            out.add(it);
        }
        return out;
    }
}
