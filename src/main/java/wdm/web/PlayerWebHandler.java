/*
 * Routes the media player's HTTP traffic: static player assets, public share links under /s/ and
 * session-protected owner endpoints under /player. handle picks the branch by path prefix,
 * checking assets and shares before authentication so neither needs a login, then hands everything
 * else to owner. Entry and file lookup come from PreviewHandler, share tokens from ShareStore, and
 * file-explorer operations from FileExplorer. Responses go out through three paths: send for small
 * in-memory bodies, raw for range-aware file bytes, and transcode for an open-ended stream. The
 * exchange is closed exactly once, in handle's finally.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import wdm.DownloadEntry;
import wdm.preview.FileExplorer;
import wdm.preview.LocalMediaStream;
import wdm.preview.PreviewHandler;
import wdm.util.Logger;

/**
 * Serves the media player: session-authenticated owner endpoints under /player,
 * public token-gated shares under /s/, and the player's static assets under
 * /preview/app/. Reuses the shared {@link PreviewHandler} for lookup/response helpers.
 */
public class PlayerWebHandler implements HttpHandler {

    /**
     * Applied only to HTML pages served by asset; blob: sources for media and workers are allowed
     * in addition to same-origin, and framing and base-URI changes are forbidden.
     */
    private static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
            + "font-src data:; worker-src 'self' blob:; img-src 'self' data: blob:; media-src 'self' blob:; "
            + "connect-src 'self'; frame-ancestors 'none'; base-uri 'none'";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();

            // Assets and shares are matched before the session check, so both are reachable
            // without logging in.
            if (path.startsWith("/preview/app/")) {
                asset(ex, path.substring("/preview/app/".length()));
                return;
            }

            // Public, token-gated share endpoint.
            if (path.startsWith("/s/")) {
                shared(ex, path.substring("/s/".length()));
                return;
            }

