/*
 * Drives the media player routes, the file explorer under /player/api/fs and public share links
 * under /s/ on the server that WebServerTest starts. Setup derives MP3, MKV and AVI copies of the
 * test clip with ffmpeg. It then adds all four files as downloads and waits until each finishes,
 * so tests can rely on the ids in the static fields naming completed items. Requests reuse
 * WebServerTest's client, password and send helper, while the local get reads bodies as bytes for
 * media and range checks.
 */
package wdm.web;

import static org.junit.jupiter.api.Assertions.*;
import static wdm.web.WebServerTest.PASSWORD;
import static wdm.web.WebServerTest.send;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.Config;
import wdm.TestFiles;

/** The player, the file explorer and share links on the running server. */
class PlayerTest {

    /**
     * Download ids of the four finished items, set once in start and shared by all tests.
     */
    static String mp4, mp3, mkv, avi;

    @BeforeAll
    static void start() throws Exception {
        // The shared server must run first: its TestFiles root is where the copies are written and
        // from where they are fetched.
        WebServerTest.start();
        File www = WebServerTest.files.root;
        // These three ffmpeg runs must finish before add, since the server downloads the files by
        // their URLs.
        TestFiles.run(www, "ffmpeg", "-y", "-loglevel", "error", "-i", "clip.mp4", "-vn", "-c:a", "libmp3lame", "song.mp3");
        TestFiles.run(www, "ffmpeg", "-y", "-loglevel", "error", "-i", "clip.mp4", "-c", "copy", "clip.mkv");
        TestFiles.run(www, "ffmpeg", "-y", "-loglevel", "error", "-i", "clip.mp4", "-c:v", "mpeg4", "-c:a", "mp3", "clip.avi");
        mp4 = add("clip.mp4", "player.mp4");
        mp3 = add("song.mp3", "player.mp3");
        mkv = add("clip.mkv", "player.mkv");
        avi = add("clip.avi", "player.avi");
        // Each id serves both as the item polled and as the label of a timeout message; 100 is the
        // state the shared tests treat as finished.
        for (String id : new String[] { mp4, mp3, mkv, avi }) WebServerTest.waitItem(id, WebServerTest.state(100), id);
    }

    @AfterAll
    static void stop() {
        WebServerTest.stop();
    }

    /**
     * Queues a download of one file from the test web root under a fixed name and returns the new
     * item's id.
     */
    static String add(String file, String name) throws Exception {
        return (String) WebServerTest.post("/api/downloads/add",
                "{\"url\":\"" + WebServerTest.files.url(file) + "\",\"fileName\":\"" + name + "\"}").get("id");
    }

