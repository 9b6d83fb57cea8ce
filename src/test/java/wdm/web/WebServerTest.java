/*
 * Starts the web server in-process on a free loopback port and drives it over HTTP as the web UI
 * and the desktop VpsClient do. Setup writes a random 300,000-byte file, a two-second ffmpeg clip
 * and an HTML page embedding that clip into a TestFiles root served over HTTP. The tests then add
 * downloads from those URLs. The static fields and helpers are shared with PlayerTest, which calls
 * start and stop itself. Most calls authenticate with the X-WDM-Password header through api, and
 * asynchronous work is observed by polling the download list with waitItem.
 */
package wdm.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.Config;
import wdm.TestFiles;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.network.VpsClient;

/** The server as --web starts it, driven over HTTP like the web UI and the desktop's VpsClient. */
class WebServerTest {

    /**
     * The credentials the server is started with; the user name is also checked in the Basic and
     * X-WDM-User forms.
     */
    static final String USER = "admin", PASSWORD = "pw-test-1";
    /**
     * One client serves all requests; HttpClient does not follow redirects by default, which lets
     * tests see 302 answers.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    static TestFiles files;
    static String base;
    /**
     * Expected content of file.bin, kept to compare with what the server serves back.
     */
    static byte[] data = new byte[300_000];

    @BeforeAll
    static void start() throws Exception {
        files = new TestFiles(new File("target/web-test/www"));
        // The fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(data);
        Files.write(new File(files.root, "file.bin").toPath(), data);
        // Builds a 160x120 test pattern with a 440 Hz tone, cut to two seconds and encoded as
        // H.264 with AAC; -nostdin keeps ffmpeg from reading the console.
        TestFiles.run(files.root, "ffmpeg", "-y", "-loglevel", "error", "-nostdin", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-c:v", "libx264",
                "-c:a", "aac", "-shortest", "clip.mp4");
        // The page lives in a host-like folder and refers to the clip through ../, so the video
        // source must be resolved against the page URL.
        new File(files.root, "x.com").mkdirs();
        Files.writeString(new File(files.root, "x.com/page.html").toPath(),
                "<html><head><title>Page clip</title></head><body><video src=\"../clip.mp4\"></video></body></html>");
        // Binding port 0 lets the system pick a free port; the socket is closed so the server can
        // bind that number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Config.getInstance().setMaxDownloads(3);
        WdmWebServer.getInstance().start("127.0.0.1", port, USER, PASSWORD);
        base = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() {
        WdmWebServer.getInstance().stop();
        files.close();
    }

    /**
     * A null body sends no body, whatever the method; the answer is read as a string.
     */
    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) b.headers(headers);
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** An authenticated call (password header); the answer's JSON. */
    static Object api(String path, String body) throws Exception {
        // The method follows from the body: null means GET, so post with a null body also issues a
        // GET, as the settings read below does.
        HttpResponse<String> r = send(body == null ? "GET" : "POST", path, body, "X-WDM-Password", PASSWORD);
        return new JSONParser().parse(r.body());
    }

    static JSONObject post(String path, String body) throws Exception {
        return (JSONObject) api(path, body);
    }

    /**
     * Scans the full download list on each call; null means the item is gone, which the tests use
     * to confirm deletion.
     */
    static JSONObject item(String id) throws Exception {
        for (Object o : (JSONArray) api("/api/downloads", null)) {
            if (id.equals(((JSONObject) o).get("id"))) return (JSONObject) o;
        }
        return null;
    }

