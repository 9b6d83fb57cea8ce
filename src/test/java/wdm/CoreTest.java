/*
 * Drives the application singleton end to end against a local HTTP file server. Setup writes four
 * identical 600,000-byte files and sets four segments. Each test adds downloads the way the API
 * does, then polls entry state with waitFor. It then checks the files on disk, the download-count
 * limit, pause and resume, deletion, reload by a fresh WDMApp, and the statistics counters. All
 * tests share the singleton, the server and the output folder, so each test that changes delayMs
 * or maxDownloads puts it back in a finally block.
 */
package wdm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import wdm.downloaders.metadata.HttpMetadata;
import wdm.stats.DownloadStatsManager;

class CoreTest {

    static TestFiles files;
    /**
     * Absolute, so the folder path stored with each entry equals folder.getPath(), which the
     * restart test compares against getFolder.
     */
    static File folder = new File("target/core-test/out").getAbsoluteFile();
    static WDMApp app;

    @BeforeAll
    static void serve() throws Exception {
        files = new TestFiles(new File("target/core-test/www"));
        byte[] data = new byte[600_000];
        // A fixed seed makes the content repeatable, and every file gets the same bytes, so each
        // size check expects 600,000.
        new Random(5).nextBytes(data);
        for (String n : List.of("a.bin", "b.bin", "c.bin", "song.mp3")) Files.write(new File(files.root, n).toPath(), data);
        Config.getInstance().setMaxSegments(4);
        app = WDMApp.getInstance();
    }

    @AfterAll
    static void stop() {
        files.close();
        Config.getInstance().setMaxDownloads(3);
    }

