package wdm.videoparser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wdm.Config;
import wdm.WDMApp;
import wdm.license.LicenseGuard;
import wdm.network.AutoProxyResolver;
import wdm.network.http.WebProxy;
import wdm.util.Logger;
import wdm.util.NetUtils;
import wdm.util.StringUtils;
import wdm.util.WDMUtils;

public class YoutubeDLHandler {

	private Process proc;
	private int exitCode;

	private String url;
	private String ydlLocation;
	private String user;
	private String pass;
	private List<String> sessionCookies;
	private boolean stop;
	private boolean forceFullMode = false;
	private boolean allowPlaylist = false;
	private boolean bypassCache = false;
	private ArrayList<YdlResponse.YdlVideo> videos;
	
	public YoutubeDLHandler(String url, String user, String pass)
	{
		this (url, user, pass, false, false);
	}

	public YoutubeDLHandler(String url, String user, String pass, boolean forceFullMode)
	{
		this (url, user, pass, forceFullMode, false);
	}

	public YoutubeDLHandler(String url, String user, String pass, boolean forceFullMode, boolean allowPlaylist)
	{
		this.url = url;
		this.videos = new ArrayList<YdlResponse.YdlVideo>();
		this.user = user;
		this.pass = pass;
		this.forceFullMode = forceFullMode;
		this.allowPlaylist = allowPlaylist;
	}

	/**
	 * The yt-dlp executable known to WDM, or null if there is none.
	 */
	private static File findYdlExecutable() {
		return WDMUtils.getYdlFile();
	}

	/**
	 * Pick a JavaScript runtime for YouTube's JS challenge and return its yt-dlp <c>--js-runtimes</c>
	 * value as <c>runtime:path</c>, or null if none is usable. Prefers the <b>Deno</b> runtime known
	 * to WDM and falls back to <b>Node.js</b>. Only applied to YouTube runs.
	 */
	private static String findJsRuntimeArg() {
		File deno = WDMUtils.getDenoFile();
		if (WDMUtils.isWorkingComponent(deno)) return "deno:" + deno.getAbsolutePath();
		String node = findNodeOrJsRuntime();
		return node != null ? "node:" + node : null;
	}

	private static String findNodeOrJsRuntime() {
		File f = WDMUtils.findExecutableOnPath("node");
		if (f != null && f.exists()) return f.getAbsolutePath();
		
		if (WDMUtils.detectOS() == 10) { // Windows
			String progFiles = System.getenv("ProgramFiles");
			if (progFiles != null) {
				File nf = new File(progFiles, "nodejs\\node.exe");
				if (nf.exists()) return nf.getAbsolutePath();
			}
			String localApp = System.getenv("LOCALAPPDATA");
			if (localApp != null) {
				File nf = new File(localApp, "Programs\\nodejs\\node.exe");
				if (nf.exists()) return nf.getAbsolutePath();
			}
		}
		
		String userHome = System.getProperty("user.home");
		if (userHome != null) {
			File nvmDir = new File(userHome, ".nvm/versions/node");
			if (nvmDir.exists() && nvmDir.isDirectory()) {
				File[] versions = nvmDir.listFiles();
				if (versions != null && versions.length > 0) {
					for (File v : versions) {
						File nodeExe = new File(v, "bin/node");
						if (nodeExe.exists()) return nodeExe.getAbsolutePath();
					}
				}
			}
		}
		
		String[] fallbackPaths = {"/usr/bin/node", "/usr/local/bin/node", "/usr/bin/nodejs"};
		for (String p : fallbackPaths) {
			File nodeF = new File(p);
			if (nodeF.exists()) return nodeF.getAbsolutePath();
		}
		
		return null;
	}

	// Extraction cache: avoids re-running the slow yt-dlp call when the same URL is
	// requested twice, e.g. once for the prefetch of video info and again for a real download,
	// or when the user expands the format list for the same video multiple times. Valid for a
	// few minutes; startFresh() bypasses it and re-extracts.
	private static class CacheEntry {
		final long time = System.currentTimeMillis();
		final ArrayList<YdlResponse.YdlVideo> videos;
		CacheEntry(ArrayList<YdlResponse.YdlVideo> videos) { this.videos = videos; }
	}
	private static final long CACHE_TTL_MS = 600000; // 10 minutes
	private static final int CACHE_MAX = 20;
	private static final ConcurrentHashMap<String, CacheEntry> CACHE = new ConcurrentHashMap<>();
	// Single-flight: if the prefetch is already extracting the same URL, the real download waits
	// for that result instead of launching a second (parallel) yt-dlp.
	// A different URL (another tab) can run concurrently.
	private static final ConcurrentHashMap<String, CompletableFuture<ArrayList<YdlResponse.YdlVideo>>> INFLIGHT =
			new ConcurrentHashMap<>();

