package wdm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the download list. State: 100 finished, 110 downloading, 130 paused, 140 failed,
 * 910 assembling. Category: 10 documents, 20 programs, 30 video, 40 music, 50 archives, 60 other,
 * 70 torrent.
 */
public class DownloadEntry {

    /**
     * The key of the entry in WDMApp's download list; it never changes.
     */
    private final String id;
    private String file;
    private String folder;
    private long size;
    private long downloaded;
    /**
     * A percentage; WDMApp sets it to 100 when the download finishes.
     */
    private int progress;
    private int state;
    private int category;
    private long date;
    private boolean startedByUser;

    public DownloadEntry(String id, String file, int category, long date) {
        this.id = id;
        this.file = file;
        this.category = category;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public long getSize() {
        return size;
    }

    /**
     * Package-private; only the wdm package sets size, folder and state.
     */
    void setSize(long size) {
        this.size = size;
    }

    /** The folder the file goes to; WDMApp.getFolder(entry) is the public reading. */
    String getFolder() {
        return folder;
    }

    void setFolder(String folder) {
        this.folder = folder;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    public int getCategory() {
        return category;
    }

    /** When the download was added, in ms since the epoch. */
    public long getDate() {
        return date;
    }

    /**
     * Day first with a 24-hour clock, in the default time zone; a new formatter is made on each
     * call.
     */
    public String getDateStr() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(date));
    }

    public void setStartedByUser(boolean startedByUser) {
        this.startedByUser = startedByUser;
    }
}
