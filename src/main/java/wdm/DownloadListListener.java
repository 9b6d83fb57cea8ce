package wdm;

/** Hears of the download list: an entry added or removed, and an entry changed. */
public interface DownloadListListener {

    void listChanged();

    /**
     * Only the entry with this id changed; the list itself is the same.
     */
    void listItemUpdated(String id);
}