	/** Matches the TikTok page form {@code (www.|m.)tiktok.com/@user/video/<numericId>} and captures
	 *  the numeric video id, so different user prefixes of one video map to one extraction. */
	private static final Pattern TIKTOK_VIDEO_ID_PATTERN =
			Pattern.compile("(?i)^https?://(?:www\\.|m\\.)?tiktok\\.com/@[^/?#]+/video/(\\d+).*");

	/** For a TikTok {@code (www.|m.)tiktok.com/@user/video/<numericId>} URL, return {@code <numericId>};
	 *  for anything else return {@code null}. */
	public static String extractTikTokVideoId(String pageUrl) {
		if (StringUtils.isNullOrEmptyOrBlank(pageUrl)) return null;
		Matcher m = TIKTOK_VIDEO_ID_PATTERN.matcher(pageUrl.trim());
		return m.matches() ? m.group(1) : null;
	}

	/** Page URL recorded for each TikTok video id. */
	private static final ConcurrentHashMap<String, String> TIKTOK_PAGE_BY_ID = new ConcurrentHashMap<>();

	/** Register a page URL for its TikTok video id so subsequent {@link #resolvePageUrl} calls return
	 *  it. A {@code /@_/video/} URL always replaces the recorded one; other forms are only recorded
	 *  when nothing is known yet. */
	public static void recordTikTokPageUrl(String pageUrl) {
		String id = extractTikTokVideoId(pageUrl);
		if (id == null) return;
		// Strip query and fragment.
		String clean = pageUrl.split("[?#]")[0];
		// The normalized "/@_/video/" form always replaces the stored URL. Any other form is kept
		// only if it arrived first.
		if (clean.contains("/@_/video/")) {
			TIKTOK_PAGE_BY_ID.put(id, clean);
		} else {
			TIKTOK_PAGE_BY_ID.putIfAbsent(id, clean);
		}
	}

	/** Return the recorded page URL for a TikTok video id, falling back to the supplied URL when no
	 *  mapping is known. */
	public static String resolvePageUrl(String pageUrl) {
		String id = extractTikTokVideoId(pageUrl);
		if (id != null) {
			String canonical = TIKTOK_PAGE_BY_ID.get(id);
			if (canonical != null) return canonical;
		}
		return pageUrl;
	}

	/** Collapse aliases of the same resource to a single canonical URL, so caches and map keys treat
	 *  them as one. Returns "" when {@code pageUrl} is null or blank.
	 *  <ul>
	 *    <li>YouTube URLs with a video id → {@code www.youtube.com/watch?v=<id>}.</li>
	 *    <li>TikTok {@code /@user/video/<numericId>} URLs → {@code www.tiktok.com/@_/video/<numericId>}.</li>
	 *    <li>Anything else → {@code pageUrl} with the fragment stripped.</li>
	 *  </ul> */
	public static String normalizePageUrl(String pageUrl) {
		if (StringUtils.isNullOrEmptyOrBlank(pageUrl)) return "";
		String ytId = WDMUtils.extractYoutubeVideoId(pageUrl);
		if (ytId != null && !ytId.isEmpty())
			return "https://www.youtube.com/watch?v=" + ytId;
		String ttId = extractTikTokVideoId(pageUrl);
		if (ttId != null && !ttId.isEmpty())
			return "https://www.tiktok.com/@_/video/" + ttId;
		int hash = pageUrl.indexOf('#');
		return hash >= 0 ? pageUrl.substring(0, hash) : pageUrl;
	}

	private static String computeCacheKey(String url, boolean forceFullMode, boolean allowPlaylist) {
		// Key also on the extraction mode (Express or not): the parsed result depends on it.
		boolean express = !forceFullMode && Config.getInstance().getYoutubeExtractionMode() == 0;
		// --no-playlist vs --yes-playlist produces different JSON (single video vs the whole list),
		// so allowPlaylist is part of the key. Playlist URLs are kept as-is; single-video URLs are
		// normalized so aliases of one resource share a cache entry.
		// The configured audio language is part of the key as well.
		String keyUrl = allowPlaylist ? url : normalizePageUrl(url);
		return keyUrl + "|" + express + "|" + allowPlaylist + "|" + Config.getInstance().getAudioLanguage();
	}

	private String cacheKey() {
		return computeCacheKey(url, forceFullMode, allowPlaylist);
	}

