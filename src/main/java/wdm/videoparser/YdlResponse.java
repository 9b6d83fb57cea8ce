/*
 * Turns an extractor's JSON output into a list of videos, each holding its downloadable formats
 * and the index of the best one. parse reads the root object and passes either each object in an
 * "entries" array or the root itself to addVideo. addVideo filters the formats and builds them
 * through format. It then pairs video-only streams with the best audio-only stream and ranks the
 * results by height and bitrate. toMetadata later turns the chosen format into the downloader
 * metadata for its type.
 */
package wdm.videoparser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.downloaders.metadata.DashMetadata;
import wdm.downloaders.metadata.HlsMetadata;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.network.http.HttpHeader;

/** Reads yt-dlp's -J output: one video, or a playlist's entries. */
public class YdlResponse {

    /** Format types: an HLS playlist, and a video stream paired with an audio stream. */
    public static final int HLS = 97, DASH = 99, HTTP = 0;

    /**
     * Filled by addVideo; index stays 0 when no format survives filtering, so mediaFormats must be
     * checked before index is used.
     */
    public static class YdlVideo {
        public String title;
        public ArrayList<YdlMediaFormat> mediaFormats = new ArrayList<>();
        /** The best format. */
        public int index;
        public String thumbnail;
        /** Seconds. */
        public long duration;
        public String webpage_url;
    }

    public static class YdlMediaFormat {
        public String url;
        public String ext;
        /**
         * Stays HTTP unless format sees an m3u8 protocol (HLS) or addVideo pairs the stream with
         * audio (DASH).
         */
        public int type = HTTP;
        public ArrayList<HttpHeader> headers = new ArrayList<>();
        /** The audio stream's headers of a DASH pair. */
        public ArrayList<HttpHeader> headers2 = new ArrayList<>();
        public String[] videoSegments;
        public String[] audioSegments;
        /**
         * Read only for ranking and for the label; number turns a missing value into 0.
         */
        int height;
        double tbr;

        /** The metadata that downloads this format: HLS, a DASH pair, or a plain HTTP file. */
        public HttpMetadata toMetadata() {
            HttpMetadata md;
            if (type == HLS) {
                md = new HlsMetadata();
                md.setUrl(url);
            } else if (type == DASH) {
                DashMetadata dm = new DashMetadata();
                // Only the first element of each array is used; addVideo fills each with exactly
                // one URL, and url itself is not read for DASH.
                dm.setUrl(videoSegments[0]);
                dm.setUrl2(audioSegments[0]);
                for (HttpHeader h : headers2) dm.getHeaders2().addHeader(h);
                md = dm;
            } else {
                md = new HttpMetadata();
                md.setUrl(url);
            }
            // For every type the main headers belong to the video or sole stream; headers2 apply
            // only to the audio URL.
            for (HttpHeader h : headers) md.getHeaders().addHeader(h);
            return md;
        }

        /** "720p MP4", "1080p MP4 (DASH)", "480p MP4 (HLS)". */
        @Override
        public String toString() {
            // Height is left out when unknown (0); a 1080-high video-only mp4 paired with audio
            // reads "1080p MP4 (DASH)".
            return (height > 0 ? height + "p " : "") + ext.toUpperCase()
                    + (type == DASH ? " (DASH)" : type == HLS ? " (HLS)" : "");
        }
    }

    /**
     * In express mode only the formats that carry both audio and video are kept; otherwise each
     * video-only stream also comes paired with the best audio-only stream, and audio-only streams
     * are kept too.
     */
    public static ArrayList<YdlVideo> parse(InputStream in, boolean express) throws Exception {
        JSONObject root = (JSONObject) new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        ArrayList<YdlVideo> videos = new ArrayList<>();
        // Entries that are not JSON objects are skipped; a root without an entries array is
        // treated as one video.
        if (root.get("entries") instanceof JSONArray) {
            for (Object e : (JSONArray) root.get("entries")) {
                if (e instanceof JSONObject) addVideo(videos, (JSONObject) e, express);
            }
        } else {
            addVideo(videos, root, express);
        }
        return videos;
    }

