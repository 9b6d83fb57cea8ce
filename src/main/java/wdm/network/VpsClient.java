/*
 * Sends download jobs to a remote server as JSON POST requests and checks that the server can be
 * reached. sendToVps reads the server address, user and password from Config and normalizes the
 * address. It builds a JSON body from the metadata, adding extra fields for DASH and torrent
 * types, posts it to /api/downloads/remote-add and turns the HTTP status into a VpsResult. The
 * async variants run the blocking call on a virtual thread and hand the result to the callback on
 * the Swing event thread. Exceptions inside the request are caught and returned as VpsResult
 * messages instead of being thrown.
 */
package wdm.network;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.Config;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.network.http.HttpHeader;
import wdm.util.Logger;
import wdm.util.StringUtils;

/**
 * Client HTTP chargé des échanges réseaux avec l'application Serveur VPS
 */
public class VpsClient {

    /**
     * Immutable outcome of one request. id and fileName are set only on a 200 reply, taken from
     * the server's JSON. message is the text shown to the user: the server's message, a default
     * text or an error.
     */
    public static class VpsResult {
        private final boolean success;
        private final String id;
        private final String fileName;
        private final String message;

        public VpsResult(boolean success, String id, String fileName, String message) {
            this.success = success;
            this.id = id;
            this.fileName = fileName;
            this.message = message;
        }

        public boolean isSuccess() { return success; }
        public String getId() { return id; }
        public String getFileName() { return fileName; }
        public String getMessage() { return message; }
    }

    /**
     * Called on the Swing event dispatch thread by sendToVpsAsync, so implementations may update
     * UI components directly.
     */
    public interface VpsCallback {
        void onResult(VpsResult result);
    }

    /**
     * Summary of a batch. When the loop completes, successCount plus failCount equals total, and
     * messages holds one line per failed item only.
     */
    public static class VpsBatchResult {
        private final int total;
        private final int successCount;
        private final int failCount;
        private final java.util.List<String> messages;

        public VpsBatchResult(int total, int successCount, int failCount, java.util.List<String> messages) {
            this.total = total;
            this.successCount = successCount;
            this.failCount = failCount;
            this.messages = messages;
        }

        public int getTotal() { return total; }
        public int getSuccessCount() { return successCount; }
        public int getFailCount() { return failCount; }
        public java.util.List<String> getMessages() { return messages; }
    }

    public interface VpsBatchCallback {
        void onBatchResult(VpsBatchResult batchResult);
    }

    /**
     * Passes a null format, so the JSON body has no "autoConvert" key.
     */
    public static void sendToVpsAsync(HttpMetadata metadata, String fileName, VpsCallback callback) {
        sendToVpsAsync(metadata, fileName, null, callback);
    }

    public static void sendToVpsAsync(HttpMetadata metadata, String fileName, String autoConvertFormat, VpsCallback callback) {
        // The blocking HTTP call runs on a virtual thread so the caller, often the UI thread, is
        // not held up. The result then goes back to the event thread through invokeLater. If the
        // callback is null, the request is still sent and the result is dropped.
        Thread.startVirtualThread(() -> {
            VpsResult res = sendToVps(metadata, fileName, autoConvertFormat);
            if (callback != null) {
                SwingUtilities.invokeLater(() -> callback.onResult(res));
            }
        });
    }

    /**
     * Items are sent one after another on a single virtual thread, not in parallel. The callback
     * fires once, after the last item.
     */
    public static void sendBatchToVpsAsync(java.util.List<wdm.downloaders.metadata.HttpMetadata> metadatas,
                                           java.util.List<String> fileNames,
                                           String autoConvertFormat,
                                           VpsBatchCallback callback) {
        Thread.startVirtualThread(() -> {
            // A null list gives total 0 and an empty result, which is still delivered to the
            // callback.
            int total = metadatas != null ? metadatas.size() : 0;
            int successCount = 0;
            int failCount = 0;
            java.util.List<String> messages = new java.util.ArrayList<>();

            if (metadatas != null) {
                for (int i = 0; i < metadatas.size(); i++) {
                    wdm.downloaders.metadata.HttpMetadata md = metadatas.get(i);
                    // File names pair with metadata by index. Example: 3 metadata items with 2
                    // names means the third is sent with a null name, so no "fileName" key is sent
                    // for it.
                    String fn = (fileNames != null && i < fileNames.size()) ? fileNames.get(i) : null;
                    VpsResult r = sendToVps(md, fn, autoConvertFormat);
                    if (r.isSuccess()) {
                        successCount++;
                    } else {
                        failCount++;
                        // Each failure line is labelled with the file name if one was given,
                        // otherwise with the metadata URL, for example "video.mp4 : Erreur du
                        // serveur VPS (Code 500)".
                        messages.add((fn != null ? fn : md.getUrl()) + " : " + r.getMessage());
                    }
                }
            }

            VpsBatchResult batchRes = new VpsBatchResult(total, successCount, failCount, messages);
            if (callback != null) {
                SwingUtilities.invokeLater(() -> callback.onBatchResult(batchRes));
            }
        });
    }

