package wdm.license;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import wdm.DownloadEntry;
import wdm.WDMApp;
import wdm.ui.components.Dialogs;
import wdm.ui.res.StringResource;
import wdm.util.Logger;

/**
 * Blockiert frische Download-Anfragen, wenn die Lizenz nicht gilt, und pausiert
 * laufende Transfers, die die Freigrenze ueberschreiten.
 *
 * Rueckgabe-Protokoll:
 *   true  = darf weiterlaufen
 *   false = abgelehnt, Aufrufer bricht ab
 *
 * Im Blocked-Zustand zusaetzlich eine sichtbare Erklaerung einblenden, die
 * sich selbst drosselt.
 */
public final class LicenseGuard {

	/** Callback, der die Erklaerung einblendet. */
	private static volatile Runnable blockedNotifier;
	private static volatile long lastNotice = 0;
	private static volatile long lastLimitNotice = 0;

	/**
	 * Lizenzfreie Nutzung bis zu dieser Dateigroesse (20 MB). Ohne gueltige Lizenz werden
	 * nur Vorgaenge bis zu dieser Groesse angenommen. Mit gueltiger Lizenz gibt es kein Limit.
	 */
	public static final long FREE_LIMIT_BYTES = 20L * 1_048_576L;

	private LicenseGuard() {
	}

	/** Frischer Download, jede Quelle. true = weiter. */
	public static boolean requireDownload(String point, long knownBytes) {
		if (allowed()) return true;
		// A size of zero or below passes here, so a download whose size is not yet known is only
		// stopped later by pauseOverLimit.
		if (knownBytes > FREE_LIMIT_BYTES) {
			Logger.log("download refused in free mode, " + knownBytes
					+ " bytes (" + point + ")");
			noticeLimit();
			return false;
		}
		return true;
	}

	/**
	 * Konvertierung, lizenzfrei bis 20 MB. Geprueft wird die Gesamtgroesse der
	 * Datei(en). true = weiter, false = abgelehnt.
	 */
	public static boolean requireFiles(String point, List<String> files) {
		if (allowed()) return true;
		long total = 0;
		// A missing file has length 0 and adds nothing to the total.
		for (String f : files) total += new File(f).length();
		// Exactly 20 MB (20,971,520 bytes) is still allowed; only a larger total is refused.
		if (total <= FREE_LIMIT_BYTES) return true;
		Logger.log("conversion refused in free mode, " + total + " bytes (" + point + ")");
		noticeLimit();
		return false;
	}

	/** Gedrosselte Hinweis-Box, dass ab 20 MB eine Lizenz benoetigt wird. */
	private static void noticeLimit() {
		long now = System.currentTimeMillis();
		// At most one notice every 20 seconds. The timestamp is set before the headless check, so
		// headless runs are throttled the same way.
		if (now - lastLimitNotice < 20_000) return;
		lastLimitNotice = now;
		if (GraphicsEnvironment.isHeadless()) return;
		Logger.log("free-mode notice, license state " + LicenseManager.get().getState());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The state is checked again on the event thread, because a license may have
				// become valid or a check may have started since the notice was queued.
				if (allowed() || LicenseManager.get().getState() == LicenseManager.State.CHECKING) return;
				Dialogs.showMessageDialog(null,
						StringResource.getOr("MSG_FREE_LIMIT",
								"Without a license, downloads and conversions are limited to files of 20 MB. Activate a license to remove the limit."),
						StringResource.getOr("MSG_FREE_LIMIT_TITLE", "Free mode"),
						javax.swing.JOptionPane.WARNING_MESSAGE);
			}
		});
	}

	/** Prueft regelmaessig laufende Transfers gegen die Freigrenze. */
	private static final ScheduledExecutorService limitWatch =
			Executors.newSingleThreadScheduledExecutor(
					new ThreadFactory() {
						public Thread newThread(Runnable r) {
							Thread t = new Thread(r, "wdm-free-limit");
							t.setDaemon(true);
							return t;
						}
					});
	static {
		// This starts as soon as the class is loaded: first run after 3 s, then 2 s after each run
		// ends.
		limitWatch.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				pauseOverLimit();
			}
		}, 3, 2, TimeUnit.SECONDS);
	}

	/**
	 * Ohne gueltige Lizenz werden laufende Transfers automatisch angehalten, sobald mehr
	 * als 20 MB heruntergeladen sind.
	 */
	private static void pauseOverLimit() {
		try {
			if (allowed() || LicenseManager.get().getState() == LicenseManager.State.CHECKING) return;
			WDMApp app = WDMApp.getInstance();
			boolean paused = false;
			// Iterates over a copy of the keys, so pausing a download cannot change the map while
			// it is being walked.
			for (String id : new ArrayList<>(app.getDownloads().keySet())) {
				DownloadEntry e = app.getEntry(id);
				if (e == null) continue;
				int st = e.getState();
				// 110 = laeuft, 910 = Nachbearbeitung
				if ((st == 110 || st == 910)
						&& e.getDownloaded() > FREE_LIMIT_BYTES) {
					app.pauseDownload(id);
					paused = true;
				}
			}
			// One notice per pass, however many transfers were paused.
			if (paused) noticeLimit();
		} catch (Throwable ignored) {
		}
	}

	/** Registriert den Hinweisdialog, der beim Block erscheint. */
	public static void setBlockedNotifier(Runnable r) {
		blockedNotifier = r;
	}

	/** Schneller Leseblick auf den Lizenzzustand. */
	public static boolean allowed() {
		LicenseManager m = LicenseManager.get();
		return m.isAllowed();
	}

	/** Prueft einen frischen Start. true = weiter. */
	public static boolean require(String point) {
		if (allowed()) return true;
		Logger.log("download blocked by the license check (" + point + ")");
		long now = System.currentTimeMillis();
		Runnable r = blockedNotifier;
		// Without a registered notifier, the refusal is only logged. Otherwise the explanation
		// appears at most once every 4 seconds.
		if (r != null && now - lastNotice > 4000) {
			lastNotice = now;
			SwingUtilities.invokeLater(r);
		}
		return false;
	}

	/** Pausiert laufende Transfers ueber der Freigrenze, wenn keine Lizenz gilt. */
	static void enforce() {
		if (allowed()) return;
		pauseOverLimit();
	}
}
