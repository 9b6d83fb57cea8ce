/*
 * Runs the program and its download list: entries keyed by id in insertion order, saved as a JSON
 * array. main parses the arguments and opens either the Swing window or the web server.
 * createDownload adds a paused entry. start builds a downloader that matches the metadata's class,
 * or queues the id once Config.getMaxDownloads() downloads run. Downloaders report back through
 * the DownloadListener callbacks. ended removes the downloader, stores the final state, saves the
 * list and calls startNext to take ids off the queue. Page uploads share the list but hold
 * PageTransfer placeholders, which don't count toward the limit. Registered listeners hear
 * listChanged for adds and removals and itemUpdated for a single entry.
 */
package wdm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.downloaders.DownloadListener;
import wdm.downloaders.Downloader;
import wdm.downloaders.dash.DashDownloader;
import wdm.downloaders.hls.HlsDownloader;
import wdm.downloaders.http.HttpDownloader;
import wdm.downloaders.metadata.DashMetadata;
import wdm.downloaders.metadata.HlsMetadata;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.downloaders.metadata.TorrentMetadata;
import wdm.downloaders.torrent.TorrentDownloader;
import wdm.license.LicenseManager;
import wdm.monitoring.BrowserMonitor;
import wdm.monitoring.MonitoringSession;
import wdm.monitoring.PageTransfer;
import wdm.monitoring.PageUploads;
import wdm.stats.DownloadStatsManager;
import wdm.ui.components.NewDownloadDialog;
import wdm.ui.components.WDMFrame;
import wdm.ui.laf.WDMTheme;
import wdm.util.Logger;
import wdm.util.MemoryCleaner;
import wdm.util.WDMUtils;
import wdm.videoparser.YdlResponse;
import wdm.web.WdmWebServer;

/**
 * The core: the download list (kept in ~/.wdm/downloads.json), the downloaders that run it, the
 * queue that holds what is over Config.getMaxDownloads(), and the program's start.
 */
public class WDMApp implements DownloadListener {

    /**
     * Created and loaded by the first getInstance call.
     */
    private static WDMApp instance;

    /**
     * Resolved when the instance is built, so Config is loaded before the list file's path is
     * known.
     */
    private final File listFile = new File(Config.getInstance().getDataFolder(), "downloads.json");
    /**
     * Insertion order is both the displayed order and the saved order. Iterating this synchronized
     * map needs its lock, as getDownloadList and saveList take it.
     */
    private final Map<String, DownloadEntry> downloads = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Holds running downloaders and PageTransfers only; start treats an id found here as already
     * running. A ConcurrentHashMap rejects null keys, which is why getDownloader checks for null
     * first.
     */
    private final Map<String, Downloader> downloaders = new ConcurrentHashMap<>();
    /** Ids waiting for a free place, in order. */
    private final List<String> queue = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write, so notification loops can run while another thread adds a listener.
     */
    private final List<DownloadListListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized WDMApp getInstance() {
        if (instance == null) {
            instance = new WDMApp();
            instance.load();
        }
        return instance;
    }