    /**
     * Synchronous shortcut with no auto-conversion format.
     */
    public static VpsResult sendToVps(HttpMetadata metadata, String fileName) {
        return sendToVps(metadata, fileName, null);
    }

    /**
     * Blocks the calling thread for up to the 10 s connect and 15 s read timeouts, so call it from
     * a background thread or use the async variants.
     */
    public static VpsResult sendToVps(HttpMetadata metadata, String fileName, String autoConvertFormat) {
        Config config = Config.getInstance();
        String vpsUrl = config.getVpsUrl();
        String vpsPassword = config.getVpsPassword();
        String vpsUser = config.getVpsUser();

        // A missing address is caught before any network activity and returns a message telling
        // the user where to set it.
        if (StringUtils.isNullOrEmptyOrBlank(vpsUrl)) {
            return new VpsResult(false, null, null, "Veuillez d'abord renseigner l'adresse de votre serveur VPS dans Paramètres > Serveur VPS.");
        }

        vpsUrl = normalizeUrl(vpsUrl);

        // A blank URL is rejected here even for torrent metadata that has a magnet link, because
        // this check runs first.
        if (metadata == null || StringUtils.isNullOrEmptyOrBlank(metadata.getUrl())) {
            return new VpsResult(false, null, null, "Aucune URL valide à envoyer au serveur VPS.");
        }

        try {
            JSONObject json = new JSONObject();
            // Written first. The torrent branch below may overwrite it with the magnet link.
            json.put("url", metadata.getUrl());

            if (!StringUtils.isNullOrEmptyOrBlank(fileName)) {
                json.put("fileName", fileName);
            }

            if (!StringUtils.isNullOrEmptyOrBlank(autoConvertFormat)) {
                json.put("autoConvert", autoConvertFormat);
            }


            // Metadata that is not DASH, HLS or torrent is sent as plain HTTP. The type is decided
            // by the first instanceof test that matches.
            String type = "HTTP";
            if (metadata instanceof wdm.downloaders.metadata.DashMetadata) {
                type = "DASH";
                wdm.downloaders.metadata.DashMetadata dm = (wdm.downloaders.metadata.DashMetadata) metadata;
                if (!StringUtils.isNullOrEmptyOrBlank(dm.getUrl2())) {
                    json.put("url2", dm.getUrl2());
                }
                // The second header set is filtered like the main headers. Null entries, null or
                // blank names or values after trimming, and names starting with a colon (the
                // HTTP/2 pseudo-header form) are all dropped.
                if (dm.getHeaders2() != null) {
                    JSONArray h2Arr = new JSONArray();
                    Iterator<wdm.network.http.HttpHeader> it2 = dm.getHeaders2().getAll();
                    while (it2.hasNext()) {
                        wdm.network.http.HttpHeader h = it2.next();
                        if (h == null) continue;
                        String hName = h.getName();
                        String hVal = h.getValue();
                        if (hName != null && hVal != null) {
                            hName = hName.trim();
                            hVal = hVal.trim();
                            if (!hName.isEmpty() && !hVal.isEmpty() && !hName.startsWith(":")) {
                                JSONObject ho = new JSONObject();
                                ho.put("name", hName);
                                ho.put("value", hVal);
                                h2Arr.add(ho);
                            }
                        }
                    }
                    // Written whenever headers2 is non-null, so an empty array is sent if every
                    // header was filtered out.
                    json.put("headers2", h2Arr);
                }
            } else if (metadata instanceof wdm.downloaders.metadata.HlsMetadata) {
                type = "HLS";
            } else if (metadata instanceof wdm.downloaders.metadata.TorrentMetadata) {
                type = "TORRENT";
                wdm.downloaders.metadata.TorrentMetadata tm = (wdm.downloaders.metadata.TorrentMetadata) metadata;
                if (!StringUtils.isNullOrEmptyOrBlank(tm.getMagnetUrl())) {
                    json.put("magnetUrl", tm.getMagnetUrl());
                    // Replaces the metadata URL written earlier, so the server sees the magnet
                    // link under both keys.
                    json.put("url", tm.getMagnetUrl()); // standard key
                }
                // Try to read .torrent file
                String tPath = tm.getTorrentFilePath();
                // The .torrent file is looked for in three places, in order: the stored path, then
                // a folder named by the download id under the temporary folder, then the entry's
                // download folder. In a folder listing, the first name ending in ".torrent" (in
                // any case) is taken.
                java.io.File tFile = null;
                if (!StringUtils.isNullOrEmptyOrBlank(tPath)) {
                    tFile = new java.io.File(tPath);
                }
                if (tFile == null || !tFile.exists()) {
                    java.io.File tFolder = new java.io.File(wdm.Config.getInstance().getTemporaryFolder(), metadata.getId());
                    // listFiles returns null when the folder is missing or is not a directory,
                    // which skips the scan.
                    java.io.File[] list = tFolder.listFiles();
                    if (list != null) {
                        for (java.io.File f : list) {
                            if (f.getName().toLowerCase().endsWith(".torrent")) {
                                tFile = f;
                                break;
                            }
                        }
                    }
                }
                if (tFile == null || !tFile.exists()) {
                    // Last fallback. It is skipped when the app has no entry for this id.
                    wdm.DownloadEntry ent = wdm.WDMApp.getInstance().getEntry(metadata.getId());
                    if (ent != null) {
                        java.io.File fFolder = new java.io.File(wdm.WDMApp.getInstance().getFolder(ent));
                        java.io.File[] list = fFolder.listFiles();
                        if (list != null) {
                            for (java.io.File f : list) {
                                if (f.getName().toLowerCase().endsWith(".torrent")) {
                                    tFile = f;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The whole file is read into memory and base64-encoded. A read error is only
                // logged, and the request still goes out without torrent data.
                if (tFile != null && tFile.exists()) {
                    try {
                        byte[] tBytes = java.nio.file.Files.readAllBytes(tFile.toPath());
                        String b64 = java.util.Base64.getEncoder().encodeToString(tBytes);
                        json.put("torrentBase64", b64);
                        json.put("torrentFileName", tFile.getName());
                    } catch (Exception e) {
                        wdm.util.Logger.log("[VpsClient] Impossible de lire le fichier .torrent: " + e.getMessage());
                    }
                }
            }
            // Written after the type branches so it reflects the detected type.
            json.put("type", type);

            // If metadata has headers, a "headers" array is always sent, even empty. Unusable
            // entries are filtered out.
            if (metadata.getHeaders() != null) {
                JSONArray hArr = new JSONArray();
                Iterator<HttpHeader> it = metadata.getHeaders().getAll();
                while (it.hasNext()) {
                    HttpHeader h = it.next();
                    if (h == null) continue;

                    String hName = h.getName();
                    String hVal = h.getValue();
                    if (hName == null || hVal == null) continue;

                    // Trimming happens after the null check. Example: name " Cookie " and value "
                    // a=b " become "Cookie" and "a=b", while a value of "  " drops the header.
                    hName = hName.trim();
                    hVal = hVal.trim();

                    if (!hName.isEmpty() && !hVal.isEmpty() && !hName.startsWith(":")) {
                        JSONObject ho = new JSONObject();
                        ho.put("name", hName);
                        ho.put("value", hVal);
                        hArr.add(ho);
                    }
                }
                json.put("headers", hArr);
            }

            // Encoded as UTF-8 to match the charset declared in the Content-Type header.
            byte[] postBytes = json.toJSONString().getBytes(StandardCharsets.UTF_8);

            java.net.URL targetUrl = java.net.URI.create(vpsUrl + "/api/downloads/remote-add").toURL();
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) targetUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000); // 10s
            conn.setReadTimeout(15000); // 15s
            // Required by HttpURLConnection before writing a request body.
            conn.setDoOutput(true);

            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Credentials are sent as custom headers, and only when they are non-blank.
            if (!StringUtils.isNullOrEmptyOrBlank(vpsPassword)) {
                conn.setRequestProperty("X-WDM-Password", vpsPassword);
            }
            if (!StringUtils.isNullOrEmptyOrBlank(vpsUser)) {
                conn.setRequestProperty("X-WDM-User", vpsUser);
            }

            // Closing the stream completes the request body before the status is read.
            try (java.io.OutputStream os = conn.getOutputStream()) {
                os.write(postBytes);
            }

            int code = conn.getResponseCode();
            // For non-2xx codes, getInputStream throws, so the error stream is read instead. That
            // stream can be null, which leaves the body empty.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String responseBody = "";
            if (is != null) {
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so the lines are joined with no separator. That
                    // is harmless for JSON.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    responseBody = sb.toString();
                }
            }

            // Only exactly 200 counts as success. Other 2xx codes such as 201 go to the last
            // branch and are reported as failures with their code.
            if (code == 200) {
                JSONParser parser = new JSONParser();
                // A body that is not a JSON object, or non-string fields, throws here. The outer
                // catch then reports it as a failure to contact the server.
                JSONObject respJson = (JSONObject) parser.parse(responseBody);
                String id = (String) respJson.get("id");
                String respFileName = (String) respJson.get("fileName");
                String msg = (String) respJson.get("message");
                return new VpsResult(true, id, respFileName, msg != null ? msg : "Téléchargement transféré avec succès au VPS !");
            } else if (code == 401) {
                // Any 401 gets this fixed message, whatever the body says.
                return new VpsResult(false, null, null, "Authentification échouée : Le mot de passe VPS est incorrect.");
            } else {
                // Starts with a generic message that includes the code. It is replaced by the
                // "error" field when the body parses as a JSON object that has one, and any parse
                // problem keeps the generic text.
                String errMsg = "Erreur du serveur VPS (Code " + code + ")";
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject respJson = (JSONObject) parser.parse(responseBody);
                    if (respJson.containsKey("error")) {
                        errMsg = (String) respJson.get("error");
                    }
                } catch (Exception ignored) {}
                return new VpsResult(false, null, null, errMsg);
            }

        } catch (Exception e) {
            // Catches timeouts, refused connections, malformed addresses and parse errors alike.
            // Each is logged and returned as a failure carrying the exception's message.
            Logger.log("[VpsClient] Erreur d'envoi vers le VPS: " + e.getMessage());
            return new VpsResult(false, null, null, "Impossible de contacter le serveur VPS : " + e.getMessage());
        }
    }

    /**
     * Shortcut with no user, so no X-WDM-User header is sent.
     */
    public static VpsResult testConnection(String vpsUrl, String password) {
        return testConnection(vpsUrl, null, password);
    }

    /**
     * Sends a GET to /api/stats with shorter 5 s timeouts and the same credential headers as
     * sendToVps. Success is exactly 200, and its message shows the server's diskFreeStr.
     */
    public static VpsResult testConnection(String vpsUrl, String user, String password) {
        if (StringUtils.isNullOrEmptyOrBlank(vpsUrl)) {
            return new VpsResult(false, null, null, "L'adresse du VPS ne peut pas être vide.");
        }

        vpsUrl = normalizeUrl(vpsUrl);

        try {
            java.net.URL targetUrl = java.net.URI.create(vpsUrl + "/api/stats").toURL();
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) targetUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (!StringUtils.isNullOrEmptyOrBlank(password)) {
                conn.setRequestProperty("X-WDM-Password", password);
            }
            if (!StringUtils.isNullOrEmptyOrBlank(user)) {
                conn.setRequestProperty("X-WDM-User", user);
            }

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            String responseBody = "";
            if (is != null) {
                try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is, StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    responseBody = sb.toString();
                }
            }

            if (code == 200) {
                JSONParser parser = new JSONParser();
                JSONObject respJson = (JSONObject) parser.parse(responseBody);
                // Shows "OK" when the server does not report free disk space.
                String diskFree = respJson.containsKey("diskFreeStr") ? (String) respJson.get("diskFreeStr") : "OK";
                return new VpsResult(true, null, null, "Connexion établie avec succès ! Espace disque libre : " + diskFree);
            } else if (code == 401) {
                return new VpsResult(false, null, null, "Connexion refusée : nom d'utilisateur ou mot de passe incorrect.");
            } else {
                return new VpsResult(false, null, null, "Le serveur a répondu avec l'erreur " + code);
            }

        } catch (Exception e) {
            // Unlike sendToVps, exceptions here are returned without being logged.
            return new VpsResult(false, null, null, "Échec de connexion : " + e.getMessage());
        }
    }

    private static String normalizeUrl(String url) {
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
