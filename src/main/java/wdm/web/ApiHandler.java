/*
 * Serves the JSON API of the web interface: handle answers OPTIONS with 204, then routes each
 * request by exact path. Three login and session routes are public; every other path, unknown ones
 * included, needs a session accepted by AuthManager. Handlers read a JSON body through
 * parseJsonBody (license activation does its own bounded read), work through the singletons
 * WDMApp, Config, ConversionManager, LicenseManager and AuthManager, and reply through sendJson.
 * Adding a download tries three paths in turn: extraction of a video page through
 * YoutubeDLHandler, then a torrent (magnet link or Base64 .torrent file), then a direct HTTP, HLS
 * or DASH download. Any exception that escapes a handler becomes a 500 reply carrying its message.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.turn.ttorrent.client.SharedTorrent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.Config;
import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.downloaders.Downloader;
import wdm.downloaders.metadata.DashMetadata;
import wdm.downloaders.metadata.HlsMetadata;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.downloaders.metadata.TorrentMetadata;
import wdm.license.LicenseManager;
import wdm.network.http.HeaderCollection;
import wdm.network.http.HttpHeader;
import wdm.util.FormatUtilities;
import wdm.util.Logger;
import wdm.util.WDMUtils;
import wdm.videoparser.YdlResponse;
import wdm.videoparser.YoutubeDLHandler;

/**
 * Holds no fields, so all state it reads or changes lives in the singletons it calls.
 */
