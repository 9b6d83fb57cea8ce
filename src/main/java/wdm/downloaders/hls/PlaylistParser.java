/*
 * Parses an m3u8 file line by line while keeping state across lines: the attributes of a pending
 * variant, the media sequence counter, and the current key URI and IV. The key applies to every
 * following segment until the next key tag. A URI line becomes a variant item if a stream-info tag
 * came before it; in a media playlist it becomes a segment item. Parsing stops with null as soon
 * as a tag it cannot handle appears.
 */
package wdm.downloaders.hls;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads an m3u8 file; relative URIs are resolved against the playlist's address. */
public class PlaylistParser {

    /**
     * Matches NAME=value pairs where a quoted value may contain commas. For example,
     * CODECS="avc1,mp4a",BANDWIDTH=800000 gives CODECS and BANDWIDTH as two separate entries.
     */
    private static final Pattern ATTR = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /**
     * The playlist, or null for one that is empty, isn't an m3u8, or uses what WDM can't download
     * (encryption other than AES-128, fMP4 init sections).
     */
    public static HlsPlaylist parse(String filePath, String playlistUrl) throws Exception {
        List<String> lines = Files.readAllLines(new File(filePath).toPath(), StandardCharsets.UTF_8);
        // A leading byte-order mark is removed before checking for the header.
        if (lines.isEmpty() || !lines.get(0).trim().replace("\uFEFF", "").startsWith("#EXTM3U")) return null;
        List<HlsPlaylistItem> items = new ArrayList<>();
        boolean master = false;
        Map<String, String> variant = null;
        long sequence = 0;
        String keyUrl = null, iv = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                master = true;
                // These attributes belong to the next URI line.
                variant = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                // Sets the number of the next segment; a non-numeric value throws out of parse.
                sequence = Long.parseLong(line.substring(line.indexOf(':') + 1).trim());
            } else if (line.startsWith("#EXT-X-MAP")) {
                return null;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> a = attributes(line);
                String method = a.getOrDefault("METHOD", "NONE");
                if (method.equals("NONE")) {
                    // METHOD=NONE clears the key for the segments that follow.
                    keyUrl = iv = null;
                } else if (method.equals("AES-128") && a.containsKey("URI")) {
                    keyUrl = resolve(playlistUrl, a.get("URI"));
                    // Removes a 0x prefix and lowercases the IV so it can be parsed as hex later.
                    iv = a.containsKey("IV") ? a.get("IV").replaceFirst("^0[xX]", "").toLowerCase(Locale.ROOT) : null;
                } else {
                    // Any other method, or AES-128 without a URI, makes the playlist unusable.
                    return null;
                }
            } else if (!line.startsWith("#")) {
                String url = resolve(playlistUrl, line);
                if (variant != null) {
                    items.add(new HlsPlaylistItem(url, variant.get("RESOLUTION"), variant.get("BANDWIDTH"), null, null));
                    variant = null;
                } else if (!master) {
                    // Uses the declared IV if there is one; otherwise uses the sequence number as
                    // 32 hex digits, so sequence 7 gives 31 zeros then 7.
                    String segIv = keyUrl == null ? null : iv != null ? iv : String.format("%032x", sequence);
                    items.add(new HlsPlaylistItem(url, null, null, keyUrl, segIv));
                    // The counter advances for every segment, including clear ones.
                    sequence++;
                }
            }
        }
        return items.isEmpty() ? null : new HlsPlaylist(master, items);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTR.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            // Removes the quotes around quoted values.
            map.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return map;
    }

    private static String resolve(String base, String uri) {
        try {
            // Spaces are encoded so URI.create does not reject the address. A null base, or a
            // failure to resolve, leaves the URI as written.
            return base == null ? uri : URI.create(base).resolve(uri.replace(" ", "%20")).toString();
        } catch (Exception e) {
            return uri;
        }
    }
}
