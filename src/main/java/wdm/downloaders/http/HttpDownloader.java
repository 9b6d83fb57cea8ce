/*
 * Runs a download on its own thread. run() plans the segments, then runs them in a thread pool,
 * waits for all of them, joins the pieces into the output file and removes the working folder.
 * Segments report back through the chunk callbacks, which update the shared progress fields under
 * the object lock. One failed segment stops all the others. stop() sets the stop flag, stops every
 * segment and waits for the runner, so a later start() resumes from the saved plan and part files.
 */
package wdm.downloaders.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import wdm.Config;
import wdm.downloaders.AbstractChannel;
import wdm.downloaders.Downloader;
import wdm.downloaders.Segment;
import wdm.downloaders.SegmentDetails;
import wdm.downloaders.SegmentInfo;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.license.LicenseGuard;
import wdm.util.FormatUtilities;
import wdm.util.Logger;
import wdm.util.WDMUtils;

/**
 * Downloads an address with its headers. When the server gives the size and honours Range, the
 * file is split into Config.getMaxSegments() segments fetched at once into part files under
 * <folder>/<id>, then joined; otherwise it is read as one stream. The segments are kept on pause
 * and continued on resume. Subclasses plan other pieces (HLS, DASH) and assemble them otherwise.
 */
public class HttpDownloader extends Downloader implements Runnable {

    /** Segments are not made smaller than this. */
    private static final long MIN_SEGMENT = 256 * 1024;

    protected final HttpMetadata metadata;
    /**
     * Holds the plan, the part files and the playlist files, and is deleted after a success.
     */
    protected final File workDir;
    private Thread runner;
    private ExecutorService pool;
    /**
     * Records the first segment failure; pool threads write it and the runner reads it.
     */
    private volatile String failure;
    /**
     * The window fields measure speed over roughly one second, lastNotify throttles listener
     * updates, and runStart and runStartBytes measure the speed limit from the start of this run.
     */
    private long windowStart, windowBytes, lastNotify, runStart, runStartBytes;

    public HttpDownloader(String id, String folder, HttpMetadata metadata) {
        this.id = id;
        this.folder = folder;
        this.metadata = metadata;
        this.workDir = new File(folder, id);
        this.eta = "---";
        this.chunks = new ArrayList<>();
    }

    @Override
    public synchronized void start() {
        // If this returns false, no thread is started.
        if (!LicenseGuard.requireDownload("downloader", 0)) return;
        // Clears the state of an earlier stop or failure so that a resumed run is not ended at
        // once.
        stopFlag = false;
        failure = null;
        runner = new Thread(this, "HttpDownloader-" + id);
        runner.start();
    }

    @Override
    public void resume() {
        start();
    }

