package wdm.monitoring;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.license.LicenseGuard;
import wdm.ui.components.Dialogs;
import wdm.ui.components.TrayHandler;
import wdm.ui.res.StringResource;
import wdm.util.Logger;
import wdm.util.WDMUtils;

/**
 * Receives a file that a browser page uploads chunk by chunk and writes it
 * down as a resumable download entry.
 *
 * <p>Chunks are written at their offsets into a side-by-side
 * {@code .wdmpart} file, so resuming is a seek; the part file is renamed
 * to its target once the upload is complete.
 */
public final class PageUploads {

	// An active upload whose page has not polled for this long is paused.
	private static final long ALIVE_MS = 150000;

	// An active upload that has received no chunk for this long is paused,
	// even if its page still polls.
	private static final long STALL_MS = 120000;
	public static final String ID_PREFIX = "pu-";

	private static final class Upload {
		DownloadEntry entry;
		File part;
		File target;
		RandomAccessFile out;
		long total;
		long done;
		long lastReport;
		volatile long lastSeen;
		volatile long lastPut = System.currentTimeMillis();
	}

	private static final Map<String, Upload> ACTIVE = new ConcurrentHashMap<>();

	// Entries marked as interrupted: the first poll from a page for such a
	// paused entry resumes it without asking the user. Kept in memory only.
	private static final Set<String> INTERRUPTED = ConcurrentHashMap.newKeySet();

	public static void markInterrupted(String entryId) {
		INTERRUPTED.add(entryId);
	}