    /**
     * Headers come as alternating names and values, as HttpRequest.Builder.headers takes them;
     * bodies are kept as bytes so slices can be counted.
     */
    static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(WebServerTest.base + path));
        if (headers.length > 0) b.headers(headers);
        return WebServerTest.HTTP.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Gives an empty string when the header is absent, so assertions compare against a plain
     * value.
     */
    static String type(HttpResponse<?> r) {
        return r.headers().firstValue("Content-Type").orElse("");
    }

    @Test
    void ownerPlaysFilesWithRangeRawThumbAndLiveStreams() throws Exception {
        // Without credentials the page redirects with 302 while the JSON API answers 401.
        assertEquals(302, send("GET", "/player?id=" + mp4, null).statusCode());
        assertEquals(401, send("GET", "/player/api/list", null).statusCode());
        String page = send("GET", "/player?id=" + mp4, null, "X-WDM-Password", PASSWORD).body();
        assertTrue(page.contains("/preview/app/player.js"));

        // info supplies the MIME type, a src path to stream from and whether the item is shared.
        JSONObject info = (JSONObject) new JSONParser().parse(send("GET", "/player/api/info?id=" + mp4, null, "X-WDM-Password", PASSWORD).body());
        assertEquals("video/mp4", info.get("mime"));
        assertEquals(Boolean.FALSE, info.get("shared"));
        // The closed range bytes=0-99 is inclusive, so 206 comes back with exactly 100 bytes; the
        // open range 10- below checks the audio route.
        HttpResponse<byte[]> part = get((String) info.get("src"), "X-WDM-Password", PASSWORD, "Range", "bytes=0-99");
        assertEquals(206, part.statusCode());
        assertEquals(100, part.body().length);
        HttpResponse<byte[]> audio = get("/player/file/" + mp3, "X-WDM-Password", PASSWORD, "Range", "bytes=10-");
        assertEquals(206, audio.statusCode());
        assertEquals("audio/mpeg", type(audio));

        // dl=1 makes the raw route send an attachment disposition while keeping the video type.
        HttpResponse<byte[]> raw = get("/player/raw/" + mp4 + "?dl=1", "X-WDM-Password", PASSWORD);
        assertEquals("video/mp4", type(raw));
        assertTrue(raw.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment"));
        HttpResponse<byte[]> thumb = get("/player/thumb/" + mp4, "X-WDM-Password", PASSWORD);
        assertEquals("image/jpeg", type(thumb));
        // 0xFF opens every JPEG stream, so the thumbnail body is real image data.
        assertEquals((byte) 0xFF, thumb.body()[0]);

        // The local route repackages the MKV as MP4, whose ftyp box sits at byte offset 4. The AVI
        // instead comes out as WebM, so the two containers take different paths.
        HttpResponse<byte[]> remux = get("/player/local/" + mkv, "X-WDM-Password", PASSWORD);
        assertEquals("video/mp4", type(remux));
        assertEquals("ftyp", new String(remux.body(), 4, 4, StandardCharsets.US_ASCII));
        HttpResponse<byte[]> transcode = get("/player/local/" + avi, "X-WDM-Password", PASSWORD);
        assertEquals("video/webm", type(transcode));
        assertTrue(transcode.body().length > 1000);

        String list = send("GET", "/player/api/list", null, "X-WDM-Password", PASSWORD).body();
        assertTrue(list.contains(mp4) && list.contains(mp3));
        assertTrue(send("GET", "/player/api/files", null, "X-WDM-Password", PASSWORD).body().contains(avi));
        // Player assets are served without a password, but a path containing .. gets 404 instead
        // of a file outside the asset folder.
        assertEquals(200, get("/preview/app/player.css").statusCode());
        assertEquals("image/png", type(get("/preview/app/logo.png")));
        assertEquals(404, get("/preview/app/../../web/login.html").statusCode());
        // An unknown id gives 404 even to an authenticated caller.
        assertEquals(404, send("GET", "/player/api/info?id=nope", null, "X-WDM-Password", PASSWORD).statusCode());
    }

    @Test
    void explorerStaysInsideItsRoots() throws Exception {
        // Only the videos folder's name is used, as explorer paths are relative to the chosen
        // root.
        String videos = new File(Config.getInstance().getCategoryVideos()).getName();
        JSONArray roots = (JSONArray) new JSONParser().parse(send("GET", "/player/api/fs/roots", null, "X-WDM-Password", PASSWORD).body());
        assertTrue(roots.toString().contains("\"downloads\""));
        JSONObject dir = (JSONObject) new JSONParser().parse(send("GET", "/player/api/fs/list?root=downloads&path=" + videos, null,
                "X-WDM-Password", PASSWORD).body());
        assertTrue(dir.toString().contains("player.mp4"));

        // The file is written straight into the videos folder, so reading and deleting can be
        // checked without a download.
        File victim = new File(Config.getInstance().getCategoryVideos(), "to-delete.txt");
        Files.writeString(victim.toPath(), "x");
        String q = "?root=videos&path=to-delete.txt";
        // Delete accepts only POST (405 on GET), and a path climbing above the root gets 403
        // before anything is removed.
        assertEquals(405, send("GET", "/player/api/fs/delete" + q, null, "X-WDM-Password", PASSWORD).statusCode());
        assertEquals(403, send("POST", "/player/api/fs/delete?root=videos&path=" + URLEncoder.encode("../../../pom.xml", StandardCharsets.UTF_8),
                null, "X-WDM-Password", PASSWORD).statusCode());
        // The raw route applies the same root check when the .. is percent-encoded.
        assertEquals(403, send("GET", "/player/fs/raw?root=downloads&path=..%2F.wdm%2Fconfig.properties", null, "X-WDM-Password", PASSWORD).statusCode());
        assertEquals("x", send("GET", "/player/fs/raw" + q, null, "X-WDM-Password", PASSWORD).body());
        assertEquals(200, send("POST", "/player/api/fs/delete" + q, null, "X-WDM-Password", PASSWORD).statusCode());
        assertFalse(victim.exists());
    }

    @Test
    void shareLinksWorkWithoutASessionUntilRevoked() throws Exception {
        // Sharing needs POST and answers with a /s/ URL whose token follows the /s/ prefix.
        String url = (String) ((JSONObject) new JSONParser().parse(send("POST", "/player/api/share?id=" + mp3, null,
                "X-WDM-Password", PASSWORD).body())).get("url");
        assertTrue(url.startsWith("/s/"));
        // kept for the next start
        assertTrue(Files.readString(new File(Config.getInstance().getDataFolder(), "shares.properties").toPath()).contains(url.substring(3)));
        assertEquals(405, send("GET", "/player/api/share?id=" + mp3, null, "X-WDM-Password", PASSWORD).statusCode());
        // The share URL's page, info and ranged file routes all work with no credentials, but its
        // info leaves out the shared flag.
        assertTrue(send("GET", url, null).body().contains("/preview/app/player.js"));
        JSONObject info = (JSONObject) new JSONParser().parse(send("GET", url + "/info", null).body());
        assertFalse(info.containsKey("shared"));
        assertEquals(206, get(url + "/file", "Range", "bytes=0-9").statusCode());
        // An unknown token gets 404, just as a revoked one does below.
        assertEquals(404, send("GET", "/s/unknown-token/info", null).statusCode());

        send("POST", "/player/api/unshare?id=" + mp3, null, "X-WDM-Password", PASSWORD);
        assertEquals(404, send("GET", url + "/info", null).statusCode());

        String again = (String) ((JSONObject) new JSONParser().parse(send("POST", "/player/api/share?id=" + avi, null,
                "X-WDM-Password", PASSWORD).body())).get("url");
        assertEquals(200, send("GET", again + "/info", null).statusCode());
        // Deleting the item while keeping its file also ends the second link, so a share lasts
        // only as long as its download entry.
        WebServerTest.post("/api/downloads/delete", "{\"id\":\"" + avi + "\",\"deleteFile\":false}");
        assertEquals(404, send("GET", again + "/info", null).statusCode());
    }
}
