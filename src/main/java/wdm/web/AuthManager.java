/*
 * Holds one configured username and password and decides whether an HTTP request is authenticated.
 * init resolves the credentials from its arguments, the WDM_USER and WDM_PASSWORD environment
 * variables or a JSON file under the user's home, generating a random password if none is found,
 * and writes them back to that file. A request passes either statelessly, with the password in an
 * X-WDM-Password or Basic Authorization header, or with a token issued by login and read back by
 * extractToken. Failures are counted per client ip and shared by both paths, and sessions expire
 * after a sliding 30-day window, pruned lazily.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.Config;
import wdm.util.Logger;
import wdm.util.StringUtils;

/**
 * Lazily created singleton whose constructor is private, so getInstance is the only way in; init
 * must run before credentials are checked, otherwise configuredPassword is null and every password
 * check fails.
 */
public class AuthManager {
	private static AuthManager instance;

	private String configuredPassword;
	/**
	 * Default until init runs; init also falls back to "admin" when no username is found anywhere.
	 */
	private String configuredUser = "admin";

	// A login session, recording the client ip and user-agent it was created from.
	private static final class Session {
		/**
		 * Public identifier shown by listSessions and used by revokeSession; it differs from the
		 * map key token, which is not stored in the session, so listing sessions does not expose
		 * bearer tokens.
		 */
		final String id = UUID.randomUUID().toString();
		final String ip;
		final String userAgent;
		final long createdAt = System.currentTimeMillis();
		/**
		 * volatile because isAuthenticated refreshes these outside any lock while login and
		 * listSessions read them.
		 */
		volatile long lastSeen;
		volatile long expiresAt;

		Session(String ip, String userAgent, long expiresAt) {
			// Null ip or user agent become empty strings so listSessions always emits strings.
			this.ip = ip == null ? "" : ip;
			this.userAgent = userAgent == null ? "" : userAgent;
			lastSeen = createdAt;
			this.expiresAt = expiresAt;
		}
	}

	/**
	 * Keyed by bearer token; ConcurrentHashMap lets the unsynchronized isAuthenticated,
	 * listSessions and logout read and remove entries while login adds them.
	 */
	private final Map<String, Session> activeSessions = new ConcurrentHashMap<>();
	/**
	 * Per-ip failure counter, lockout end time and number of lockouts so far; the last one drives
	 * the growing lockout duration in registerFailure.
	 */
	private final Map<String, Integer> failedAttempts = new ConcurrentHashMap<>();
	private final Map<String, Long> lockoutUntil = new ConcurrentHashMap<>();
	private final Map<String, Integer> lockoutCount = new ConcurrentHashMap<>();

	/**
	 * 30 days in milliseconds (2,592,000,000), renewed on every request authenticated by token.
	 */
	private static final long SESSION_TTL_MS = 30L * 24 * 60 * 60 * 1000;
	private static final int MAX_FAILED_ATTEMPTS = 5;
	/**
	 * Base lockout of 30 s, doubled per repeated lockout up to LOCKOUT_MAX_MS (15 minutes).
	 */
	private static final long LOCKOUT_DURATION_MS = 30000;
	private static final long LOCKOUT_MAX_MS = 15 * 60 * 1000;

	public static synchronized AuthManager getInstance() {
		if(instance == null) {
			instance = new AuthManager();
		}

		return instance;
	}

	private AuthManager() {}

	public synchronized void init(String cliPassword) {
		init(null, cliPassword);
	}

	/**
	 * Username priority is the argument, then WDM_USER, then the saved file, then "admin"; blank
	 * values count as absent.
	 */
	public synchronized void init(String cliUser, String cliPassword) {
		String user = cliUser;

		if(StringUtils.isNullOrEmptyOrBlank(user)) {
			user = System.getenv("WDM_USER");
		}

		if(StringUtils.isNullOrEmptyOrBlank(user)) {
			user = loadFromDisk("username");
		}

		configuredUser = StringUtils.isNullOrEmptyOrBlank(user) ? "admin" : user.trim();

		initPassword(cliPassword);
		// initPassword's saved-file branch does not write, so this write is what records the
		// resolved username next to the password.
		savePasswordToDisk(configuredPassword);
	}

