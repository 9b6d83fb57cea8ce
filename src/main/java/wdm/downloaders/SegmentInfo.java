package wdm.downloaders;

/** Where a segment starts in the file, how long it is, and how much of it is done. */
public class SegmentInfo {

    /**
     * As filled by HttpDownloader.update, start is the sum of the earlier segments' lengths, and
     * an unknown length counts as 0.
     */
    private long start;
    private long length;
    private long downloaded;

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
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
}
