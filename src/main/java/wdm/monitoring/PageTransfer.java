/*
 * Tracks a transfer driven from outside: the caller reports bytes received through progress, which
 * updates the downloaded count, percent, speed and ETA held by Downloader. The lifecycle and chunk
 * callbacks do nothing and return fixed values, so no channel or chunk file is ever created.
 */
package wdm.monitoring;

import wdm.downloaders.AbstractChannel;
import wdm.downloaders.Downloader;
import wdm.downloaders.Segment;
import wdm.downloaders.SegmentDetails;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.util.FormatUtilities;

/**
 * A transfer with a known total length whose progress is reported externally through
 * {@link #progress(long)} rather than by writing chunk files.
 */
public final class PageTransfer extends Downloader {
    /**
     * windowStart of 0 means no sample has been taken yet, and the first progress call opens the
     * speed window with that call's byte count.
     */
    private long windowStart;
    private long windowBytes;

    public PageTransfer(String id, long length) {
        this.id = id;
        this.length = length;
        this.eta = "---";
        this.segDet = new SegmentDetails();
    }

    /** @param downloaded bytes received so far (total comes from {@link #length}). */
    public void progress(long downloaded) {
        long now = System.currentTimeMillis();
        if (windowStart == 0) {
            windowStart = now;
            windowBytes = downloaded;
        }
        this.downloaded = downloaded;
        if (length > 0) {
            // Capped at 99 so byte counts alone never report completion; 50 of 200 bytes gives 25.
            progress = (int) Math.min(99, (downloaded * 100L) / length);
        }
        long dt = now - windowStart;
        // Speed is recomputed only after at least 1500 ms, averaged over the whole window. For
        // example, 3000000 more bytes over 2000 ms gives 1500000 bytes per second. The window then
        // restarts at the current count.
        if (dt >= 1500) {
            float bps = (downloaded - windowBytes) * 1000f / dt;
            this.downloadSpeed = bps;
            // ETA stays "---" when the total is unknown or the speed is at most 1 byte per second.
            String newEta = (length > 0 && bps > 1) ? FormatUtilities.getETA(length - downloaded, bps) : null;
            this.eta = (newEta != null) ? newEta : "---";
            windowStart = now;
            windowBytes = downloaded;
        }
    }

    @Override public void start() {}
    @Override public void stop() {}
    @Override public void resume() {}
    @Override public void chunkInitiated(String chunkId) {}
    @Override public void chunkFailed(String chunkId, String msg) {}
    @Override public boolean chunkComplete(String chunkId) { return true; }
    @Override public void chunkUpdated(String chunkId) {}
    @Override public void synchronize() {}
    @Override public void cleanup() {}
    @Override public boolean shouldCleanup() { return false; }
    @Override public int getActiveChunkCount() { return 0; }
    @Override public AbstractChannel createChannel(Segment s) { return null; }
    @Override public int getType() { return 1000; }
    @Override public boolean promptCredential(String hostName, boolean isProxy) { return false; }
    @Override public boolean isFileNameChanged() { return false; }
    @Override public String getNewFile() { return null; }
    @Override public HttpMetadata getMetadata() { return null; }
}