    @Override
    public void stop() {
        stopFlag = true;
        for (Segment s : new ArrayList<>(chunks)) {
            s.stop();
        }
        Thread t = runner;
        // Skips the join when stop() is called from the runner itself, as happens after the second
        // guard check.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(10000);
            } catch (InterruptedException ignored) {
            }
        }
        if (listener != null) listener.downloadStopped(id);
    }

    @Override
    public void run() {
        try {
            workDir.mkdirs();
            chunks = plan();
            // A stop during planning is caught here, before any segment starts.
            if (stopFlag) return;
            segDet = new SegmentDetails();
            segDet.extend(chunks.size());
            segDet.setChunkCount(chunks.size());
            runStart = windowStart = System.currentTimeMillis();
            // Counts bytes already held from an earlier run, so speed and the speed limit measure
            // only new bytes.
            runStartBytes = windowBytes = sumDownloaded();
            update();
            // A second check, now with the total length from update().
            if (!LicenseGuard.requireDownload("downloader", length)) {
                stop();
                return;
            }
            if (listener != null) listener.downloadConfirmed(id);

            // For example, 8 HLS segments with a maximum of 4 give 4 threads, and the other
            // segments wait in the queue.
            pool = Executors.newFixedThreadPool(Math.max(1, Math.min(Config.getInstance().getMaxSegments(), chunks.size())));
            for (Segment s : chunks) {
                pool.execute(s);
            }
            pool.shutdown();
            // Returns once every segment has ended, either finished, failed or stopped.
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
            if (stopFlag) return;
            if (failure != null) throw new IOException(failure);

            assembling = true;
            if (listener != null) listener.downloadUpdated(id);
            File out = new File(listener.getOutputFile(id));
            out.getParentFile().mkdirs();
            assemble(out);
            assembling = false;
            if (stopFlag) return;
            finished = true;
            // The sizes shown afterwards come from the output file.
            length = downloaded = out.length();
            progress = 100;
            deleteWorkDir();
            if (listener != null) listener.downloadFinished(id);
        } catch (Exception e) {
            assembling = false;
            if (stopFlag) return;
            Logger.log("[" + id + "] " + e);
            // An error code that is already set is kept; any failure other than an HTTP status
            // gets 102.
            if (errorCode == 0) errorCode = e instanceof HttpChannel.HttpStatusException
                    ? ((HttpChannel.HttpStatusException) e).status : 102;
            if (listener != null) listener.downloadFailed(id);
        }
    }

    /**
     * The pieces to fetch. A plan saved by an earlier run is reused so its part files still fit;
     * otherwise the server is asked for the size and for Range support.
     */
    protected List<Segment> plan() throws IOException {
        File planFile = new File(workDir, "plan");
        List<long[]> ranges = new ArrayList<>();
        if (planFile.exists()) {
            // Each line holds a start and a length separated by a space.
            for (String line : Files.readAllLines(planFile.toPath())) {
                String[] p = line.trim().split(" ");
                if (p.length == 2) ranges.add(new long[] { Long.parseLong(p[0]), Long.parseLong(p[1]) });
            }
        } else {
            // The one-byte request tests for Range support: a 206 with Content-Range "bytes
            // 0-0/1048576" gives a size of 1048576.
            HttpURLConnection c = HttpChannel.connect(metadata.getUrl(), headers(), "bytes=0-0");
            String contentRange = c.getHeaderField("Content-Range");
            long size = c.getResponseCode() == 206 && contentRange != null && contentRange.contains("/")
                    ? parseLong(contentRange.substring(contentRange.indexOf('/') + 1)) : -1;
            // A server that answers 200 gets a single range of its Content-Length, which may be
            // -1.
            if (size < 0 && c.getResponseCode() == 200) {
                ranges.add(new long[] { 0, c.getContentLengthLong() });
            } else {
                // For example, a size of 1000000 with a maximum of 8 gives 1000000/262144 = 3
                // segments. An unknown size gives 1 segment, whose length works out to -1.
                int n = (int) Math.max(1, Math.min(Config.getInstance().getMaxSegments(), size / MIN_SEGMENT));
                for (int i = 0; i < n; i++) {
                    // The ranges are contiguous and integer division spreads the remainder: with
                    // 1000000 bytes over 3, the starts are 0, 333333 and 666666, and the last
                    // length is 333334.
                    long start = size * i / n;
                    ranges.add(new long[] { start, size * (i + 1) / n - start });
                }
            }
            c.disconnect();
            StringBuilder sb = new StringBuilder();
            for (long[] r : ranges) {
                sb.append(r[0]).append(' ').append(r[1]).append('\n');
            }
            // The plan is saved before any bytes are fetched, so a resumed run uses the same
            // boundaries as its part files.
            Files.writeString(planFile.toPath(), sb, StandardCharsets.UTF_8);
        }
        List<Segment> list = new ArrayList<>();
        for (int i = 0; i < ranges.size(); i++) {
            list.add(new Segment(this, workDir, "part-" + i, metadata.getUrl(), metadata.getHeaders(), ranges.get(i)[0],
                    ranges.get(i)[1]));
        }
        return list;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    protected java.util.Iterator<wdm.network.http.HttpHeader> headers() {
        return metadata.getHeaders() == null ? null : metadata.getHeaders().getAll();
    }

    /** Joins the finished pieces, in order, into the output file. */
    protected void assemble(File out) throws Exception {
        // A single piece is moved instead of copied.
        if (chunks.size() == 1) {
            Files.move(chunks.get(0).getFile().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try (OutputStream os = new FileOutputStream(out)) {
            for (Segment s : chunks) {
                try (InputStream in = new FileInputStream(s.getFile())) {
                    in.transferTo(os);
                }
            }
        }
    }

    /** Runs ffmpeg with the arguments; an exit code other than 0 is an error. */
    protected static void runFFmpeg(String... args) throws Exception {
        File ffmpeg = WDMUtils.findFFmpeg();
        if (ffmpeg == null) throw new IOException("ffmpeg not found");
        // -y overwrites the output, and -nostdin keeps ffmpeg from reading the console.
        List<String> cmd = new ArrayList<>(List.of(ffmpeg.getAbsolutePath(), "-hide_banner", "-nostdin", "-y"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Merged output is read fully before waitFor so that a full pipe cannot block ffmpeg; the
        // last 500 characters go into the error.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + out.substring(Math.max(0, out.length() - 500)));
    }

    /** ffmpeg's muxer for the output file: by its extension, mp4 when it has none it knows. */
    protected static String container(File out) {
        String n = out.getName().toLowerCase();
        return n.endsWith(".ts") ? "mpegts" : n.endsWith(".mkv") ? "matroska" : n.endsWith(".webm") ? "webm"
                : n.endsWith(".mov") ? "mov" : "mp4";
    }

    /** Removes the working folder and everything in it. */
    protected void deleteWorkDir() {
        File[] files = workDir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Deletes only the files directly in the folder, then the folder itself.
                f.delete();
            }
        }
        workDir.delete();
    }

    private long sumDownloaded() {
        long sum = 0;
        for (Segment s : chunks) {
            sum += s.getDownloaded();
        }
        return sum;
    }

    /** Size, progress, speed, ETA and the segment bar from the segments. */
    private synchronized boolean update() {
        long total = 0, done = 0;
        int doneCount = 0;
        boolean known = true;
        for (int i = 0; i < chunks.size(); i++) {
            Segment s = chunks.get(i);
            SegmentInfo info = segDet.getChunkUpdates().get(i);
            // Bar positions add up only the known lengths, so a segment of unknown size takes no
            // width.
            info.setStart(total);
            info.setLength(Math.max(0, s.getLength()));
            info.setDownloaded(s.getDownloaded());
            known &= s.getLength() >= 0;
            total += Math.max(0, s.getLength());
            done += s.getDownloaded();
            if (s.isDone()) doneCount++;
        }
        length = total;
        downloaded = done;
        // With known sizes, 750 of 1000 bytes gives 75; otherwise 3 of 8 finished segments gives
        // 37.
        progress = known && total > 0 ? (int) (done * 100 / total) : doneCount * 100 / Math.max(1, chunks.size());
        long now = System.currentTimeMillis();
        if (now - windowStart >= 1000) {
            // For example, 2000000 bytes over 1250 ms gives 1600000 bytes per second.
            downloadSpeed = (done - windowBytes) * 1000f / (now - windowStart);
            String e = known ? FormatUtilities.getETA(total - done, downloadSpeed) : null;
            eta = e != null ? e : "---";
            windowStart = now;
            windowBytes = done;
        }
        // The fields are always refreshed, but the result asks for a listener update at most every
        // 500 ms.
        if (now - lastNotify < 500) return false;
        lastNotify = now;
        return true;
    }

    @Override
    public void chunkUpdated(String chunkId) {
        boolean notify = update();
        if (notify && listener != null) listener.downloadUpdated(id);
        long limit = Config.getInstance().getSpeedLimit() * 1024L;
        if (limit > 0) {
            // The wait is the time the new bytes should have taken minus the time that has passed:
            // at 100 KiB/s, 204800 bytes after 1500 ms give a 500 ms sleep on the calling
            // segment's thread.
            long wait = (downloaded - runStartBytes) * 1000 / limit - (System.currentTimeMillis() - runStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public void chunkInitiated(String chunkId) {
    }

    @Override
    public boolean chunkComplete(String chunkId) throws IOException {
        update();
        return true;
    }

    @Override
    public void chunkFailed(String chunkId, String cause) {
        // Only the first cause is kept; stopping every segment lets the pool drain, and stopped
        // segments report no further failures.
        if (failure == null) failure = chunkId + ": " + cause;
        for (Segment s : chunks) {
            s.stop();
        }
    }

    @Override
    public AbstractChannel createChannel(Segment s) {
        return new HttpChannel(s);
    }

    @Override
    public boolean shouldCleanup() {
        return finished;
    }

    @Override
    public int getType() {
        return 1001;
    }

    @Override
    public boolean isFileNameChanged() {
        return false;
    }

    @Override
    public String getNewFile() {
        return null;
    }

    @Override
    public HttpMetadata getMetadata() {
        return metadata;
    }
}
