package wdm.license;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.swing.SwingUtilities;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import wdm.monitoring.BrowserMonitor;
import wdm.util.Logger;

/**
 * Zentrale Instanz fuer den Lizenzstatus.
 *
 * Haelt den aktuellen Zustand, holt ihn im Hintergrund nach, schuetzt gegen
 * Uhr-Rueckdrehen und liefert allen Zugriffsstellen einen klaren Booleschen
 * Blick. Gewertet wird nur die vom Server signierte Antwort.
 */
public final class LicenseManager {

	/** Ergebnis der letzten Statusfeststellung. */
	public enum State {
		CHECKING, TRIAL, ACTIVE, EXPIRED, BLOCKED, NEEDS_ONLINE
	}

	private static final LicenseManager INSTANCE = new LicenseManager();

	public static LicenseManager get() {
		return INSTANCE;
	}

	private final String fp = DeviceIdentity.fingerprint();
	private final LicenseStore store = new LicenseStore(LicenseStore.defaultFile(), fp);
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private final SecureRandom random = new SecureRandom();

	private ScheduledExecutorService scheduler;
	private volatile LicenseToken token;
	private volatile State state = State.CHECKING;
	private volatile String lastError = "";
	private volatile long priceCents = 400;
	private volatile String currency = "usd";
	/** Server-Zeit, referenziert auf den nanoTime-Anker des letzten Kontakts. */
	private volatile long syncServerSeconds = 0;
	private volatile long syncNano = 0;
	private volatile boolean started;

	private LicenseManager() {
	}

