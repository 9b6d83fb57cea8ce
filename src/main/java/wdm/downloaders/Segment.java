/*
 * Downloads one byte range of an address into a part file and renames it to its final name once
 * the range is complete. The listener supplies the channel and gets each progress, completion and
 * failure callback. The channel reads the start, length and downloaded fields and may rewrite
 * length and downloaded while it opens, so those fields are shared between the worker running
 * run() and other threads. stop() may be called from any thread: it sets a flag and closes the
 * channel, which ends a blocked read.
 */
package wdm.downloaders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import wdm.network.http.HeaderCollection;

/**
 * One piece of a download: the bytes [start, start + length) of url (length -1 while unknown),
 * written to "name.part" in the working folder and renamed to "name" once whole. A part file
 * left by a paused run is continued.
 */
public class Segment implements Runnable {

    private final String id;
    private final String url;
    private final HeaderCollection headers;
    private final long start;
    /**
     * Written by the worker (through the channel or after completion) and read by the downloader's
     * progress code on other threads; -1 means the size is not yet known.
     */
    private volatile long length;
    /**
     * Bytes already in the part file, which is the offset to resume from; the channel sets it back
     * to 0 when the server ignores the range.
     */
    private volatile long downloaded;
    private final File file;
    private final SegmentListener listener;
    private volatile AbstractChannel channel;
    private volatile boolean stop;

    public Segment(SegmentListener listener, File folder, String id, String url, HeaderCollection headers, long start,
            long length) {
        this.listener = listener;
        this.id = id;
        this.url = url;
        this.headers = headers;
        this.start = start;
        this.length = length;
        this.file = new File(folder, id);
        File part = partFile();
        // A finished file counts as complete at its own size; otherwise an existing part file sets
        // the resume offset.
        if (file.exists()) {
            this.length = this.downloaded = file.length();
        } else if (part.exists()) {
            this.downloaded = part.length();
        }
    }

    @Override
    public void run() {
        if (isDone()) return;
        try {
            listener.chunkInitiated(id);
            channel = listener.createChannel(this);
            // A stop that lands while the channel is being created is seen here, before any
            // connection is opened.
            if (stop) return;
            // Resources open left to right, so channel.open() runs first; if it resets downloaded
            // to 0, the part file is opened without append and truncated.
            try (InputStream in = channel.open(); OutputStream out = new FileOutputStream(partFile(), downloaded > 0)) {
                byte[] buf = new byte[65536];
                int n;
                while (!stop && (length < 0 || downloaded < length)
                        && (n = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, length - downloaded))) > 0) {
                    out.write(buf, 0, n);
                    downloaded += n;
                    listener.chunkUpdated(id);
                }
            } finally {
                channel.close();
            }
            // After a stop, the part file is kept for a later resume and the listener is not told
            // anything.
            if (stop) return;
            // The stream ended before the expected length, so the part file stays and the segment
            // is reported as failed.
            if (length >= 0 && downloaded < length) throw new IOException("connection lost");
            if (!partFile().renameTo(file)) throw new IOException("can't rename " + partFile());
            // Fixes the size of a segment whose length was unknown until now.
            length = downloaded;
            listener.chunkComplete(id);
        } catch (Exception e) {
            // Closing the channel on stop makes the read throw, so errors after a stop are not
            // reported.
            if (!stop) listener.chunkFailed(id, String.valueOf(e.getMessage()));
        }
    }

    public void stop() {
        stop = true;
        AbstractChannel c = channel;
        // Copied to a local because the worker may still be assigning the field.
        if (c != null) c.close();
    }

    private File partFile() {
        return new File(file.getPath() + ".part");
    }

    public boolean isDone() {
        // Completion is decided only by whether the final file exists, not by the byte counts.
        return file.exists();
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public HeaderCollection getHeaders() {
        return headers;
    }

    public long getStart() {
        return start;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    /** The finished piece. */
    public File getFile() {
        return file;
    }
}
