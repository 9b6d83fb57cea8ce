/*
 * Tests magnet links end to end through the app. It builds a torrent, announces it to a ttorrent
 * tracker and seeds it with an aria2c process. It then downloads from a magnet link that carries
 * the info hash and the seeder's x.pe address, with the tracker or without it. Checks cover the
 * downloaded bytes, the saved .torrent's info hash and announce URL, failure within a bound when
 * no peer answers, and decoding of a base32 info hash.
 */
package wdm.downloaders.torrent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

import wdm.Config;
import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.downloaders.DownloadListener;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.downloaders.metadata.TorrentMetadata;

/** Magnet links: the metadata comes from a seeding peer (aria2), then the torrent downloads. */
class MagnetTest {

    static int freePort() throws Exception {
        // The socket closes on return, so the port is free to use but not reserved.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Without the link's tracker, the seeder is known only by its x.pe address. */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void magnetFromASeederDownloadsTheFile(boolean withTracker) throws Exception {
        File seedDir = new File("target/magnet-test/seed").getAbsoluteFile();
        seedDir.mkdirs();
        byte[] payload = new byte[300_000];
        new Random(11).nextBytes(payload);
        File source = new File(seedDir, "magnet-payload.bin");
        Files.write(source.toPath(), payload);
        int trackerPort = freePort(), seedPort = freePort();
        String announce = "http://127.0.0.1:" + trackerPort + "/announce";
        Torrent t = Torrent.create(source, URI.create(announce), "wdm-test");
        File torrentFile = new File(seedDir, "seed.torrent");
        try (OutputStream os = new FileOutputStream(torrentFile)) {
            t.save(os);
        }
        Tracker tracker = new Tracker(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), trackerPort));
        tracker.announce(TrackedTorrent.load(torrentFile));
        tracker.start();
        // DHT, local peer discovery and peer exchange are off, leaving only the tracker or x.pe to
        // find the seeder; --check-integrity verifies the existing file so aria2c can seed it.
        Process aria = new ProcessBuilder("aria2c", "--enable-dht=false", "--enable-dht6=false", "--bt-enable-lpd=false",
                "--enable-peer-exchange=false", "--seed-ratio=0.0", "--check-integrity=true", "--listen-port=" + seedPort,
                "--dir=" + seedDir, "--summary-interval=0", "--console-log-level=warn", torrentFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File(seedDir.getParentFile(), "aria2.log")).start();
        try {
            // Gives aria2c time to start listening before the magnet is added.
            Thread.sleep(2000);
            // The info hash is hex from ttorrent; tr, URL-encoded, is added only in the tracker
            // case.
            String magnet = "magnet:?xt=urn:btih:" + HexFormat.of().formatHex(t.getInfoHash()) + "&dn=magnet-payload.bin"
                    + (withTracker ? "&tr=" + java.net.URLEncoder.encode(announce, "UTF-8") : "") + "&x.pe=127.0.0.1:" + seedPort;
            TorrentMetadata tm = new TorrentMetadata();
            tm.setMagnetUrl(magnet);
            tm.setUrl(magnet);
            WDMApp app = WDMApp.getInstance();
            String folder = app.getFolder(1005);
            // Removes any copy from an earlier run, so the check reads bytes from this one.
            new File(folder, "magnet-payload.bin").delete();
            app.createDownload("magnet-payload.bin", folder, tm, true, "", 0, 0);
            DownloadEntry e = app.getEntry(tm.getId());
            long end = System.currentTimeMillis() + 120_000;
            while (e.getState() != 100 && e.getState() != 140 && System.currentTimeMillis() < end) Thread.sleep(200);
            assertEquals(100, e.getState());
            assertArrayEquals(payload, Files.readAllBytes(new File(folder, "magnet-payload.bin").toPath()));
            // The reloaded metadata points to the .torrent built from the metadata fetched from
            // the peer.
            TorrentMetadata saved = (TorrentMetadata) HttpMetadata.load(tm.getId());
            Torrent fetched = Torrent.load(new File(saved.getTorrentFilePath()));
            assertArrayEquals(t.getInfoHash(), fetched.getInfoHash());
            // With a tracker, the first entry of the first announce tier must be the link's
            // tracker.
            if (withTracker) assertEquals(announce, fetched.getAnnounceList().get(0).get(0).toString());
        } finally {
            // Stops the seeder and tracker even when an assertion fails.
            aria.destroy();
            tracker.stop();
        }
    }

    @Test
    void magnetWithoutPeersFailsInBoundedTime() throws Exception {
        TorrentMetadata tm = new TorrentMetadata();
        // The only peer named is a port that freePort has already closed.
        tm.setMagnetUrl("magnet:?xt=urn:btih:CIUWBMKNNKXHNPK4WMJD6S7R2QCWBAQA&dn=none&x.pe=127.0.0.1:" + freePort());
        CompletableFuture<String> end = new CompletableFuture<>();
        TorrentDownloader d = new TorrentDownloader(tm.getId(), Config.getInstance().getTemporaryFolder(), tm);
        d.registerListener(new DownloadListener() {
            public void downloadConfirmed(String id) { }
            public void downloadUpdated(String id) { }
            public void downloadFinished(String id) { end.complete("finished"); }
            public void downloadFailed(String id) { end.complete("failed"); }
            public void downloadStopped(String id) { end.complete("stopped"); }
            public String getOutputFile(String id) { return new File("target/magnet-test/none").getAbsolutePath(); }
        });
        d.start();
        // Must report failure within 70 s, with error code 135.
        assertEquals("failed", end.get(70, TimeUnit.SECONDS));
        assertEquals(135, d.getErrorCode());
    }

    @Test
    void base32InfoHashesAreDecoded() {
        // The 32-character base32 hash must decode to these 20 bytes, shown as 40 hex digits.
        assertEquals("122960b14d6aae76bd5cb3123f4bf1d405608200",
                HexFormat.of().formatHex(MagnetFetcher.infoHash("CIUWBMKNNKXHNPK4WMJD6S7R2QCWBAQA")));
    }
}
