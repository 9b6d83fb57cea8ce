package wdm.ui.res;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import wdm.util.Logger;

/** The program's texts, from /strings.properties. */
public class StringResource {

    private static final Properties STRINGS = new Properties();

    static {
        // Loaded once, when the class is first used.
        try (InputStream in = StringResource.class.getResourceAsStream("/strings.properties")) {
            // The stream is read as UTF-8 because Properties.load(InputStream) assumes ISO-8859-1.
            // A missing file leaves the table empty, so every lookup falls back.
            if (in != null) STRINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /** The text, or the key itself when there is none. */
    public static String get(String key) {
        // A missing entry shows the key itself in the interface rather than a blank.
        return STRINGS.getProperty(key, key);
    }

    /** The text, or the fallback when there is none. */
    public static String get(String key, String fallback) {
        return STRINGS.getProperty(key, fallback);
    }

    /**
     * Same as get(key, fallback).
     */
    public static String getOr(String key, String fallback) {
        return get(key, fallback);
    }
}