            // The context is also registered for these prefixes, but the handler still rejects
            // paths like "/playerx" that share the prefix without being under /player/.
            if (!path.equals("/player") && !path.startsWith("/player/")) {
                send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Every path below this point belongs to the owner and needs a valid session.
            if (!AuthManager.getInstance().isAuthenticated(ex)) {
                // Player page -> login redirect; resources -> plain 401.
                if (path.equals("/player")) {
                    ex.getResponseHeaders().set("Location", "/login");
                    ex.sendResponseHeaders(302, -1);
                } else {
                    send(ex, 401, "text/plain; charset=utf-8", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            owner(ex, path, method);
        } catch (Exception e) {
            Logger.log("[player] " + e);
            try { send(ex, 500, "text/plain; charset=utf-8", "Error".getBytes(StandardCharsets.UTF_8)); }
            catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }

    /** Authenticated owner endpoints (by id). */
    private void owner(HttpExchange ex, String path, String method) throws IOException {
        // The query is parsed once and shared by every route that reads id, root, path or dl.
        Map<String, String> q = query(ex);
        if (path.equals("/player")) {
            page(ex);
        } else if (path.equals("/player/api/list")) {
            send(ex, 200, "application/json; charset=utf-8",
                    PreviewHandler.listJson(false, true).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/player/api/info")) {
            DownloadEntry ent = PreviewHandler.entryFor(q.get("id"));
            File f = PreviewHandler.localFile(ent);
            if (f == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
            send(ex, 200, "application/json; charset=utf-8",
                    info(ent, f, "/player/file/", "/player/local/", true).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/player/api/share") || path.equals("/player/api/unshare")) {
            // Share toggle by entry id; POST only.
            if (!"POST".equals(method)) { send(ex, 405, "text/plain; charset=utf-8", "Method Not Allowed".getBytes(StandardCharsets.UTF_8)); return; }
            DownloadEntry ent = PreviewHandler.entryFor(q.get("id"));
            if (PreviewHandler.localFile(ent) == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
            // Both paths reach this branch, so the suffix decides the direction; the file check
            // above makes both fail with 404 for unknown ids.
            if (path.endsWith("/unshare")) {
                ShareStore.unshare(ent.getId());
                send(ex, 200, "application/json; charset=utf-8", "{\"shared\":false}".getBytes(StandardCharsets.UTF_8));
            } else {
                // The returned token becomes the public link, for example "/s/" followed by the
                // token, quoted as a JSON string.
                String t = ShareStore.share(ent.getId());
                send(ex, 200, "application/json; charset=utf-8",
                        ("{\"shared\":true,\"url\":" + PreviewHandler.quote("/s/" + t) + "}").getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.startsWith("/player/api/fs/")) {
            // File explorer operations; mutating ones require POST.
            String op = path.substring("/player/api/fs/".length());
            // Read-only explorer operations may use any method; only those FileExplorer reports as
            // mutating are limited to POST.
            if (FileExplorer.isMutating(op) && !"POST".equals(method)) {
                send(ex, 405, "text/plain; charset=utf-8", "Method Not Allowed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            try { send(ex, 200, "application/json; charset=utf-8", FileExplorer.call(op, q).getBytes(StandardCharsets.UTF_8)); }
            catch (FileExplorer.FsException e) { send(ex, e.status, "application/json; charset=utf-8",
                    ("{\"error\":" + PreviewHandler.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8)); }
        } else if (path.equals("/player/fs/raw")) {
            try { raw(ex, FileExplorer.fileFor(q.get("root"), q.get("path")), "1".equals(q.get("dl"))); }
            catch (FileExplorer.FsException e) { send(ex, e.status, "text/plain; charset=utf-8",
                    PreviewHandler.reason(e.status).getBytes(StandardCharsets.UTF_8)); }
        } else if (path.equals("/player/api/files")) {
            send(ex, 200, "application/json; charset=utf-8", PreviewHandler.filesJson(false).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/player/raw/")) {
            // The id is the last path segment, decoded once by last, and dl=1 asks for an
            // attachment disposition.
            raw(ex, PreviewHandler.anyFile(PreviewHandler.entryFor(last(ex))), "1".equals(q.get("dl")));
        } else if (path.startsWith("/player/file/")) {
            File f = PreviewHandler.localFile(PreviewHandler.entryFor(last(ex)));
            if (f == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
            RangeFileHandler.serveFile(ex, f, f.getName(), true);
        } else if (path.startsWith("/player/thumb/")) {
            thumb(ex, last(ex));
        } else if (path.startsWith("/player/local/")) {
            transcode(ex, last(ex));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Public, token-gated share endpoint. Serves only the file the share token
     * maps to (resolved server-side); unknown or revoked tokens get 404.
     */
    private void shared(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        String token = slash < 0 ? rest : rest.substring(0, slash);
        String what = slash < 0 ? "" : rest.substring(slash + 1);
        String id = ShareStore.idFor(token);
        DownloadEntry ent = id == null ? null : PreviewHandler.entryFor(id);
        File f = PreviewHandler.localFile(ent);
        // The file is resolved before any sub-resource is chosen, so every /s/ URL under an
        // unknown or revoked token answers 404.
        if (f == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
        // Sub-resources are addressed through the token rather than the entry id, so a share page
        // never exposes the id in its URLs.
        String base = "/s/" + token;
        if (what.isEmpty()) page(ex);
        else if (what.equals("info")) send(ex, 200, "application/json; charset=utf-8",
                info(ent, f, base + "/file", base + "/local", false).getBytes(StandardCharsets.UTF_8));
        else if (what.equals("file")) RangeFileHandler.serveFile(ex, f, f.getName(), true);
        else if (what.equals("thumb")) thumb(ex, ent.getId());
        else if (what.equals("local")) transcode(ex, ent.getId());
        else send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    /** JSON info for a file; share state is included only for the owner path. */
    private static String info(DownloadEntry ent, File f, String srcBase, String localBase, boolean idInPath) {
        String enc = URLEncoder.encode(ent.getId(), StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder("{\"id\":").append(PreviewHandler.quote(ent.getId()))
                .append(",\"name\":").append(PreviewHandler.quote(ent.getFile()))
                .append(",\"live\":false,\"mime\":").append(PreviewHandler.quote(PreviewHandler.mime(f.getName())))
                .append(",\"audio\":").append(PreviewHandler.isAudio(ent.getFile()))
                .append(",\"size\":").append(f.length())
                .append(",\"src\":").append(PreviewHandler.quote(idInPath ? srcBase + enc : srcBase))
                .append(",\"fallback\":").append(PreviewHandler.quote(idInPath ? localBase + enc : localBase));
        // Only the owner sees the share state and the public link; url is JSON null when the entry
        // is not shared.
        if (idInPath) {
            sb.append(",\"shared\":").append(ShareStore.tokenFor(ent.getId()) != null);
            String t = ShareStore.tokenFor(ent.getId());
            sb.append(",\"url\":").append(t == null ? "null" : PreviewHandler.quote("/s/" + t));
        }
        return sb.append('}').toString();
    }

    private static void page(HttpExchange ex) throws IOException { asset(ex, "index.html"); }

    /**
     * Only the names in this switch can be served; anything else gets 404 before any resource
     * lookup, so the request path cannot reach other classpath resources.
     */
    private static void asset(HttpExchange ex, String name) throws IOException {
        String type;
        switch (name) {
            case "index.html" -> type = "text/html; charset=utf-8";
            case "player.css" -> type = "text/css; charset=utf-8";
            case "player.js"  -> type = "application/javascript; charset=utf-8";
            case "logo.png"   -> type = "image/png";
            case "vendor/video.min.js" -> type = "application/javascript; charset=utf-8";
            case "vendor/video-js.min.css", "vendor/bootstrap.min.css" -> type = "text/css; charset=utf-8";
            default -> { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
        }
        byte[] body;
        // Assets are read from the classpath under /web/player/; a listed name with no bundled
        // resource still answers 404.
        try (InputStream in = PlayerWebHandler.class.getResourceAsStream("/web/player/" + name)) {
            if (in == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
            body = in.readAllBytes();
        }
        // Only the HTML page gets the CSP and frame-denial headers, because it is the one document
        // that runs the player scripts.
        if (type.startsWith("text/html")) {
            ex.getResponseHeaders().set("Content-Security-Policy", CSP);
            ex.getResponseHeaders().set("X-Frame-Options", "DENY");
        }
        send(ex, 200, type, body);
    }

    /** Range-aware raw byte delivery of a file. */
    private static void raw(HttpExchange ex, File f, boolean download) throws IOException {
        if (f == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
        long total = f.length();
        // Without a Range header, the whole file is sent with status 200, from byte 0 to total-1.
        long start = 0, end = total - 1; int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            long[] r = PreviewHandler.parseRange(range, total);
            if (r == null) { ex.getResponseHeaders().set("Content-Range", "bytes */" + total); ex.sendResponseHeaders(416, -1); return; }
            start = r[0]; end = r[1]; code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", PreviewHandler.mime(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Disposition", PreviewHandler.disposition(f.getName(), download));
        ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // Every file except a PDF gets a sandbox CSP, so a document opened from here cannot run
        // script.
        if (!f.getName().toLowerCase().endsWith(".pdf"))
            ex.getResponseHeaders().set("Content-Security-Policy", "sandbox; default-src 'none'");
        // An empty file gives end -1, so the length is forced to 0 and the response goes out with
        // no body.
        long len = total == 0 ? 0 : end - start + 1;
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[65536]; long left = len; int n;
            // Each read is capped at the bytes still owed, so the output never runs past end; the
            // loop also stops early if the file reaches EOF.
            while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) >= 0) { out.write(buf, 0, n); left -= n; }
        } catch (IOException e) { /* client aborted */ }
    }

    private static void thumb(HttpExchange ex, String id) throws IOException {
        File jpg = PreviewHandler.thumbFile(id);
        if (jpg == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
        // Set before send, which keeps an existing Cache-Control, so thumbnails stay cacheable for
        // a day while other responses get no-store.
        ex.getResponseHeaders().set("Cache-Control", "private, max-age=86400");
        send(ex, 200, "image/jpeg", Files.readAllBytes(jpg.toPath()));
    }

    /** Streams the locally transcoded variant of an entry. */
    private static void transcode(HttpExchange ex, String id) throws IOException {
        LocalMediaStream ls = PreviewHandler.openLocal(id);
        if (ls == null) { send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8)); return; }
        try {
            ex.getResponseHeaders().set("Content-Type", ls.mode.mime);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            // Length 0 tells the JDK server to use chunked encoding, since the size of the
            // transcoded output is not known in advance.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[16384]; int n;
            // Flushing after every chunk lets the player start playback while transcoding is still
            // producing data.
            while ((n = ls.read(buf)) != -1) { out.write(buf, 0, n); out.flush(); }
        } catch (IOException ignored) {
            // client aborted
        } finally {
            // The stream is closed whether the copy finished or the client went away.
            try { ls.close(); } catch (Exception ignored) {}
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A Cache-Control set earlier by the caller is kept; otherwise the response is marked
        // no-store.
        if (!ex.getResponseHeaders().containsKey("Cache-Control"))
            ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        ex.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        // An empty body is declared as -1, which the JDK server sends as no body at all, and the
        // stream is then not opened.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * Takes the last segment of the raw (still encoded) path and URL-decodes it once, so an id
     * containing an encoded slash arrives whole.
     */
    private static String last(HttpExchange ex) {
        // Using the raw path means an encoded slash such as "a%2Fb" is not a separator here, and
        // the segment decodes to the id "a/b".
        String path = ex.getRequestURI().getRawPath();
        return URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        // Pairs without "=", or with an empty name, are dropped; a repeated name keeps its last
        // value.
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                              URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
