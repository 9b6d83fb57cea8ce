package wdm.preview;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONValue;

import wdm.Config;
import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.util.Logger;
import wdm.util.WDMUtils;

/** Helpers of the player: finding a download's file, its thumbnail and live stream, and HTTP details. */
public final class PreviewHandler {

    /**
     * Keyed by the lower-case extension without its dot.
     */
    private static final Map<String, String> MIME = Map.ofEntries(Map.entry("mp4", "video/mp4"),
            Map.entry("m4v", "video/mp4"), Map.entry("webm", "video/webm"), Map.entry("mkv", "video/x-matroska"),
            Map.entry("mov", "video/quicktime"), Map.entry("avi", "video/x-msvideo"), Map.entry("ts", "video/mp2t"),
            Map.entry("flv", "video/x-flv"), Map.entry("mp3", "audio/mpeg"), Map.entry("m4a", "audio/mp4"),
            Map.entry("aac", "audio/aac"), Map.entry("ogg", "audio/ogg"), Map.entry("oga", "audio/ogg"),
            Map.entry("opus", "audio/ogg"), Map.entry("wav", "audio/wav"), Map.entry("flac", "audio/flac"),
            Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"),
            Map.entry("gif", "image/gif"), Map.entry("pdf", "application/pdf"), Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("zip", "application/zip"));

    private PreviewHandler() {
    }

    /** The download of that id, or null. */
    public static DownloadEntry entryFor(String id) {
        return id == null ? null : WDMApp.getInstance().getEntry(id);
    }

    /** The file of a finished download, or null. */
    public static File localFile(DownloadEntry ent) {
        if (ent == null || ent.getState() != 100) return null;
        return anyFile(ent);
    }

    /** The download's file if it exists, finished or not, or null. */
    public static File anyFile(DownloadEntry ent) {
        if (ent == null || ent.getFile() == null) return null;
        // The file is looked up in the entry's folder. The result is null unless it is a regular
        // file.
        File f = new File(WDMApp.getInstance().getFolder(ent), ent.getFile());
        return f.isFile() ? f : null;
    }

    /** A JPEG frame of the download's video taken by ffmpeg (kept under ~/.wdm/thumbs), or null. */
    public static synchronized File thumbFile(String id) {
        File src = localFile(entryFor(id));
        File ffmpeg = WDMUtils.findFFmpeg();
        if (src == null || ffmpeg == null || isAudio(src.getName())) return null;
        File dir = new File(Config.getInstance().getDataFolder(), "thumbs");
        // The name joins the id's hash in hex and the source length, so a file whose size changes
        // gets a new thumbnail. For example, a 1048576-byte source gives "<hash>-1048576.jpg".
        File jpg = new File(dir, Integer.toHexString(id.hashCode()) + "-" + src.length() + ".jpg");
        if (jpg.isFile()) return jpg;
        dir.mkdirs();
        try {
            // -ss before -i seeks the input. scale=480:-2 sets width 480 and keeps the aspect
            // ratio with an even height. -y overwrites any earlier output, and -nostdin keeps
            // ffmpeg from reading the console.
            Process p = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-v", "error", "-nostdin", "-y", "-ss", "1", "-i",
                    src.getAbsolutePath(), "-frames:v", "1", "-vf", "scale=480:-2", jpg.getAbsolutePath())
                    .redirectErrorStream(true).start();
            // Output is drained before waitFor so a full pipe cannot block ffmpeg.
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0 || !jpg.isFile()) {
                // A clip shorter than a second has no frame at 1 s: its first frame is taken.
                p = new ProcessBuilder(ffmpeg.getAbsolutePath(), "-v", "error", "-nostdin", "-y", "-i",
                        src.getAbsolutePath(), "-frames:v", "1", "-vf", "scale=480:-2", jpg.getAbsolutePath())
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                p.waitFor();
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        // An empty JPEG counts as none.
        return jpg.isFile() && jpg.length() > 0 ? jpg : null;
    }

    /** ffmpeg's remux or transcode of the download's file for a browser, or null. */
    public static LocalMediaStream openLocal(String id) throws IOException {
        File src = localFile(entryFor(id));
        File ffmpeg = WDMUtils.findFFmpeg();
        if (src == null || ffmpeg == null) return null;
        LocalMediaStream.Codecs codecs = LocalMediaStream.probe(ffmpeg, src);
        return new LocalMediaStream(ffmpeg, src, LocalMediaStream.choose(codecs, isAudio(src.getName())), codecs);
    }