	/**
	 * copyVideos gives each caller its own list, so adding to the cache, a waiter's list or a
	 * handler's list does not change the others. The mediaFormats list is copied, but the format
	 * objects inside it are shared.
	 */
	private static ArrayList<YdlResponse.YdlVideo> copyVideos(ArrayList<YdlResponse.YdlVideo> src) {
		ArrayList<YdlResponse.YdlVideo> out = new ArrayList<YdlResponse.YdlVideo>();
		for (YdlResponse.YdlVideo v : src) {
			YdlResponse.YdlVideo c = new YdlResponse.YdlVideo();
			c.title = v.title;
			c.mediaFormats = new ArrayList<>(v.mediaFormats);
			c.index = v.index;
			c.thumbnail = v.thumbnail;
			c.duration = v.duration;
			c.webpage_url = v.webpage_url;
			out.add(c);
		}
		return out;
	}

	private static void storeInCache(String key, ArrayList<YdlResponse.YdlVideo> videos) {
		long now = System.currentTimeMillis();
		// Expired entries are removed first. If the cache is still at 20 or more entries, it is
		// emptied completely, which keeps it bounded without LRU bookkeeping.
		for (Map.Entry<String, CacheEntry> e : CACHE.entrySet()) {
			if (now - e.getValue().time > CACHE_TTL_MS) CACHE.remove(e.getKey());
		}
		if (CACHE.size() >= CACHE_MAX) CACHE.clear();
		CACHE.put(key, new CacheEntry(copyVideos(videos)));
	}

	/**
	 * True if this URL is a prefetch request already in-flight or queued — its format listing will be
	 * ready shortly but isn't in the cache yet. Matching on the computed cache key (not raw URL)
	 * catches aliases (e.g. {@code youtu.be/<id>} vs {@code www.youtube.com/watch?v=<id>}).
	 */
	public static boolean isPending(String pageUrl) {
		// This uses forceFullMode=false and allowPlaylist=false, the same flags prefetch() uses
		// when it builds its handler, so the keys compare equal.
		String key = computeCacheKey(pageUrl, false, false);
		if (INFLIGHT.containsKey(key) || key.equals(CURRENT_PREFETCH_KEY)) return true;
		synchronized (YoutubeDLHandler.class) {
			for (Object[] p : PENDING_PREFETCH) {
				if (key.equals(computeCacheKey((String) p[0], false, false))) return true;
			}
		}
		return false;
	}

	/**
	 * Queue of pending prefetch requests, newest first: {pageUrl, onFailure, tabId, frameId, cookies}.
	 * At most 6 are kept, in addition to the one currently being processed.
	 */
	private static final ArrayDeque<Object[]> PENDING_PREFETCH =
			new ArrayDeque<Object[]>();

	private static final AtomicBoolean PREFETCH_RUNNING = new AtomicBoolean(false);
	private static volatile YoutubeDLHandler CURRENT_PREFETCH_HANDLER;
	private static volatile int CURRENT_PREFETCH_TAB = -1;
	private static volatile String CURRENT_PREFETCH_KEY;

	/**
	 * Prefetches the video-options menu using yt-dlp in the background, so that
	 * when the user activates it the result is already in the cache (CACHE) and it shows up
	 * instantly (or almost). Single-thread with queue: at most one yt-dlp at a time, while
	 * the rest wait their turn. Returns immediately; does nothing if the feature is disabled or yt-dlp
	 * isn't installed. On failure runs onFailure (typically falling back to the generic format).
	 */
	public static boolean prefetch(String pageUrl, Runnable onFailure, int tabId, long frameId) {
		return prefetch(pageUrl, onFailure, tabId, frameId, null);
	}

