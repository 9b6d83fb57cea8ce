package wdm.monitoring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-site matching rules, serialised to JSON by {@link #json(boolean)}.
 */
public final class SiteRules {

	private SiteRules() {
	}

	private static final List<Map<String, Object>> RULES = new ArrayList<>();

	static {
		// A LinkedHashMap keeps keys in insertion order, so json() writes each rule's keys in the
		// order they are put here.
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("host", "(^|\\.)youtube\\.com$");
		r.put("site", "youtube\\.com|youtu\\.be");
		r.put("cdn", "googlevideo\\.com");
		r.put("pages", "youtube\\.com/(watch|shorts/)|youtu\\.be/");
		r.put("watch", List.of("/watch", "/shorts/", "/embed/"));
		// Patterns that extract the video id from the URL.
		r.put("id", List.of(
				"/shorts/([a-zA-Z0-9_-]{11})", "[?&]v=([a-zA-Z0-9_-]{11})",
				"/(?:shorts|embed)/([a-zA-Z0-9_-]{11})"));
		// Elements where YouTube plays its hover previews.
		r.put("preview",
				"#inline-preview-player, ytd-thumbnail, .ytd-thumbnail, ytd-video-preview, #preview");
		r.put("titlePath", "/shorts/");
		// Where the title of the active Short is read from.
		r.put("titleCss", "ytd-reel-video-renderer[is-active] #title, ytd-reel-video-renderer[is-active] h2.title, ytd-reel-video-renderer[is-active] yt-formatted-string.title, ytd-reel-video-renderer[is-active] #overlay yt-formatted-string");
		// YouTube's in-page navigation events.
		r.put("events", List.of("yt-navigate-finish", "yt-page-data-updated"));
		r.put("stream", "googlevideo\\.com/videoplayback|youtube\\.com/videoplayback");
		r.put("ownMedia", "(^|\\.)youtube(-nocookie)?\\.com$");
		// Suffix cut from page titles.
		r.put("titleTail", "\\s*-\\s*YouTube\\s*$");
		// Page titles that carry no video name.
		r.put("genericTitle", "^youtube(\\s+video)?$");
		r.put("bareTitle", "youtube\\.com/shorts/");
		r.put("allFormats", Boolean.TRUE);
		RULES.add(r);
		// Dailymotion: title clean-up only.
		Map<String, Object> dm = new LinkedHashMap<>();
		dm.put("titleTail", "\\s*[-–—|]\\s*(?:vid[eé]o\\s+dailymotion|dailymotion(?:\\s+video)?).*$");
		dm.put("genericTitle",
				"^(?:dailymotion(?:\\s+video(?:\\s+player)?)?(?:\\s*[-–—|]\\s*[^-–—]{0,60})?|dmads\\b.*)$");
		RULES.add(dm);
		Map<String, Object> tt = new LinkedHashMap<>();
		tt.put("site", "tiktok\\.com");
		tt.put("cdn", "tiktokcdn\\.com|tiktok\\.com|byteoversea\\.com|ibytedtos\\.com");
		tt.put("id", List.of("/video/(\\d+)", "(tiktok\\.com)"));
		RULES.add(tt);
	}

	/**
	 * The rule set as a JSON array of objects.
	 */
	public static String json(boolean licensed) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < RULES.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append('{');
			int n = 0;
			for (Map.Entry<String, Object> e : RULES.get(i).entrySet()) {
				if (n++ > 0)
					sb.append(',');
				// Keys are written without escaping, so every key must be plain text that needs
				// none.
				sb.append('"').append(e.getKey()).append("\":");
				Object v = e.getValue();
				if (v instanceof List) {
					sb.append('[');
					int k = 0;
					// List elements go through String.valueOf and are always written as quoted
					// strings.
					for (Object o : (List<?>) v) {
						if (k++ > 0)
							sb.append(',');
						sb.append('"').append(BrowserMonitor.jsonEscape(String.valueOf(o))).append('"');
					}
					sb.append(']');
				} else if (v instanceof Boolean) {
					// Booleans are written bare, as JSON true or false. Any other value, numbers
					// included, becomes a quoted string.
					sb.append(v);
				} else {
					sb.append('"').append(BrowserMonitor.jsonEscape(String.valueOf(v))).append('"');
				}
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}
}