	/** Startet die Arbeit im Hintergrund. Idempotent. */
	public synchronized void start() {
		if (started) return;
		started = true;
		store.load();
		token = LicenseToken.parse(store.token, LicenseConfig.publicKey());
		// Token muss zu diesem Geraet passen.
		if (token != null && !fp.equals(token.deviceId)) token = null;
		recompute();

		scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "wdm-license");
				t.setDaemon(true);
				return t;
			}
		});
		// Zuerst ~/.wdm/license.key einlesen bzw. den Status holen, danach alle 4 Stunden
		// nachfassen (Startverzoegerung mit Jitter).
		scheduler.execute(new Runnable() { public void run() { activateFromConfigOrRefresh(); } });
		scheduler.scheduleWithFixedDelay(new Runnable() {
			public void run() { refreshNow(); }
		}, 3 * 3600L + random.nextInt(30 * 60), 4 * 3600L, TimeUnit.SECONDS);
		scheduler.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				tick();
			}
		}, 30, 30, TimeUnit.SECONDS);
	}

	/**
	 * Liest ~/.wdm/license.key (hoechstens 256 Byte) und aktiviert damit. Datei nur bei Erfolg
	 * geloescht; ohne Schluessel holt register/refresh den Status ab.
	 */
	private void activateFromConfigOrRefresh() {
		File keyFile = new File(System.getProperty("user.home"),
				".wdm" + File.separator + "license.key");
		try {
			if (keyFile.isFile() && keyFile.length() <= 256) {
				String key = new String(Files.readAllBytes(keyFile.toPath()),
						StandardCharsets.UTF_8).trim();
				if (!key.isEmpty()) {
					String err = activate(key);
					if (err == null) {
						Files.deleteIfExists(keyFile.toPath());
						Logger.log("license key activated from ~/.wdm/license.key");
						return; // activate() hat bereits den Server-Token geholt
					}
					Logger.log("license key activation from ~/.wdm/license.key: " + err);
				}
			}
		} catch (Exception e) {
			Logger.log("could not read/clear ~/.wdm/license.key: " + e.getMessage());
		}
		refreshNow();
	}

	public void addListener(Runnable r) {
		listeners.add(r);
	}

	private void fire() {
		for (Runnable r : listeners)
			try {
			SwingUtilities.invokeLater(r);
		} catch (Throwable ignored) {
		}
		// BrowserMonitor-Status mit dem Lizenzzustand abgleichen.
		try { BrowserMonitor.getInstance().updateSettingsAndStatus(); }
		catch (Throwable ignored) {}
	}

	/** Vertrauenswuerdige Zeit: der Server ist die Zeitreferenz. */
	long trustedNow() {
		// Bezug auf die Uhr: groesser zweier Quellen, damit eine
		// rueckgedrehte Systemuhr niemals eine alte Laufzeit zurueckholt.
		long wall = System.currentTimeMillis() / 1000;
		// maxWallSeconds is a persisted high-water mark, so setting the clock back never lowers
		// the returned time.
		long best = Math.max(wall, store.maxWallSeconds);
		if (syncServerSeconds > 0) {
			// nanoTime is monotonic. Example: server time 1000 synced 90 s ago gives 1090,
			// whatever the wall clock says.
			long viaServer = syncServerSeconds + (System.nanoTime() - syncNano) / 1_000_000_000L;
			best = Math.max(best, viaServer);
		}
		return best;
	}

	/** Periodische Auswertung: Hochwasser nachziehen, Zustand fortschreiben, durchsetzen. */
	private void tick() {
		long n = trustedNow();
		if (n > store.maxWallSeconds) {
			store.maxWallSeconds = n;
			store.save();
		}
		recompute();
		LicenseGuard.enforce();
	}

	/** Leitet den Zustand aus dem Token ab. Token kommt nur vom Server (signiert). */
	private synchronized void recompute() {
		State old = state;
		LicenseToken t = token;
		State s;
		if (t == null) {
			// Keine signierte Autoritaet da. Solange noch nie Kontakt oder Fehler war:
			// pruefen. Sonst wird eine Verbindung zum Server benoetigt.
			s = (syncServerSeconds == 0 && lastError.isEmpty())
				? State.CHECKING : State.NEEDS_ONLINE;
		} else if ("blocked".equals(t.state)) {
			s = State.BLOCKED;
		} else {
			long now = trustedNow();
			// Bezahlter Token erhaelt immer mind. 3 Tage Grace.
			boolean isPaid = "active".equals(t.state) || t.licenseId > 0;
			// 259200 s is 3 days; a paid token gets at least that much grace, a trial token only
			// its own graceSeconds.
			long effectiveGrace = isPaid ? Math.max(t.graceSeconds, 259200) : t.graceSeconds;
			// Endet die Lizenz, ist sie abgelaufen -- egal wie frisch der Token ist.
			if ("expired".equals(t.state) || now >= t.licenseEnd) {
				s = State.EXPIRED;
			} else if (now > t.expires + effectiveGrace
					&& (syncServerSeconds > 0 || !lastError.isEmpty())) {
				// Nach Grace ohne Kontakt -> Verbindung noetig. Nur wenn ueberhaupt einmal
				// Kontakt/Versuch bestand (frische Offline-Starts bleiben dank Token
				// aktiv).
				s = State.NEEDS_ONLINE;
			} else {
				s = isPaid ? State.ACTIVE : State.TRIAL;
			}
		}
		state = s;
		if (s != old) fire();
	}

	public State getState() {
		return state;
	}

	public boolean isAllowed() {
		State s = state;
		return s == State.TRIAL || s == State.ACTIVE;
	}

	public long getEnd() {
		LicenseToken t = token;
		return t == null ? 0 : t.licenseEnd;
	}

	/** ganze Tage bis zum konkreten Laufzeitende, aufgerundet. */
	public int daysLeft() {
		long end = getEnd();
		if (end <= 0) return 0;
		long left = end - trustedNow();
		if (left <= 0) return 0;
		// Rounds up: 1 s left gives 1, 86400 s gives 1, 86401 s gives 2.
		return (int)((left + 86399) / 86400);
	}

	public boolean hasToken() {
		return token != null;
	}

	public boolean isKnownSubscription() {
		LicenseToken t = token;
		return t != null && ("active".equals(t.state) || t.licenseId > 0);
	}

	/** trial|active|none. */
	public String getKnownPlan() {
		LicenseToken t = token;
		if (t == null) return "none";
		return "active".equals(t.state) || t.licenseId > 0 ? "active" : "trial";
	}

	/**
	 * true = Token vorhanden und Laufzeit nicht abgelaufen, aber ohne Serverkontakt ist die
	 * Grace vorbei.
	 */
	public boolean isOfflineVerificationRequired() {
		return state == State.NEEDS_ONLINE && token != null && daysLeft() > 0;
	}

	/**
	 * Letzter Fehlercode oder letzte Fehlermeldung einer Registrierung/Aktualisierung.
	 * <ul>
	 *   <li>{@code "offline"} = keine Verbindung</li>
	 *   <li>{@code "cert_error"} = TLS-Zertifikatfehler</li>
	 * </ul>
	 */
	public String getLastError() { return lastError; }

	/** true = TLS-/Zertifikatfehler oder ungueltige Antwort. */
	public boolean isCertificateError() {
		String err = lastError == null ? "" : lastError;
		if (err.isEmpty()) return false;
		String low = err.toLowerCase(Locale.ROOT);
		return "cert_error".equals(low)
				|| "invalid_answer".equals(low)
				|| low.contains("pinned keys")
				|| low.contains("certificate")
				|| low.contains("pkix");  // TrustManager-Fehler
	}

	/** Stabiler Fehlercode fuer UI und Retry-Policy. */
	public String getErrorCode() {
		if (lastError == null || lastError.isEmpty()) return "";
		if ("invalid_answer".equals(lastError) || "bad_signature".equals(lastError)) return lastError;
		return isCertificateError() ? "cert_error" : "offline";
	}

	/** Klassifiziert einen Verbindungsfehler als "cert_error" oder "offline". */
	public static String classifyException(Throwable e) {
		// Walks the whole cause chain, so an SSL cause wrapped in an IOException is still classed
		// as cert_error.
		for (Throwable cur = e; cur != null; cur = cur.getCause()) {
			if (cur instanceof CertificateException
					|| cur instanceof SSLHandshakeException
					|| cur instanceof SSLPeerUnverifiedException) {
				return "cert_error";
			}
			String msg = cur.getMessage();
			if (msg != null) {
				String low = msg.toLowerCase(Locale.ROOT);
				if (low.contains("pinned keys")
						|| low.contains("certificate")
						|| low.contains("ssl")
						|| low.contains("pkix")) {
					return "cert_error";
				}
			}
		}
		return "offline";
	}

	public long getPriceCents() {
		return priceCents;
	}

	public String getCurrency() {
		return currency;
	}

	public String deviceShortId() {
		return DeviceIdentity.shortId();
	}

	/**
	 * Holt Token beim Server und nimmt ihn an. key==null bedeutet reiner Refresh.
	 * Wirft ServerError("invalid_answer"), wenn Token, Geraet oder Nonce nicht passen.
	 */
	private JSONObject request(String path, String key) throws Exception {
		// Two random longs in hex, up to 32 characters; leading zeros are dropped, so the length
		// varies.
		String nonce = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		JSONObject body = new JSONObject();
		body.put("fp", fp);
		body.put("hw", DeviceIdentity.hardwareHash());
		JSONArray hwParts = new JSONArray();
		hwParts.addAll(DeviceIdentity.parts());
		body.put("parts", hwParts);
		body.put("app", "1.0.1");
		body.put("os", DeviceIdentity.osLabel());
		body.put("n", nonce);
		body.put("ih", Integrity.hash());
		if (key != null) body.put("key", key);
		// The request key is sent only while there is no token held or stored.
		if (token == null || store.token == null || store.token.isEmpty())
			body.put("k", DeviceIdentity.requestKey());
		JSONObject answer = LicenseClient.post(path, body);
		LicenseToken t = LicenseToken.parse(String.valueOf(answer.get("token")), LicenseConfig.publicKey());
		// A matching nonce binds the signed answer to this request, so a replayed earlier answer
		// is rejected.
		if (t == null || !fp.equals(t.deviceId) || !nonce.equals(t.nonce))
			throw new LicenseClient.ServerError("invalid_answer", 0);
		accept(t, answer);
		return answer;
	}

	/** Übernimmt eine vom Server signierte Antwort. */
	private synchronized void accept(LicenseToken t, JSONObject answer) {
		token = t;
		store.token = t.raw;
		syncServerSeconds = t.serverTime;
		syncNano = System.nanoTime();
		// Shares the offset between server and local clock with LicenseClient.
		LicenseClient.clockOffset = t.serverTime - System.currentTimeMillis() / 1000;
		// Server time also raises the stored high-water mark, so the clock cannot be wound back
		// below it later.
		store.maxWallSeconds = Math.max(store.maxWallSeconds, t.serverTime);
		store.save();
		Object price = answer.get("price");
		if (price instanceof JSONObject) {
			Object c = ((JSONObject) price).get("cents");
			if (c instanceof Number) priceCents = ((Number) c).longValue();
			Object cur = ((JSONObject) price).get("currency");
			if (cur != null) currency = String.valueOf(cur);
		}
		// The error is cleared before recompute, because an error alone can lead to NEEDS_ONLINE.
		lastError = "";
		recompute();
	}

	/** Holt eine frische Antwort. Blockiert kurz, nie auf dem UI-Thread verwenden. */
	public synchronized void refreshNow() {
		String prevError = lastError;
		State prevState = state;
		try {
			// Without a token the device registers; otherwise it refreshes.
			request(token == null ? "/api/v1/register" : "/api/v1/refresh", null);
		} catch (LicenseClient.ServerError e) {
			// Der Server kennt dieses Geraet nicht (mehr): ein frischer /register
			// behebt das.
			if ("unknown_device".equals(e.code)) {
				try {
					request("/api/v1/register", null);
					return; // accept() hat den Status bereits frisch gesetzt
				} catch (Exception e2) {
					lastError = e2.getMessage() == null ? classifyException(e2) : e2.getMessage();
				}
			} else {
				lastError = e.code;
			}
			Logger.log("license refresh: " + lastError);
		} catch (Exception e) {
			lastError = e.getMessage() == null ? classifyException(e) : e.getMessage();
			Logger.log("license refresh failed: " + lastError);
		}
		recompute();

		// Hat recompute den State nicht geaendert, aber der Fehler sich geaendert,
		// trotzdem die Listener benachrichtigen.
		if (state == prevState && !Objects.equals(prevError, lastError)) {
			fire();
		}

		// Bei Zertifikatfehlern keinen Retry planen. Sonst nach 60 Sekunden erneut
		// versuchen, falls der Fehler noch besteht.
		if (!lastError.isEmpty() && !isCertificateError() && scheduler != null) {
			scheduler.schedule(new Runnable() {
				public void run() {
					if (!lastError.isEmpty()) refreshNow();
				}
			}, 60, TimeUnit.SECONDS);
		}
	}

	/** Nicht-blockierender Refresh fuer Aufrufer aus der UI. */
	public void refreshAsync(final Runnable done) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				refreshNow();
				if (done != null) SwingUtilities.invokeLater(done);
			}
		}, "wdm-license-refresh");
		t.setDaemon(true);
		t.start();
	}

	/** Reicht den Lizenz-Schluessel ein. @return null bei Erfolg, sonst Code. */
	public String activate(String key) {
		try {
			// A null key is sent as an empty string, so the server still receives a key field.
			request("/api/v1/activate", key == null ? "" : key.trim());
			return null;
		} catch (LicenseClient.ServerError e) {
			lastError = e.code;
			fire();
			return e.code;
		} catch (Exception e) {
			String code = classifyException(e);
			lastError = e.getMessage() == null ? code : e.getMessage();
			Logger.log("license activate failed (" + code + "): " + lastError);
			fire();
			return code;
		}
	}

	/** Entkoppelt dieses Geraet beim Server. @return null bei Erfolg, sonst "offline". */
	public String deactivate() {
		try {
			JSONObject body = new JSONObject();
			body.put("fp", fp);
			LicenseClient.post("/api/v1/deactivate", body);
			refreshNow();  // Zustand ist serverseitig Autoritaet
			return null;
		} catch (Exception e) {
			return "offline";
		}
	}
}