    private static void addVideo(List<YdlVideo> videos, JSONObject v, boolean express) {
        YdlVideo video = new YdlVideo();
        video.title = (String) v.get("title");
        video.thumbnail = (String) v.get("thumbnail");
        // Any JSON number is accepted and truncated to whole seconds, so 212.7 becomes 212; a
        // missing duration gives 0.
        video.duration = v.get("duration") instanceof Number ? ((Number) v.get("duration")).longValue() : 0;
        video.webpage_url = (String) v.get("webpage_url");
        // Without a formats list, a video that has a direct url is used as its own single format.
        JSONArray formats = v.get("formats") instanceof JSONArray ? (JSONArray) v.get("formats") : new JSONArray();
        if (formats.isEmpty() && v.get("url") != null) formats.add(v);

        List<JSONObject> videoOnly = new ArrayList<>();
        JSONObject bestAudio = null;
        for (Object o : formats) {
            JSONObject f = (JSONObject) o;
            // String.valueOf turns a missing protocol into "null", so such formats pass the filter
            // below, which skips formats without a url and those using dash, f4m or ism protocols.
            String protocol = String.valueOf(f.get("protocol"));
            if (f.get("url") == null || protocol.contains("dash") || protocol.contains("f4m") || protocol.contains("ism")) {
                continue;
            }
            // Only an explicit "none" marks a missing track, so a format with absent codec fields
            // counts as having both and is kept even in express mode.
            boolean hasVideo = !"none".equals(f.get("vcodec")), hasAudio = !"none".equals(f.get("acodec"));
            if (hasVideo && hasAudio) {
                video.mediaFormats.add(format(f));
            } else if (!express && hasVideo) {
                videoOnly.add(f);
            } else if (!express && hasAudio) {
                // With >=, a later audio stream of equal tbr wins; a missing tbr counts as 0.
                if (bestAudio == null || number(f, "tbr") >= number(bestAudio, "tbr")) bestAudio = f;
                video.mediaFormats.add(format(f));
            }
        }
        // Pairing runs after the loop so every video-only stream gets the best audio of all
        // formats, not only of those seen before it.
        for (JSONObject f : videoOnly) {
            YdlMediaFormat m = format(f);
            // HLS video-only streams, and every video-only stream when no audio-only one was
            // found, are kept unpaired.
            if (bestAudio != null && m.type != HLS) {
                YdlMediaFormat a = format(bestAudio);
                m.type = DASH;
                m.videoSegments = new String[] { m.url };
                m.audioSegments = new String[] { a.url };
                // The audio's header list is shared, not copied; tbr is summed so a pair ranks by
                // total bitrate, e.g. 2500 + 128 = 2628.
                m.headers2 = a.headers;
                m.tbr += a.tbr;
                // The extension stays webm only when both parts are webm; any other mix is
                // labelled mp4.
                if (!("webm".equals(m.ext) && "webm".equals(a.ext))) m.ext = "mp4";
            }
            video.mediaFormats.add(m);
        }
        // Height decides first, then tbr, with ties going to the later entry; heights 720 (tbr
        // 2000), 1080 (1500), 1080 (3000) move index from 0 to 1 to 2.
        for (int i = 0; i < video.mediaFormats.size(); i++) {
            YdlMediaFormat m = video.mediaFormats.get(i), best = video.mediaFormats.get(video.index);
            if (m.height > best.height || m.height == best.height && m.tbr >= best.tbr) video.index = i;
        }
        videos.add(video);
    }

    private static YdlMediaFormat format(JSONObject f) {
        YdlMediaFormat m = new YdlMediaFormat();
        m.url = (String) f.get("url");
        // A missing ext defaults to mp4, and m3u8 formats are forced to mp4 whatever their ext.
        m.ext = f.get("ext") != null ? (String) f.get("ext") : "mp4";
        if (String.valueOf(f.get("protocol")).startsWith("m3u8")) {
            m.type = HLS;
            m.ext = "mp4";
        }
        // Each http_headers key and value is turned into text with String.valueOf, so non-string
        // values are kept as their string form.
        if (f.get("http_headers") instanceof Map) {
            for (Object e : ((Map<?, ?>) f.get("http_headers")).entrySet()) {
                Map.Entry<?, ?> h = (Map.Entry<?, ?>) e;
                m.headers.add(new HttpHeader(String.valueOf(h.getKey()), String.valueOf(h.getValue())));
            }
        }
        // A fractional height is truncated by the int cast.
        m.height = (int) number(f, "height");
        m.tbr = number(f, "tbr");
        return m;
    }

    private static double number(JSONObject f, String key) {
        return f.get(key) instanceof Number ? ((Number) f.get(key)).doubleValue() : 0;
    }
}
