/*
 * Keeps a map from random share tokens to download ids in a properties file in the data folder,
 * loaded on first use and rewritten after each change. All public methods are synchronized on the
 * class, which also guards the lazily loaded map. share reuses a download's existing token before
 * making a new one, and unshare removes every token for it.
 */
package wdm.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import wdm.Config;
import wdm.util.Logger;

/** Public share links: a random URL-safe token per shared download, kept in ~/.wdm/shares.properties. */
public final class ShareStore {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** token → download id */
    private static Properties shares;

    private ShareStore() {
    }

    private static File file() {
        return new File(Config.getInstance().getDataFolder(), "shares.properties");
    }

    private static Properties shares() {
        if (shares == null) {
            shares = new Properties();
            // A missing or unreadable file leaves the map empty.
            try (InputStream in = new FileInputStream(file())) {
                shares.load(in);
            } catch (Exception ignored) {
                // no shares yet
            }
        }
        return shares;
    }

    private static void save() {
        file().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file())) {
            shares().store(out, "WDM share links: token=download id");
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /** The download's token, made when it has none. */
    public static synchronized String share(String downloadId) {
        String t = tokenFor(downloadId);
        if (t != null) return t;
        // 18 random bytes encode to exactly 24 URL-safe Base64 characters, so no padding would be
        // needed.
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        t = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        shares().setProperty(t, downloadId);
        save();
        return t;
    }

    public static synchronized void unshare(String downloadId) {
        // Removes every token mapped to the id and rewrites the file only when something was
        // removed.
        if (shares().values().removeIf(downloadId::equals)) save();
    }

    /** The download a token opens, or null. */
    public static synchronized String idFor(String token) {
        return token == null || token.isEmpty() ? null : shares().getProperty(token);
    }

    public static synchronized String tokenFor(String downloadId) {
        for (Map.Entry<Object, Object> e : shares().entrySet()) {
            // A linear scan over all shares; the first matching token found is returned.
            if (e.getValue().equals(downloadId)) return (String) e.getKey();
        }
        return null;
    }
}
