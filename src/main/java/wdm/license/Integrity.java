/*
 * Computes, once, a SHA-256 digest over the bytes of eight license class files, read from the
 * classpath in a fixed order, and returns it as lowercase hex. A class that cannot be found adds
 * one zero byte instead; any other failure caches an empty string.
 */
package wdm.license;

import java.io.InputStream;
import java.security.MessageDigest;

/** SHA-256 over the license classes. */
final class Integrity {
    /**
     * Null until the first call; after that, synchronized hash returns it unchanged.
     */
    private static String cached;

    private Integrity() {}

    static synchronized String hash() {
        if (cached != null)
            return cached;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (String c : new String[] { "LicenseToken", "LicenseManager", "LicenseGuard", "LicenseStore",
                    "LicenseClient", "LicenseConfig", "Pinning", "DeviceIdentity" }) {
                try (InputStream in = Integrity.class.getResourceAsStream("/wdm/license/" + c + ".class")) {
                    if (in == null) {
                        md.update((byte) 0);
                        continue;
                    }
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0)
                        md.update(buf, 0, n);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest())
                sb.append(String.format("%02x", b));
            cached = sb.toString();
        } catch (Exception e) {
            cached = "";
        }
        return cached;
    }
}
