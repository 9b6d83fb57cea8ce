/*
 * Tests the local HTTP service that the browser extension talks to by sending the extension's own
 * requests to the monitor's port on the loopback address. Setup turns monitoring on in Config,
 * starts the monitor singleton and writes two variant playlists into the test folder, so a
 * captured master playlist can point at real files. The helpers build JSON bodies, attach the
 * local token header and parse the JSON answer, so each test reads as a series of extension calls.
 * Config, the monitor, the app's download list and the per-tab media lists are shared by all
 * tests. The last test also starts the native messaging host and exchanges one length-prefixed
 * message with it.
 */
package wdm.monitoring;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.Config;
import wdm.DownloadEntry;
import wdm.TestFiles;
import wdm.WDMApp;
import wdm.ui.Ui;
import wdm.ui.components.NewDownloadDialog;
import wdm.util.BrowserDetector;
import wdm.util.NativeMessagingHostInstaller;

/** The extension's side: requests to the browser monitor as the extension makes them. */
class BrowserMonitorTest {

    /**
     * One client is reused for every request in this class.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Every request goes to the loopback address on the monitor's fixed port.
     */
    static final String BASE = "http://127.0.0.1:" + BrowserMonitor.PORT;
    static TestFiles files;

    @BeforeAll
    static void start() throws Exception {
        files = new TestFiles(new File("target/monitor-test/www"));
        // Monitoring is switched on in Config before start(), and the next assertion checks that a
        // socket can connect at once.
        Config.getInstance().enableMonitoring(true);
        BrowserMonitor.getInstance().start();
        assertTrue(listening());
        new File(files.root, "low").mkdirs();
        new File(files.root, "high").mkdirs();
        // Writes the same one-segment media playlist under low/ and high/, the two relative paths
        // the master playlist below refers to.
        for (String v : new String[] { "low", "high" }) {
            Files.writeString(new File(files.root, v + "/media.m3u8").toPath(), "#EXTM3U\n#EXTINF:1,\nseg0.ts\n#EXT-X-ENDLIST\n");
        }
    }

    @AfterAll
    static void stop() {
        // Only the test folder is closed; the monitor is left running.
        files.close();
    }