    /**
     * Polls every 200 ms for up to 90 seconds until cond holds; the failure message carries the
     * label and the last item seen, which may be null.
     */
    static JSONObject waitItem(String id, Predicate<JSONObject> cond, String what) throws Exception {
        long end = System.currentTimeMillis() + 90_000;
        while (true) {
            JSONObject it = item(id);
            if (it != null && cond.test(it)) return it;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + ": " + it);
            Thread.sleep(200);
        }
    }

    /**
     * JSON numbers come back as Number objects, so the state is compared through longValue.
     */
    static Predicate<JSONObject> state(long s) {
        return it -> ((Number) it.get("state")).longValue() == s;
    }

    @Test
    void loginFormsSessionsAndLogout() throws Exception {
        // A wrong password and no credential at all both give 401.
        assertEquals(401, send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"wrong\"}").statusCode());
        assertEquals(401, send("GET", "/api/stats", null).statusCode());
        HttpResponse<String> login = send("POST", "/api/auth/login", "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}");
        assertEquals(200, login.statusCode());
        String token = (String) ((JSONObject) new JSONParser().parse(login.body())).get("token");
        // Login returns the token in the body and also sets it as the wdm_session cookie.
        assertTrue(login.headers().firstValue("Set-Cookie").orElse("").startsWith("wdm_session=" + token));

        // Basic credentials, a Bearer token, the session cookie, a token query parameter and the
        // password header each open the API.
        String basic = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, send("GET", "/api/stats", null, "Authorization", basic).statusCode());
        assertEquals(200, send("GET", "/api/stats", null, "Authorization", "Bearer " + token).statusCode());
        assertEquals(200, send("GET", "/api/stats", null, "Cookie", "wdm_session=" + token).statusCode());
        assertEquals(200, send("GET", "/api/stats?token=" + token, null).statusCode());
        // X-WDM-User is matched ignoring case and surrounding spaces, while another user name
        // fails even with the right password.
        assertEquals(200, send("GET", "/api/stats", null, "X-WDM-Password", PASSWORD, "X-WDM-User", "ADMIN ").statusCode());
        assertEquals(401, send("GET", "/api/stats", null, "X-WDM-Password", PASSWORD, "X-WDM-User", "other").statusCode());
        assertTrue(send("GET", "/api/auth/check", null, "Cookie", "wdm_session=" + token).body().contains("\"authenticated\":true"));

        // The sessions list names the caller's session. Revoking it with password auth makes that
        // token answer 401, and an unknown session id gets 404.
        JSONObject sessions = (JSONObject) new JSONParser().parse(send("GET", "/api/server/sessions", null, "Authorization", "Bearer " + token).body());
        String current = (String) sessions.get("currentSession");
        assertFalse(current.isEmpty());
        assertEquals(404, send("POST", "/api/server/sessions/revoke", "{\"id\":\"nope\"}", "X-WDM-Password", PASSWORD).statusCode());
        assertEquals(200, send("POST", "/api/server/sessions/revoke", "{\"id\":\"" + current + "\"}", "X-WDM-Password", PASSWORD).statusCode());
        assertEquals(401, send("GET", "/api/stats", null, "Authorization", "Bearer " + token).statusCode());

        String token2 = (String) ((JSONObject) new JSONParser().parse(send("POST", "/api/auth/login",
                "{\"username\":\"admin\",\"password\":\"" + PASSWORD + "\"}").body())).get("token");
        // Logout through the cookie ends that session the same way.
        send("POST", "/api/auth/logout", null, "Cookie", "wdm_session=" + token2);
        assertEquals(401, send("GET", "/api/stats", null, "Cookie", "wdm_session=" + token2).statusCode());
    }

    @Test
    void pagesSettingsLicenceAndStats() throws Exception {
        // The dashboard redirects without credentials, while the login page is served openly with
        // its language options and no unreplaced %% markers.
        assertEquals(302, send("GET", "/", null).statusCode());
        String login = send("GET", "/login", null).body();
        assertTrue(login.contains("/api/auth/login") && login.contains("<option value=\"fr\">") && !login.contains("%%"));
        String dash = send("GET", "/", null, "X-WDM-Password", PASSWORD).body();
        assertTrue(dash.contains("/api/downloads") && !dash.contains("%%I18N%%"));
        assertEquals(200, send("GET", "/assets/theme.css", null).statusCode());
        assertEquals("image/png", send("GET", "/icon.png", null).headers().firstValue("Content-Type").orElse(""));
        assertTrue(((JSONObject) api("/api/i18n", null)).containsKey("fr"));

        // maxDownloads 0 is rejected with 400, while a valid update reaches Config at once, as the
        // segment count of 6 shows.
        assertEquals(400, send("POST", "/api/server/settings", "{\"maxDownloads\":0,\"speedLimit\":0,\"maxSegments\":4,\"maxSessions\":0}",
                "X-WDM-Password", PASSWORD).statusCode());
        assertEquals(Boolean.TRUE, post("/api/server/settings", "{\"maxDownloads\":4,\"speedLimit\":0,\"maxSegments\":6,\"maxSessions\":0}").get("success"));
        // With a null body this goes out as a GET and reads the settings back.
        JSONObject settings = post("/api/server/settings", null);
        assertEquals(4L, settings.get("maxDownloads"));
        assertEquals(6, Config.getInstance().getMaxSegments());

        JSONObject lic = (JSONObject) api("/api/license/status", null);
        // The test only requires that no licence is ACTIVE and that the device id has eight
        // characters.
        assertNotEquals("ACTIVE", lic.get("state"));
        assertEquals(8, ((String) lic.get("deviceId")).length());
        JSONObject stats = (JSONObject) api("/api/stats", null);
        assertTrue(((Number) stats.get("diskFree")).longValue() > 0);
        assertEquals(400, send("POST", "/api/downloads/remote-add", "{}", "X-WDM-Password", PASSWORD).statusCode());
        assertEquals(404, send("GET", "/api/nothing", null, "X-WDM-Password", PASSWORD).statusCode());
    }

    @Test
    void directAddPauseResumeDeleteAndFileServing() throws Exception {
        // The delay on the test server keeps the download running when pause arrives; it is reset
        // before resume so the rest finishes quickly.
        files.delayMs = 20;
        JSONObject r = post("/api/downloads/add", "{\"url\":\"" + files.url("file.bin") + "\",\"fileName\":\"served.bin\"}");
        String id = (String) r.get("id");
        waitItem(id, it -> ((Number) it.get("downloaded")).longValue() > 0, "bytes");
        post("/api/downloads/pause", "{\"id\":\"" + id + "\"}");
        // 130 is the state the test waits on as paused, and 100 as finished.
        waitItem(id, state(130), "paused");
        files.delayMs = 0;
        post("/api/downloads/resume", "{\"id\":\"" + id + "\"}");
        JSONObject done = waitItem(id, state(100), "finished");
        assertEquals(300_000L, done.get("size"));
        assertEquals(Boolean.TRUE, done.get("fileExists"));

        // /download needs authentication and sends the whole file as an attachment, while /stream
        // honours Range and sends inline.
        assertEquals(401, send("GET", "/download/" + id, null).statusCode());
        HttpResponse<byte[]> whole = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/download/" + id))
                .header("X-WDM-Password", PASSWORD).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertArrayEquals(data, whole.body());
        assertTrue(whole.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
        HttpResponse<byte[]> part = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/stream/" + id))
                .headers("X-WDM-Password", PASSWORD, "Range", "bytes=100-199").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, part.statusCode());
        // bytes=100-199 is inclusive, so the body matches copyOfRange(100, 200), which is 100
        // bytes.
        assertArrayEquals(java.util.Arrays.copyOfRange(data, 100, 200), part.body());
        assertTrue(part.headers().firstValue("Content-Disposition").orElse("").startsWith("inline"));
        // A range starting past the 300,000-byte size gives 416.
        assertEquals(416, send("GET", "/stream/" + id, null, "X-WDM-Password", PASSWORD, "Range", "bytes=400000-").statusCode());
        assertEquals(404, send("GET", "/download/unknown", null, "X-WDM-Password", PASSWORD).statusCode());

        // delete-original removes the file but keeps the entry, whose fileExists turns false;
        // delete then removes the entry itself.
        assertEquals(Boolean.TRUE, post("/api/downloads/delete-original", "{\"id\":\"" + id + "\"}").get("deleted"));
        assertEquals(Boolean.FALSE, item(id).get("fileExists"));
        post("/api/downloads/delete", "{\"id\":\"" + id + "\"}");
        assertNull(item(id));
        // A folder is made in the data folder, and then a delete is sent with an id that climbs
        // into it with ../; the file must still exist afterwards.
        File outside = new File(Config.getInstance().getDataFolder(), "kept/a.txt");
        outside.getParentFile().mkdirs();
        Files.writeString(outside.toPath(), "x");
        post("/api/downloads/delete", "{\"id\":\"../kept\"}");
        assertTrue(outside.exists());
    }

    @Test
    void videoPageGoesThroughYtDlp() throws Exception {
        // No file name is sent, so the name comes from the page title, and the finished size must
        // equal the clip's.
        JSONObject r = post("/api/downloads/add", "{\"url\":\"" + files.url("x.com/page.html") + "\"}");
        assertTrue(((String) r.get("fileName")).startsWith("Page clip"), (String) r.get("fileName"));
        JSONObject done = waitItem((String) r.get("id"), state(100), "the page's video");
        assertEquals(new File(files.root, "clip.mp4").length(), done.get("size"));
    }

    @Test
    void magnetBecomesATorrentEntry() throws Exception {
        // The magnet's dn value, with + read as a space, becomes the file name; the entry is
        // deleted right after the check.
        JSONObject r = post("/api/downloads/add", "{\"url\":\"magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Some+Linux\"}");
        assertEquals("Some Linux", r.get("fileName"));
        assertNotNull(item((String) r.get("id")));
        post("/api/downloads/delete", "{\"id\":\"" + r.get("id") + "\"}");
    }

    @Test
    void remoteAddOfEachType() throws Exception {
        // The ../ in the requested name becomes .._ rather than a folder step, and the cookie map
        // and header list reach the test server as Cookie and X-Test headers.
        JSONObject http = post("/api/downloads/remote-add", "{\"url\":\"" + files.url("file.bin") + "\",\"fileName\":\"../remote.bin\",\"type\":\"HTTP\","
                + "\"headers\":[{\"name\":\"X-Test\",\"value\":\"1\"}],\"cookies\":{\"k\":\"v\"}}");
        JSONObject httpDone = waitItem((String) http.get("id"), state(100), "remote http");
        assertEquals(".._remote.bin", httpDone.get("file"));
        assertEquals("k=v", files.lastHeaders.getFirst("Cookie"));
        assertEquals("1", files.lastHeaders.getFirst("X-Test"));

        // An HLS playlist with one-second segments is cut from the clip for the HLS type.
        TestFiles.run(files.root, "ffmpeg", "-y", "-loglevel", "error", "-i", "clip.mp4", "-c", "copy", "-f", "hls",
                "-hls_time", "1", "-hls_playlist_type", "vod", "remote.m3u8");
        JSONObject hls = post("/api/downloads/remote-add", "{\"url\":\"" + files.url("remote.m3u8") + "\",\"fileName\":\"hls.mp4\",\"type\":\"HLS\"}");
        waitItem((String) hls.get("id"), state(100), "remote hls");

        // Video-only and audio-only copies feed the DASH type: url is the video, url2 the audio,
        // and headers2 belongs to the second request.
        TestFiles.run(files.root, "ffmpeg", "-y", "-loglevel", "error", "-i", "clip.mp4", "-an", "-c", "copy", "v.mp4");
        TestFiles.run(files.root, "ffmpeg", "-y", "-loglevel", "error", "-i", "clip.mp4", "-vn", "-c", "copy", "a.m4a");
        JSONObject dash = post("/api/downloads/remote-add", "{\"url\":\"" + files.url("v.mp4") + "\",\"url2\":\"" + files.url("a.m4a")
                + "\",\"fileName\":\"dash.mp4\",\"type\":\"DASH\",\"headers2\":[{\"name\":\"X-Audio\",\"value\":\"yes\"}]}");
        waitItem((String) dash.get("id"), state(100), "remote dash");

        // The torrent for file.bin announces to port 1; the entry's name comes from the torrent
        // data, not from torrentFileName.
        com.turn.ttorrent.common.Torrent t = com.turn.ttorrent.common.Torrent.create(new File(files.root, "file.bin"),
                URI.create("http://127.0.0.1:1/announce"), "wdm-test");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        t.save(bytes);
        JSONObject torrent = post("/api/downloads/remote-add", "{\"url\":\"file:/x.torrent\",\"type\":\"TORRENT\",\"torrentFileName\":\"x.torrent\","
                + "\"torrentBase64\":\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"}");
        assertEquals("file.bin", torrent.get("fileName"));
        post("/api/downloads/delete", "{\"id\":\"" + torrent.get("id") + "\"}");
    }

    @Test
    void conversionsAndAutoConvert() throws Exception {
        // Twelve conversion presets are listed.
        JSONArray formats = (JSONArray) api("/api/conversion/formats", null);
        assertEquals(12, formats.size());
        // autoConvert converts the file once the download ends, so the test waits until one
        // converted file is recorded.
        JSONObject r = post("/api/downloads/add", "{\"url\":\"" + files.url("clip.mp4") + "\",\"fileName\":\"conv.mp4\",\"autoConvert\":\"audio-m4a\"}");
        String id = (String) r.get("id");
        waitItem(id, it -> ((JSONArray) it.get("convertedFiles")).size() == 1, "the auto-conversion");

        // An unknown formatId gets 400.
        assertEquals(400, send("POST", "/api/conversion/start", "{\"id\":\"" + id + "\",\"formatId\":\"nope\"}", "X-WDM-Password", PASSWORD).statusCode());
        for (String f : List.of("audio-mp3", "eco-360p")) {
            assertEquals(Boolean.TRUE, post("/api/conversion/start", "{\"id\":\"" + id + "\",\"formatId\":\"" + f + "\"}").get("success"));
            // A conversion counts as done once the item no longer reports conversionTask; each one
            // must end before the next starts.
            waitItem(id, it -> !it.containsKey("conversionTask"), f);
        }
        assertEquals("IDLE", ((JSONObject) api("/api/conversion/status?id=" + id, null)).get("status"));
        List<String> names = new ArrayList<>();
        for (Object o : (JSONArray) item(id).get("convertedFiles")) names.add((String) ((JSONObject) o).get("fileName"));
        // Converted files are listed newest first, each named from the base name, the format id
        // and that format's extension.
        assertEquals(List.of("conv_eco-360p.mp4", "conv_audio-mp3.mp3", "conv_audio-m4a.m4a"), names);
        // A converted file is served under /download/<id>/<name> and honours Range, so bytes=0-9
        // gives 10 bytes.
        HttpResponse<byte[]> mp3 = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/download/" + id + "/conv_audio-mp3.mp3"))
                .headers("X-WDM-Password", PASSWORD, "Range", "bytes=0-9").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, mp3.statusCode());
        assertEquals(10, mp3.body().length);
        assertEquals(Boolean.TRUE, post("/api/conversion/delete", "{\"id\":\"" + id + "\",\"fileName\":\"conv_audio-mp3.mp3\"}").get("success"));
        // A name that climbs out of the item's folder is refused, so only the first delete lowers
        // the count from three to two.
        assertEquals(Boolean.FALSE, post("/api/conversion/delete", "{\"id\":\"" + id + "\",\"fileName\":\"../conv.mp4\"}").get("success"));
        assertEquals(2, ((JSONArray) item(id).get("convertedFiles")).size());
    }

    @Test
    void desktopSendsToTheServer() throws Exception {
        Config c = Config.getInstance();
        // The server address is set without a scheme and with a trailing slash, and VpsClient must
        // reach the server from that form.
        c.setVpsUrl("127.0.0.1:" + base.substring(base.lastIndexOf(':') + 1) + "/");
        c.setVpsUser(USER);
        c.setVpsPassword(PASSWORD);
        VpsClient.VpsResult test = VpsClient.testConnection(c.getVpsUrl(), USER, PASSWORD);
        assertTrue(test.isSuccess());
        // The success message must end with free space: a number and an optional unit letter
        // before o.
        assertTrue(test.getMessage().matches(".*libre : [0-9.]+ [KMGT]?o"), test.getMessage());
        assertFalse(VpsClient.testConnection(c.getVpsUrl(), USER, "bad").isSuccess());

        HttpMetadata a = new HttpMetadata(), b = new HttpMetadata();
        a.setUrl(files.url("file.bin"));
        b.setUrl(files.url("clip.mp4"));
        CompletableFuture<VpsClient.VpsBatchResult> done = new CompletableFuture<>();
        // Both files go in one batch with their own target names; the callback completes the
        // future, and the wait is capped at 60 seconds.
        VpsClient.sendBatchToVpsAsync(List.of(a, b), List.of("vps1.bin", "vps2.mp4"), null, done::complete);
        VpsClient.VpsBatchResult result = done.get(60, TimeUnit.SECONDS);
        assertEquals(2, result.getSuccessCount(), result.getMessages().toString());
    }
}
