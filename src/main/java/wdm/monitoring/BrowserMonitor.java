/*
 * Runs a small JSON-over-HTTP server on the loopback interface for the browser extension. start()
 * marks the server as wanted, and updateSettingsAndStatus opens or closes it to match that flag
 * and the monitoring setting, both under the instance lock. Each request goes to handle, which
 * sets CORS headers, answers preflight and the open paths, and checks the local token. It then
 * reads the body as a JSON object and dispatches by path to sync, media, download, or the upload
 * and video helpers. Every reply goes through reply, which also closes the exchange.
 */
package wdm.monitoring;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import wdm.Config;
import wdm.WDMApp;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.license.LicenseGuard;
import wdm.network.http.HeaderCollection;
import wdm.util.BrowserDetector;
import wdm.util.Logger;
import wdm.videoparser.YoutubeDLHandler;

/**
 * The loopback server the browser extension talks to (127.0.0.1:PORT) while browser monitoring is
 * on. Every request but the open verbs (/204, /log) carries LocalToken.HEADER. Routes:
 * <ul>
 * <li>/sync {browser, tabId}: heartbeat; answers {enabled, disabledSites, rules, media}</li>
 * <li>/media {kind: hls|dash|vimeo, url, pageUrl, title, headers, tabId, frameId, body}: a captured
 * manifest or player config</li>
 * <li>/video {url, cookies, tabId, frameId}: a video page whose formats yt-dlp prefetches</li>
 * <li>/download {id} (a media item) or {url, file, headers}: opens the add-link dialog</li>
 * <li>/upload/state and /upload/put?key&name&offset&total&last (body: the chunk): page uploads</li>
 * </ul>
 */
public class BrowserMonitor {

    /**
     * A fixed port: if it is taken, create fails, the server stays null, and the next settings
     * update tries again.
     */
    public static final int PORT = 9614;

    private static BrowserMonitor instance;

    private HttpServer server;
    /**
     * Set only by start(); until then settings changes never open the server.
     */
    private boolean wanted;
    /**
     * Shared by every request and passed only to the HLS handler; sync and download use
     * MonitoringSession's static lookups.
     */
    private final MonitoringSession session = new MonitoringSession();

    public static synchronized BrowserMonitor getInstance() {
        if (instance == null) instance = new BrowserMonitor();
        return instance;
    }

    /** The text escaped for the inside of a JSON string. */
    public static String jsonEscape(String s) {
        return JSONValue.escape(s);
    }

    /** Serves the extension from now on, while browser monitoring is on (the desktop start). */
    public synchronized void start() {
        wanted = true;
        updateSettingsAndStatus();
    }

