/*
 * Downloads a torrent with the ttorrent client on a background thread, while a second thread polls
 * progress once a second. start passes the license check, makes the per-download working folder
 * and launches run. run finds or fetches the .torrent, picks an output folder and bind address,
 * then blocks in the client until it completes, errors or is stopped. The monitor thread, run and
 * stop share the volatile running flag and the inherited stopFlag. The monitor writes downloaded,
 * speed, progress and eta and reports each tick to the listener. Segment callbacks do nothing
 * because the whole torrent is tracked as one segment.
 */
package wdm.downloaders.torrent;

import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;
import com.turn.ttorrent.common.Peer;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wdm.Config;
import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.downloaders.AbstractChannel;
import wdm.downloaders.Downloader;
import wdm.downloaders.Segment;
import wdm.downloaders.SegmentDetails;
import wdm.downloaders.SegmentInfo;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.downloaders.metadata.TorrentMetadata;
import wdm.license.LicenseGuard;
import wdm.util.FormatUtilities;
import wdm.util.Logger;
import wdm.util.StringUtils;

public class TorrentDownloader extends Downloader implements Runnable {

    /**
     * Holds the .torrent path and the magnet link; run writes a new torrent path back and saves it
     * when it fetches or copies the file.
     */
    private TorrentMetadata metadata;
    /**
     * client and torrent are created inside run and read by the monitor thread and by stop; both
     * stay null until run gets that far.
     */
    private Client client;
    private SharedTorrent torrent;
    private Thread downloadThread;
    private Thread monitorThread;
    /**
     * Volatile because run clears it in finally on the download thread while the monitor loop
     * reads it on another; stop clears it too.
     */
    private volatile boolean running;

    /**
     * Set from the torrent's own name once it is loaded; while null, isFileNameChanged reports no
     * rename.
     */
    private String newFileName;

    /**
     * The working folder is folder/id and holds the .torrent copy; the content itself is written
     * to the output folder chosen in run.
     */
    public TorrentDownloader(String id, String folder, TorrentMetadata metadata) {
        this.id = id;
        this.folder = new File(folder, id).getAbsolutePath(); // Use managed structure
        this.metadata = metadata;
        // Same placeholder the monitor shows whenever no ETA can be computed.
        this.eta = "---";
        this.chunks = new ArrayList<>();
    }

    @Override
    public void start() {
        // When requireDownload returns false, nothing starts and the listener gets no callback.
        if (!LicenseGuard.requireDownload("downloader", 0))
            return;
            
        // Both flags are set before the thread starts, so run and the monitor loop begin with
        // running true and stopFlag false.
        stopFlag = false;
        running = true;

        // Create folder
        new File(folder).mkdirs();

        // Start download thread
        downloadThread = new Thread(this, "TorrentDownloader-" + id);
        downloadThread.start();
    }

