/*
 * Serves the player's file explorer over the configured download and category folders, dispatching
 * on the op name in call. list and delete go through resolve, which canonicalises root plus
 * relative path and refuses any result outside the canonical root. Failures are thrown as
 * FsException carrying the HTTP status for the caller to answer with. isMutating tells the caller
 * which op changes the disk.
 */
package wdm.preview;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import wdm.Config;

/**
 * The player's file explorer over the folders the program downloads into: "roots" lists them,
 * "list" a folder of one, "delete" removes a file (POST only). Paths never leave their root.
 */
public final class FileExplorer {

    /**
     * The status values thrown here are 400, 403, 404 and 409.
     */
    public static class FsException extends Exception {
        public final int status;

        FsException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private FileExplorer() {
    }

    /**
     * Only delete counts as mutating; roots and list only read.
     */
    public static boolean isMutating(String op) {
        return "delete".equals(op);
    }

    /** The download folder and the category folders, by id. */
    private static Map<String, File> roots() {
        // Rebuilt from Config on each call, so changed folders take effect at once; the
        // LinkedHashMap keeps this order, which the roots output follows.
        Config c = Config.getInstance();
        Map<String, File> m = new LinkedHashMap<>();
        m.put("downloads", new File(c.getDownloadFolder()));
        m.put("videos", new File(c.getCategoryVideos()));
        m.put("music", new File(c.getCategoryMusic()));
        m.put("documents", new File(c.getCategoryDocuments()));
        m.put("programs", new File(c.getCategoryPrograms()));
        m.put("compressed", new File(c.getCategoryCompressed()));
        return m;
    }

    private static File resolve(String root, String relPath) throws FsException {
        // A null or unknown root id gives 404 before any path work.
        File base = root == null ? null : roots().get(root);
        if (base == null) throw new FsException(404, "Dossier racine inconnu");
        try {
            File canonicalBase = base.getCanonicalFile();
            // A null or empty path means the root itself. getCanonicalFile resolves ".." and
            // symbolic links, so root "downloads" with path "../x" becomes a file beside the
            // download folder.
            File f = relPath == null || relPath.isEmpty() ? canonicalBase : new File(canonicalBase, relPath).getCanonicalFile();
            // Path.startsWith compares whole name elements, so a sibling such as "downloads2" does
            // not pass as lying under "downloads"; the "../x" case above ends here with 403.
            if (!f.toPath().startsWith(canonicalBase.toPath())) throw new FsException(403, "Chemin hors du dossier racine");
            return f;
        } catch (IOException e) {
            throw new FsException(400, "Chemin invalide");
        }
    }

    /** The file at root/relPath; 404 when it is no file, 403 when the path leaves the root. */
    public static File fileFor(String root, String relPath) throws FsException {
        File f = resolve(root, relPath);
        // Folders fail this test too, so delete never removes a directory.
        if (!f.isFile()) throw new FsException(404, "Fichier introuvable");
        return f;
    }

    public static String call(String op, Map<String, String> query) throws FsException {
        switch (op) {
            case "roots": {
                StringBuilder sb = new StringBuilder("[");
                for (Map.Entry<String, File> e : roots().entrySet()) {
                    // Folders that don't exist are left out; a comma goes in only once the builder
                    // holds more than the opening bracket.
                    if (!e.getValue().isDirectory()) continue;
                    if (sb.length() > 1) sb.append(',');
                    sb.append("{\"id\":").append(PreviewHandler.quote(e.getKey())).append(",\"path\":")
                            .append(PreviewHandler.quote(e.getValue().getAbsolutePath())).append('}');
                }
                return sb.append(']').toString();
            }
            case "list": {
                File dir = resolve(query.get("root"), query.get("path"));
                // listFiles gives null when the path is a file or the folder can't be read,
                // answered with 404.
                File[] files = dir.listFiles();
                if (files == null) throw new FsException(404, "Dossier introuvable");
                // Folders come before files, then names compare ignoring case: a folder "b" lists
                // before a file "A.txt", and "a.txt" before "B.txt".
                Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                        : a.getName().compareToIgnoreCase(b.getName()));
                // Echoes the root and path as the request gave them, with "" when no path was
                // sent.
                StringBuilder sb = new StringBuilder("{\"root\":").append(PreviewHandler.quote(query.get("root")))
                        .append(",\"path\":").append(PreviewHandler.quote(query.getOrDefault("path", ""))).append(",\"entries\":[");
                for (int i = 0; i < files.length; i++) {
                    File f = files[i];
                    if (i > 0) sb.append(',');
                    // Folders report size 0; modified is lastModified in milliseconds, and mime
                    // follows the name's extension.
                    sb.append("{\"name\":").append(PreviewHandler.quote(f.getName())).append(",\"dir\":").append(f.isDirectory())
                            .append(",\"size\":").append(f.isFile() ? f.length() : 0).append(",\"modified\":")
                            .append(f.lastModified()).append(",\"mime\":").append(PreviewHandler.quote(PreviewHandler.mime(f.getName())))
                            .append('}');
                }
                return sb.append("]}").toString();
            }
            case "delete": {
                File f = fileFor(query.get("root"), query.get("path"));
                // A false return from File.delete, such as on a locked file, is answered with 409.
                if (!f.delete()) throw new FsException(409, "Suppression impossible");
                return "{\"deleted\":true}";
            }
            default:
                // Unknown op names get 404.
                throw new FsException(404, "Opération inconnue");
        }
    }
}
