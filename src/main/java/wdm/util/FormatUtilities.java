package wdm.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtilities {

    /**
     * Units by power of 1024: index u stands for 1024^u bytes.
     */
    private static final String[] UNITS = { "o", "Ko", "Mo", "Go", "To" };
    /**
     * The number must not follow a digit, and the "p" must not be followed by a letter or digit,
     * so "1080p60" and "720px" don't match.
     */
    private static final Pattern QUALITY = Pattern.compile("(?<![0-9])(144|240|360|480|540|576|720|1080|1440|2160|4320)[pP](?![a-zA-Z0-9])");
    /**
     * Needs a non-digit on both sides, so "2160" inside "121600" is skipped.
     */
    private static final Pattern HEIGHT = Pattern.compile("(?<![0-9])(144|240|360|480|540|576|720|1080|1440|2160|4320)(?![0-9])");
    private static final Pattern WXH = Pattern.compile("(\\d+)\\s*[xX]\\s*(\\d+)");

    /** "0 o", "512 o", "1.5 Mo", ... (1024 steps). */
    public static String formatSize(double bytes) {
        if (bytes < 1024) {
            // Whole bytes with no decimals; 512.9 shows as "512 o" and negatives show as "0 o".
            return Math.max(0, (long) bytes) + " " + UNITS[0];
        }
        int u = 0;
        // Stops at "To", so 2048 To shows as "2048.0 To".
        while (bytes >= 1024 && u < UNITS.length - 1) {
            bytes /= 1024;
            u++;
        }
        // Locale.ROOT keeps "." as the decimal sign; 1572864 gives "1.5 Mo".
        return String.format(Locale.ROOT, "%.1f %s", bytes, UNITS[u]);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String hms(int seconds) {
        if (seconds < 0) seconds = 0;
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        // 3725 gives "1:02:05" and 65 gives "1:05".
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    /** Time left for the remaining bytes at the given speed, or null without a speed. */
    public static String getETA(long remainingBytes, float bytesPerSec) {
        if (bytesPerSec <= 0 || remainingBytes < 0) return null;
        // Rounds up so a partial second still counts: 1000 bytes at 300/s is 4 s, "0:04". Zero
        // bytes left gives "0:00"; the result is capped at Integer.MAX_VALUE seconds.
        return hms((int) Math.min(Integer.MAX_VALUE, (long) Math.ceil(remainingBytes / bytesPerSec)));
    }

    /**
     * A quality label such as "720p" found in the URL or the file name (a "720p" token, then a
     * "1280x720" size, then a bare standard height between separators), or null.
     */
    public static String inferQuality(String url, String file) {
        // The "p" token is searched in both texts before any size, so a token in the file name
        // beats a size in the URL.
        for (String text : new String[] { url, file }) {
            if (text == null) continue;
            Matcher m = QUALITY.matcher(text);
            if (m.find()) return m.group(1) + "p";
        }
        // This pass goes text by text, so a bare height in the URL beats a size in the file name.
        for (String text : new String[] { url, file }) {
            if (text == null) continue;
            Matcher m = WXH.matcher(text);
            while (m.find()) {
                String r = getResolution(m.group());
                // A size with a zero side gives a blank, and the search moves on to the next
                // match.
                if (!r.isEmpty()) return r;
            }
            m = HEIGHT.matcher(text);
            if (m.find()) return m.group(1) + "p";
        }
        return null;
    }

    /** "1280x720" or "720p" as a label ("720p"); blank when the text holds no height. */
    public static String getResolution(String res) {
        if (res == null) return "";
        res = res.trim();
        Matcher m = WXH.matcher(res);
        int h;
        if (m.matches()) {
            int w = Integer.parseInt(m.group(1));
            h = Integer.parseInt(m.group(2));
            // A portrait video is labelled by its shorter side, like its landscape twin.
            h = Math.min(w, h);
        } else if (res.matches("\\d+[pP]?")) {
            // "1080" and "1080p" both give "1080p"; "0" gives a blank.
            h = Integer.parseInt(res.replaceAll("[pP]", ""));
        } else {
            return "";
        }
        return h > 0 ? h + "p" : "";
    }
}
