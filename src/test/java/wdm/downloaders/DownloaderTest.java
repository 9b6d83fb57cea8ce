/*
 * Runs each downloader type directly, without the app, against local sources. HTTP is tested with
 * and without Range, with pause and resume, and on a missing file. HLS (clear and AES-128
 * encrypted) and DASH use media made by ffmpeg, and torrents use a loopback ttorrent tracker and
 * seeder. The Recorder listener stands in for the app: it names the output file and queues
 * lifecycle events. Each test registers it, starts the downloader and blocks on end() for the
 * result. It then checks the bytes, or the duration and streams through ffprobe.
 */
package wdm.downloaders;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.Config;
import wdm.TestFiles;
import wdm.downloaders.dash.DashDownloader;
import wdm.downloaders.hls.HlsDownloader;
import wdm.downloaders.http.HttpDownloader;
import wdm.downloaders.metadata.DashMetadata;
import wdm.downloaders.metadata.HlsMetadata;
import wdm.downloaders.metadata.HttpMetadata;

class DownloaderTest {

    static TestFiles files;
    static File out = new File("target/downloader-test/out");
    static String temp = new File("target/downloader-test/temp").getAbsolutePath();
    /**
     * 3,145,745 bytes is not a multiple of 8, so the eight segments cannot all be the same size.
     */
    static byte[] data = new byte[3 * 1024 * 1024 + 17];

    @BeforeAll
    static void serve() throws Exception {
        files = new TestFiles(new File("target/downloader-test/www"));
        new Random(1).nextBytes(data);
        Files.write(new File(files.root, "data.bin").toPath(), data);
        // The ranged test expects exactly this many chunks.
        Config.getInstance().setMaxSegments(8);
        Config.getInstance().setSpeedLimit(0);
    }

    @AfterAll
    static void stop() {
        files.close();
    }

    /** The listener WDMApp will be: it records the calls and names the output file. */
    static class Recorder implements DownloadListener {
        /**
         * A blocking queue, because the downloader reports from its own threads while the test
         * waits in poll.
         */
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        final String name;

        Recorder(String name) {
            this.name = name;
        }

        public void downloadConfirmed(String id) { events.add("confirmed"); }
        public void downloadUpdated(String id) { }
        public void downloadFinished(String id) { events.add("finished"); }
        public void downloadFailed(String id) { events.add("failed"); }
        public void downloadStopped(String id) { events.add("stopped"); }
        /**
         * Absolute path under out; the downloader writes its result there.
         */
        public String getOutputFile(String id) { return new File(out, name).getAbsolutePath(); }

        /** The next event other than confirmed. */
        String end() throws InterruptedException {
            String e;
            do {
                // After a 60-second timeout, poll gives null, so a stuck download shows up as a
                // mismatch against null.
                e = events.poll(60, TimeUnit.SECONDS);
            } while ("confirmed".equals(e));
            return e;
        }
    }

    /**
     * The listener is registered before start, so no early event is missed.
     */
    static <D extends Downloader> D started(D d, Recorder r) {
        d.registerListener(r);
        d.start();
        return d;
    }

    private static HttpMetadata http(String name) {
        HttpMetadata md = new HttpMetadata();
        md.setUrl(files.url(name));
        return md;
    }

    @Test
    void rangedFileComesOutWholeFromSeveralSegments() throws Exception {
        Recorder r = new Recorder("ranged.bin");
        HttpMetadata md = http("data.bin");
        HttpDownloader d = started(new HttpDownloader(md.getId(), temp, md), r);
        assertEquals("finished", r.end());
        // Eight chunks, matching setMaxSegments(8) from setup.
        assertEquals(8, d.segDet.getChunkCount());
        assertArrayEquals(data, Files.readAllBytes(new File(out, "ranged.bin").toPath()));
        assertEquals(data.length, d.getSize());
        assertEquals(100, d.getProgress());
        // Nothing is left in the temporary folder for this id after finishing.
        assertFalse(new File(temp, md.getId()).exists());
    }

    @Test
    void serverWithoutRangesGivesOneStream() throws Exception {
        files.ranges = false;
        try {
            Recorder r = new Recorder("single.bin");
            HttpMetadata md = http("data.bin");
            HttpDownloader d = started(new HttpDownloader(md.getId(), temp, md), r);
            assertEquals("finished", r.end());
            // Without Accept-Ranges, the file arrives as a single chunk.
            assertEquals(1, d.segDet.getChunkCount());
            assertArrayEquals(data, Files.readAllBytes(new File(out, "single.bin").toPath()));
        } finally {
            files.ranges = true;
        }
    }

