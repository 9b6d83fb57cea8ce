package wdm.monitoring;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import wdm.Config;
import wdm.downloaders.http.HttpChannel;
import wdm.downloaders.metadata.HttpMetadata;

/**
 * What the browser monitor keeps between the extension's requests: the media found for each tab
 * (tab -1 holds those tied to no tab), and the manifest fetches the capture handlers make.
 */
public class MonitoringSession {

    /** Tabs not synced for this long are forgotten. */
    private static final long STALE_MS = 30 * 60 * 1000;

    /** A media item offered to the extension for its tab. */
    public static final class Media {
        public final String id;
        public final HttpMetadata metadata;
        public final String file;
        public final String info;
        public final long frameId;

        Media(HttpMetadata metadata, String file, String info, long frameId) {
            this.id = metadata.getId();
            this.metadata = metadata;
            this.file = file;
            this.info = info;
            this.frameId = frameId;
        }
    }

    /**
     * The copy-on-write list lets readers iterate without locking while addMedia appends. touched
     * is volatile because add and read calls on other threads update it.
     */
    private static final class Tab {
        final List<Media> media = new CopyOnWriteArrayList<>();
        volatile long touched = System.currentTimeMillis();
    }

    /**
     * Keyed by browser tab id. Key -1 holds the media tied to no tab.
     */
    private static final Map<Integer, Tab> TABS = new ConcurrentHashMap<>();
    private static volatile int generation;

    /** Grows each time stale tabs are forgotten. */
    public static int getGeneration() {
        return generation;
    }

    /** Adds a media item to its tab, unless the tab already holds one of the same address and name. */
    public static void addMedia(int tabId, HttpMetadata md, String file, String info, long frameId) {
        // A tab is created on its first media. Adding media also resets its staleness clock.
        Tab tab = TABS.computeIfAbsent(tabId, k -> new Tab());
        tab.touched = System.currentTimeMillis();
        // Only an item with both the same file name and the same address counts as a duplicate.
        for (Media m : tab.media) {
            if (m.file.equals(file) && String.valueOf(m.metadata.getUrl()).equals(md.getUrl())) return;
        }
        tab.media.add(new Media(md, file, info, frameId));
    }

    /** The tab's media, then those tied to no tab. */
    public static List<Media> mediaFor(int tabId) {
        // A new list is returned, so changes to it never reach the stored tabs.
        List<Media> list = new CopyOnWriteArrayList<>();
        Tab tab = TABS.get(tabId);
        if (tab != null) {
            // Being read counts as activity and keeps the tab from being forgotten.
            tab.touched = System.currentTimeMillis();
            list.addAll(tab.media);
        }
        Tab global = TABS.get(-1);
        // Keeps tab -1 from being listed twice when it is asked for itself.
        if (global != null && tabId != -1) list.addAll(global.media);
        return list;
    }

    /**
     * Searches every tab, tab -1 included, and returns the first match, or null when none matches.
     */
    public static Media findMedia(String id) {
        for (Tab tab : TABS.values()) {
            for (Media m : tab.media) {
                if (m.id.equals(id)) return m;
            }
        }
        return null;
    }

    /** Forgets the media of tabs the extension has not asked about for a while. */
    public static void cleanupStaleCaches() {
        long now = System.currentTimeMillis();
        // removeIf on the values view drops the map entries themselves. The generation grows only
        // when something was removed. Tab -1 can be forgotten too.
        if (TABS.values().removeIf(t -> now - t.touched > STALE_MS)) generation++;
    }

    /** Fetches the captured address with its request headers into a temporary file (the caller deletes it). */
    public static File downloadMenifest(ParsedHookData data) throws Exception {
        // Request headers are passed as an iterator, or null when none were captured.
        HttpURLConnection c = HttpChannel.connect(data.getUrl(),
                data.getRequestHeaders() == null ? null : data.getRequestHeaders().getAll(), null);
        File dir = new File(Config.getInstance().getTemporaryFolder());
        // createTempFile already creates the empty file, so the copy below needs REPLACE_EXISTING
        // or it would fail with FileAlreadyExistsException.
        File f = File.createTempFile("manifest", ".tmp", dir);
        try (InputStream in = c.getInputStream()) {
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }
}