    /**
     * Starts the program: the desktop window, or with --web [--host H] [--port P] [--user U]
     * [--password W] the headless web server.
     */
    public static void main(String[] args) {
        // Options that take a value consume the next argument with i++. Example: "--web --port
        // 8080" sets web and port 8080 and skips "8080". Options that are not given stay null, and
        // port stays 0.
        boolean web = false;
        String host = null, user = null, password = null;
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            String next = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--web": web = true; break;
                case "--host": host = next; i++; break;
                case "--port": port = Integer.parseInt(next); i++; break;
                case "--user": user = next; i++; break;
                case "--password": password = next; i++; break;
                default: Logger.log("unknown argument: " + args[i]);
            }
        }
        // Loads the download list before licensing, memory cleaning and either front end start.
        getInstance();
        LicenseManager.get().start();
        MemoryCleaner.start();
        if (web) {
            WdmWebServer.getInstance().start(host, port, user, password);
        } else {
            // The window is built on the Swing event thread, so frame stays null until this runs,
            // and in web mode it stays null for good.
            SwingUtilities.invokeLater(() -> {
                WDMTheme.install();
                instance.frame = new WDMFrame();
                instance.frame.setVisible(true);
            });
            // Starts right after the window is scheduled, without waiting for it to appear.
            BrowserMonitor.getInstance().start();
        }
    }

    /** The main window of the desktop start (null in the server start). */
    private WDMFrame frame;

    /** Opens the add-link dialog, with the metadata and file name when given. */
    public void addDownload(HttpMetadata md, String file) {
        SwingUtilities.invokeLater(() -> new NewDownloadDialog(md, file).setVisible(true));
    }

    /** The main window shows whether browser monitoring is on. */
    public void updateMonitoringUI() {
        // Skipped while frame is null, that is in web mode or before the window exists.
        if (frame != null) SwingUtilities.invokeLater(frame::updateMonitoringUI);
    }

    // ---------------------------------------------------------------- the list

    public Map<String, DownloadEntry> getDownloads() {
        return downloads;
    }

    public DownloadEntry getEntry(String id) {
        return id == null ? null : downloads.get(id);
    }

    /** The running downloader of the download, or null. */
    public Downloader getDownloader(String id) {
        return id == null ? null : downloaders.get(id);
    }

    /** The ids in the list's order, of one category and one state (0 for any); search and queue are not applied. */
    public ArrayList<String> getDownloadList(int category, int state, String search, String queueId) {
        // The map's lock is held while iterating, as a synchronized map requires. Example:
        // category 30 and state 0 gives the video ids in every state.
        ArrayList<String> ids = new ArrayList<>();
        synchronized (downloads) {
            for (DownloadEntry e : downloads.values()) {
                if ((category == 0 || e.getCategory() == category) && (state == 0 || e.getState() == state)) ids.add(e.getId());
            }
        }
        return ids;
    }

    public String getFolder(DownloadEntry ent) {
        // A folder stored on the entry wins; otherwise the category decides.
        return ent.getFolder() != null ? ent.getFolder() : getFolder(ent.getCategory());
    }

    /** The folder of a category (the download folder when one folder is forced or the code is no category). */
    public String getFolder(int category) {
        // Example: with one folder not forced, category 30 gives the Videos subfolder, while 60,
        // 70 or any unknown code gives the download folder itself.
        Config c = Config.getInstance();
        if (c.isForceSingleFolder()) return c.getDownloadFolder();
        switch (category) {
            case 10: return c.getCategoryDocuments();
            case 20: return c.getCategoryPrograms();
            case 30: return c.getCategoryVideos();
            case 40: return c.getCategoryMusic();
            case 50: return c.getCategoryCompressed();
            default: return c.getDownloadFolder();
        }
    }

    public void addListener(DownloadListListener l) {
        listeners.add(l);
    }

    private void listChanged() {
        for (DownloadListListener l : listeners) l.listChanged();
    }

    private void itemUpdated(String id) {
        for (DownloadListListener l : listeners) l.listItemUpdated(id);
    }

    /**
     * Adds a download of the metadata under the metadata's id and saves the metadata; startNow
     * starts it, or queues it while Config.getMaxDownloads() downloads run.
     */
    public void createDownload(String file, String folder, HttpMetadata md, boolean startNow, String queueId, int a, int b) {
        // Saved first so start can read it back with HttpMetadata.load(id). The entry starts at
        // 130 and stays paused unless startNow is set. An existing entry with the same id is
        // replaced by the put.
        md.save();
        DownloadEntry ent = new DownloadEntry(md.getId(), file, WDMUtils.findCategory(file), System.currentTimeMillis());
        ent.setFolder(folder);
        ent.setState(130);
        downloads.put(ent.getId(), ent);
        // Saved and announced before start, whose own itemUpdated comes after this listChanged.
        saveList();
        listChanged();
        if (startNow) start(ent.getId());
    }

    /**
     * Synchronized with startNext so checking and updating the queue and the map happen as one
     * step. An unknown, running or already queued id returns at once, so repeated resumes start
     * nothing twice.
     */
    private synchronized void start(String id) {
        DownloadEntry ent = downloads.get(id);
        if (ent == null || downloaders.containsKey(id) || queue.contains(id)) return;
        // Example: with a limit of 3 and three downloads running, the id is queued and its state
        // is left unchanged.
        if (runningCount() >= Config.getInstance().getMaxDownloads()) {
            queue.add(id);
            return;
        }
        HttpMetadata md = HttpMetadata.load(id);
        // Without saved metadata nothing can run, so the entry goes to 140 at once and is not
        // queued.
        if (md == null) {
            Logger.log("no metadata for " + id);
            ent.setState(140);
            itemUpdated(id);
            return;
        }
        String temp = Config.getInstance().getTemporaryFolder();
        // Torrent, DASH and HLS metadata are checked in that order, and any other metadata gets
        // the plain HTTP downloader.
        Downloader d = md instanceof TorrentMetadata ? new TorrentDownloader(id, temp, (TorrentMetadata) md)
                : md instanceof DashMetadata ? new DashDownloader(id, temp, (DashMetadata) md)
                : md instanceof HlsMetadata ? new HlsDownloader(id, temp, (HlsMetadata) md)
                : new HttpDownloader(id, temp, md);
        // The listener is registered and the map entry added before d.start, so callbacks that
        // arrive at once find both.
        d.registerListener(this);
        downloaders.put(id, d);
        ent.setState(110);
        itemUpdated(id);
        d.start();
    }

    /**
     * PageTransfers are skipped, so page uploads never take a download slot.
     */
    private int runningCount() {
        int n = 0;
        for (Downloader d : downloaders.values()) {
            if (!(d instanceof PageTransfer)) n++;
        }
        return n;
    }

    /** Starts waiting downloads while there is room. */
    private synchronized void startNext() {
        // The loop condition guarantees room, so start runs the id rather than queueing it again.
        // An id whose metadata is missing fails and the loop moves on to the next.
        while (!queue.isEmpty() && runningCount() < Config.getInstance().getMaxDownloads()) {
            start(queue.remove(0));
        }
    }

    public void pauseDownload(String id) {
        // Page uploads are paused through PageUploads and never reach the queue or a downloader.
        if (PageUploads.owns(id)) {
            PageUploads.pause(id);
            return;
        }
        // Dropping the id from the queue keeps startNext from starting it later. The entry's state
        // is not set here; it changes only when the downloader reports through a callback.
        queue.remove(id);
        Downloader d = downloaders.get(id);
        if (d != null) {
            d.stop();
        }
    }

    /** Starts a paused or failed download again (or queues it); startedByUser marks the entry. */
    public void resumeDownload(String id, boolean startedByUser) {
        if (PageUploads.owns(id)) {
            PageUploads.resume(id);
            return;
        }
        DownloadEntry ent = downloads.get(id);
        // Finished entries (100) are left alone; start filters out ids that are running or queued.
        if (ent == null || ent.getState() == 100) return;
        ent.setStartedByUser(startedByUser);
        start(id);
    }

    /** Removes the downloads from the list, with their metadata and part files, and their files if asked. */
    public void deleteDownloads(ArrayList<String> ids, boolean deleteFiles) {
        for (String id : ids) {
            // Pausing first stops a running downloader before its files are deleted.
            pauseDownload(id);
            DownloadEntry ent = downloads.get(id);
            if (ent == null) continue;
            if (PageUploads.owns(id)) PageUploads.discard(id, deleteFiles);
            // With the downloader and entry removed, a late stop callback reaches ended with
            // neither. ended then only calls startNext, so the slot is still freed.
            downloaders.remove(id);
            downloads.remove(id);
            // File.delete removes only an empty directory, so the part files in the id's temp
            // folder are deleted before the folder itself.
            new File(Config.getInstance().getMetadataFolder(), id).delete();
            File work = new File(Config.getInstance().getTemporaryFolder(), id);
            File[] parts = work.listFiles();
            if (parts != null) for (File f : parts) f.delete();
            work.delete();
            if (deleteFiles && ent.getFile() != null) new File(getFolder(ent), ent.getFile()).delete();
        }
        // Saved and announced once, after the whole batch.
        saveList();
        listChanged();
    }

    // ---------------------------------------------------------------- what the downloaders report

    private void copyProgress(DownloadEntry ent, Downloader d) {
        ent.setSize(d.getSize());
        ent.setDownloaded(d.getDownloaded());
        ent.setProgress(d.getProgress());
        // A new file name is taken only when the downloader reports a change and also supplies a
        // name.
        if (d.isFileNameChanged() && d.getNewFile() != null) ent.setFile(d.getNewFile());
    }

    @Override
    public void downloadConfirmed(String id) {
        downloadUpdated(id);
    }

    @Override
    public void downloadUpdated(String id) {
        DownloadEntry ent = downloads.get(id);
        Downloader d = downloaders.get(id);
        // Callbacks for an id that was removed from either map, for example after a delete, are
        // ignored.
        if (ent == null || d == null) return;
        copyProgress(ent, d);
        // 910 while the downloader assembles parts, otherwise 110.
        ent.setState(d.isAssembling() ? 910 : 110);
        itemUpdated(id);
    }

    @Override
    public void downloadFinished(String id) {
        ended(id, 100);
    }

    @Override
    public void downloadFailed(String id) {
        ended(id, 140);
    }

    @Override
    public void downloadStopped(String id) {
        ended(id, 130);
    }

    /** A downloader ended: the entry takes its last figures and state, statistics count it, the next one starts. */
    private void ended(String id, int state) {
        // Removing the downloader first lowers runningCount before startNext. A finish forces 100
        // percent, so a size of 500 with 480 reported stores 500. Statistics count finishes and
        // failures but not stops (130). startNext runs even without an entry.
        DownloadEntry ent = downloads.get(id);
        Downloader d = downloaders.remove(id);
        if (ent != null) {
            if (d != null) copyProgress(ent, d);
            ent.setState(state);
            if (state == 100) {
                ent.setProgress(100);
                ent.setDownloaded(ent.getSize());
            }
            if (state != 130) DownloadStatsManager.getInstance().record(ent.getCategory(), ent.getSize(), state == 100);
            saveList();
            itemUpdated(id);
        }
        startNext();
    }

    @Override
    public String getOutputFile(String id) {
        DownloadEntry ent = downloads.get(id);
        // The full path the downloader writes: the entry's folder from getFolder plus its file
        // name.
        return new File(getFolder(ent), ent.getFile()).getAbsolutePath();
    }

    // ---------------------------------------------------------------- page uploads

    /** The entry of a page upload, under exactly the id given; a PageTransfer shows its progress. */
    public DownloadEntry pageUploadStart(String id, String fileName, long total, int category) {
        // Uses the caller's id as given, replacing any entry and downloader already under it. The
        // PageTransfer gets the total so it can report progress.
        DownloadEntry ent = new DownloadEntry(id, fileName, category, System.currentTimeMillis());
        ent.setFolder(getFolder(category));
        ent.setSize(total);
        ent.setState(110);
        downloads.put(id, ent);
        downloaders.put(id, new PageTransfer(id, total));
        saveList();
        listChanged();
        return ent;
    }

    public void pageUploadState(String id, int state) {
        DownloadEntry ent = downloads.get(id);
        if (ent == null) return;
        // Any state other than 110 ends the upload through ended, which removes the PageTransfer.
        // Going back to 110 puts one in again with putIfAbsent.
        if (state != 110) {
            ended(id, state);
            return;
        }
        ent.setState(110);
        downloaders.putIfAbsent(id, new PageTransfer(id, ent.getSize()));
        saveList();
        itemUpdated(id);
    }

    public void pageUploadProgress(String id, long done) {
        DownloadEntry ent = downloads.get(id);
        if (ent == null) return;
        Downloader d = downloaders.get(id);
        // Progress is taken only while a PageTransfer is registered, but the downloaded count is
        // stored in any case.
        if (d instanceof PageTransfer) {
            ((PageTransfer) d).progress(done);
            ent.setProgress(d.getProgress());
        }
        ent.setDownloaded(done);
        itemUpdated(id);
    }

    // ---------------------------------------------------------------- media found by the browser monitor

    private final java.util.Set<String> expandedPages = ConcurrentHashMap.newKeySet();

    /** Offers a captured stream that belongs to no tab. */
    public void addMedia(HttpMetadata md, String file, String info) {
        // -1 for the tab and the frame marks a stream that belongs to no tab.
        addMedia(md, file, info, -1, -1);
    }

    /** Offers a captured stream to the extension's media list of its tab. */
    public void addMedia(HttpMetadata md, String file, String info, int tabId, long frameId) {
        Logger.log("media found: " + file + " (" + info + ")");
        MonitoringSession.addMedia(tabId, md, file, info, frameId);
    }

    /** Changes when stale media lists are dropped, so results stamped before then are dropped too. */
    public int getVideoListGeneration() {
        return MonitoringSession.getGeneration();
    }

    /** The formats yt-dlp found for a page become media of its tab. */
    public void youtubeFormatsReady(String pageUrl, YdlResponse.YdlVideo video, int generation, int tabId, long frameId) {
        // Results carrying an older generation, or no video, are dropped. The page is marked
        // expanded before its formats are added.
        if (generation != getVideoListGeneration() || video == null) return;
        expandedPages.add(pageUrl);
        // Each format is offered as the sanitized title (or "video" when there is none) plus "."
        // and the format's extension, with the page URL set on its metadata.
        String title = WDMUtils.createSafeFileName(video.title != null ? video.title : "video");
        for (YdlResponse.YdlMediaFormat f : video.mediaFormats) {
            HttpMetadata md = f.toMetadata();
            md.setYdlUrl(pageUrl);
            addMedia(md, title + "." + f.ext, f.toString(), tabId, frameId);
        }
    }

    /** Whether the page's formats were already delivered. */
    public boolean isPageExpanded(String pageUrl) {
        return expandedPages.contains(pageUrl);
    }

    // ---------------------------------------------------------------- persistence

    void load() {
        // A missing file leaves the list empty. A parse or cast failure is logged and stops
        // reading, so the entries read before the bad one stay. Numbers go through Number because
        // json-simple returns integers as Long.
        if (!listFile.exists()) return;
        try {
            JSONArray arr = (JSONArray) new JSONParser().parse(Files.readString(listFile.toPath(), StandardCharsets.UTF_8));
            for (Object o : arr) {
                JSONObject j = (JSONObject) o;
                DownloadEntry e = new DownloadEntry((String) j.get("id"), (String) j.get("file"),
                        ((Number) j.get("category")).intValue(), ((Number) j.get("date")).longValue());
                e.setFolder((String) j.get("folder"));
                e.setSize(((Number) j.get("size")).longValue());
                e.setDownloaded(((Number) j.get("downloaded")).longValue());
                e.setProgress(((Number) j.get("progress")).intValue());
                int state = ((Number) j.get("state")).intValue();
                // What was running when the program ended comes back paused.
                e.setState(state == 110 || state == 910 ? 130 : state);
                downloads.put(e.getId(), e);
                // Page uploads that had not finished are reported to PageUploads as interrupted.
                if (PageUploads.owns(e.getId()) && e.getState() != 100) PageUploads.markInterrupted(e.getId());
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void saveList() {
        JSONArray arr = new JSONArray();
        synchronized (downloads) {
            for (DownloadEntry e : downloads.values()) {
                JSONObject j = new JSONObject();
                j.put("id", e.getId());
                j.put("file", e.getFile());
                j.put("folder", e.getFolder());
                j.put("category", e.getCategory());
                j.put("date", e.getDate());
                j.put("size", e.getSize());
                j.put("downloaded", e.getDownloaded());
                j.put("progress", e.getProgress());
                j.put("state", e.getState());
                arr.add(j);
            }
        }
        try {
            listFile.getParentFile().mkdirs();
            Files.writeString(listFile.toPath(), arr.toJSONString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