	/**
	 * Single-thread with queue prefetch. Runs at most one yt-dlp at a time; requests for
	 * other URLs (or tabs) wait in line. Each entry carries the tabId of the tab that originated it,
	 * so a newer request from the same tab replaces it in the queue. On failure runs onFailure (falls
	 * back to the generic format for that frame). For the same URL, a new frameId overrides the
	 * previous one in the queue (it does not duplicate the run). Returns immediately; does nothing
	 * if disabled/not installed.
	 */
	public static boolean prefetch(String pageUrl, Runnable onFailure, int tabId, long frameId, final List<String> cookies) {
		if (StringUtils.isNullOrEmptyOrBlank(pageUrl) || !Config.getInstance().isPrefetchVideoInfo()
				|| !WDMUtils.isYdlInstalled())
			return false;

		final YoutubeDLHandler h = new YoutubeDLHandler(pageUrl, null, null);
		h.sessionCookies = cookies;
		final String key = h.cacheKey();
		final int generation = WDMApp.getInstance().getVideoListGeneration();

		// Already cached: deliver immediately, without consuming a yt-dlp slot in the queue.
		CacheEntry cached = CACHE.get(key);
		// This path also requires a non-empty result, whereas start() accepts any cached entry
		// that has not expired.
		if (cached != null && System.currentTimeMillis() - cached.time < CACHE_TTL_MS
				&& !cached.videos.isEmpty()) {
			Logger.log("Using cached video info for prefetch: " + pageUrl);
			WDMApp.getInstance().youtubeFormatsReady(YoutubeDLHandler.resolvePageUrl(pageUrl),
					copyVideos(cached.videos).get(0), generation, tabId, frameId);
			return true;
		}

		// An extraction for the same page is already in progress: don't launch a second
		// (parallel) extraction.
		if (INFLIGHT.containsKey(key) || key.equals(CURRENT_PREFETCH_KEY))
			return true;

		// Only the caller that flips PREFETCH_RUNNING from false to true starts a worker thread.
		// Every other caller queues its request and returns, so at most one prefetch yt-dlp runs
		// at a time.
		if (!PREFETCH_RUNNING.compareAndSet(false, true)) {
			// A prefetch is already running: queue the request as the new most-recent
			// (addFirst), so the user's just-visited page has top priority.
			//
			// Capacity management: first remove any stale duplicate for the same URL and/or
			// the same tab (the most recent request wins), then add the new request, then
			// truncate the tail so the queue never exceeds 6 entries — the oldest entries
			// at the tail are the ones that give way.
			YoutubeDLHandler toAbort = null;
			final Object[] request = new Object[] { pageUrl, onFailure, tabId, frameId, cookies };
			synchronized (YoutubeDLHandler.class) {
				// Before the new entry is added, any queued entry with the same cache key or the
				// same non-negative tabId is removed. Each page and each tab then holds at most
				// one queued request.
				PENDING_PREFETCH.removeIf(p -> {
					String pKey = computeCacheKey((String) p[0], false, false);
					if (key.equals(pKey)) return true;
					if (tabId >= 0 && Integer.valueOf(tabId).equals(p[2])) return true;
					return false;
				});
				PENDING_PREFETCH.addFirst(request);
				// The queue is capped at 6 waiting entries; the running prefetch is not counted.
				// Because new entries go to the front, trimming from the tail drops the oldest
				// requests.
				while (PENDING_PREFETCH.size() > 6) {
					PENDING_PREFETCH.removeLast();
				}

				// If a prefetch is currently running for the SAME tab but the NEW request is
				// for a DIFFERENT page, abort the running one, which is now stale.
				// It is captured here and aborted outside the lock.
				if (tabId >= 0 && CURRENT_PREFETCH_TAB == tabId && !key.equals(CURRENT_PREFETCH_KEY)) {
					toAbort = CURRENT_PREFETCH_HANDLER;
				}
			}
			// stop() runs outside the class lock because it kills a process tree and may be slow.
			if (toAbort != null) {
				Logger.log("Aborting stale prefetch for tab " + tabId + ": " + toAbort.url);
				toAbort.stop();
			}
			// The worker may have released the slot and found the queue empty just before this
			// request was queued: the request then runs here.
			boolean orphaned;
			synchronized (YoutubeDLHandler.class) {
				orphaned = !PREFETCH_RUNNING.get() && PENDING_PREFETCH.remove(request);
			}
			if (orphaned)
				return prefetch(pageUrl, onFailure, tabId, frameId, cookies);
			return true;
		}

		// This call set PREFETCH_RUNNING: remember the current run so that later prefetch() calls
		// can abort it when the same tab moves to another page.
		CURRENT_PREFETCH_HANDLER = h;
		CURRENT_PREFETCH_TAB = tabId;
		CURRENT_PREFETCH_KEY = key;

		Thread t = new Thread("wdm-ydl-prefetch") {
			public void run() {
				try {
					Logger.log("Prefetching video info: " + pageUrl);
					h.start();
					// A stopped run reports neither success nor failure, so onFailure does not
					// fire for a prefetch that a newer request replaced.
					if (h.stop) {
						Logger.log("Prefetch aborted for " + pageUrl);
					} else if (!h.getVideos().isEmpty()) {
						WDMApp.getInstance().youtubeFormatsReady(YoutubeDLHandler.resolvePageUrl(pageUrl),
								h.getVideos().get(0), generation, tabId, frameId);
					} else if (onFailure != null) {
						Logger.log("No format found for " + pageUrl + ": falling back to the generic entry");
						onFailure.run();
					}
				} catch (Throwable ex) {
					Logger.log(ex);
				} finally {
					// The current-run fields are cleared and PREFETCH_RUNNING is released before
					// the queue is drained. The recursive prefetch() below can then claim the slot
					// again.
					CURRENT_PREFETCH_HANDLER = null;
					CURRENT_PREFETCH_TAB = -1;
					CURRENT_PREFETCH_KEY = null;
					PREFETCH_RUNNING.set(false);

					// Process the next request from the queue (if any), skipping entries
					// whose page has already been expanded.
					Object[] next;
					// Entries whose page has already been expanded are dropped without running, so
					// the next yt-dlp slot goes to a page that still needs it.
					do {
						synchronized (YoutubeDLHandler.class) {
							next = PENDING_PREFETCH.pollFirst();
						}
					} while (next != null && WDMApp.getInstance().isPageExpanded((String) next[0]));
					if (next != null) {
						@SuppressWarnings("unchecked")
						List<String> nextCookies = (List<String>) next[4];
						// The array slots are {pageUrl, onFailure, tabId, frameId, cookies},
						// matching the addFirst above. tabId and frameId were boxed as Integer and
						// Long, so the casts must keep those types.
						prefetch((String) next[0], (Runnable) next[1], (Integer) next[2], (Long) next[3], nextCookies);
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return true;
	}


	public void startFresh() {
		bypassCache = true;
		CACHE.remove(cacheKey());
		start();
	}

	public void start() {
		// Requests with a user name or password are user-specific: reuse neither the cache
		// nor an in-flight anonymous result.
		if (!StringUtils.isNullOrEmptyOrBlank(user) || !StringUtils.isNullOrEmptyOrBlank(pass)) {
			runExtraction();
			return;
		}
		String key = cacheKey();
		// startFresh() sets bypassCache. The in-flight check below still applies, so a fresh run
		// can still join an extraction that is already running.
		CacheEntry cached = bypassCache ? null : CACHE.get(key);
		if (cached != null && System.currentTimeMillis() - cached.time < CACHE_TTL_MS) {
			Logger.log("Using cached video info: " + url);
			videos.addAll(copyVideos(cached.videos));
			return;
		}
		// Not in cache: the first run that reaches this point becomes the extractor; concurrent runs
		// for the same URL wait for the same result instead of launching a second yt-dlp.
		CompletableFuture<ArrayList<YdlResponse.YdlVideo>> mine = new CompletableFuture<>();
		// putIfAbsent decides which run is the single extractor for this key. A run that loses
		// waits up to 120 seconds on the winner's future.
		CompletableFuture<ArrayList<YdlResponse.YdlVideo>> other = INFLIGHT.putIfAbsent(key, mine);
		if (other != null) {
			try {
				ArrayList<YdlResponse.YdlVideo> res = other.get(120, TimeUnit.SECONDS);
				if (res != null && !res.isEmpty() && !stop) {
					videos.addAll(copyVideos(res));
					return;
				}
			} catch (Exception e) {
				Logger.log(e);
			}
			// The winner's future completes with null on failure or abort, so a waiter that got
			// nothing extracts by itself unless it was stopped.
			if (!stop) runExtraction(); // the first run failed: do it ourselves
			return;
		}
		try {
			runExtraction();
			// Only non-empty results from runs that were not stopped are cached. An empty or
			// aborted extraction is tried again on the next request.
			if (!stop && !videos.isEmpty()) {
				storeInCache(key, videos);
				// Waiters receive their own copy, because this.videos stays owned by this handler
				// and may still be changed by callers.
				mine.complete(copyVideos(videos));
			}
		} finally {
			INFLIGHT.remove(key);
			// complete() has no effect if the future was already completed with videos. The
			// finally block still guarantees waiters are released on every path, including
			// exceptions.
			mine.complete(null); // release waiters even in the failure/abort cases
		}
	}

	/** Latest session cookies seen per host, so runs started without cookies (e.g. the prefetch)
	 *  can reuse the ones an earlier run for the same host was given. */
	private static final Map<String, List<String>> LATEST_COOKIES_BY_HOST = new ConcurrentHashMap<>();

	/** Resolve the session cookies to use: ours if present (and remember them for the host);
	 *  otherwise the remembered cookies for this host (or for it without "www."). Returns whether
	 *  session cookies are available. */
	private boolean resolveSessionCookies() {
		String host = null;
		// A malformed URL leaves host null, and the method then reports that no cookies are
		// available.
		try { host = new URL(url).getHost().toLowerCase(); } catch (Exception ignore) { }
		if (host == null) return false;
		if (sessionCookies != null && !sessionCookies.isEmpty()) {
			LATEST_COOKIES_BY_HOST.put(host, sessionCookies);
		} else {
			sessionCookies = LATEST_COOKIES_BY_HOST.get(host);
			if (sessionCookies == null && host.startsWith("www."))
				sessionCookies = LATEST_COOKIES_BY_HOST.get(host.substring(4));
		}
		return sessionCookies != null && !sessionCookies.isEmpty();
	}

	/** Build a Netscape cookies.txt for yt-dlp's {@code --cookies}, scoped to the page's domain.
	 *  Returns null when there are no usable cookies, so {@link #runOnce} doesn't pass
	 *  {@code --cookies} at all. */
	private File writeCookieFile() {
		if (!resolveSessionCookies()) return null;
		String host = null;
		try { host = new URL(url).getHost().toLowerCase(); } catch (Exception ignore) { }
		if (host == null) return null;
		try {
			// Known sites get their main cookie domain; others use the last two host labels.
			String domain;
			if (host.contains("youtube.com") || host.contains("youtu.be")) domain = ".youtube.com";
			else if (host.contains("instagram.com")) domain = ".instagram.com";
			else if (host.contains("tiktok.com")) domain = ".tiktok.com";
			else if (host.contains("dailymotion.com") || host.contains("dai.ly")) domain = ".dailymotion.com";
			else {
				String[] parts = host.split("\\.");
				// Example: "a.b.example.org" becomes ".example.org". A host with one label becomes
				// "." plus the host.
				domain = parts.length >= 2
						? ("." + parts[parts.length - 2] + "." + parts[parts.length - 1])
						: ("." + host);
			}
			File f = new File(Config.getInstance().getTemporaryFolder(), UUID.randomUUID().toString());
			f.createNewFile();
			// Restrict the cookie file (which contains session authentication) to the owner.
			f.setReadable(false, false);
			f.setWritable(false, false);
			f.setReadable(true, true);
			f.setWritable(true, true);

			StringBuilder sb = new StringBuilder("# Netscape HTTP Cookie File\n");
			// Every cookie gets an expiry one day from now, in epoch seconds as cookies.txt
			// requires.
			long expiry = System.currentTimeMillis() / 1000L + 86400L;
			int n = 0;
			for (String c : sessionCookies) {
				if (c == null || c.isEmpty()) continue;
				// An entry may be a single "Name=Value" or several ";"-joined pairs. Split on ";",
				// trim each, and keep only well-formed name/value pairs.
				if (c.contains(";")) {
					for (String part : c.split(";")) {
						part = part.trim();
						int eq = part.indexOf('=');
						// Parts with no "=" or an empty name (eq is 0) are skipped.
						if (eq <= 0) continue;
						String name = part.substring(0, eq).trim();
						// Leave out YouTube's "ST-*" cookies.
						if (domain.equals(".youtube.com") && name.startsWith("ST-")) continue;
						// Leave out TikTok's anti-bot token cookies.
						if (domain.equals(".tiktok.com") && (
								name.equals("_waftokenid") || name.equals("waforiginalreid") ||
								name.equals("waforigin_id") || name.equals("msToken"))) continue;
						String val = part.substring(eq + 1).trim();
						sb.append(domain).append("\tTRUE\t/\tTRUE\t").append(expiry)
								.append('\t').append(name).append('\t').append(val).append('\n');
						n++;
					}
				} else {
					int eq = c.indexOf('=');
					if (eq <= 0) continue;
					String name = c.substring(0, eq).trim();
					if (domain.equals(".youtube.com") && name.startsWith("ST-")) continue; // see above
					if (domain.equals(".tiktok.com") && (
							name.equals("_waftokenid") || name.equals("waforiginalreid") ||
							name.equals("waforigin_id") || name.equals("msToken"))) continue;
					String val = c.substring(eq + 1).trim();
					sb.append(domain).append("\tTRUE\t/\tTRUE\t").append(expiry)
							.append('\t').append(name).append('\t').append(val).append('\n');
					n++;
				}
			}
			Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
			Logger.log("yt-dlp session cookies for " + domain + ": " + n + " (temporary file)");
			return f;
		} catch (Exception e) {
			Logger.log(e);
			return null;
		}
	}

	/**
	 * Extraction strategy, retrying with a different cookie / client setup when a run returns
	 * no formats:
	 * <ul>
	 *   <li>YouTube without credentials: with session cookies, a full run with cookies first, then
	 *       the anonymous fast path; without them, the anonymous fast path first, then a full run
	 *       with cookies, then a full run without cookies.</li>
	 *   <li>TikTok without credentials: anonymous first, then with cookies.</li>
	 *   <li>Other sites (and runs with credentials): with cookies first, then (without
	 *       credentials) without cookies.</li>
	 * </ul>
	 */

	    private void runExtraction() {
	    // A denied license sets exit code 1 and runs nothing. The videos list stays empty.
	    if (!LicenseGuard.requireDownload("extract", 0)) { exitCode = 1; return; }

	// Resolve the executable and the session cookies once for all the runOnce calls below.
		    if (this.ydlLocation == null) {
		        File ydlFile = findYdlExecutable();
	        this.ydlLocation = (ydlFile != null) ? ydlFile.getAbsolutePath() : "yt-dlp";
	    }
	    resolveSessionCookies();


    boolean isYouTube = (WDMUtils.extractYoutubeVideoId(this.url) != null);
    boolean isTikTok = (this.url != null && this.url.toLowerCase().contains("tiktok.com"));
    boolean hasUserPass = !StringUtils.isNullOrEmptyOrBlank(this.user) && !StringUtils.isNullOrEmptyOrBlank(this.pass);

    if (isYouTube && !hasUserPass) {
		        // With browser cookies available, start with the full path using them.
			        if (resolveSessionCookies()) {
				            Logger.log("YouTube browser cookies available; using them on the first extraction for " + this.url);
				            runOnce(true, true, false);
				            if (!this.stop && this.videos.isEmpty()) {
			                Logger.log("YouTube cookie extraction returned no formats for " + this.url + ", retrying anonymous fast path");
			                runOnce(true, false, true);
			            }
			        } else {
				            runOnce(true, false, true);
				            if (!this.stop && this.videos.isEmpty()) {
			                Logger.log("Fast YouTube extraction returned no formats for " + this.url + ", retrying with full client / cookies");
			                runOnce(true, true, false);
			            }
			            // The third attempt runs only when cookies exist. Without them, the second
			            // run already had no --cookies, so repeating it would be identical.
			            if (!this.stop && this.videos.isEmpty() && resolveSessionCookies()) {
			                Logger.log("YouTube extraction with cookies returned no formats for " + this.url + ", last try without cookies");
			                runOnce(true, false, false);
		            }
		        }
		    } else if (isTikTok && !hasUserPass) {
		        // TikTok: anonymous first; retry with cookies if that returns nothing.
		        runOnce(false, false, false);
		        if (!this.stop && this.videos.isEmpty() && resolveSessionCookies()) {
		            Logger.log("Unauthenticated TikTok extraction returned no formats for " + this.url + ", retrying with cookies");
		            runOnce(false, true, false);
		        }
		    } else {
		        // Other sites (and authenticated links): cookie-first semantics.
		        runOnce(isYouTube, true, false);
		        // A retry without cookies makes sense only when the first run could have used
		        // cookies. Runs with credentials never retry.
		        if (!this.stop && this.videos.isEmpty() && !hasUserPass && resolveSessionCookies()) {
		            Logger.log("Cookie extraction returned no formats for " + this.url + ", retrying without cookies");
		            runOnce(isYouTube, false, false);
		        }
		    }
	}

	private void runOnce(boolean isYouTube, boolean useCookies, boolean fastYouTube) {
		File tmpError = new File(Config.getInstance().getTemporaryFolder(), UUID.randomUUID().toString());
		File cookieFile = null;
		InputStream in = null;

		try {


			List<String> args = new ArrayList<>();

			args.add(this.ydlLocation);
			args.add("--no-warnings");
			args.add("-q");

			args.add("-i");
			args.add("-J");
			args.add("--socket-timeout");
			args.add("15");
			// The fast YouTube path skips the cache directory, the JS runtimes and the HLS/DASH
			// formats to cut run time. Its watchdog limit is also shorter: 100 s against 250 s.
			if (fastYouTube) {
				args.add("--no-cache-dir");
			}

			if (this.allowPlaylist) {
				args.add("--yes-playlist");
			} else {
				args.add("--no-playlist");
			}

			// Without a global IPv6 address, yt-dlp is forced onto IPv4 so it does not wait on
			// IPv6 connections that cannot succeed.
			if (!NetUtils.hasGlobalIPv6()) args.add("-4");
			if (fastYouTube) {
				args.add("--no-js-runtimes");
				args.add("--extractor-args");
				args.add("youtube:skip=hls,dash");
			} else if (isYouTube) {
				String jsRuntime = findJsRuntimeArg();
				if (jsRuntime != null) {
					args.add("--js-runtimes");
					args.add(jsRuntime);
				}
			}

			if (!StringUtils.isNullOrEmptyOrBlank(this.user) && !StringUtils.isNullOrEmptyOrBlank(this.pass))
			{
				args.add("-u");
				args.add(this.user);
				args.add("-p");
				args.add(this.pass);
			}
			if (useCookies && (cookieFile = writeCookieFile()) != null)
			{
				args.add("--cookies");
				args.add(cookieFile.getAbsolutePath());
			}

			WebProxy webproxy = AutoProxyResolver.resolve(this.url);
			if (webproxy != null) {
			StringBuilder sb = new StringBuilder("http://");
			// Pass proxy authentication via the URL when credentials are configured.
			String user = Config.getInstance().getProxyUser();
			String pass = Config.getInstance().getProxyPass();
			if (!StringUtils.isNullOrEmptyOrBlank(user)
					&& !StringUtils.isNullOrEmptyOrBlank(pass))
				sb.append(user+":"+pass+"@");
			sb.append(webproxy.getHost());
			int port = webproxy.getPort();
			// Port 80 and ports of 0 or below are left out of the proxy URL.
			if (port>0 && port != 80)
				sb.append(":"+port);
			args.add("--proxy");
			args.add(sb.toString());
			}
			args.add(this.url);

			ProcessBuilder pb = new ProcessBuilder(args);
			// Keep Deno's runtime cache inside WDM's data directory.
			try {
				File denoCache = new File(Config.getInstance().getDataFolder(), "deno-cache");
				if (!denoCache.exists()) denoCache.mkdirs();
				pb.environment().put("DENO_DIR", denoCache.getAbsolutePath());
				pb.environment().put("NO_COLOR", "1");
				pb.environment().put("PYTHONDONTWRITEBYTECODE", "1");
			} catch (Throwable ignore) { /* harmless startup/env tuning */ }

			for (int i = 0; i <args.size(); i++) {
				// Don't write the password or the proxy credentials to the log.
				String arg = args.get(i);
				// The value that follows "-p" or "--proxy" is masked in the log, because it can
				// contain credentials.
				if (i > 0 && ("-p".equals(args.get(i - 1)) || "--proxy".equals(args.get(i - 1))))
					arg = "****";
				Logger.log(arg);
			}

			// Stderr goes to a file, so yt-dlp cannot block on a full stderr pipe while stdout is
			// being read.
			pb.redirectError(tmpError);

			// Extraction runs inside a time box: if it exceeds the limit, the process tree is
			// killed so a menu never stays open for minutes.
			this.startNanos = System.nanoTime();
			proc = pb.start();
			final Process watched = proc;
			long limitMs = fastYouTube ? 100000L : 250000L;
			// The watchdog kills the child processes before the parent. It cannot miss one,
			// because descendants() is looked up while the parent still exists.
			Thread watchdog = new Thread(() -> {
				try {
					if (!watched.waitFor(limitMs, TimeUnit.MILLISECONDS)) {
						Logger.log("yt-dlp still running after " + (limitMs / 1000L) + " s, stopping it");
						watched.descendants().forEach(ProcessHandle::destroyForcibly);
						watched.destroyForcibly();
					}
				} catch (InterruptedException ignore) { }
			}, "wdm-ydl-watchdog");
			watchdog.setDaemon(true);
			watchdog.start();

			byte[] stdoutBytes;
				// Stdout is read to the end before waitFor(), so a large JSON output cannot fill
				// the pipe and deadlock the process.
				try (InputStream procOut = proc.getInputStream()) { // try-with-resources to avoid leaking the stdout pipe (fd)
					stdoutBytes = procOut.readAllBytes();
				}
				exitCode = proc.waitFor();
				logRun(tmpError);
				// Output is parsed even when the exit code is not zero. With -i, yt-dlp can still
				// emit usable JSON after partial errors.
				if (!stop && stdoutBytes != null && stdoutBytes.length > 0)
				{
					in = new ByteArrayInputStream(stdoutBytes);
					boolean isExpress = !forceFullMode && (Config.getInstance().getYoutubeExtractionMode() == 0);
					videos.addAll(YdlResponse.parse(in, isExpress));
				Logger.log("video found: " + videos.size() + " (Express: " + isExpress + ")");
			}

		}
		catch (Exception e)
		{
			Logger.log(e);
		}
		finally
		{
			try { if (in != null) in.close(); } catch (Exception ignore) { }
			tmpError.delete();
			if (cookieFile != null) cookieFile.delete();
		}
    }

	private volatile long startNanos;

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/** One diagnostic line per run: elapsed time, exit code, and (only when it failed or was
	 *  slow) the first bytes of stderr. */
	private void logRun(File errFile) {
		long ms = (System.nanoTime() - startNanos) / 1000000L;
		Logger.log("yt-dlp finished in " + ms + " ms, exit code " + exitCode + (stop ? " (stopped)" : ""));
		// Runs that succeed in under 15 s log only the timing line. Otherwise up to 800 bytes of
		// stderr are logged on a single line.
		if (exitCode == 0 && ms < 15000L) return;
		try {
			byte[] b = Files.readAllBytes(errFile.toPath());
			String s = new String(b, 0, Math.min(b.length, 800), "UTF-8").trim();
			if (!s.isEmpty())
				Logger.log("yt-dlp error output: " + s.replace('\n', ' '));
		} catch (Exception ignore) { }
	}

	public ArrayList<YdlResponse.YdlVideo> getVideos() {
		return videos;
	}

	/**
	 * stop is set first, so callers that check it after the process dies treat the run as aborted
	 * and do not cache or report the result.
	 */
	public void stop() {
		stop = true;
		try {
		    // Kill the whole yt-dlp process tree, so cancelling a format-listing doesn't leave
		    // a stray process running in the background.
		    if (proc != null) {
		        proc.descendants().forEach(ProcessHandle::destroyForcibly);
		        proc.destroyForcibly();
		    }
		} catch (Exception e) {
			Logger.log(e);
		}
	}
}