    @Override
    public void run() {
        try {
            // Load torrent file
            File torrentFile = null;
            if (!StringUtils.isNullOrEmptyOrBlank(metadata.getTorrentFilePath())) {
                torrentFile = new File(metadata.getTorrentFilePath());
            }

            // If file doesn't exist, check if it is in our folder
            if (torrentFile == null || !torrentFile.exists()) {
                File folderDir = new File(folder);
                // listFiles gives no defined order, so with several .torrent files any one may be
                // taken; a null result skips the scan.
                File[] files = folderDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.getName().endsWith(".torrent")) {
                            torrentFile = f;
                            break;
                        }
                    }
                }
            }

            // A magnet has no .torrent yet: its metadata comes from the peers.
            if ((torrentFile == null || !torrentFile.exists()) && !StringUtils.isNullOrEmptyOrBlank(metadata.getMagnetUrl())) {
                // The lambda reads stopFlag each time it is called, so it reflects a stop made
                // during the fetch.
                torrentFile = MagnetFetcher.fetch(metadata.getMagnetUrl(), new File(folder), () -> stopFlag);
                // A stop during the fetch ends run without reporting failure.
                if (stopFlag) return;
                if (torrentFile != null) {
                    // Saving the path lets a later resume load this file instead of fetching the
                    // magnet again.
                    metadata.setTorrentFilePath(torrentFile.getAbsolutePath());
                    metadata.save();
                }
            }

            // Reached when neither the saved path, the working folder nor the magnet gave an
            // existing file; sets error code 135 and reports failure.
            if (torrentFile == null || !torrentFile.exists()) {
                Logger.log("Torrent file not found: " + metadata.getTorrentFilePath());
                this.errorCode = 135;
                if (listener != null)
                    listener.downloadFailed(id);
                return;
            }

            // Copy torrent file to our download folder for persistence
            File localBackup = new File(folder, torrentFile.getName());
            // Copies only when no file of that name is already in the working folder; if the copy
            // throws, the original path stays in use and the metadata is not changed.
            if (!localBackup.exists() && !torrentFile.getAbsolutePath().equals(localBackup.getAbsolutePath())) {
                try {
                    Files.copy(torrentFile.toPath(), localBackup.toPath());
                    metadata.setTorrentFilePath(localBackup.getAbsolutePath());
                    metadata.save(); // Update metadata file to point to new location
                    torrentFile = localBackup;
                } catch (Exception ex) {
                    // Ignore copy error, just use original
                }
            }

            // Get destination folder from listener or metadata
            String outDir = null;
            // The output folder is tried in order: getOutputFolder, then the download entry's
            // folder, then the configured download folder; an exception, null or empty result
            // moves on to the next.
            if (listener != null) {
                try {
                    outDir = getOutputFolder();
                } catch (Exception e) {
                }
            }

            // Fall back to the folder of the download entry
            if (outDir == null || outDir.isEmpty()) {
                DownloadEntry ent = WDMApp.getInstance().getEntry(id);
                if (ent != null) {
                    outDir = WDMApp.getInstance().getFolder(ent);
                }
            }

            // Use unmanaged path (plain folder structure) for torrents so user can access
            // files directly
            if (outDir == null || outDir.isEmpty()) {
                outDir = Config.getInstance().getDownloadFolder();
            }

            File destDir = new File(outDir);
            destDir.mkdirs();

            Logger.log("Loading torrent from: " + torrentFile.getAbsolutePath() + " to dest: "
                    + destDir.getAbsolutePath());

            // The content is placed under destDir, the output folder, not the working folder that
            // holds the .torrent.
            torrent = SharedTorrent.fromFile(torrentFile, destDir);

            // length and newFileName come from the torrent itself, so both are unknown before this
            // point.
            length = torrent.getSize();
            // File name comes from the torrent
            newFileName = torrent.getName();

            // Bind the client to the first non-loopback IPv4 address, else the local host.
            InetAddress bindAddress = null;
            // Takes the first IPv4 non-loopback address of the first interface that is up and not
            // loopback, in enumeration order; any exception leaves it null for the fallback below.
            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements() && bindAddress == null) {
                    NetworkInterface iface = ifaces.nextElement();
                    if (iface.isLoopback() || !iface.isUp()) continue;
                    Enumeration<InetAddress> addrs = iface.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        InetAddress addr = addrs.nextElement();
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                            bindAddress = addr;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {}
            if (bindAddress == null) bindAddress = InetAddress.getLocalHost();
            client = new Client(bindAddress, torrent);
            
            // Set transfer rates

            client.setMaxDownloadRate(0);
            client.setMaxUploadRate(50);

            // Log to UI
            if (listener != null) {
                // Reported before monitoring starts, so the listener hears of the start before the
                // first update.
                listener.downloadConfirmed(id); // Mark as started
            }

            // Monitor progress thread
            startMonitoring();

            // Run blocking share
            Logger.log("Starting BitTorrent client download for: " + torrent.getName() + " on "
                    + bindAddress.getHostAddress());

            client.share(0); // Seed after download default 0
            // A stop that came before the client existed could not stop it.
            if (stopFlag)
                client.stop();

            // Blocks until complete or error
            client.waitForCompletion();

            // After a stop, run returns without a finished or failed callback; stop has already
            // reported downloadStopped.
            if (stopFlag)
                return; // Stopped manually

            Client.ClientState state = client.getState();
            Logger.log("Torrent finished with state: " + state);

            // Any of these four signs counts as finished, and progress and downloaded are forced
            // to full. ERROR reports code 102. Any other end state reports nothing; only finally
            // clears running.
            if (state == Client.ClientState.DONE || state == Client.ClientState.SEEDING || torrent.isComplete()
                    || torrent.getCompletion() >= 100.0f) {
                finished = true;
                progress = 100;
                downloaded = length;
                if (listener != null) {
                    listener.downloadFinished(id);
                }
            } else if (state == Client.ClientState.ERROR) {
                this.errorCode = 102;
                if (listener != null) {
                    listener.downloadFailed(id);
                }
            }

        } catch (Exception e) {
            Logger.log(e);
            // Exceptions raised while stopping are logged but not reported as failures.
            if (!stopFlag) {
                this.errorCode = 102;
                if (listener != null) {
                    listener.downloadFailed(id);
                }
            }
        } finally {
            // Clearing running ends the monitor loop at its next tick.
            running = false;
        }
    }

    /** Exponential moving average of the download speed; decays to 0 when nothing arrives. */
    static float smoothSpeed(float current, long deltaBytes, long deltaMs) {
        // The speed is in bytes per second: deltaBytes / deltaMs * 1000. Example: from 0, 5000
        // bytes in 1000 ms gives 5000; then 10000 bytes in 1000 ms gives 5000*0.6 + 10000*0.4 =
        // 7000. With no bytes it halves on each call, 7000 to 3500 to 1750, then 875, which is
        // under 1024 and becomes 0. A zero or negative interval leaves the value unchanged.
        if (deltaMs <= 0) return current;
        float instant = (deltaBytes / (float) deltaMs) * 1000f;
        if (instant <= 0) {
            current *= 0.5f;
            return current < 1024 ? 0f : current;
        }
        return current <= 0 ? instant : (current * 0.6f + instant * 0.4f);
    }

    /**
     * Started by run after the client exists. The loop sleeps one second per tick and leaves on
     * interrupt, at 100% completion, or once running or stopFlag says stop; other exceptions are
     * logged and the loop goes on.
     */
    private void startMonitoring() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 means no sample yet, so the first tick only records a baseline and leaves the
                // speed unchanged.
                long lastTotal = -1;
                long lastBytes = -1;
                long lastTime = System.currentTimeMillis();
                // The whole torrent is shown as one segment starting at byte 0; segDet is rebuilt
                // each time monitoring starts.
                segDet = new SegmentDetails();
                segDet.extend(1);
                segDet.setChunkCount(1);
                List<Peer> exactPeers = new ArrayList<>();
                // Peers named directly in the magnet link are read once and handed to the client
                // on any tick where it has no peers.
                if (!StringUtils.isNullOrEmptyOrBlank(metadata.getMagnetUrl()))
                    for (InetSocketAddress a : MagnetFetcher.exactPeers(metadata.getMagnetUrl())) exactPeers.add(new Peer(a));
                
                while (running && !stopFlag) {
                    try {
                        Thread.sleep(1000);
                        if (torrent == null || client == null)
                            continue;
                        // The link's x.pe peers are handed on until the client, once it shares, knows a peer.
                        if (client.getPeers().isEmpty()) client.handleDiscoveredPeers(exactPeers);

                        // getDownloaded() counts the session only; completed bytes are derived
                        // from the content size and what is left.
                        long total = torrent.getDownloaded();
                        long completedBytes = Math.max(0, torrent.getSize() - torrent.getLeft());
                        downloaded = completedBytes;

                        SegmentInfo si = segDet.getChunkUpdates().get(0);
                        si.setStart(0);
                        // The length is kept at least as large as the completed bytes, so the
                        // segment never shows more than full.
                        si.setLength(Math.max(length, completedBytes));
                        si.setDownloaded(completedBytes);
                        
                        // Calculate speed with smoothing
                        long now = System.currentTimeMillis();
                        long timeDiff = now - lastTime;
                        if (lastTotal < 0) {
                            lastTotal = total;
                            lastBytes = completedBytes;
                            lastTime = now;
                        } else if (timeDiff > 0) {
                            // Takes the larger of the session counter's growth and the completed
                            // bytes' growth, each clamped at 0, so either one advancing counts as
                            // speed.
                            long bytesDiff = Math.max(Math.max(0, total - lastTotal),
                                    Math.max(0, completedBytes - lastBytes));
                            downloadSpeed = smoothSpeed(downloadSpeed, bytesDiff, timeDiff);
                            lastTotal = total;
                            lastBytes = completedBytes;
                            lastTime = now;
                        }

                        // Update Model
                        float completion = torrent.getCompletion();
                        // Update progress (avoid /100 scaling)
                        progress = (int) completion;

                        // Calculate ETA
                        if (downloadSpeed > 0 && length > downloaded) {
                            // downloadSpeed is in bytes per second, so 10,485,760 bytes left at
                            // 1,048,576 B/s gives 10 seconds; the seconds are cast to int for hms.
                            long remainingBytes = length - downloaded;
                            long seconds = (long) (remainingBytes / downloadSpeed);
                            eta = FormatUtilities.hms((int) seconds);
                        } else {
                            eta = "---";
                        }

                        // Fires on every tick that gets this far, including the last one before
                        // the loop exits at 100%.
                        if (listener != null) {
                            listener.downloadUpdated(id);
                        }

                        // progress holds this value truncated, so 99.9 shows as 99. Reaching 100
                        // ends only this loop; run still decides the final state.
                        if (completion >= 100.0f) {
                            break; // Done logic handled in main thread but monitor can exit
                        }
                    } catch (InterruptedException e) {
                        // stop interrupts this thread, so a sleeping monitor exits at once.
                        break;
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            }
        }, "TorrentMonitor-" + id);
        monitorThread.start();
    }

    /**
     * Order matters: the flags come first so run and the monitor treat what follows as a stop,
     * then the client is stopped and both threads are interrupted. The listener gets
     * downloadStopped and is then cleared, so run, which checks listener for null, makes no
     * further callbacks.
     */
    @Override
    public void stop() {
        this.stopFlag = true;
        this.running = false;
        if (client != null) {
            try {
                client.stop();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
        if (downloadThread != null)
            downloadThread.interrupt();
        if (monitorThread != null)
            monitorThread.interrupt();

        if (listener != null) {
            listener.downloadStopped(id);
            listener = null;
        }
    }

    /**
     * start clears stopFlag too; resume repeats the whole start path, license check included, and
     * run picks up the torrent path saved in the metadata.
     */
    @Override
    public void resume() {
        stopFlag = false;
        start();
    }

    @Override
    public int getType() {
        return 1005;
    }

    /**
     * True once run has read the torrent's name; it stays false if run ends before loading the
     * torrent.
     */
    @Override
    public boolean isFileNameChanged() {
        return newFileName != null;
    }

    @Override
    public String getNewFile() {
        return newFileName;
    }

    /**
     * TorrentMetadata is returned through its HttpMetadata supertype.
     */
    @Override
    public HttpMetadata getMetadata() {
        return metadata;
    }

    /**
     * No channels exist here; progress is shown only through the single segment that the monitor
     * fills.
     */
    @Override
    public AbstractChannel createChannel(Segment s) {
        return null;
    }

    @Override
    public void chunkInitiated(String id) {
    } // Not used

    @Override
    public boolean chunkComplete(String id) {
        return false;
    } // Not used

    @Override
    public void chunkUpdated(String id) {
    } // Not used

    /**
     * Always false, whatever the download state.
     */
    @Override
    public boolean shouldCleanup() {
        return false;
    }
}
