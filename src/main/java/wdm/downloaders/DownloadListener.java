package wdm.downloaders;

/** What a downloader reports to, and asks of, the program that runs it (WDMApp). */
public interface DownloadListener {

    void downloadConfirmed(String id);

    void downloadUpdated(String id);

    /**
     * Each of the three ending calls makes WDMApp drop the downloader and start the next one
     * waiting.
     */
    void downloadFinished(String id);

    void downloadFailed(String id);

    void downloadStopped(String id);

    /** The full path of the file the download writes: its folder and name. */
    String getOutputFile(String id);
}