    @Test
    void pauseKeepsThePartsAndResumeFinishesTheFile() throws Exception {
        files.delayMs = 40;
        Recorder r = new Recorder("resumed.bin");
        HttpMetadata md = http("data.bin");
        HttpDownloader d = started(new HttpDownloader(md.getId(), temp, md), r);
        // The first event must be confirmed; it is taken here directly, since end() would skip it.
        assertEquals("confirmed", r.events.poll(10, TimeUnit.SECONDS));
        while (d.getDownloaded() < 200_000) Thread.sleep(20);
        // With 40 ms per 16 KiB block, the stop lands well before the 3 MiB file is complete.
        d.stop();
        assertEquals("stopped", r.end());
        long kept = d.getDownloaded();
        assertTrue(kept > 0 && kept < data.length, "paused at " + kept);
        files.delayMs = 0;
        // Cleared so the check below sees only requests of the resumed run.
        files.rangesAsked.clear();
        d.resume();
        assertEquals("finished", r.end());
        assertArrayEquals(data, Files.readAllBytes(new File(out, "resumed.bin").toPath()));
        // the resumed run asked each segment for the bytes it still lacked, not for the whole file again
        assertTrue(files.rangesAsked.stream().noneMatch(a -> a.equals("bytes=0-0") || a.isEmpty()), files.rangesAsked.toString());
    }

    @Test
    void missingFileFailsWithItsStatus() throws Exception {
        Recorder r = new Recorder("missing.bin");
        HttpMetadata md = http("nothing-here.bin");
        HttpDownloader d = started(new HttpDownloader(md.getId(), temp, md), r);
        assertEquals("failed", r.end());
        // The error code is the HTTP status the server sent.
        assertEquals(404, d.getErrorCode());
        assertFalse(new File(out, "missing.bin").exists());
    }

    private static double duration(File f) throws Exception {
        // With csv=p=0, ffprobe prints the duration as a bare number.
        return Double.parseDouble(TestFiles.run(f.getParentFile(), "ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", f.getName()).trim());
    }

    /**
     * A 3-second test pattern with a sine tone, encoded as H.264 and AAC; -shortest ends at the
     * shorter stream.
     */
    private static final String[] CLIP = { "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i",
            "sine=frequency=440", "-t", "3", "-c:v", "libx264", "-c:a", "aac", "-shortest" };

    private static void ffmpeg(String... args) throws Exception {
        // Five fixed leading arguments, then the caller's; the command runs in the server root, so
        // its outputs are served at once.
        String[] cmd = new String[args.length + 5];
        System.arraycopy(new String[] { "ffmpeg", "-y", "-loglevel", "error", "-nostdin" }, 0, cmd, 0, 5);
        System.arraycopy(args, 0, cmd, 5, args.length);
        TestFiles.run(files.root, cmd);
    }

    private static void joinClip(String... rest) throws Exception {
        String[] args = new String[CLIP.length + rest.length];
        System.arraycopy(CLIP, 0, args, 0, CLIP.length);
        System.arraycopy(rest, 0, args, CLIP.length, rest.length);
        ffmpeg(args);
    }

    @Test
    void hlsMasterPlaylistGivesAPlayableMp4() throws Exception {
        new File(files.root, "clear").mkdirs();
        // One-second segments turn the 3-second clip into several segments, with a master playlist
        // written beside the media playlist.
        joinClip("-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod", "-master_pl_name", "master.m3u8", "clear/media.m3u8");
        HlsMetadata md = new HlsMetadata();
        md.setUrl(files.url("clear/master.m3u8"));
        Recorder r = new Recorder("hls-master.mp4");
        started(new HlsDownloader(md.getId(), temp, md), r);
        assertEquals("finished", r.end());
        // The result must play for 3 seconds, give or take half a second.
        assertEquals(3.0, duration(new File(out, "hls-master.mp4")), 0.5);
    }

    @Test
    void encryptedHlsMediaPlaylistIsDecrypted() throws Exception {
        new File(files.root, "enc").mkdirs();
        byte[] key = new byte[16];
        new Random(2).nextBytes(key);
        Files.write(new File(files.root, "enc/k.key").toPath(), key);
        // The first line is the key URI written into the playlist, resolved against the playlist's
        // URL under enc/; the second is the path ffmpeg reads the key from.
        Files.writeString(new File(files.root, "keyinfo").toPath(), "k.key\nenc/k.key\n");
        joinClip("-f", "hls", "-hls_time", "1", "-hls_playlist_type", "vod", "-hls_key_info_file", "keyinfo", "enc/media.m3u8");
        // Confirms the playlist really is encrypted before testing the download.
        assertTrue(Files.readString(new File(files.root, "enc/media.m3u8").toPath()).contains("AES-128"));
        HlsMetadata md = new HlsMetadata();
        md.setUrl(files.url("enc/media.m3u8"));
        Recorder r = new Recorder("hls-enc.mp4");
        started(new HlsDownloader(md.getId(), temp, md), r);
        assertEquals("finished", r.end());
        assertEquals(3.0, duration(new File(out, "hls-enc.mp4")), 0.5);
    }