public class ApiHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();

        // OPTIONS is answered with 204 and no body (length -1) before routing and before the
        // session check, so a preflight request never needs a session. No CORS headers are added
        // here.
        if ("OPTIONS".equalsIgnoreCase(method)) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }

        // Paths are matched exactly, so a trailing slash or different casing falls through to 404.
        // getPath leaves out the query string, so query parameters never affect which route is
        // chosen.
        try {
            // --- Routes Publiques (pas d'authentification requise) ---
            if ("/api/auth/login".equals(path)) {
                // These three routes accept any HTTP method and are reached without a session.
                handleLogin(exchange);
                return;
            } else if ("/api/auth/check".equals(path)) {
                handleAuthCheck(exchange);
                return;
            } else if ("/api/auth/logout".equals(path)) {
                handleLogout(exchange);
                return;
            }

            // --- Vérification de Sécurité Globale pour les routes restantes ---
            if (!AuthManager.getInstance().isAuthenticated(exchange)) {
                sendJson(exchange, 401, errorJson("Non autorisé - Veuillez vous connecter"));
                return;
            }

            // --- Routes Protégées ---
            if ("/api/downloads".equals(path)) {
                // Only this route and the settings and sessions routes check the method here;
                // license/activate, sessions/revoke and remote-add check it inside their handlers.
                if ("GET".equalsIgnoreCase(method)) {
                    handleListDownloads(exchange);
                } else {
                    sendJson(exchange, 405, errorJson("Méthode non autorisée"));
                }
            } else if ("/api/license/status".equals(path)) {
                if (!"GET".equalsIgnoreCase(method)) {
                    sendJson(exchange, 405, errorJson("Méthode non autorisée"));
                } else {
                    handleLicenseStatus(exchange);
                }
            } else if ("/api/license/activate".equals(path)) {
                // handleLicenseActivate enforces POST itself and answers 405 otherwise.
                handleLicenseActivate(exchange);
            } else if ("/api/server/settings".equals(path)) {
                if ("GET".equalsIgnoreCase(method)) {
                    handleServerSettings(exchange);
                } else if ("POST".equalsIgnoreCase(method)) {
                    // The same path serves reading (GET) and writing (POST) of the four settings.
                    updateServerSettings(exchange);
                } else {
                    sendJson(exchange, 405, errorJson("Méthode non autorisée"));
                }
            } else if ("/api/server/sessions".equals(path)) {
                if ("GET".equalsIgnoreCase(method)) {
                    handleServerSessions(exchange);
                } else {
                    sendJson(exchange, 405, errorJson("Méthode non autorisée"));
                }
            } else if ("/api/server/sessions/revoke".equals(path)) {
                revokeServerSession(exchange);
            } else if ("/api/downloads/add".equals(path)) {
                // The add, pause, resume, delete and conversion routes that follow accept any
                // method and depend only on the body or query string.
                handleAddDownload(exchange);
            } else if ("/api/downloads/remote-add".equals(path)) {
                handleRemoteAddDownload(exchange);
            } else if ("/api/downloads/pause".equals(path)) {
                handlePauseDownload(exchange);
            } else if ("/api/downloads/resume".equals(path)) {
                handleResumeDownload(exchange);
            } else if ("/api/downloads/delete".equals(path)) {
                handleDeleteDownload(exchange);
            } else if ("/api/downloads/delete-original".equals(path)) {
                handleDeleteOriginal(exchange);
            } else if ("/api/conversion/delete".equals(path)) {
                handleDeleteConverted(exchange);
            } else if ("/api/conversion/cancel".equals(path)) {
                handleCancelConversion(exchange);
            } else if ("/api/conversion/formats".equals(path)) {
                handleConversionFormats(exchange);
            } else if ("/api/conversion/start".equals(path)) {
                handleConversionStart(exchange);
            } else if ("/api/conversion/status".equals(path)) {
                handleConversionStatus(exchange);
            } else if ("/api/stats".equals(path)) {
                handleStats(exchange);
            } else if ("/api/i18n".equals(path)) {
                handleI18n(exchange);
            } else {
                sendJson(exchange, 404, errorJson("Endpoint API non trouvé"));
            }
        } catch (Exception e) {
            // The exception message goes into the 500 body as well as the log; a null message
            // gives the text "Erreur serveur: null".
            Logger.log("[ApiHandler] Erreur: " + e.getMessage());
            Logger.log(e);
            sendJson(exchange, 500, errorJson("Erreur serveur: " + e.getMessage()));
        }
    }

    /**
     * Reports the four settings that updateServerSettings accepts, under the same JSON keys, so
     * the UI can send back what it read.
     */
    private void handleServerSettings(HttpExchange exchange) throws IOException {
        Config config = Config.getInstance();
        JSONObject result = new JSONObject();
        result.put("maxDownloads", config.getMaxDownloads());
        result.put("speedLimit", config.getSpeedLimit());
        result.put("maxSegments", config.getMaxSegments());
        result.put("maxSessions", config.getMaxWebSessions());
        sendJson(exchange, 200, result);
    }

    /**
     * All four values must be sent together. One missing, non-integral or out-of-range field
     * rejects the whole request with 400 and changes nothing, so partial updates are not possible.
     */
    private void updateServerSettings(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        Integer maxDownloads = integerValue(body, "maxDownloads");
        Integer speedLimit = integerValue(body, "speedLimit");
        Integer maxSegments = integerValue(body, "maxSegments");
        Integer maxSessions = integerValue(body, "maxSessions");
        // Ranges: downloads 1–1000, speed limit 0–10,000,000, segments 1–32, sessions 0–1000.
        // Example: {maxDownloads:5, speedLimit:0, maxSegments:33, maxSessions:2} fails on segments
        // alone, and no setter runs.
        if (maxDownloads == null || maxDownloads < 1 || maxDownloads > 1000
                || speedLimit == null || speedLimit < 0 || speedLimit > 10_000_000
                || maxSegments == null || maxSegments < 1 || maxSegments > 32
                || maxSessions == null || maxSessions < 0 || maxSessions > 1000) {
            sendJson(exchange, 400, errorJson("Valeurs invalides: téléchargements 1–1000, débit 0–10000000 Ko/s, segments 1–32, sessions 0–1000"));
            return;
        }
        // Setters run only after every value has passed. save() then persists them, and the reply
        // does not read the config back.
        Config config = Config.getInstance();
        config.setMaxDownloads(maxDownloads);
        config.setSpeedLimit(speedLimit);
        config.setMaxSegments(maxSegments);
        config.setMaxWebSessions(maxSessions);
        config.save();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Réglages enregistrés");
        sendJson(exchange, 200, result);
    }

    /**
     * Accepts any JSON number whose value is whole and fits in an int. json-simple gives integers
     * as Long and decimals as Double, and both go through doubleValue. So 4.0 gives 4, while 4.5,
     * the string "4", null or a missing key give null. 3000000000 exceeds Integer.MAX_VALUE
     * (2147483647) and also gives null.
     */
    private Integer integerValue(JSONObject body, String key) {
        if (body == null || !(body.get(key) instanceof Number)) return null;
        Number value = (Number) body.get(key);
        double d = value.doubleValue();
        if (d != Math.rint(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) return null;
        return Integer.valueOf((int) d);
    }

    @SuppressWarnings("unchecked")
    private void handleServerSessions(HttpExchange exchange) throws IOException {
        JSONObject result = new JSONObject();
        result.put("maxSessions", Config.getInstance().getMaxWebSessions());
        result.put("sessions", AuthManager.getInstance().listSessions());
        result.put("currentSession", AuthManager.getInstance().sessionId(exchange));
        sendJson(exchange, 200, result);
    }

    @SuppressWarnings("unchecked")
    private void revokeServerSession(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, errorJson("Méthode non autorisée"));
            return;
        }
        JSONObject body = parseJsonBody(exchange);
        String id = body != null && body.get("id") instanceof String ? (String) body.get("id") : "";
        JSONObject result = new JSONObject();
        boolean revoked = AuthManager.getInstance().revokeSession(id);
        result.put("success", revoked);
        if (!revoked) result.put("error", "Session introuvable");
        sendJson(exchange, revoked ? 200 : 404, result);
    }

    @SuppressWarnings("unchecked")
    private void handleLicenseStatus(HttpExchange exchange) throws IOException {
        LicenseManager license = LicenseManager.get();
        JSONObject result = new JSONObject();
        result.put("state", license.getState().name());
        result.put("deviceId", license.deviceShortId());
        result.put("daysLeft", license.daysLeft());
        result.put("end", license.getEnd());
        result.put("error", license.getLastError());
        sendJson(exchange, 200, result);
    }

    @SuppressWarnings("unchecked")
    private void handleLicenseActivate(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, errorJson("Méthode non autorisée"));
            return;
        }
        // Corps limité à 1 Kio ; jamais journalisé. Lecture bornée (charset UTF-8) puis parsing JSON.
        StringBuilder raw = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
            char[] buffer = new char[512];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                if (raw.length() + count > 1024) {
                    sendJson(exchange, 413, errorJson("Requête trop volumineuse"));
                    return;
                }
                raw.append(buffer, 0, count);
            }
        }
        JSONObject body;
        try {
            // JSON that parses but is not an object, such as an array or a bare string, is refused
            // with the same 400 as a parse error.
            Object parsed = new JSONParser().parse(raw.toString());
            if (!(parsed instanceof JSONObject)) {
                sendJson(exchange, 400, errorJson("Corps JSON invalide"));
                return;
            }
            body = (JSONObject) parsed;
        } catch (Exception e) {
            sendJson(exchange, 400, errorJson("Corps JSON invalide"));
            return;
        }
        Object value = body.get("key");
        // The key is trimmed before the 8–256 length check. A non-string or missing value becomes
        // empty and fails the check, so activate is never called with it.
        String key = value instanceof String ? ((String) value).trim() : "";
        if (key.length() < 8 || key.length() > 256) {
            sendJson(exchange, 400, errorJson("Clé de licence invalide"));
            return;
        }
        String error = LicenseManager.get().activate(key);
        key = ""; // ne plus referencer la clé en clair
        // activate returns null on success and an error text otherwise; that text is appended to
        // the 400 message.
        if (error != null) {
            JSONObject result = errorJson("Activation impossible: " + error);
            // L'état de licence en cours est toujours renvoyé à l'interface.
            result.put("license", licenseStatus());
            sendJson(exchange, 400, result);
            return;
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("license", licenseStatus());
        sendJson(exchange, 200, result);
    }

    @SuppressWarnings("unchecked")
    private JSONObject licenseStatus() {
        LicenseManager license = LicenseManager.get();
        JSONObject result = new JSONObject();
        result.put("state", license.getState().name());
        result.put("deviceId", license.deviceShortId());
        result.put("daysLeft", license.daysLeft());
        result.put("end", license.getEnd());
        result.put("error", license.getLastError());
        return result;
    }

    @SuppressWarnings("unchecked")
    private void handleLogin(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String password = body != null ? (String) body.get("password") : null;
        String username = body != null ? (String) body.get("username") : null;
        String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();

        AuthManager auth = AuthManager.getInstance();
        // The session-limit 429 is checked only when the credentials match. Wrong credentials at
        // the limit therefore go on to login and its 401, like any failed login.
        if (auth.isAtSessionLimit() && auth.credentialsMatch(username, password)) {
            sendJson(exchange, 429, errorJson("Nombre maximal de sessions atteint"));
            return;
        }
        // The client IP and User-Agent header are passed to login along with the credentials; when
        // the header is absent, getFirst gives null.
        String token = auth.login(username, password, clientIp, exchange.getRequestHeaders().getFirst("User-Agent"));
        if (token != null) {
            // Cookie de session valable 30 jours.
            exchange.getResponseHeaders().add("Set-Cookie", "wdm_session=" + token + "; Path=/; Max-Age=2592000; HttpOnly; SameSite=Strict");
            JSONObject res = new JSONObject();
            res.put("success", true);
            // The same token is sent in the JSON body as well as in the cookie.
            res.put("token", token);
            res.put("message", "Connexion réussie");
            sendJson(exchange, 200, res);
        } else {
            sendJson(exchange, 401, errorJson("Identifiants incorrects"));
        }
    }

    @SuppressWarnings("unchecked")
    private void handleAuthCheck(HttpExchange exchange) throws IOException {
        boolean auth = AuthManager.getInstance().isAuthenticated(exchange);
        JSONObject res = new JSONObject();
        res.put("authenticated", auth);
        if (auth) {
            res.put("username", AuthManager.getInstance().getUsername());
        }
        sendJson(exchange, 200, res);
    }

    @SuppressWarnings("unchecked")
    private void handleLogout(HttpExchange exchange) throws IOException {
        AuthManager.getInstance().logout(exchange);
        // Expirer le cookie
        exchange.getResponseHeaders().add("Set-Cookie", "wdm_session=; Path=/; Max-Age=0");
        JSONObject res = new JSONObject();
        res.put("success", true);
        sendJson(exchange, 200, res);
    }

    @SuppressWarnings("unchecked")
    private void handleListDownloads(HttpExchange exchange) throws IOException {
        JSONArray list = new JSONArray();
        WDMApp app = WDMApp.getInstance();

        // Récupérer tous les téléchargements (Etat ALL)
        ArrayList<String> ids = app.getDownloadList(0, 0, null, "ALL");
        for (String id : ids) {
            DownloadEntry ent = app.getEntry(id);
            // An id whose entry can no longer be found is skipped, so the array can be shorter
            // than the id list.
            if (ent == null) continue;

            JSONObject item = new JSONObject();
            item.put("id", ent.getId());
            item.put("file", ent.getFile());
            item.put("folder", app.getFolder(ent));

            long size = ent.getSize();
            long downloaded = ent.getDownloaded();
            int progress = ent.getProgress();
            float speed = 0f;
            String eta = "---";

            Downloader d = app.getDownloader(id);
            // When getDownloader returns an instance, its speed, progress, downloaded count and
            // ETA replace the stored ones. Size is replaced only when the live size is positive,
            // so an unknown live size keeps the stored value. Without a downloader, speed stays 0
            // and ETA stays "---".
            if (d != null) {
                speed = d.getDownloadSpeed();
                progress = d.getProgress();
                downloaded = d.getDownloaded();
                if (d.getSize() > 0) {
                    size = d.getSize();
                }
                eta = d.getEta();
            }

            // État terminé
            if (ent.getState() == 100) {
                progress = 100;
                if (size > 0) {
                    downloaded = size;
                }
            }

            item.put("size", size);
            // A size of 0 or less shows as "Inconnu", while downloadedStr is always formatted,
            // even when it is 0.
            item.put("sizeStr", size > 0 ? FormatUtilities.formatSize(size) : "Inconnu");
            item.put("downloaded", downloaded);
            item.put("downloadedStr", FormatUtilities.formatSize(downloaded));
            item.put("progress", progress);
            item.put("speed", speed);
            item.put("speedStr", formatSpeed(speed));
            item.put("eta", eta);
            item.put("state", ent.getState());
            item.put("stateStr", getStateString(ent.getState(), d));
            item.put("category", ent.getCategory());
            item.put("categoryStr", getCategoryString(ent.getCategory()));
            item.put("date", ent.getDate());
            item.put("dateStr", ent.getDateStr());

            // Category 30 is the one getCategoryString labels "Vidéos"; any other category still
            // counts as video when the file name has one of the extensions from isVideoExtension.
            boolean isVideo = ent.getCategory() == 30 ||
                    (ent.getFile() != null && isVideoExtension(ent.getFile()));
            item.put("isVideo", isVideo);

            // Vérifier si le fichier original existe
            File localFile = new File(app.getFolder(ent), ent.getFile());
            boolean exists = localFile.exists() && localFile.length() > 0;
            if (!exists) {
                File alt = new File(Config.getInstance().getDownloadFolder(), ent.getFile());
                if (alt.exists() && alt.length() > 0) {
                    exists = true;
                }
            }
            item.put("fileExists", exists);

            // Fichiers convertis liés
            List<ConversionManager.ConvertedFile> converted = ConversionManager.getInstance().getConvertedFiles(ent);
            JSONArray convArr = new JSONArray();
            for (ConversionManager.ConvertedFile cf : converted) {
                convArr.add(cf.toJSON());
            }
            item.put("convertedFiles", convArr);

            // Conversion active en cours ?
            ConversionManager.ConversionTask convTask = ConversionManager.getInstance().getActiveTask(id);
            if (convTask != null) {
                item.put("conversionTask", convTask.toJSON());
            }

            list.add(item);
        }
        sendJson(exchange, 200, list);
    }

    @SuppressWarnings("unchecked")
    private void handleAddDownload(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        // Only the presence of url is checked here; its value is then trimmed. fileName is trimmed
        // too, and an empty value is treated as absent.
        if (body == null || !body.containsKey("url")) {
            sendJson(exchange, 400, errorJson("Paramètre 'url' manquant"));
            return;
        }
        String url = ((String) body.get("url")).trim();
        String customFileName = body.containsKey("fileName") ? ((String) body.get("fileName")).trim() : null;
        if (customFileName != null && customFileName.isEmpty()) {
            customFileName = null;
        }
        if (url.isEmpty()) {
            sendJson(exchange, 400, errorJson("L'URL ne peut pas être vide"));
            return;
        }

        // autoConvert is read once. Each branch registers it after createDownload, using the id
        // from that branch's metadata object, and skips blank values.
        String autoConvert = body.containsKey("autoConvert") ? (String) body.get("autoConvert") : null;

        Logger.log("[WDM-WEB] Ajout téléchargement pour URL: " + url);
        WDMApp app = WDMApp.getInstance();

        // 1. Vérifier si l'URL est une page de streaming/YouTube
        if (isWebVideoPage(url)) {
            try {
                Logger.log("[WDM-WEB] Détection lien vidéo streaming/YouTube -> parsing yt-dlp");
                YoutubeDLHandler ydl = new YoutubeDLHandler(url, null, null);
                ydl.start();
                ArrayList<YdlResponse.YdlVideo> vids = ydl.getVideos();
                if (vids != null && !vids.isEmpty()) {
                    // Only the first video is used, and within it the format at bestVideo.index.
                    YdlResponse.YdlVideo bestVideo = vids.get(0);
                    if (bestVideo.mediaFormats != null && !bestVideo.mediaFormats.isEmpty()) {
                        YdlResponse.YdlMediaFormat fmt = bestVideo.mediaFormats.get(bestVideo.index);
                        String title = bestVideo.title != null ? bestVideo.title : "video";
                        // The extractor's extension is appended to the cleaned title. A custom
                        // fileName replaces the whole name as given, with no cleaning and no
                        // extension added.
                        String safeName = WDMUtils.createSafeFileName(title) + "." + fmt.ext;
                        if (customFileName != null) {
                            safeName = customFileName;
                        }

                        HttpMetadata md;
                        // HLS and plain formats take fmt.url and its headers. DASH takes the first
                        // video segment URL (falling back to fmt.url) and the first audio segment
                        // URL as the second stream, and copies both header sets.
                        switch (fmt.type) {
                            case YdlResponse.HLS:
                                HlsMetadata hm = new HlsMetadata();
                                hm.setUrl(fmt.url);
                                for (HttpHeader h : fmt.headers) hm.getHeaders().addHeader(h);
                                md = hm;
                                break;
                            case YdlResponse.DASH:
                                DashMetadata dm = new DashMetadata();
                                dm.setUrl(fmt.videoSegments != null && fmt.videoSegments.length > 0 ? fmt.videoSegments[0] : fmt.url);
                                if (fmt.audioSegments != null && fmt.audioSegments.length > 0) {
                                    dm.setUrl2(fmt.audioSegments[0]);
                                }
                                for (HttpHeader h : fmt.headers) dm.getHeaders().addHeader(h);
                                for (HttpHeader h : fmt.headers2) dm.getHeaders2().addHeader(h);
                                md = dm;
                                break;
                            default:
                                HttpMetadata ht = new HttpMetadata();
                                ht.setUrl(fmt.url);
                                for (HttpHeader h : fmt.headers) ht.getHeaders().addHeader(h);
                                md = ht;
                                break;
                        }
                        // Extracted videos always go to the folder for category 30, whatever the
                        // chosen format.
                        String folder = app.getFolder(30);
                        app.createDownload(safeName, folder, md, true, "", 0, 0);
                        if (autoConvert != null && !autoConvert.trim().isEmpty()) {
                            ConversionManager.getInstance().registerAutoConvert(md.getId(), autoConvert);
                        }
                        JSONObject res = new JSONObject();
                        res.put("success", true);
                        res.put("id", md.getId());
                        res.put("title", title);
                        res.put("fileName", safeName);
                        res.put("message", "Téléchargement vidéo lancé avec succès");
                        sendJson(exchange, 200, res);
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.log("[WDM-WEB] Échec parsing yt-dlp (" + e.getMessage() + "), basculement en téléchargement HTTP direct");
            }
        }

        // 2. Vérifier si c'est un lien Magnet Torrent
        if (url != null && url.toLowerCase().startsWith("magnet:")) {
            TorrentMetadata tm = new TorrentMetadata();
            tm.setMagnetUrl(url);
            tm.setUrl(url);
            
            String displayName = customFileName;
            if (displayName == null || displayName.isEmpty()) {
                // Tenter d'extraire le nom depuis le magnet (dn=...)
                displayName = "torrent_" + System.currentTimeMillis();
                try {
                    int dnIdx = url.indexOf("dn=");
                    if (dnIdx >= 0) {
                        int end = url.indexOf('&', dnIdx);
                        String dn = end >= 0 ? url.substring(dnIdx + 3, end) : url.substring(dnIdx + 3);
                        displayName = URLDecoder.decode(dn, "UTF-8");
                    }
                } catch (Exception ignore) {}
            }
            // The magnet display name is always passed through createSafeFileName, even when it
            // came from the body.
            String safeName = WDMUtils.createSafeFileName(displayName);
            String folder = app.getFolder(1005);
            app.createDownload(safeName, folder, tm, true, "", 0, 0);
            if (autoConvert != null && !autoConvert.trim().isEmpty()) {
                ConversionManager.getInstance().registerAutoConvert(tm.getId(), autoConvert);
            }
            JSONObject res = new JSONObject();
            res.put("success", true);
            res.put("id", tm.getId());
            res.put("fileName", safeName);
            res.put("message", "Téléchargement Torrent (Magnet) ajouté avec succès");
            sendJson(exchange, 200, res);
            return;
        }

        // 3. Basculer en téléchargement HTTP direct
        HttpMetadata md = new HttpMetadata();
        md.setUrl(url);
        String fileName = customFileName;
        if (fileName == null) {
            fileName = WDMUtils.getFileName(url);
            if (fileName == null || fileName.isEmpty()) {
                fileName = "download_" + System.currentTimeMillis();
            }
        }

        // The category comes from the file name alone, so an extension-less URL lands wherever
        // findCategory puts unknown names.
        int category = WDMUtils.findCategory(fileName);
        String folder = app.getFolder(category);
        app.createDownload(fileName, folder, md, true, "", 0, 0);
        if (autoConvert != null && !autoConvert.trim().isEmpty()) {
            ConversionManager.getInstance().registerAutoConvert(md.getId(), autoConvert);
        }
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("id", md.getId());
        res.put("fileName", fileName);
        res.put("message", "Téléchargement direct ajouté");
        sendJson(exchange, 200, res);
    }

    @SuppressWarnings("unchecked")
    private void handleRemoteAddDownload(HttpExchange exchange) throws IOException {
        // Authentification déjà vérifiée globalement dans handle()
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendJson(exchange, 405, errorJson("Méthode non autorisée"));
            return;
        }
        JSONObject body = parseJsonBody(exchange);
        if (body == null) {
            sendJson(exchange, 400, errorJson("Corps JSON invalide"));
            return;
        }
        String url = (String) body.get("url");
        if (url == null || url.trim().isEmpty()) {
            sendJson(exchange, 400, errorJson("L'URL ne peut pas être vide"));
            return;
        }
        String fileName = (String) body.get("fileName");
        String typeStr = (String) body.get("type");
        String url2 = (String) body.get("url2");
        String autoConvert = body.containsKey("autoConvert") ? (String) body.get("autoConvert") : null;
        
        // 1. Vérifier si c'est un Torrent (par Base64 ou Magnet)
        if ("TORRENT".equalsIgnoreCase(typeStr) || body.containsKey("torrentBase64") || (url != null && url.startsWith("magnet:"))) {
            String torrentFileName = (String) body.get("torrentFileName");
            if (torrentFileName == null || torrentFileName.isEmpty()) {
                // Fallback order for the stored file name is torrentFileName, then fileName, then
                // "download.torrent". ".torrent" is appended unless it is already there or the url
                // is a magnet. Example: fileName "show" with Base64 content gives "show.torrent".
                torrentFileName = (fileName != null && !fileName.isEmpty()) ? fileName : "download.torrent";
            }
            if (!torrentFileName.toLowerCase().endsWith(".torrent") && !(url != null && url.startsWith("magnet:"))) {
                torrentFileName += ".torrent";
            }

            TorrentMetadata tm = new TorrentMetadata();
            String saveFolder = WDMApp.getInstance().getFolder(1005);
            // The display name prefers fileName and otherwise strips a trailing ".torrent" in any
            // case. Example: "Show.TORRENT" becomes "Show".
            String torrentDisplayName = (fileName != null && !fileName.isEmpty()) ? fileName : torrentFileName.replaceFirst("(?i)\\.torrent$", "");

            // Uses the basic Base64 decoder, which refuses line breaks. The bytes are stored in
            // the metadata folder as "<millis>_<cleaned name>", and a path whose canonical form
            // leaves that folder is refused. Any failure while decoding, checking or writing
            // answers 400 "Fichier torrent invalide".
            String b64 = (String) body.get("torrentBase64");
            if (b64 != null && !b64.trim().isEmpty()) {
                try {
                    byte[] tBytes = Base64.getDecoder().decode(b64.trim());
                    File metaFolder = new File(Config.getInstance().getMetadataFolder());
                    metaFolder.mkdirs();
                    File destTorrentFile = new File(metaFolder, System.currentTimeMillis() + "_" + WDMUtils.createSafeFileName(torrentFileName));
                    if (!destTorrentFile.getCanonicalFile().toPath().startsWith(metaFolder.getCanonicalFile().toPath())) {
                        throw new IOException("Nom de fichier torrent invalide");
                    }
                    Files.write(destTorrentFile.toPath(), tBytes);
                    tm.setTorrentFilePath(destTorrentFile.getAbsolutePath());
                    tm.setUrl("torrent://" + destTorrentFile.getName());
                    try {
                        // When SharedTorrent can read the saved file, the torrent's own name
                        // replaces the display name, even one taken from fileName. A read failure
                        // is ignored and the earlier name kept.
                        SharedTorrent st = SharedTorrent.fromFile(destTorrentFile, new File(saveFolder));
                        torrentDisplayName = st.getName();
                    } catch (Exception e) {}
                } catch (Exception e) {
                    Logger.log("[ApiHandler] Erreur décodage torrent: " + e.getMessage());
                    sendJson(exchange, 400, errorJson("Fichier torrent invalide"));
                    return;
                }
            } else if (url != null && url.startsWith("magnet:")) {
                tm.setMagnetUrl(url);
                tm.setUrl(url);
            }

            String safeName = WDMUtils.createSafeFileName(torrentDisplayName);
            Logger.log("[WDM-WEB] Ajout téléchargement TORRENT distant sur VPS: " + safeName);
            WDMApp.getInstance().createDownload(safeName, saveFolder, tm, true, "", 0, 0);

            if (autoConvert != null && !autoConvert.trim().isEmpty()) {
                ConversionManager.getInstance().registerAutoConvert(tm.getId(), autoConvert);
            }

            JSONObject res = new JSONObject();
            res.put("success", true);
            res.put("id", tm.getId());
            res.put("fileName", safeName);
            res.put("message", "Téléchargement Torrent lancé sur le VPS !");
            sendJson(exchange, 200, res);
            return;
        }

        // 2. Vérifier si l'URL est une page vidéo (hors DASH et HLS explicites)
        if ((!"DASH".equalsIgnoreCase(typeStr) && (url2 == null || url2.trim().isEmpty()))
                && !"HLS".equalsIgnoreCase(typeStr) && isWebVideoPage(url)) {
            try {
                YoutubeDLHandler ydl = new YoutubeDLHandler(url, null, null);
                ydl.start();
                ArrayList<YdlResponse.YdlVideo> vids = ydl.getVideos();
                if (vids != null && !vids.isEmpty()) {
                    YdlResponse.YdlVideo bestVideo = vids.get(0);
                    if (bestVideo.mediaFormats != null && !bestVideo.mediaFormats.isEmpty()) {
                        YdlResponse.YdlMediaFormat fmt = bestVideo.mediaFormats.get(bestVideo.index);
                        String title = bestVideo.title != null ? bestVideo.title : "video";
                        // A supplied fileName wins over the title plus extension, and the result
                        // is cleaned with createSafeFileName either way.
                        String safeName = fileName != null && !fileName.trim().isEmpty() ? fileName : WDMUtils.createSafeFileName(title) + "." + fmt.ext;
                        safeName = WDMUtils.createSafeFileName(safeName);
                        HttpMetadata parsedMd;
                        switch (fmt.type) {
                            case YdlResponse.HLS:
                                HlsMetadata hm = new HlsMetadata();
                                hm.setUrl(fmt.url);
                                for (HttpHeader h : fmt.headers) hm.getHeaders().addHeader(h);
                                parsedMd = hm;
                                break;
                            case YdlResponse.DASH:
                                DashMetadata dm = new DashMetadata();
                                dm.setUrl(fmt.videoSegments != null && fmt.videoSegments.length > 0 ? fmt.videoSegments[0] : fmt.url);
                                if (fmt.audioSegments != null && fmt.audioSegments.length > 0) {
                                    dm.setUrl2(fmt.audioSegments[0]);
                                }
                                for (HttpHeader h : fmt.headers) dm.getHeaders().addHeader(h);
                                for (HttpHeader h : fmt.headers2) dm.getHeaders2().addHeader(h);
                                parsedMd = dm;
                                break;
                            default:
                                HttpMetadata ht = new HttpMetadata();
                                ht.setUrl(fmt.url);
                                for (HttpHeader h : fmt.headers) ht.getHeaders().addHeader(h);
                                parsedMd = ht;
                                break;
                        }
                        // Body headers are added after the extractor's headers, and only to the
                        // primary collection. In this branch, neither headers2 nor cookies from
                        // the body are applied.
                        populateHeaders(parsedMd.getHeaders(), body.get("headers"));
                        String folder = WDMApp.getInstance().getFolder(30);
                        Logger.log("[WDM-WEB] Ajout téléchargement distant vidéo parsée via yt-dlp: " + safeName);
                        WDMApp.getInstance().createDownload(safeName, folder, parsedMd, true, "", 0, 0);
                        if (autoConvert != null && !autoConvert.trim().isEmpty()) {
                            ConversionManager.getInstance().registerAutoConvert(parsedMd.getId(), autoConvert);
                        }
                        JSONObject res = new JSONObject();
                        res.put("success", true);
                        res.put("id", parsedMd.getId());
                        res.put("fileName", safeName);
                        res.put("message", "Téléchargement distant lancé (flux vidéo extrait)");
                        sendJson(exchange, 200, res);
                        return;
                    }
                }
            } catch (Exception e) {
                Logger.log("[WDM-WEB] yt-dlp non applicable (" + e.getMessage() + "), basculement en téléchargement HTTP direct");
            }
        }

        // 3. Basculer en téléchargement HTTP classique (ou DASH)
        HttpMetadata md;
        // DASH is chosen by the type or by a non-empty url2 alone; HLS only by the type; anything
        // else is plain HTTP. Example: no type but url2 set still gives DashMetadata with both
        // URLs.
        if ("DASH".equalsIgnoreCase(typeStr) || (url2 != null && !url2.trim().isEmpty())) {
            DashMetadata dashMd = new DashMetadata();
            dashMd.setUrl(url);
            if (url2 != null && !url2.trim().isEmpty()) {
                dashMd.setUrl2(url2);
            }
            md = dashMd;
        } else if ("HLS".equalsIgnoreCase(typeStr)) {
            md = new HlsMetadata();
            md.setUrl(url);
        } else {
            md = new HttpMetadata();
            md.setUrl(url);
        }

        // Ajouter les en-têtes HTTP fournis (Vidéo 1)
        populateHeaders(md.getHeaders(), body.get("headers"));

        // Ajouter les en-têtes HTTP fournis (Vidéo 2 pour les flux DASH)
        if (body.containsKey("headers2") && md instanceof DashMetadata) {
            populateHeaders(((DashMetadata) md).getHeaders2(), body.get("headers2"));
        }

        // Traitement des cookies fournis
        if (body.containsKey("cookies")) {
            Object cookiesObj = body.get("cookies");
            // A JSONObject is a Map and a JSONArray is not, so the two branches cannot both match.
            // In the object form, pair order follows the map's iteration order, not the body's
            // order.
            if (cookiesObj instanceof Map) {
                StringBuilder sb = new StringBuilder();
                @SuppressWarnings("unchecked")
                Map<?, ?> cMap = (Map<?, ?>) cookiesObj;
                for (Map.Entry<?, ?> e : cMap.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        String k = e.getKey().toString().trim();
                        String v = e.getValue().toString().trim();
                        if (!k.isEmpty() && !v.isEmpty()) {
                            if (sb.length() > 0) sb.append("; ");
                            sb.append(k).append("=").append(v);
                        }
                    }
                }
                if (sb.length() > 0) {
                    md.getHeaders().addHeader("Cookie", sb.toString());
                }
            } else if (cookiesObj instanceof JSONArray) {
                StringBuilder sb = new StringBuilder();
                JSONArray cArr = (JSONArray) cookiesObj;
                for (Object obj : cArr) {
                    if (obj instanceof JSONObject) {
                        JSONObject cJson = (JSONObject) obj;
                        String cName = (String) cJson.get("name");
                        String cVal = (String) cJson.get("value");
                        if (cName != null && cVal != null) {
                            cName = cName.trim();
                            cVal = cVal.trim();
                            if (!cName.isEmpty() && !cVal.isEmpty()) {
                                if (sb.length() > 0) sb.append("; ");
                                sb.append(cName).append("=").append(cVal);
                            }
                        }
                    }
                }
                if (sb.length() > 0) {
                    md.getHeaders().addHeader("Cookie", sb.toString());
                }
            }
        }

        // The name falls back to the URL's name, then to "download_" plus milliseconds. It is
        // cleaned before findCategory, so the folder is chosen from the cleaned name.
        if (fileName == null || fileName.trim().isEmpty()) {
            fileName = WDMUtils.getFileName(url);
            if (fileName == null || fileName.isEmpty()) {
                fileName = "download_" + System.currentTimeMillis();
            }
        }
        String safeName = WDMUtils.createSafeFileName(fileName);
        int category = WDMUtils.findCategory(safeName);
        String folder = WDMApp.getInstance().getFolder(category);
        Logger.log("[WDM-WEB] Ajout téléchargement distant: " + safeName + " (URL: " + url + ", Type: " + typeStr + ")");
        WDMApp.getInstance().createDownload(safeName, folder, md, true, "", 0, 0);
        if (autoConvert != null && !autoConvert.trim().isEmpty()) {
            ConversionManager.getInstance().registerAutoConvert(md.getId(), autoConvert);
        }
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("id", md.getId());
        res.put("fileName", safeName);
        res.put("message", "Téléchargement distant lancé sur le VPS avec tous les en-têtes et cookies");
        sendJson(exchange, 200, res);
    }

    /**
     * Takes either an array of {name, value} objects or an object mapping names to values;
     * anything else, null included, adds nothing. Each pair that fails isValidHeader is dropped on
     * its own, and the rest are added trimmed. In the object form, values are converted with
     * toString, so the number 5 becomes "5".
     */
    private void populateHeaders(HeaderCollection target, Object headersObj) {
        if (headersObj == null) return;
        if (headersObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) headersObj;
            for (Object item : arr) {
                if (item instanceof JSONObject) {
                    JSONObject h = (JSONObject) item;
                    String name = (String) h.get("name");
                    String value = (String) h.get("value");
                    if (isValidHeader(name, value)) {
                        target.addHeader(name.trim(), value.trim());
                    }
                }
            }
        } else if (headersObj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) headersObj;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    String name = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    if (isValidHeader(name, value)) {
                        target.addHeader(name.trim(), value.trim());
                    }
                }
            }
        }
    }

    /**
     * Trims only its local copies, which is why callers trim again when adding. Names starting
     * with ':' are refused; for example, ":authority" never reaches a header collection.
     */
    private boolean isValidHeader(String name, String value) {
        if (name == null || value == null) return false;
        name = name.trim();
        value = value.trim();
        if (name.isEmpty() || value.isEmpty()) return false;
        // Rejeter les pseudo-en-têtes HTTP/2
        if (name.startsWith(":")) return false;
        return true;
    }

    /**
     * success is returned once pauseDownload returns, without checking that the id names an
     * existing download.
     */
    private void handlePauseDownload(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) {
            sendJson(exchange, 400, errorJson("Paramètre 'id' manquant"));
            return;
        }
        WDMApp.getInstance().pauseDownload(id);
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("id", id);
        sendJson(exchange, 200, res);
    }

    private void handleResumeDownload(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) {
            sendJson(exchange, 400, errorJson("Paramètre 'id' manquant"));
            return;
        }
        // The resume reply has the same shape as pause: success and the echoed id.
        WDMApp.getInstance().resumeDownload(id, true);
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("id", id);
        sendJson(exchange, 200, res);
    }

    private void handleDeleteDownload(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        // deleteFile defaults to true; only a value whose string form is not "true" turns it off.
        // Examples: missing or null gives true, false gives false, "TRUE" gives true, 0 gives
        // false.
        boolean deleteFile = (body == null) || (body.get("deleteFile") == null) ||
                Boolean.TRUE.equals(body.get("deleteFile")) ||
                "true".equalsIgnoreCase(String.valueOf(body.get("deleteFile")));

        if (id == null) {
            sendJson(exchange, 400, errorJson("Paramètre 'id' manquant"));
            return;
        }

        WDMApp app = WDMApp.getInstance();
        DownloadEntry ent = app.getEntry(id);
        // For an existing entry, the steps run in this order: pause (ignoring any exception),
        // cancel any conversion, remove converted files and the original from both candidate
        // folders when requested, then deleteDownloads with the same flag. Each file step swallows
        // its own errors, so one failure does not stop the rest.
        if (ent != null) {
            try {
                app.pauseDownload(id);
            } catch (Exception ignore) {}

            ConversionManager.getInstance().cancelConversion(id);

            if (deleteFile) {
                // Supprimer aussi les fichiers convertis
                try {
                    List<ConversionManager.ConvertedFile> convs = ConversionManager.getInstance().getConvertedFiles(ent);
                    for (ConversionManager.ConvertedFile cf : convs) {
                        File f = new File(cf.filePath);
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                } catch (Exception ignore) {}

                // Supprimer le fichier original
                try {
                    File orig = new File(app.getFolder(ent), ent.getFile());
                    if (orig.exists()) {
                        orig.delete();
                    }
                    File alt = new File(Config.getInstance().getDownloadFolder(), ent.getFile());
                    if (alt.exists()) {
                        alt.delete();
                    }
                } catch (Exception ignore) {}
            }
            ArrayList<String> ids = new ArrayList<>();
            ids.add(id);
            app.deleteDownloads(ids, deleteFile);
        } else {
            // Si l'entrée n'existe plus, nettoyer au moins les métadonnées et le dossier temporaire
            try {
                File mf = new File(Config.getInstance().getMetadataFolder(), id);
                // L'id doit nommer une entrée du dossier lui-même (ni "..", ni sous-dossier)
                if (!mf.getCanonicalFile().getParentFile().equals(new File(Config.getInstance().getMetadataFolder()).getCanonicalFile())) {
                    throw new IOException("Identifiant invalide");
                }
                if (mf.exists()) {
                    mf.delete();
                }
                File df = new File(Config.getInstance().getTemporaryFolder(), id);
                if (df.exists()) {
                    File[] files = df.listFiles();
                    if (files != null) {
                        for (File f : files) f.delete();
                    }
                    df.delete();
                }
            } catch (Exception ignore) {}
        }

        // The reply reports success for any given id, whether or not anything existed or was
        // removed.
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("id", id);
        sendJson(exchange, 200, res);
    }

    /**
     * Removes only the downloaded file, keeping the entry and any converted files. It answers 404
     * when the id has no entry; otherwise success is true and deleted reports whether either
     * removal worked.
     */
    private void handleDeleteOriginal(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) {
            sendJson(exchange, 400, errorJson("Paramètre 'id' manquant"));
            return;
        }

        WDMApp app = WDMApp.getInstance();
        DownloadEntry ent = app.getEntry(id);
        if (ent == null) {
            sendJson(exchange, 404, errorJson("Téléchargement introuvable"));
            return;
        }

        boolean deleted = false;
        File folder = new File(app.getFolder(ent));
        File orig = new File(folder, ent.getFile());
        if (orig.exists()) {
            deleted = orig.delete();
        }
        File alt = new File(Config.getInstance().getDownloadFolder(), ent.getFile());
        if (alt.exists()) {
            // alt.delete() comes first so it runs even when the first removal already succeeded;
            // written as deleted || alt.delete(), short-circuit evaluation would skip it.
            deleted = alt.delete() || deleted;
        }

        Logger.log("[WDM-WEB] Suppression fichier original " + ent.getFile() + ": " + deleted);
        JSONObject res = new JSONObject();
        res.put("success", true);
        res.put("deleted", deleted);
        sendJson(exchange, 200, res);
    }

    /**
     * Both id and fileName must be strings. The manager's result is sent as success with status
     * 200, even when it is false.
     */
    private void handleDeleteConverted(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        String fileName = body != null ? (String) body.get("fileName") : null;
        if (id == null || fileName == null) {
            sendJson(exchange, 400, errorJson("Paramètres 'id' et 'fileName' requis"));
            return;
        }
        boolean ok = ConversionManager.getInstance().deleteConvertedFile(id, fileName);
        JSONObject res = new JSONObject();
        res.put("success", ok);
        sendJson(exchange, 200, res);
    }

    /**
     * Reports success whether or not a conversion was running for the id.
     */
    private void handleCancelConversion(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        if (id == null) {
            sendJson(exchange, 400, errorJson("Paramètre 'id' manquant"));
            return;
        }
        ConversionManager.getInstance().cancelConversion(id);
        JSONObject res = new JSONObject();
        res.put("success", true);
        sendJson(exchange, 200, res);
    }

    @SuppressWarnings("unchecked")
    private void handleConversionFormats(HttpExchange exchange) throws IOException {
        JSONArray arr = new JSONArray();
        for (ConversionManager.ConversionFormat fmt : ConversionManager.getInstance().getSupportedFormats()) {
            arr.add(fmt.toJSON());
        }
        sendJson(exchange, 200, arr);
    }

    /**
     * Both id and formatId are required. A false result from startConversion answers 400 instead
     * of a 200 with success false.
     */
    private void handleConversionStart(HttpExchange exchange) throws IOException {
        JSONObject body = parseJsonBody(exchange);
        String id = body != null ? (String) body.get("id") : null;
        String formatId = body != null ? (String) body.get("formatId") : null;
        if (id == null || formatId == null) {
            sendJson(exchange, 400, errorJson("Paramètres 'id' et 'formatId' requis"));
            return;
        }
        boolean ok = ConversionManager.getInstance().startConversion(id, formatId);
        if (ok) {
            JSONObject res = new JSONObject();
            res.put("success", true);
            res.put("message", "Conversion lancée avec succès");
            sendJson(exchange, 200, res);
        } else {
            sendJson(exchange, 400, errorJson("Impossible de lancer la conversion pour ce fichier"));
        }
    }

    /**
     * Reads id from getQuery, which is already percent-decoded, and the last "id=" wins. Example:
     * "?id=a&id=b" gives "b", while "?id=a%26b" decodes to "id=a&b" and yields "a", because the
     * decoded '&' splits the pair.
     */
    private void handleConversionStatus(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = null;
        if (query != null) {
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2 && "id".equals(kv[0])) {
                    id = kv[1];
                }
            }
        }
        if (id == null) {
            sendJson(exchange, 400, errorJson("Paramètre 'id' requis"));
            return;
        }

        ConversionManager.ConversionTask task = ConversionManager.getInstance().getActiveTask(id);
        if (task != null) {
            sendJson(exchange, 200, task.toJSON());
        } else {
            JSONObject res = new JSONObject();
            res.put("status", "IDLE");
            sendJson(exchange, 200, res);
        }
    }

    @SuppressWarnings("unchecked")
    private void handleStats(HttpExchange exchange) throws IOException {
        File downloadDir = new File(Config.getInstance().getDownloadFolder());
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        long freeSpace = downloadDir.getFreeSpace();
        long totalSpace = downloadDir.getTotalSpace();
        long usedSpace = totalSpace - freeSpace;

        // Calculer les stats des téléchargements actifs
        WDMApp app = WDMApp.getInstance();
        ArrayList<String> ids = app.getDownloadList(0, 0, null, "ALL");
        // State 110 counts as active and adds its live speed; 100 counts as finished; every other
        // state counts as paused. The three counts add up to totalCount minus ids whose entry has
        // vanished.
        int active = 0, finished = 0, paused = 0;
        float totalSpeed = 0f;

        for (String id : ids) {
            DownloadEntry ent = app.getEntry(id);
            if (ent == null) continue;
            if (ent.getState() == 110) {
                active++;
                Downloader d = app.getDownloader(id);
                if (d != null) {
                    totalSpeed += d.getDownloadSpeed();
                }
            } else if (ent.getState() == 100) {
                finished++;
            } else {
                paused++;
            }
        }

        JSONObject stats = new JSONObject();
        stats.put("diskFree", freeSpace);
        stats.put("diskFreeStr", FormatUtilities.formatSize(freeSpace));
        stats.put("diskTotal", totalSpace);
        stats.put("diskTotalStr", FormatUtilities.formatSize(totalSpace));
        stats.put("diskUsed", usedSpace);
        stats.put("diskUsedStr", FormatUtilities.formatSize(usedSpace));
        // Rounded percentage of used space. Example: total 500 GB and free 120 GB give used 380
        // GB, and 380 × 100 / 500 = 76.
        stats.put("diskPercent", totalSpace > 0 ? (int) Math.round(usedSpace * 100.0 / totalSpace) : 0);
        stats.put("activeCount", active);
        stats.put("finishedCount", finished);
        stats.put("pausedCount", paused);
        stats.put("totalCount", ids.size());
        stats.put("totalSpeed", totalSpeed);
        stats.put("totalSpeedStr", formatSpeed(totalSpeed));
        // Reports the address that InetAddress.getLocalHost resolves to on this machine.
        stats.put("vpsIp", getVpsIp());
        sendJson(exchange, 200, stats);
    }

    /**
     * Zero or negative speeds give "0 B/s"; anything else is formatSize plus "/s".
     */
    private String formatSpeed(float bytesPerSec) {
        if (bytesPerSec <= 0) {
            return "0 B/s";
        }
        return FormatUtilities.formatSize(bytesPerSec) + "/s";
    }

    /**
     * A plain substring test on the lowercased URL, so a listed domain anywhere in the string
     * matches, and "x.com/" also matches any host ending in "x.com". TikTok pages are recognised
     * by WDMUtils.isTikTokPageUrl instead.
     */
    private boolean isWebVideoPage(String url) {
        String lower = url.toLowerCase();
        return lower.contains("youtube.com/") ||
               lower.contains("youtu.be/") ||
               lower.contains("vimeo.com/") ||
               lower.contains("dailymotion.com/") ||
               lower.contains("twitter.com/") ||
               lower.contains("x.com/") ||
               WDMUtils.isTikTokPageUrl(lower) ||
               lower.contains("facebook.com/") ||
               lower.contains("fb.watch/") ||
               lower.contains("instagram.com/") ||
               lower.contains("ok.ru/") ||
               lower.contains("vk.com/");
    }

    /**
     * Matches on the lowercased suffix only; a playlist name ending ".m3u8" counts as video too.
     */
    private boolean isVideoExtension(String fileName) {
        String lower = fileName.toLowerCase();
        return lower.endsWith(".mp4") || lower.endsWith(".mkv") || lower.endsWith(".webm") ||
               lower.endsWith(".avi") || lower.endsWith(".mov") || lower.endsWith(".flv") ||
               lower.endsWith(".ts") || lower.endsWith(".m3u8");
    }

    /**
     * Converting and assembling flags from a live downloader take precedence over the stored state
     * code. Codes without a case give "Inconnu".
     */
    private String getStateString(int state, Downloader d) {
        if (d != null && d.isConverting()) {
            return "Conversion FFmpeg...";
        }
        if (d != null && d.isAssembling()) {
            return "Assemblage...";
        }
        switch(state) {
            case 110: return "Téléchargement";
            case 100: return "Terminé";
            case 130: return "En pause";
            case 140: return "Erreur";
            default: return "Inconnu";
        }
    }

    /**
     * Any category code without a case gives "Autres".
     */
    private String getCategoryString(int cat) {
        switch(cat) {
            case 10: return "Documents";
            case 20: return "Programmes";
            case 30: return "Vidéos";
            case 40: return "Musique";
            case 50: return "Archives";
            case 70: return "Torrents";
            default: return "Autres";
        }
    }

    private String getVpsIp() {
        try {
            InetAddress ip = InetAddress.getLocalHost();
            return ip.getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /**
     * Returns null for any failure: an unreadable body, malformed JSON, or valid JSON that is not
     * an object, since the cast inside the try then throws. Callers treat null as missing
     * parameters. Closing the reader also closes the request body stream.
     */
    private JSONObject parseJsonBody(HttpExchange exchange) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))) {
            JSONParser parser = new JSONParser();
            return (JSONObject) parser.parse(reader);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private JSONObject errorJson(String msg) {
        JSONObject obj = new JSONObject();
        obj.put("success", false);
        obj.put("error", msg);
        return obj;
    }

    /**
     * Takes any object and sends its toString output, which works for both JSONObject and
     * JSONArray. The length given to sendResponseHeaders is the UTF-8 byte count, not the string
     * length, so accented messages such as "Méthode" are sent whole. Closing the output stream
     * completes the exchange.
     */
    private void sendJson(HttpExchange exchange, int code, Object json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, b.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(b);
        }
    }

    /**
     * Sends prebuilt text from WebUiHandler without parsing it, with a one-hour public cache
     * header. The route is not public, so it still needs a session.
     */
    private void handleI18n(HttpExchange exchange) throws IOException {
        String jsonStr = WebUiHandler.getI18nJson();
        byte[] b = jsonStr.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(b);
        }
    }
}
