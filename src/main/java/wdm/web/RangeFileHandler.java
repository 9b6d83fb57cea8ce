/*
 * Answers HTTP requests for a download's file or one of its converted files, refusing clients that
 * AuthManager does not accept. handle splits the path into the entry id and an optional file name.
 * It looks the name up among the download's converted files, or otherwise uses
 * PreviewHandler.anyFile. serveFile then sends the whole file or the requested byte range, and the
 * stream flag picks inline or attachment disposition.
 */
package wdm.web;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.preview.PreviewHandler;

/**
 * Serves a download's file (/download/<id>, /stream/<id>) or one of its converted files
 * (/download/<id>/<file name>) with Range support, to a logged-in client only: as an attachment
 * under /download/, inline under /stream/.
 */
public class RangeFileHandler implements HttpHandler {

    private final boolean stream;

    public RangeFileHandler(boolean stream) {
        this.stream = stream;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!AuthManager.getInstance().isAuthenticated(ex)) {
                reply(ex, 401, "Unauthorized");
                return;
            }
            // With limit 4, "/download/abc/x_y.mp4" splits into "", "download", "abc", "x_y.mp4",
            // so the last part keeps any further slashes and is matched whole.
            String[] parts = ex.getRequestURI().getPath().split("/", 4);
            DownloadEntry ent = parts.length > 2 ? WDMApp.getInstance().getEntry(parts[2]) : null;
            File f = null;
            if (ent != null && parts.length > 3) {
                for (ConversionManager.ConvertedFile cf : ConversionManager.getInstance().getConvertedFiles(ent)) {
                    // Only names in the download's converted list are served, so the last path
                    // part cannot select any other file.
                    if (cf.fileName.equals(parts[3])) f = new File(cf.filePath);
                }
            } else {
                f = PreviewHandler.anyFile(ent);
            }
            if (f == null || !f.isFile()) {
                reply(ex, 404, "Not Found");
                return;
            }
            serveFile(ex, f, f.getName(), stream);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** Sends the file, or the part a Range header asks for (206), or 416 when it can't be served. */
    public static void serveFile(HttpExchange ex, File f, String name, boolean inline) throws IOException {
        try {
            // For an empty file end is -1; len is forced to 0 further down, so no body is sent.
            long total = f.length(), start = 0, end = total - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                long[] r = PreviewHandler.parseRange(range, total);
                if (r == null) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                start = r[0];
                end = r[1];
                code = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            ex.getResponseHeaders().set("Content-Type", PreviewHandler.mime(name));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Disposition", PreviewHandler.disposition(name, !inline));
            // HttpExchange takes -1 as "no body" while 0 would mean chunked encoding, so an empty
            // result is mapped to -1.
            long len = total == 0 ? 0 : end - start + 1;
            ex.sendResponseHeaders(code, len == 0 ? -1 : len);
            // HEAD requests get the full headers, including the length, but no body.
            if (len == 0 || "HEAD".equals(ex.getRequestMethod())) return;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
                raf.seek(start);
                byte[] buf = new byte[65536];
                long left = len;
                int n;
                // Each read is capped at 64 KiB and at the bytes left in the range, and the loop
                // stops early if the file ends first.
                while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) >= 0) {
                    out.write(buf, 0, n);
                    left -= n;
                }
            } catch (IOException e) {
                // the client went away
            }
        } finally {
            ex.close();
        }
    }
}
