package wdm.monitoring;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;

import wdm.util.Logger;

/**
 * Shared secret that requests to the local monitoring server must present
 * in the `X-WDM-Token` header. The token is a 256-bit SecureRandom value
 * generated on the first launch and stored in ~/.wdm/local.token
 * (readable only by the user where POSIX permissions are supported).
 */
public final class LocalToken {

    /**
     * HTTP header that carries the token.
     */
    public static final String HEADER = "X-WDM-Token";

    /**
     * `-Dwdm.localToken=optional` disables the validation.
     */
    private static final boolean OPTIONAL = "optional".equalsIgnoreCase(System.getProperty("wdm.localToken"));

    /**
     * Set once per process by get(). Later calls return it without touching the file.
     */
    private static volatile String cached;

    private LocalToken() {
    }

    /**
     * @return the token file (~/.wdm/local.token).
     */
    public static File file() {
        return new File(new File(System.getProperty("user.home"), ".wdm"), "local.token");
    }

    /**
     * @return the token; creates it on the first launch. Never null.
     */
    public static synchronized String get() {
        if (cached != null) {
            return cached;
        }
        File f = file();
        try {
            f.getParentFile().mkdirs();
            // Generates 32 random bytes, giving a 64-character hex token. They are only used if
            // this instance ends up writing the file.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : raw) {
                // %02x prints a negative byte as two hex digits, for example -1 gives "ff", so the
                // length is always 64.
                sb.append(String.format("%02x", b));
            }
            // createFile is atomic: if another instance is starting up at the same time,
            // only one of them generates the token (the other one reads it).
            try {
                Files.createFile(f.toPath(),
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
                cached = sb.toString();
            } catch (FileAlreadyExistsException e) {
                // Another instance created the file first, so its token is shared. trim() drops
                // any trailing newline.
                cached = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
            } catch (UnsupportedOperationException e) {
                // POSIX permissions not supported: read the existing file or write a plain one
                if (f.exists()) {
                    cached = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
                } else {
                    Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
                    cached = sb.toString();
                }
            }
            // A short value, such as an empty file, is replaced by this instance's token.
            if (cached.length() < 32) {
// empty/corrupt file: we recreate it
                Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.US_ASCII));
                cached = sb.toString();
            }
        } catch (Exception e) {
            Logger.log("Cannot store the local token: " + e);
            // Keeps a value that was already read or written. Otherwise the token is not written
            // to the file and lasts only for this process.
            if (cached == null) {
// in-memory token only
                byte[] raw = new byte[32];
                new SecureRandom().nextBytes(raw);
                StringBuilder sb = new StringBuilder();
                for (byte b : raw) {
                    sb.append(String.format("%02x", b));
                }
                cached = sb.toString();
            }
        }
        return cached;
    }

    /**
     * Checks the value of the X-WDM-Token header (constant time).
     */
    public static boolean accepts(String presented) {
        // OPTIONAL is read once, when the class loads.
        if (OPTIONAL) {
            return true;
        }
        // Null or empty values are rejected before get(), so they never trigger token creation.
        if (presented == null || presented.isEmpty()) {
            return false;
        }
        // isEqual compares without an early exit on the first differing byte.
        return MessageDigest.isEqual(presented.trim().getBytes(StandardCharsets.UTF_8),
                get().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Requests to /204, /log, /dbg, /preview and /extension are not checked for the token.
     *
     * @return true if the request path is exempt from authentication.
     */
    public static boolean isOpenVerb(String verb) {
        // This is a prefix match, so subpaths and query strings under these paths are exempt too.
        return verb.startsWith("/204") || verb.startsWith("/log") || verb.startsWith("/dbg")
                || verb.startsWith("/preview") || verb.startsWith("/extension");
    }
}