    static void waitFor(BooleanSupplier cond, String what) throws InterruptedException {
        // The deadline is 60 seconds and the poll runs every 50 ms, so a condition that never
        // holds fails with the given label instead of hanging the run.
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Waits until no download of an earlier test still runs. */
    static void idle() throws InterruptedException {
        // A download counts as running while the app still returns a downloader for its id; the
        // tests assert that finished and paused entries have none.
        waitFor(() -> app.getDownloads().values().stream().noneMatch(e -> app.getDownloader(e.getId()) != null), "idle");
    }

    /** Adds a download the way ApiHandler does and returns its id. */
    static String add(String url, String name) {
        HttpMetadata md = new HttpMetadata();
        md.setUrl(url);
        // The id is not taken from createDownload; the entry is keyed by the id the metadata
        // generated itself, which is returned next.
        app.createDownload(name, folder.getPath(), md, true, "", 0, 0);
        return md.getId();
    }

    @Test
    void addedDownloadFinishesWithItsSize() throws Exception {
        String id = add(files.url("a.bin"), "a.bin");
        DownloadEntry e = app.getEntry(id);
        // State 100 is the value every test here waits on as finished.
        waitFor(() -> e.getState() == 100, "finish");
        assertEquals(600_000, e.getSize());
        assertEquals(100, e.getProgress());
        assertEquals(600_000, new File(folder, "a.bin").length());
        // Once finished, the app no longer holds a downloader for the id.
        assertNull(app.getDownloader(id));
    }

    @Test
    void thirdDownloadWaitsForAFreePlace() throws Exception {
        // A download left running by an earlier test would take one of the two places, and then a
        // or b would queue instead of c.
        idle();
        Config.getInstance().setMaxDownloads(2);
        // Sleeping 30 ms after each 16 KiB block keeps a and b running long enough for the checks
        // below.
        files.delayMs = 30;
        try {
            String a = add(files.url("a.bin"), "q1.bin"), b = add(files.url("b.bin"), "q2.bin"), c = add(files.url("c.bin"), "q3.bin");
            assertNotNull(app.getDownloader(a));
            assertNotNull(app.getDownloader(b));
            // With the limit at 2, the third entry gets no downloader and shows state 130, the
            // same state a paused entry shows two lines later.
            assertNull(app.getDownloader(c));
            assertEquals(130, app.getEntry(c).getState());
            // Pausing a frees one place, which c is expected to take.
            app.pauseDownload(a);
            assertEquals(130, app.getEntry(a).getState());
            // Also accepts c being already finished, in case it started and ended between two
            // polls.
            waitFor(() -> app.getDownloader(c) != null || app.getEntry(c).getState() == 100, "the waiting download to start");
            files.delayMs = 0;
            waitFor(() -> app.getEntry(b).getState() == 100 && app.getEntry(c).getState() == 100, "both to finish");
            // Freeing places does not restart a paused entry.
            assertEquals(130, app.getEntry(a).getState());
        } finally {
            // Restores the delay and the limit of 3, so later tests on the shared app are neither
            // throttled nor queued.
            files.delayMs = 0;
            Config.getInstance().setMaxDownloads(3);
        }
    }

    @Test
    void pauseResumeAndDelete() throws Exception {
        files.delayMs = 30;
        String id = add(files.url("b.bin"), "paused.bin");
        DownloadEntry e = app.getEntry(id);
        // Waits for the first bytes, so the pause lands in the middle of the transfer.
        waitFor(() -> e.getDownloaded() > 0, "bytes");
        app.pauseDownload(id);
        assertEquals(130, e.getState());
        assertNull(app.getDownloader(id));
        files.delayMs = 0;
        app.resumeDownload(id, true);
        waitFor(() -> e.getState() == 100, "finish after resume");
        File f = new File(folder, "paused.bin");
        assertEquals(600_000, f.length());

        // With false, the entry and its metadata file (named by the id in the metadata folder) go,
        // but the downloaded file stays.
        app.deleteDownloads(new ArrayList<>(List.of(id)), false);
        assertNull(app.getEntry(id));
        assertTrue(f.exists(), "kept without deleteFiles");
        assertFalse(new File(Config.getInstance().getMetadataFolder(), id).exists());

        String id2 = add(files.url("c.bin"), "deleted.bin");
        waitFor(() -> app.getEntry(id2).getState() == 100, "finish");
        // With true, the downloaded file is removed as well.
        app.deleteDownloads(new ArrayList<>(List.of(id2)), true);
        assertFalse(new File(folder, "deleted.bin").exists());
    }

    @Test
    void restartBringsTheListBackWithRunningEntriesPaused() throws Exception {
        files.delayMs = 30;
        try {
            String done = add(files.url("a.bin"), "r1.bin");
            waitFor(() -> app.getEntry(done).getState() == 100, "r1");
            String running = add(files.url("b.bin"), "r2.bin");
            waitFor(() -> app.getEntry(running).getDownloaded() > 0, "r2 running");
            // A second WDMApp, loaded beside the singleton, reads what the singleton saved; the
            // entry still downloading in the singleton must read back as 130.
            WDMApp restarted = new WDMApp();
            restarted.load();
            assertEquals(100, restarted.getEntry(done).getState());
            assertEquals("r1.bin", restarted.getEntry(done).getFile());
            assertEquals(folder.getPath(), restarted.getFolder(restarted.getEntry(done)));
            assertEquals(130, restarted.getEntry(running).getState());
            files.delayMs = 0;
            // The singleton keeps downloading r2 after the check and must still finish it.
            waitFor(() -> app.getEntry(running).getState() == 100, "r2");
        } finally {
            files.delayMs = 0;
        }
    }

    @Test
    void statisticsCountFinishedAndFailedDownloads() throws Exception {
        DownloadStatsManager stats = DownloadStatsManager.getInstance();
        // The same year object is asserted on later, so the counters must be updated in place on
        // it.
        DownloadStatsManager.YearStats year = stats.getOrCreateYear(LocalDate.now().getYear());
        // Baselines are taken because other tests, and data loaded from disk, already add to the
        // counts; only the increase is checked.
        long music = year.musicCount, musicBytes = year.musicBytes, failed = year.failedCount;
        // monthlyBytes is indexed 0 to 11, while getMonthValue gives 1 to 12.
        long month = year.monthlyBytes[LocalDate.now().getMonthValue() - 1];
        long today = stats.getTodayStats().completedCount, todayFailed = stats.getTodayStats().failedCount;

        // The .mp3 name is expected to count toward music, adding 1 to musicCount and 600,000 to
        // musicBytes.
        String ok = add(files.url("song.mp3"), "song.mp3");
        // The server has no such file and answers 404, so this download is expected to end in
        // state 140 and count as failed.
        String bad = add(files.url("missing.mp3"), "missing.mp3");
        waitFor(() -> app.getEntry(ok).getState() == 100 && app.getEntry(bad).getState() == 140, "both to end");

        assertEquals(music + 1, year.musicCount);
        assertEquals(musicBytes + 600_000, year.musicBytes);
        assertEquals(month + 600_000, year.monthlyBytes[LocalDate.now().getMonthValue() - 1]);
        assertEquals(failed + 1, year.failedCount);
        assertEquals(today + 1, stats.getTodayStats().completedCount);
        assertEquals(todayFailed + 1, stats.getTodayStats().failedCount);
        // what was saved reads back the same
        stats.load();
        assertEquals(music + 1, stats.getOrCreateYear(LocalDate.now().getYear()).musicCount);
        assertTrue(stats.getAvailableYears().contains(LocalDate.now().getYear()));
    }
}