	public String getUsername() {
		return configuredUser;
	}

	/**
	 * Password priority is the argument, the environment, the saved file, then a generated one;
	 * every branch except the saved-file one writes the file immediately.
	 */
	private void initPassword(String cliPassword) {
		if(!StringUtils.isNullOrEmptyOrBlank(cliPassword)) {
			configuredPassword = cliPassword.trim();
			savePasswordToDisk(configuredPassword);
			Logger.log("[WDM-WEB] Mot de passe configuré via ligne de commande.");
			return;
		}

		String envPass = System.getenv("WDM_PASSWORD");

		if(!StringUtils.isNullOrEmptyOrBlank(envPass)) {
			configuredPassword = envPass.trim();
			savePasswordToDisk(configuredPassword);
			Logger.log("[WDM-WEB] Mot de passe configuré via variable d'environnement.");
			return;
		}

		String diskPass = loadPasswordFromDisk();

		if(!StringUtils.isNullOrEmptyOrBlank(diskPass)) {
			configuredPassword = diskPass.trim();
			Logger.log("[WDM-WEB] Mot de passe chargé depuis la configuration sauvegardée.");
			return;
		}

		configuredPassword = generateRandomPassword();
		savePasswordToDisk(configuredPassword);

		Logger.log("[WDM-WEB] Nouveau mot de passe aléatoire généré.");
	}

	public String getPassword() {
		return configuredPassword;
	}