    /** Whether something answers on the monitor's port. */
    static boolean listening() {
        // Connects and closes at once; any IOException, such as a refused connection, counts as
        // not listening.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", BrowserMonitor.PORT)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /**
     * The token flag decides whether the LocalToken header is added, so the same helper serves
     * both authenticated calls and the 401 checks.
     */
    static HttpResponse<String> post(String path, String body, boolean token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (token) b.header(LocalToken.HEADER, LocalToken.get());
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Always sends the token, fails the test with the response body as the message unless the
     * status is 200, and casts the parsed body to an object, so a JSON array or scalar answer
     * would throw.
     */
    static JSONObject call(String path, JSONObject body) throws Exception {
        HttpResponse<String> r = post(path, body.toJSONString(), true);
        assertEquals(200, r.statusCode(), r.body());
        return (JSONObject) JSONValue.parse(r.body());
    }

    @SuppressWarnings("unchecked")
    static JSONObject json(Object... kv) {
        JSONObject j = new JSONObject();
        // Arguments alternate key and value: json("a", 1, "b", 2) gives {"a":1,"b":2}; an odd
        // count throws on the last key's missing value.
        for (int i = 0; i < kv.length; i += 2) j.put(kv[i], kv[i + 1]);
        return j;
    }

    /**
     * The media list of a tab comes from the "media" field of a /sync answer for that tab.
     */
    static JSONArray media(int tab) throws Exception {
        return (JSONArray) call("/sync", json("browser", "firefox", "tabId", tab)).get("media");
    }

    static long count(JSONArray media, Predicate<JSONObject> p) {
        return media.stream().map(JSONObject.class::cast).filter(p).count();
    }

    @Test
    void tokenSyncAndHeartbeat() throws Exception {
        // Without the token header /sync answers 401.
        assertEquals(401, post("/sync", "{}", false).statusCode());
        // Sending the header with a fixed value and no body must be refused as well.
        assertEquals(401, HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "/sync"))
                .header(LocalToken.HEADER, "0".repeat(64)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        // /204 answers 204 even without a token.
        assertEquals(204, post("/204", "", false).statusCode());

        // A site disabled before the sync comes back in disabledSites; it is enabled again after
        // the checks so the shared Config is as it was.
        Config.getInstance().setSiteDisabled("firefox", "exemple.com", true);
        JSONObject sync = call("/sync", json("browser", "firefox", "tabId", 1));
        assertEquals(Boolean.TRUE, sync.get("enabled"));
        assertEquals("exemple.com", ((JSONArray) sync.get("disabledSites")).get(0));
        // Only a lower bound of three rules is checked, not an exact count.
        assertTrue(((JSONArray) sync.get("rules")).size() >= 3);
        // A sync also marks the browser as connected and its extension as seen.
        assertTrue(BrowserDetector.isBrowserRunningAndConnected("firefox"));
        assertTrue(Config.getInstance().isExtensionSeen("firefox"));
        Config.getInstance().setSiteDisabled("firefox", "exemple.com", false);

        // the monitoring dialog's master switch
        Config.getInstance().enableMonitoring(false);
        // The Config change takes effect only after updateSettingsAndStatus: with monitoring off
        // the port stops answering, and with it on again the port answers.
        BrowserMonitor.getInstance().updateSettingsAndStatus();
        assertFalse(listening());
        Config.getInstance().enableMonitoring(true);
        BrowserMonitor.getInstance().updateSettingsAndStatus();
        assertTrue(listening());
    }

    @Test
    void capturedManifestsBecomeMediaOfTheirTab() throws Exception {
        // Two variants, 800000 and 2000000 bits per second at 640x360 and 1280x720, with URIs
        // relative to the master's own URL.
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/media.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/media.m3u8\n";
        assertEquals(Boolean.TRUE, call("/media", json("kind", "hls", "url", files.url("master.m3u8"), "title", "Film",
                "pageUrl", "http://127.0.0.1/page", "tabId", 7, "frameId", 0, "body", master)).get("added"));
        JSONArray tab7 = media(7);
        // Both variants become media of tab 7; on failure the whole list is shown.
        assertEquals(2, count(tab7, m -> ((String) m.get("url")).endsWith("/media.m3u8")), tab7.toString());
        // The high variant, resolved against the master URL, has info that starts with its
        // resolution.
        assertEquals(1, count(tab7, m -> m.get("url").equals(files.url("high/media.m3u8")) && ((String) m.get("info")).startsWith("1280x720")));
        // Tab 8 gets none of them, so media are kept per tabId.
        assertEquals(0, count(media(8), m -> ((String) m.get("url")).endsWith("/media.m3u8")));

        // A DASH manifest with two video representations and one audio representation, each with a
        // relative BaseURL.
        String mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\">"
                + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\"><BaseURL>v360.mp4</BaseURL></Representation>"
                + "<Representation id=\"v2\" bandwidth=\"1500000\" width=\"1280\" height=\"720\"><BaseURL>v720.mp4</BaseURL></Representation>"
                + "</AdaptationSet><AdaptationSet mimeType=\"audio/mp4\">"
                + "<Representation id=\"a1\" bandwidth=\"128000\"><BaseURL>a.m4a</BaseURL></Representation>"
                + "</AdaptationSet></Period></MPD>";
        call("/media", json("kind", "dash", "url", files.url("dash/manifest.mpd"), "title", "Clip", "tabId", 9, "frameId", 0, "body", mpd));
        // Exactly two entries contain /dash/v: the two video BaseURLs v360.mp4 and v720.mp4
        // resolved against dash/; the filter does not look at the audio one.
        assertEquals(2, count(media(9), m -> ((String) m.get("url")).contains("/dash/v")));

        // A player config with two progressive files and one HLS address under its default CDN.
        String vimeo = "{\"video\":{\"id\":42,\"title\":\"Vimeo clip\"},\"request\":{\"files\":{\"progressive\":["
                + "{\"url\":\"" + files.url("p360.mp4") + "\",\"quality\":\"360p\",\"mime\":\"video/mp4\"},"
                + "{\"url\":\"" + files.url("p720.mp4") + "\",\"quality\":\"720p\",\"mime\":\"video/mp4\"}],"
                + "\"hls\":{\"default_cdn\":\"a\",\"cdns\":{\"a\":{\"url\":\"" + files.url("v.m3u8") + "\"}}}}}}";
        call("/media", json("kind", "vimeo", "url", files.url("config"), "tabId", 11, "body", vimeo));
        // Three entries get a file name starting with the video's title, one per address in the
        // body.
        assertEquals(3, count(media(11), m -> ((String) m.get("file")).startsWith("Vimeo clip")));
    }

    @Test
    void videoPageFormatsAreOfferedAndOneIsDownloaded() throws Exception {
        // Uses ffmpeg to make a one-second 160x120 H.264 test clip in the served folder, which the
        // page below embeds.
        TestFiles.run(files.root, "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-t", "1", "-c:v", "libx264", "clip.mp4");
        Files.writeString(new File(files.root, "page.html").toPath(),
                "<html><head><title>Monitored clip</title></head><body><video src=\"clip.mp4\"></video></body></html>");
        // The /video answer only says the work started; the page's formats appear later, hence the
        // polling.
        assertEquals(Boolean.TRUE, call("/video", json("url", files.url("page.html"), "tabId", 21, "frameId", 0)).get("started"));
        // Polls every 300 ms for up to 60 s for an entry of tab 21 whose file name starts with the
        // page title.
        long end = System.currentTimeMillis() + 60_000;
        JSONObject item = null;
        while (item == null && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            item = (JSONObject) media(21).stream().filter(m -> ((String) ((JSONObject) m).get("file")).startsWith("Monitored clip"))
                    .findFirst().orElse(null);
        }
        assertNotNull(item, "the page's formats");

        // Download ids are taken beforehand because the download list is shared, so the new entry
        // is the one whose id is not in this set.
        java.util.Set<String> before = new java.util.HashSet<>(WDMApp.getInstance().getDownloads().keySet());
        // /download opens the add dialog rather than starting the transfer, so the test presses
        // its download button.
        assertEquals(Boolean.TRUE, call("/download", json("id", item.get("id"))).get("opened"));
        NewDownloadDialog dlg = Ui.window(NewDownloadDialog.class, d -> d.isDisplayable());
        Ui.click(dlg, "Télécharger");
        Ui.waitFor(() -> WDMApp.getInstance().getDownloads().values().stream()
                .anyMatch(e -> !before.contains(e.getId()) && e.getState() == 100 && e.getFile().startsWith("Monitored clip")), "the chosen format");
    }

    @Test
    void pageUploadArrivesInChunksInOrder() throws Exception {
        // 90000 bytes from a fixed seed of 9, sent as three 30000-byte chunks.
        byte[] data = new byte[90_000];
        new Random(9).nextBytes(data);
        // nanoTime makes the key unique per run, so no earlier upload shares it.
        String key = "tg-" + System.nanoTime();
        String q = "/upload/put?key=" + key + "&name=Upload%20test.mp4&total=" + data.length;
        // The exact JSON string is compared, so the field order of the answer matters too.
        assertEquals("{\"done\":0,\"paused\":false,\"finished\":false}",
                post("/upload/state", json("key", key, "name", "Upload test.mp4", "total", data.length).toJSONString(), true).body());
        // The second chunk sent first is answered -409 and not kept: the offset 0 chunk that
        // follows reports 30000, not 60000.
        assertEquals("{\"result\":-409}", put(q + "&offset=30000", data, 30000, 60000));
        // The result is the count of bytes taken so far.
        assertEquals("{\"result\":30000}", put(q + "&offset=0", data, 0, 30000));
        // Jumping from 30000 to 60000 is also answered -409: only the next expected offset is
        // taken.
        assertEquals("{\"result\":-409}", put(q + "&offset=60000", data, 60000, 90000));
        // The upload is a download entry, so the app's pause and resume apply to it.
        String id = PageUploads.idOf(key);
        WDMApp.getInstance().pauseDownload(id);
        // While paused, even the expected offset 30000 is answered -423.
        assertEquals("{\"result\":-423}", put(q + "&offset=30000", data, 30000, 60000));
        WDMApp.getInstance().resumeDownload(id, true);
        // Right after resume and before more data arrives, the entry is in state 110.
        assertEquals(110, WDMApp.getInstance().getEntry(id).getState());
        assertEquals("{\"result\":60000}", put(q + "&offset=30000", data, 30000, 60000));
        // last=1 marks the final chunk; the result 90000 equals the total and the entry then
        // reaches state 100.
        assertEquals("{\"result\":90000}", put(q + "&offset=60000&last=1", data, 60000, 90000));
        DownloadEntry e = WDMApp.getInstance().getEntry(PageUploads.idOf(key));
        assertEquals(100, e.getState());
        // The file on disk equals the random bytes, so the chunks were written in offset order.
        assertArrayEquals(data, Files.readAllBytes(new File(WDMApp.getInstance().getFolder(e), e.getFile()).toPath()));
        // Once finished, any chunk, even at offset 0, is answered -410.
        assertEquals("{\"result\":-410}", put(q + "&offset=0", data, 0, 10));
    }

    /**
     * Sends bytes from..to-1 of data with the token and returns the body whatever the status;
     * ofByteArray takes an offset and a length, hence to - from.
     */
    static String put(String path, byte[] data, int from, int to) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).header(LocalToken.HEADER, LocalToken.get())
                .POST(HttpRequest.BodyPublishers.ofByteArray(data, from, to - from)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void foxBuildDialogsOpen() throws Exception {
        // Each dialog is opened with no owner on the event thread, found, photographed and
        // disposed, so later window lookups do not find it.
        Ui.run(() -> wdm.ui.components.DirectExtensionInstallerDialog.show(null));
        java.awt.Window direct = Ui.window(wdm.ui.components.DirectExtensionInstallerDialog.class, d -> true);
        Ui.shot(direct, "direct-installer");
        Ui.run(direct::dispose);
        Ui.run(() -> wdm.ui.components.ExtensionManualGuide.show(null, java.util.List.<String[]>of(new String[] { "chromium", "Chromium" }), false));
        java.awt.Window guide = Ui.window(wdm.ui.components.ExtensionManualGuide.class, d -> true);
        Ui.shot(guide, "manual-guide");
        Ui.run(guide::dispose);
    }

    @Test
    void nativeHostManifestsAreWhereTheDetectorLooksAndTheHostAnswers() throws Exception {
        // Both installers write manifests into the real home directory of the user running the
        // tests.
        NativeMessagingHostInstaller.installNativeMessagingHostForChrome();
        NativeMessagingHostInstaller.installNativeMessagingHostForFireFox();
        String home = System.getProperty("user.home");
        // The four manifest paths checked are relative to user.home.
        for (String path : new String[] { "/.config/google-chrome/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/.config/chromium/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/.mozilla/native-messaging-hosts/wdmff.native_host.json", "/.librewolf/native-messaging-hosts/wdmff.native_host.json" }) {
            assertTrue(new File(home + path).isFile(), path);
        }
        JSONObject manifest = (JSONObject) JSONValue.parse(Files.readString(new File(home,
                ".config/chromium/NativeMessagingHosts/wdm_chrome.native_host.json").toPath()));
        assertEquals("wdm_chrome.native_host", manifest.get("name"));

        // Starts the host program named in the manifest with an extension origin as its argument.
        Process host = new ProcessBuilder((String) manifest.get("path"), "chrome-extension://x/").start();
        byte[] msg = "{}".getBytes(StandardCharsets.UTF_8);
        OutputStream out = host.getOutputStream();
        // A native messaging frame is a 4-byte length in the platform's byte order followed by
        // UTF-8 JSON; "{}" gives a length of 2.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(msg.length).array());
        out.write(msg);
        out.flush();
        DataInputStream in = new DataInputStream(host.getInputStream());
        byte[] len = new byte[4];
        in.readFully(len);
        // The reply is read the same way; readFully blocks until all bytes arrive and throws
        // EOFException if the host closes first.
        byte[] reply = new byte[ByteBuffer.wrap(len).order(ByteOrder.nativeOrder()).getInt()];
        in.readFully(reply);
        host.destroy();
        JSONObject answer = (JSONObject) JSONValue.parse(new String(reply, StandardCharsets.UTF_8));
        assertEquals(LocalToken.get(), answer.get("token"));
        // json-simple parses whole numbers as Long, hence the cast of PORT to long.
        assertEquals((long) BrowserMonitor.PORT, answer.get("port"));
    }
}
