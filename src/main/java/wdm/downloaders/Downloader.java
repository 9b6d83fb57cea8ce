package wdm.downloaders;

import java.io.File;
import java.util.List;

import wdm.downloaders.metadata.HttpMetadata;

/**
 * A running download. The fields are kept current by the subclass and read by the program through
 * the getters; the listener hears of every change of state.
 */
public abstract class Downloader implements SegmentListener {

    protected String id;
    /** The working folder (part files, a .torrent backup). */
    protected String folder;
    /**
     * The total size in bytes, returned by getSize.
     */
    protected long length;
    protected long downloaded;
    protected int progress;
    protected float downloadSpeed;
    protected String eta;
    protected SegmentDetails segDet;
    protected List<Segment> chunks;
    /**
     * volatile, so a value set on one thread is seen by every other thread.
     */
    protected volatile boolean stopFlag;
    protected int errorCode;
    protected boolean finished;
    protected volatile boolean assembling;
    protected volatile boolean converting;
    /**
     * Must be registered before start; getOutputFolder and every report use it.
     */
    protected volatile DownloadListener listener;

    public abstract void start();

    public abstract void stop();

    public abstract void resume();

    /** 1000 page upload, 1001 HTTP, 1002 HLS, 1003 DASH, 1005 torrent. */
    public abstract int getType();

    public abstract boolean isFileNameChanged();

    public abstract String getNewFile();

    public abstract HttpMetadata getMetadata();

    public void registerListener(DownloadListener listener) {
        this.listener = listener;
    }

    /** The folder the finished file goes to, as the listener gives it. */
    public String getOutputFolder() {
        return new File(listener.getOutputFile(id)).getParent();
    }

    public float getDownloadSpeed() {
        return downloadSpeed;
    }

    public int getProgress() {
        return progress;
    }

    public long getDownloaded() {
        return downloaded;
    }

    @Override
    public long getSize() {
        return length;
    }

    public String getEta() {
        return eta;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isConverting() {
        return converting;
    }

    public boolean isAssembling() {
        return assembling;
    }

    /**
     * These defaults do nothing; a subclass overrides the ones it uses.
     */
    @Override
    public void chunkFailed(String id, String cause) {
    }

    @Override
    public void synchronize() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public int getActiveChunkCount() {
        return 0;
    }

    /**
     * By default no credential is given, so the request is declined.
     */
    @Override
    public boolean promptCredential(String authType, boolean isProxy) {
        return false;
    }
}