	// Constant-time comparison to avoid timing-based password recovery.
	private boolean passwordMatches(String candidate) {
		// Before init, or when the header is missing, there is nothing to compare, so the check
		// fails.
		if(candidate == null || configuredPassword == null) return false;

		return MessageDigest.isEqual(candidate.getBytes(StandardCharsets.UTF_8),
				configuredPassword.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Pure check: unlike login and isAuthenticated it neither consults nor updates the lockout
	 * counters.
	 */
	public boolean credentialsMatch(String user, String password) {
		return sameUser(user) && passwordMatches(password);
	}

	public boolean isAuthenticated(HttpExchange exchange) {
		// API/native clients: send the raw password (plus the configured username)
		// as an "X-WDM-Password" (and optional "X-WDM-User") header. Stateless, so it
		// bypasses the session store; wrong values count towards the same per-ip
		// brute-force lockout as logins.
		String passHeader = exchange.getRequestHeaders().getFirst("X-WDM-Password");
		String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
		// The scheme is matched case-insensitively; either header form leads into the
		// lockout-guarded block below.
		boolean basicAuth = authHeader != null && authHeader.toLowerCase().startsWith("basic ");

		if(passHeader != null || basicAuth) {
			String clientIp = remoteIp(exchange);
			long now = System.currentTimeMillis();

			// A locked-out ip skips the header checks entirely but can still pass through the
			// session-token path below.
			if(!isLockedOut(clientIp, now)) {
				// With only a Basic header, passHeader is null and this check fails, moving on to
				// the Basic branch.
				if(passwordMatches(passHeader)) {
					String userHeader = exchange.getRequestHeaders().getFirst("X-WDM-User");
					// A missing or blank X-WDM-User is accepted; a present one must match the
					// configured username, otherwise even the correct password counts as a
					// failure.
					if(userHeader == null || userHeader.trim().isEmpty() || sameUser(userHeader)) {
						// Only the failure counter is cleared here; lockoutCount survives, so a
						// later lockout for this ip is still longer.
						failedAttempts.remove(clientIp);
						return true;
					}

					registerFailure(clientIp, now);
					return false;
				}

				// Standard HTTP Basic auth for API/native clients.
				if(basicAuth) {
					try {
						String creds = new String(Base64.getDecoder().decode(authHeader.substring(6).trim()),
								StandardCharsets.UTF_8);
						// Splitting at the first colon keeps colons inside the password; an empty
						// username part is accepted like a missing X-WDM-User.
						int colon = creds.indexOf(':');
						if(colon >= 0 && configuredPassword != null) {
							String u = creds.substring(0, colon).trim();
							if((u.isEmpty() || sameUser(u)) && passwordMatches(creds.substring(colon + 1))) {
								failedAttempts.remove(clientIp);
								return true;
							}
						}
					} catch(Exception e) {
						// malformed Authorization header - fall through to other auth methods
					}
				}

				// Reached when no header form succeeded, so a request carrying both headers costs
				// one failure, not two.
				registerFailure(clientIp, now);
			}
		}

		// Failed header requests also fall through here, so a request that also carries a valid
		// session token is still accepted.
		String token = extractToken(exchange);
		if(token == null) return false;

		Session session = activeSessions.get(token);
		if(session == null) return false;

		long now = System.currentTimeMillis();
		// Expired tokens are dropped on access rather than waiting for pruneExpired.
		if(now > session.expiresAt) {
			activeSessions.remove(token);
			return false;
		}

		// Sliding expiration: keep active sessions alive
		session.lastSeen = now;
		// A session used at least once every 30 days never expires; one left idle longer is
		// rejected on its next use.
		session.expiresAt = now + SESSION_TTL_MS;
		return true;
	}

	private boolean sameUser(String candidate) {
		// Trimmed and case-insensitive, so " Admin " matches "admin".
		return candidate != null && candidate.trim().equalsIgnoreCase(configuredUser);
	}

	private static String remoteIp(HttpExchange exchange) {
		InetSocketAddress addr = exchange.getRemoteAddress();
		if(addr == null) return "";
		// Uses the numeric address when resolved, the host string otherwise, and an empty key when
		// the exchange has no remote address.
		return addr.getAddress() != null ? addr.getAddress().getHostAddress() : addr.getHostString();
	}

	private synchronized boolean isLockedOut(String clientIp, long now) {
		Long lockedUntil = lockoutUntil.get(clientIp);
		// Expired lockouts are not removed; the stored time simply falls into the past.
		return lockedUntil != null && now < lockedUntil;
	}

	private synchronized void registerFailure(String clientIp, long now) {
		int attempts = failedAttempts.getOrDefault(clientIp, 0) + 1;
		failedAttempts.put(clientIp, attempts);

		if(attempts >= MAX_FAILED_ATTEMPTS) {
			// Duration is 30 s shifted left by strikes-1, with the shift capped at 5, then capped
			// at 15 min: strikes 1 to 5 give 30, 60, 120, 240 and 480 s, and strike 6 onwards
			// gives 960 s, clipped to 900 s.
			int strikes = lockoutCount.merge(clientIp, 1, Integer::sum);
			long duration = Math.min(LOCKOUT_MAX_MS, LOCKOUT_DURATION_MS << Math.min(strikes - 1, 5));

			lockoutUntil.put(clientIp, now + duration);
			// Resetting the counter means five more failures are needed after the lockout ends
			// before the next, longer one.
			failedAttempts.remove(clientIp);

			Logger.log("[WDM-WEB] Trop de tentatives échouées depuis " + clientIp + " - Verrouillage "
					+ (duration / 1000) + "s");
		}
	}

	public String login(String candidateUser, String candidatePassword, String clientIp) {
		return login(candidateUser, candidatePassword, clientIp, "");
	}

	public String login(String candidateUser, String candidatePassword, String clientIp, String userAgent) {
		if(!sameUser(candidateUser)) {
			// A wrong username goes through the synchronized path with forceFail set, so it
			// honours the lockout and counts as a failure just like a wrong password.
			return login(null, "\0", clientIp, true);
		}

		return login(candidateUser, candidatePassword, clientIp, userAgent, false);
	}

	/**
	 * Password-only variant that assumes the configured username and records no user agent.
	 */
	public String login(String candidatePassword, String clientIp) {
		return login(configuredUser, candidatePassword, clientIp, "", false);
	}

	private String login(String candidateUser, String candidatePassword, String clientIp, boolean forceFail) {
		return login(candidateUser, candidatePassword, clientIp, "", forceFail);
	}

	/**
	 * Every public login variant ends here; synchronized keeps the lockout check, the
	 * session-limit count and the counter updates consistent across concurrent logins.
	 */
	private synchronized String login(String candidateUser, String candidatePassword, String clientIp,
			String userAgent, boolean forceFail) {
		long now = System.currentTimeMillis();
		// Expired sessions are pruned first so they do not count against the session limit below.
		pruneExpired(now);

		Long lockedUntil = lockoutUntil.get(clientIp);
		if(lockedUntil != null && now < lockedUntil) {
			Logger.log("[WDM-WEB] IP temporairement bloquée (brute-force): " + clientIp);
			return null;
		}

		if(!forceFail && passwordMatches(candidatePassword)) {
			// A limit of zero or less means unlimited.
			int limit = Config.getInstance().getMaxWebSessions();
			if(limit > 0 && activeSessions.size() >= limit) return null; // refuse, don't reset counters

			// A successful login clears the ip's whole history, including the strike count, unlike
			// header authentication.
			failedAttempts.remove(clientIp);
			lockoutUntil.remove(clientIp);
			lockoutCount.remove(clientIp);

			// 32 hex digits of a random UUID followed by the current time in hex, used as the map
			// key and returned to the caller as the bearer token.
			String token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.currentTimeMillis());
			activeSessions.put(token, new Session(clientIp, userAgent, now + SESSION_TTL_MS));

			Logger.log("[WDM-WEB] Connexion réussie depuis " + clientIp);
			return token;
		}

		registerFailure(clientIp, now);

		return null;
	}

	/**
	 * Same test login applies, for callers that want to know before attempting a login; pruning
	 * first keeps expired sessions out of the count.
	 */
	public synchronized boolean isAtSessionLimit() {
		pruneExpired(System.currentTimeMillis());

		int limit = Config.getInstance().getMaxWebSessions();
		return limit > 0 && activeSessions.size() >= limit;
	}

	/**
	 * Called only under the instance lock; remove(key, value) deletes an entry only if it still
	 * maps to the same session, and ConcurrentHashMap iteration tolerates removal during the loop.
	 */
	private void pruneExpired(long now) {
		for(Map.Entry<String, Session> entry : activeSessions.entrySet()) {
			if(now > entry.getValue().expiresAt) {
				activeSessions.remove(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Returns one JSON row per live session with its public id, not its token, dropping expired
	 * ones met on the way; it is not synchronized and relies on the concurrent map.
	 */
	public List<JSONObject> listSessions() {
		List<JSONObject> result = new ArrayList<>();
		long now = System.currentTimeMillis();

		for(Map.Entry<String, Session> entry : activeSessions.entrySet()) {
			Session s = entry.getValue();
			if(now > s.expiresAt) {
				activeSessions.remove(entry.getKey());
				continue;
			}

			JSONObject row = new JSONObject();
			row.put("id", s.id);
			row.put("ip", s.ip);
			row.put("userAgent", s.userAgent);
			row.put("createdAt", s.createdAt);
			row.put("lastSeen", s.lastSeen);
			result.add(row);
		}

		return result;
	}

	/**
	 * Matches on the public session id from listSessions rather than the token, hence the linear
	 * scan; returns false for null, unknown or concurrently removed ids.
	 */
	public boolean revokeSession(String id) {
		if(id == null) return false;

		for(Map.Entry<String, Session> entry : activeSessions.entrySet()) {
			if(id.equals(entry.getValue().id)) {
				return activeSessions.remove(entry.getKey(), entry.getValue());
			}
		}

		return false;
	}

	public String sessionId(HttpExchange exchange) {
		String token = extractToken(exchange);
		Session session = token == null ? null : activeSessions.get(token);
		// Empty string when the request carries no token or an unknown one.
		return session == null ? "" : session.id;
	}

	/**
	 * Removes the session behind whichever token extractToken finds; an unknown token changes
	 * nothing.
	 */
	public void logout(HttpExchange exchange) {
		String token = extractToken(exchange);
		if(token != null) {
			activeSessions.remove(token);
		}
	}

	/**
	 * Sources in priority order are a Bearer Authorization header, the wdm_session cookie, then a
	 * token query parameter; the first found wins even if it matches no session, and null means
	 * none was present.
	 */
	public String extractToken(HttpExchange exchange) {
		String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
		if(authHeader != null && authHeader.toLowerCase().startsWith("bearer ")) {
			return authHeader.substring(7).trim();
		}

		String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");

		if(cookieHeader != null) {
			String[] cookies = cookieHeader.split(";");

			for(String c : cookies) {
				// Split limit 2 keeps any '=' inside the cookie value.
				String[] kv = c.trim().split("=", 2);
				if(kv.length == 2 && "wdm_session".equals(kv[0].trim())) {
					return kv[1].trim();
				}
			}
		}

		String query = exchange.getRequestURI().getQuery();
		if(query != null) {
			for(String param : query.split("&")) {
				String[] kv = param.split("=", 2);
				if(kv.length == 2 && "token".equals(kv[0])) {
					return kv[1].trim();
				}
			}
		}

		return null;
	}

	/**
	 * Returns "wdm-" followed by six characters drawn with SecureRandom from a 55-character
	 * alphabet that omits i, l, o, I, O, 0 and 1.
	 */
	private String generateRandomPassword() {
		final String chars = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		SecureRandom random = new SecureRandom();

		StringBuilder sb = new StringBuilder("wdm-");

		for(int i = 0; i < 6; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}

		return sb.toString();
	}

	private File getAuthConfigFile() {
		// Resolves to web_auth.json in a .wdm folder of the user's home, creating the folder on
		// first use; a failed mkdirs only surfaces later as a read or write error, which the
		// callers log.
		File home = new File(System.getProperty("user.home"), ".wdm");

		if(!home.exists()) {
			home.mkdirs();
		}

		return new File(home, "web_auth.json");
	}

	private String loadPasswordFromDisk() {
		return loadFromDisk("password");
	}

	/**
	 * Returns null when the file is missing, the field is absent, or reading, parsing or casting
	 * fails; errors are logged rather than thrown so init moves on to the next source.
	 */
	private String loadFromDisk(String field) {
		try {
			File f = getAuthConfigFile();
			if(!f.exists()) return null;

			JSONParser parser = new JSONParser();

			try(FileReader reader = new FileReader(f)) {
				JSONObject obj = (JSONObject) parser.parse(reader);
				if(obj != null && obj.containsKey(field)) return (String) obj.get(field);
			}
		} catch(Exception e) {
			Logger.log("[WDM-WEB] Erreur lecture mot de passe sauvegardé: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Rewrites the whole file with the current configuredUser, the given password and an updated
	 * timestamp, so configuredUser must already be set before calling.
	 */
	private void savePasswordToDisk(String password) {
		try {
			File f = getAuthConfigFile();

			JSONObject obj = new JSONObject();
			obj.put("username", configuredUser);
			obj.put("password", password);
			obj.put("updated", System.currentTimeMillis());

			try {
				// Owner-only perms set atomically at creation, so the file is never
				// readable by other accounts.
				if(!f.exists()) {
					Files.createFile(f.toPath(),
							PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
				}
			} catch(UnsupportedOperationException | IOException ignore) {
				// non-POSIX - the writer below creates the file
			}

			try(FileWriter writer = new FileWriter(f)) {
				writer.write(obj.toJSONString());
			}

			// Also applied after writing so a file that already existed gets the owner-only
			// permissions too.
			try {
				Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
			} catch(UnsupportedOperationException | IOException ignore) {
				// non-POSIX filesystem - permissions left as they are
			}
		} catch(Exception e) {
			Logger.log("[WDM-WEB] Erreur sauvegarde mot de passe: " + e.getMessage());
		}
	}
}