    @Test
    void torrentIsFetchedFromASeederOnLoopback() throws Exception {
        File seedDir = new File("target/downloader-test/seed");
        seedDir.mkdirs();
        byte[] payload = new byte[700_000];
        new Random(3).nextBytes(payload);
        File source = new File(seedDir, "payload.bin");
        Files.write(source.toPath(), payload);
        int port;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        com.turn.ttorrent.tracker.Tracker tracker = new com.turn.ttorrent.tracker.Tracker(
                new java.net.InetSocketAddress(java.net.InetAddress.getByName("127.0.0.1"), port));
        com.turn.ttorrent.common.Torrent t = com.turn.ttorrent.common.Torrent.create(source,
                java.net.URI.create("http://127.0.0.1:" + port + "/announce"), "wdm-test");
        File torrentFile = new File(seedDir, "payload.torrent");
        try (java.io.OutputStream os = new java.io.FileOutputStream(torrentFile)) {
            t.save(os);
        }
        // The tracker is told of the torrent before the seeder starts announcing to it.
        tracker.announce(com.turn.ttorrent.tracker.TrackedTorrent.load(torrentFile));
        tracker.start();
        com.turn.ttorrent.client.Client seeder = new com.turn.ttorrent.client.Client(java.net.InetAddress.getByName("127.0.0.1"),
                com.turn.ttorrent.client.SharedTorrent.fromFile(torrentFile, seedDir));
        // The seeder shares from seedDir, which already holds the complete payload.
        seeder.share();
        try {
            wdm.downloaders.metadata.TorrentMetadata md = new wdm.downloaders.metadata.TorrentMetadata();
            md.setTorrentFilePath(torrentFile.getAbsolutePath());
            Recorder r = new Recorder("torrent");
            started(new wdm.downloaders.torrent.TorrentDownloader(md.getId(), temp, md), r);
            assertEquals("finished", r.end());
            // The output is named by the file inside the torrent, payload.bin, not by the
            // recorder's name.
            assertArrayEquals(payload, Files.readAllBytes(new File(out, "payload.bin").toPath()));
        } finally {
            // Stops both even on failure, so their threads do not outlive the test.
            seeder.stop();
            tracker.stop();
        }
        // Stopped at once, before its client exists: no client is left running.
        File unseeded = new File(seedDir, "unseeded.torrent");
        try (java.io.OutputStream os = new java.io.FileOutputStream(unseeded)) {
            // A second torrent, made over the .torrent file itself, that nobody seeds.
            com.turn.ttorrent.common.Torrent.create(torrentFile, java.net.URI.create("http://127.0.0.1:1/announce"), "wdm-test").save(os);
        }
        wdm.downloaders.metadata.TorrentMetadata md = new wdm.downloaders.metadata.TorrentMetadata();
        md.setTorrentFilePath(unseeded.getAbsolutePath());
        // A snapshot of live threads, so only threads started afterwards count.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Stopped right after start, before its client can have been created.
        started(new wdm.downloaders.torrent.TorrentDownloader(md.getId(), temp, md), new Recorder("unseeded")).stop();
        Thread.sleep(2000);
        // No new thread named "bt-client(…" may exist two seconds later.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(th -> th.getName().startsWith("bt-client(") && !before.contains(th)));
    }

    @Test
    void dashVideoAndAudioAreMuxedIntoOneMp4() throws Exception {
        // Separate video-only and audio-only files, served as the two DASH URLs.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2", "-c:v", "libx264", "v.mp4");
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-c:a", "aac", "a.m4a");
        DashMetadata md = new DashMetadata();
        md.setUrl(files.url("v.mp4"));
        md.setUrl2(files.url("a.m4a"));
        Recorder r = new Recorder("dash.mp4");
        started(new DashDownloader(md.getId(), temp, md), r);
        assertEquals("finished", r.end());
        String streams = TestFiles.run(out, "ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", "dash.mp4");
        // ffprobe lists stream types one per line; the muxed file must hold video and then audio.
        assertEquals("video\naudio", streams.trim());
    }
}