	// Background watch: an active upload whose page went silent, or that
	// stopped receiving data, is paused and the user is notified.
	static {
		final ScheduledExecutorService watcher = Executors
				.newSingleThreadScheduledExecutor(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "wdm-page-upload");
						t.setDaemon(true);
						return t;
					}
				});
		watcher.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					synchronized (PageUploads.class) {
						long now = System.currentTimeMillis();
						for (Upload u : ACTIVE.values()) {
							// Lost = nobody polls (no heartbeat) OR no
							// chunk has arrived for a while.
							if (u.entry.getState() == 110
									&& (now - u.lastSeen > ALIVE_MS || now - u.lastPut > STALL_MS)) {
								WDMApp.getInstance().pageUploadState(u.entry.getId(), 130);
								tellStalled(u.entry.getFile());
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}
		}, 10, 5, TimeUnit.SECONDS);
	}

	private PageUploads() {
	}

	public static boolean owns(String entryId) {
		return entryId != null && entryId.startsWith(ID_PREFIX);
	}

	// The id derives from the key, so the same key always maps to the
	// same entry.
	static String idOf(String key) {
		try {
			StringBuilder sb = new StringBuilder(ID_PREFIX);
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (byte b : md.digest(key.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.substring(0, ID_PREFIX.length() + 20);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String cleanName(String raw) {
		String n = raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]+", " ").replaceAll("\\s+", " ").trim();
		while (n.startsWith("."))
			n = n.substring(1).trim();
		if (n.length() > 120) {
			String ext = n.lastIndexOf('.') > 0 && n.length() - n.lastIndexOf('.') <= 6 ? n.substring(n.lastIndexOf('.')) : "";
			n = n.substring(0, 120 - ext.length()).trim() + ext;
		}
		if (n.isEmpty())
			n = "Video";
		if (!n.matches("(?s).*\\.[A-Za-z0-9]{2,5}$"))
			n += ".mp4";
		if (n.matches("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?"))
			n = "_" + n;
		return n;
	}

	private static File unique(File dir, String name) {
		File f = new File(dir, name);
		if (!f.exists() && !new File(dir, name + ".wdmpart").exists())
			return f;
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 2; i < 1000; i++) {
			f = new File(dir, base + " (" + i + ")" + ext);
			if (!f.exists() && !new File(dir, f.getName() + ".wdmpart").exists())
				return f;
		}
		return new File(dir, base + " " + System.currentTimeMillis() + ext);
	}

	// The handle of a running upload, rebuilt from the entry and the size
	// of its .wdmpart when it is not in memory.
	private static Upload find(String key) throws IOException {
		String id = idOf(key);
		Upload u = ACTIVE.get(id);
		if (u != null)
			return u;
		DownloadEntry ent = WDMApp.getInstance().getEntry(id);
		if (ent == null)
			return null;
		u = new Upload();
		u.entry = ent;
		u.total = ent.getSize();
		u.target = new File(WDMApp.getInstance().getFolder(ent), ent.getFile());
		u.part = new File(u.target.getParentFile(), u.target.getName() + ".wdmpart");
		if (ent.getState() != 100) {
			u.out = new RandomAccessFile(u.part, "rw");
			u.done = u.out.length();
			ent.setDownloaded(u.done);
			if (u.total > 0)
				ent.setProgress((int) Math.min(99, u.done * 100 / u.total));
			ACTIVE.put(id, u);
		}
		return u;
	}

	public static synchronized String state(String key, String name, long total, boolean resume) {
		try {
			Upload u = find(key);
			if (u == null)
				return "{\"done\":0,\"paused\":false,\"finished\":false}";
			u.lastSeen = System.currentTimeMillis();
			if (u.entry.getState() == 100)
				return "{\"done\":" + u.total + ",\"paused\":false,\"finished\":true}";
			if (resume) {
				u.lastPut = System.currentTimeMillis();
				u.entry.setStartedByUser(true);
			}
			// A paused entry marked as interrupted is resumed by the first
			// poll that reaches it, without the user having to act.
			if (!resume && u.entry.getState() == 130 && INTERRUPTED.remove(u.entry.getId())) {
				resume = true;
				u.lastPut = System.currentTimeMillis();
				u.entry.setStartedByUser(true);
			}
			if (resume && u.entry.getState() != 110)
				WDMApp.getInstance().pageUploadState(u.entry.getId(), 110);
			boolean paused = u.entry.getState() == 130;
			return "{\"done\":" + u.done + ",\"paused\":" + paused + ",\"finished\":false}";
		} catch (IOException e) {
			Logger.log(e);
			return "{\"done\":0,\"paused\":false,\"finished\":false}";
		}
	}

	// Returns the number of bytes received on success, or a negative
	// code: -402 (licence), -409 (offset out of sequence), -410 (the
	// file is already complete), -423 (paused), -500 (error).
	static synchronized long put(String key, String name, long offset, long total, byte[] body, boolean last) {
		try {
			Upload u = find(key);
			if (u != null && u.entry.getState() == 100) {
				return -410;
			}
			if (u == null) {
				if (offset != 0)
					return -409;
				if (!LicenseGuard.requireDownload("page", total))
					return -402;
				String clean = cleanName(name);
				// Only category 40 is kept; everything else is filed under 30.
				int category = WDMUtils.findCategory(clean);
				if (category != 40)
					category = 30;
				u = new Upload();
				u.total = total;
				u.entry = WDMApp.getInstance().pageUploadStart(idOf(key), clean, total, category);
				File dir = new File(WDMApp.getInstance().getFolder(u.entry));
				if (!dir.isDirectory() && !dir.mkdirs()) {
					WDMApp.getInstance().pageUploadState(u.entry.getId(), 140);
					return -500;
				}
				u.target = unique(dir, clean);
				// The entry takes the name actually used on disk.
				u.entry.setFile(u.target.getName());
				u.part = new File(dir, u.target.getName() + ".wdmpart");
				u.out = new RandomAccessFile(u.part, "rw");
				ACTIVE.put(u.entry.getId(), u);
				Logger.log("page upload started: " + u.target.getName() + " (" + total + " bytes)");
			}
			u.lastSeen = System.currentTimeMillis();
			if (u.entry.getState() == 130)
				return -423;
			if (u.entry.getState() != 110)
				WDMApp.getInstance().pageUploadState(u.entry.getId(), 110);
			if (offset != u.done)
				return -409;
			u.out.seek(offset);
			u.out.write(body);
			u.done += body.length;
			u.lastPut = System.currentTimeMillis();
			long now = System.currentTimeMillis();
			if (now - u.lastReport > 700) {
				u.lastReport = now;
				WDMApp.getInstance().pageUploadProgress(u.entry.getId(), u.done);
			}
			if (last || (u.total > 0 && u.done >= u.total)) {
				u.out.close();
				ACTIVE.remove(u.entry.getId());
				boolean ok = u.part.renameTo(u.target);
				WDMApp.getInstance().pageUploadState(u.entry.getId(), ok ? 100 : 140);
				Logger.log("page upload " + (ok ? "finished: " : "could not be renamed: ") + u.target.getName());
			}
			return u.done;
		} catch (IOException | RuntimeException e) {
			Logger.log(e);
			return -500;
		}
	}

	public static synchronized void pause(String entryId) {
		INTERRUPTED.remove(entryId);
		DownloadEntry ent = WDMApp.getInstance().getEntry(entryId);
		if (ent == null || ent.getState() == 100)
			return;
		// The entry stops taking bytes; the page sees the paused state on
		// its next poll.
		WDMApp.getInstance().pageUploadState(entryId, 130);
	}

	// The transfer starts over at zero: the bytes received so far are
	// discarded and the entry is resumed.
	public static synchronized void restart(String entryId) {
		Upload u = ACTIVE.get(entryId);
		try {
			if (u != null && u.out != null) {
				u.out.setLength(0);
				u.done = 0;
			} else {
				DownloadEntry ent = WDMApp.getInstance().getEntry(entryId);
				if (ent != null) {
					File dir = new File(WDMApp.getInstance().getFolder(ent));
					new File(dir, ent.getFile() + ".wdmpart").delete();
				}
			}
		} catch (IOException e) {
			Logger.log(e);
		}
		WDMApp.getInstance().pageUploadProgress(entryId, 0);
		WDMApp.getInstance().pageUploadState(entryId, 130);
		resume(entryId);
	}

	public static synchronized void resume(String entryId) {
		DownloadEntry ent = WDMApp.getInstance().getEntry(entryId);
		if (ent == null || ent.getState() == 100)
			return;
		Upload u = ACTIVE.get(entryId);
		if (u != null && System.currentTimeMillis() - u.lastSeen < ALIVE_MS) {
			// Its page is still polling: switching the state back is enough.
			u.lastPut = System.currentTimeMillis();
			WDMApp.getInstance().pageUploadState(entryId, 110);
			return;
		}
		// No page is behind the entry: it stays paused and the user is
		// told to reopen the page.
		WDMApp.getInstance().pageUploadState(entryId, 130);
		final String file = ent.getFile();
		if (!GraphicsEnvironment.isHeadless()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Dialogs.showMessageDialog(null,
							StringResource.getOr("MSG_PAGE_RESUME", "This video can only be read by the browser page that shows it (Telegram Web), so WDM cannot continue it on its own. Open the video again in your browser and click Download: the transfer goes on where it stopped.")
									+ "\n\n" + file, "WDM", JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
	}

	private static void tellStalled(String file) {
		try {
			String text = String.format(
					StringResource
							.getOr("MSG_PAGE_STALLED",
									"The transfer of “%s” has stopped: the browser no longer sends anything (video or tab closed). To continue, open it again in Telegram and click Download: WDM goes on where it stopped."),
					file);
			TrayHandler.showNotification("WDM", text);
		} catch (Throwable t) {
			Logger.log("page upload: could not show the notice (" + t + ")");
		}
	}

	public static synchronized void discard(String entryId, boolean deleteFile) {
		Upload u = ACTIVE.remove(entryId);
		DownloadEntry ent = WDMApp.getInstance().getEntry(entryId);
		try {
			if (u != null && u.out != null)
				u.out.close();
		} catch (IOException ignored) {
		}
		if (ent != null && ent.getState() != 100) {
			new File(new File(WDMApp.getInstance().getFolder(ent)), ent.getFile() + ".wdmpart").delete();
		}
	}
}
