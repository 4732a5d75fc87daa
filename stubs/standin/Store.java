/* STAND-IN server (see BoxServer): what the Box holds, in memory: folders and documents per account. */
package standin;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public final class Store {

    public static final class Folder {
        public final BoxServer.Account owner;
        public String path;
        public String visibility = "private";
        Folder(BoxServer.Account owner, String path) { this.owner = owner; this.path = path; }
    }

    public static final class Doc {
        public final long id;
        public final BoxServer.Account owner;
        /** Folder path ("" = root) and file name with its extension. */
        public String folder, name;
        public byte[] data;
        public String sha;
        public String visibility = "private";
        Doc(long id, BoxServer.Account owner) { this.id = id; this.owner = owner; }
    }

    public final List<Folder> folders = new ArrayList<>();
    public final List<Doc> docs = new ArrayList<>();
    private long nextId = 1;

    public Folder folder(BoxServer.Account owner, String path) {
        for (Folder f : folders) if (f.owner == owner && f.path.equals(path)) return f;
        return null;
    }

    /** The folder and its missing parents. */
    public Folder mkdirs(BoxServer.Account owner, String path) {
        if (path.isEmpty()) return null;
        int i = path.lastIndexOf('/');
        if (i > 0) mkdirs(owner, path.substring(0, i));
        Folder f = folder(owner, path);
        if (f == null) { f = new Folder(owner, path); folders.add(f); }
        return f;
    }

    public Doc doc(long id) {
        for (Doc d : docs) if (d.id == id) return d;
        return null;
    }

    /** Stores a new document (creating its folder). */
    public Doc put(BoxServer.Account owner, String folder, String name, byte[] data, String visibility) {
        mkdirs(owner, folder);
        Doc d = new Doc(nextId++, owner);
        d.folder = folder;
        d.name = name;
        d.visibility = visibility;
        setData(d, data);
        docs.add(d);
        return d;
    }

    public static void setData(Doc d, byte[] data) {
        d.data = data;
        d.sha = sha256(data);
    }

    public long usedBytes(BoxServer.Account a) {
        long n = 0;
        for (Doc d : docs) if (d.owner == a) n += d.data.length;
        return n;
    }

    public static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