    /** Starts or stops the server as the settings say (once start() was called). */
    public synchronized void updateSettingsAndStatus() {
        // Both conditions are needed, so turning monitoring on in settings before start() opens
        // nothing.
        boolean on = wanted && Config.getInstance().isBrowserMonitoringEnabled();
        if (on && server == null) {
            try {
                // Bound to the loopback address only, with the default backlog (0).
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
                server.createContext("/", this::handle);
                // One virtual thread per request, so one slow request does not block the others.
                server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
                server.start();
                Logger.log("browser monitor listening on 127.0.0.1:" + PORT);
            } catch (IOException e) {
                Logger.log(e);
                server = null;
            }
        } else if (!on && server != null) {
            // stop(0) closes at once without waiting for exchanges in progress.
            server.stop(0);
            server = null;
            Logger.log("browser monitor stopped");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            // Set before any branch, so every reply, errors included, carries them. The allowed
            // headers must list the token header, or the browser's preflight would refuse requests
            // that send it.
            ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            ex.getResponseHeaders().set("Access-Control-Allow-Headers", LocalToken.HEADER + ", Content-Type");
            // Preflight requests are answered with an empty 204 before the token check, since
            // browsers send them without custom headers.
            if ("OPTIONS".equals(ex.getRequestMethod())) {
                reply(ex, 204, null);
            } else if (path.startsWith("/204")) {
                reply(ex, 204, null);
            } else if (path.startsWith("/log")) {
                Logger.log("[extension] " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(ex, 204, null);
            } else if (LocalToken.isOpenVerb(path)) {
                reply(ex, 404, "{}");
            } else if (!LocalToken.accepts(ex.getRequestHeaders().getFirst(LocalToken.HEADER))) {
                reply(ex, 401, "{\"error\":\"token\"}");
            } else if (path.equals("/upload/put")) {
                Map<String, String> q = query(ex);
                // A missing offset or total defaults to 0; a non-numeric one throws and becomes a
                // 500.
                long r = PageUploads.put(q.get("key"), q.get("name"), Long.parseLong(q.getOrDefault("offset", "0")),
                        Long.parseLong(q.getOrDefault("total", "0")), ex.getRequestBody().readAllBytes(), "1".equals(q.get("last")));
                reply(ex, 200, "{\"result\":" + r + "}");
            } else {
                Object parsed = JSONValue.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // An empty body, or one that is not a JSON object, becomes an empty object, so
                // handlers see missing keys as null from str or -1 from num.
                JSONObject body = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
                switch (path) {
                    case "/sync": reply(ex, 200, sync(body)); break;
                    case "/media": reply(ex, 200, "{\"added\":" + media(body) + "}"); break;
                    case "/video": reply(ex, 200, "{\"started\":" + YoutubeDLHandler.prefetch(str(body, "url"), null,
                            (int) num(body, "tabId"), num(body, "frameId"), cookies(body)) + "}"); break;
                    case "/download": reply(ex, 200, "{\"opened\":" + download(body) + "}"); break;
                    case "/upload/state": reply(ex, 200, PageUploads.state(str(body, "key"), str(body, "name"),
                            num(body, "total"), Boolean.TRUE.equals(body.get("resume")))); break;
                    default: reply(ex, 404, "{}");
                }
            }
        } catch (Exception e) {
            Logger.log(e);
            // The message is JSON-encoded as a string; a null message becomes the text null.
            reply(ex, 500, "{\"error\":" + JSONValue.toJSONString(String.valueOf(e.getMessage())) + "}");
        }
    }

    @SuppressWarnings("unchecked")
    private String sync(JSONObject body) {
        String browser = str(body, "browser");
        JSONObject out = new JSONObject();
        // Without a browser name the reply holds only rules and media, with no enabled flag or
        // disabled sites.
        if (browser != null) {
            BrowserDetector.recordHeartbeat(browser);
            // Written only when not yet set, so repeated heartbeats do not set it again.
            if (!Config.getInstance().isExtensionSeen(browser)) Config.getInstance().setExtensionSeen(browser, true);
            out.put("enabled", Config.getInstance().isBrowserMonitoringEnabled() && Config.getInstance().isBrowserMonitored(browser));
            JSONArray sites = new JSONArray();
            sites.addAll(Config.getInstance().getDisabledSites(browser));
            out.put("disabledSites", sites);
        }
        JSONArray media = new JSONArray();
        // A missing tabId reaches mediaFor as -1.
        for (MonitoringSession.Media m : MonitoringSession.mediaFor((int) num(body, "tabId"))) {
            JSONObject j = new JSONObject();
            j.put("id", m.id);
            j.put("file", m.file);
            j.put("info", m.info);
            j.put("url", m.metadata.getUrl());
            j.put("frameId", m.frameId);
            media.add(j);
        }
        out.put("media", media);
        // The rules are spliced in front: substring(1) drops out's opening brace, so out =
        // {"media":[]} gives {"rules":...,"media":[]}. out always holds media, so the comma never
        // ends up before a closing brace.
        return "{\"rules\":" + SiteRules.json(LicenseGuard.allowed()) + "," + out.toJSONString().substring(1);
    }

    /** Hands a captured manifest or player config to its handler. */
    private boolean media(JSONObject body) throws IOException {
        ParsedHookData data = new ParsedHookData();
        data.setUrl(str(body, "url"));
        data.setPageUrl(str(body, "pageUrl"));
        data.setFile(str(body, "title"));
        data.setRequestHeaders(headers(body.get("headers")));
        data.setTabId((int) num(body, "tabId"));
        data.setFrameId(num(body, "frameId"));
        File dir = new File(Config.getInstance().getTemporaryFolder());
        // The captured text goes through a temporary file because the handlers take a File;
        // finally deletes it whether the handler returns or throws.
        File f = File.createTempFile("captured", ".tmp", dir);
        try {
            // A missing body is written as the text null.
            Files.writeString(f.toPath(), String.valueOf(body.get("body")), StandardCharsets.UTF_8);
            // An unknown or missing kind answers added:false.
            switch (String.valueOf(body.get("kind"))) {
                case "hls": return M3U8Handler.handle(f, data, session);
                case "dash": return MpdHandler.handle(f, data);
                case "vimeo": return VimeoHandler.handle(f, data);
                default: return false;
            }
        } finally {
            f.delete();
        }
    }

    /** A media item of a sync, or a link with its headers, goes to the add-link dialog. */
    private boolean download(JSONObject body) {
        // A known media id takes precedence over url, and the file name then comes from the
        // capture, not from the request.
        MonitoringSession.Media m = MonitoringSession.findMedia(str(body, "id"));
        if (m != null) {
            WDMApp.getInstance().addDownload(m.metadata, m.file);
            return true;
        }
        if (str(body, "url") == null) return false;
        HttpMetadata md = new HttpMetadata();
        md.setUrl(str(body, "url"));
        md.setHeaders(headers(body.get("headers")));
        WDMApp.getInstance().addDownload(md, str(body, "file"));
        return true;
    }

    /** Headers as [{name, value}] or {name: value}. */
    private static HeaderCollection headers(Object o) {
        HeaderCollection h = new HeaderCollection();
        if (o instanceof JSONArray) {
            for (Object e : (JSONArray) o) {
                JSONObject j = (JSONObject) e;
                // A missing name or value is added as the text null.
                h.addHeader(String.valueOf(j.get("name")), String.valueOf(j.get("value")));
            }
        } else if (o instanceof JSONObject) {
            for (Object e : ((JSONObject) o).entrySet()) {
                Map.Entry<?, ?> kv = (Map.Entry<?, ?>) e;
                h.addHeader(String.valueOf(kv.getKey()), String.valueOf(kv.getValue()));
            }
        }
        return h;
    }

    private static List<String> cookies(JSONObject body) {
        List<String> list = new ArrayList<>();
        if (body.get("cookies") instanceof JSONArray) {
            for (Object c : (JSONArray) body.get("cookies")) list.add(String.valueOf(c));
        }
        // An empty or missing list is passed to prefetch as null rather than as an empty list.
        return list.isEmpty() ? null : list;
    }

    private static String str(JSONObject body, String key) {
        return body.get(key) == null ? null : String.valueOf(body.get(key));
    }

    private static long num(JSONObject body, String key) {
        // Non-numbers and missing keys give -1, which is passed on as a tab or frame id.
        return body.get(key) instanceof Number ? ((Number) body.get(key)).longValue() : -1;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            // Parts without '=' or with an empty key are skipped; a repeated key keeps its last
            // value.
            if (eq > 0) m.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // -1 tells HttpServer there is no body; 0 would instead mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        }
        // Closing the exchange ends the request even when no body stream was opened.
        ex.close();
    }
}