    /** The finished downloads (and running ones when live), audio and video only when mediaOnly. */
    public static String listJson(boolean live, boolean mediaOnly) {
        StringBuilder sb = new StringBuilder("[");
        for (String id : WDMApp.getInstance().getDownloadList(0, 0, null, "ALL")) {
            DownloadEntry ent = entryFor(id);
            // In live mode, unfinished downloads whose file exists are listed too.
            File f = live ? anyFile(ent) : localFile(ent);
            if (f == null) continue;
            String mime = mime(f.getName());
            // The media filter goes by extension only.
            if (mediaOnly && !mime.startsWith("video/") && !mime.startsWith("audio/")) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"id\":").append(quote(id)).append(",\"name\":").append(quote(ent.getFile()))
                    .append(",\"mime\":").append(quote(mime)).append(",\"audio\":").append(isAudio(f.getName()))
                    .append(",\"size\":").append(f.length()).append(",\"state\":").append(ent.getState())
                    .append(",\"src\":").append(quote("/player/file/" + URLEncoder.encode(id, StandardCharsets.UTF_8)))
                    .append('}');
        }
        return sb.append(']').toString();
    }

    /** Every downloaded file (media only when asked). */
    public static String filesJson(boolean mediaOnly) {
        return listJson(false, mediaOnly);
    }

    /** A JSON string literal with its quotes ("null" for null). */
    public static String quote(String s) {
        // JSONValue.escape handles quotes, backslashes and control characters.
        return s == null ? "null" : "\"" + JSONValue.escape(s) + "\"";
    }

    /**
     * Reason phrase for the status line. Unlisted codes of 500 and up read "Internal Server
     * Error", and the rest read "Error".
     */
    public static String reason(int status) {
        switch (status) {
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 409: return "Conflict";
            case 416: return "Range Not Satisfiable";
            default: return status >= 500 ? "Internal Server Error" : "Error";
        }
    }

    public static String mime(String fileName) {
        String n = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        // With no dot, lastIndexOf gives -1 and the whole name is taken as the extension.
        // "a.tar.gz" looks up "gz" and gets octet-stream, and null looks up "" and also gets
        // octet-stream.
        String type = MIME.get(n.substring(n.lastIndexOf('.') + 1));
        return type != null ? type : "application/octet-stream";
    }

    public static boolean isAudio(String fileName) {
        return mime(fileName).startsWith("audio/");
    }

    /**
     * The first range of a Range header ("bytes=a-b", "bytes=a-", "bytes=-n") as {start, end}
     * inclusive, clipped to the file; null when it can't be served.
     */
    public static long[] parseRange(String header, long total) {
        if (header == null || !header.trim().startsWith("bytes=")) return null;
        // Only the first range is served, and any others are ignored.
        String spec = header.trim().substring(6).split(",")[0].trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return null;
        try {
            String a = spec.substring(0, dash).trim(), b = spec.substring(dash + 1).trim();
            long start, end;
            // Suffix form "bytes=-n". With total 1000, "-200" gives {800,999} and "-5000" gives
            // {0,999}.
            if (a.isEmpty()) {
                long n = Long.parseLong(b);
                // A suffix of zero or fewer bytes cannot be served.
                if (n <= 0) return null;
                start = Math.max(0, total - n);
                end = total - 1;
            } else {
                start = Long.parseLong(a);
                // With total 1000, "500-" gives {500,999} and "900-5000" is clipped to {900,999}.
                end = b.isEmpty() ? total - 1 : Math.min(Long.parseLong(b), total - 1);
            }
            // A start at or past the end, or after the end, gives null. So does any range of an
            // empty file. "bytes=-" fails to parse and also gives null.
            return start < total && start <= end ? new long[] { start, end } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Content-Disposition: attachment for a download, inline otherwise, with the name in both forms. */
    public static String disposition(String fileName, boolean download) {
        // Non-printable-ASCII characters, quotes and backslashes become "_" so the quoted name
        // stays valid. filename* carries the exact name percent-encoded in UTF-8. URLEncoder
        // writes spaces as "+", which is replaced with "%20". For example, "été 1.mp4" becomes
        // "_t_ 1.mp4" and "%C3%A9t%C3%A9%201.mp4".
        String ascii = fileName.replaceAll("[^\\x20-\\x7e]|[\"\\\\]", "_");
        return (download ? "attachment" : "inline") + "; filename=\"" + ascii + "\"; filename*=UTF-8''"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
