/*
 * Builds a TLS socket factory whose trust manager first runs the platform's default checks and
 * then requires a pinned key somewhere in the chain. socketFactory takes the default X509 trust
 * manager from a factory set up with no key store, wraps it, and installs the wrapper in a new TLS
 * context. pin gives the Base64 SHA-256 of a certificate's encoded public key, which is compared
 * both bare and with the sha256/ prefix.
 */
package wdm.license;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS public-key pinning: the chain must pass the system's checks and one of its certificates
 * must carry a public key whose SHA-256 (Base64, as in "sha256/...") is among the pins.
 */
final class Pinning {

    private Pinning() {
    }

    static SSLSocketFactory socketFactory(List<String> pins) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trust anchors.
        tmf.init((KeyStore) null);
        X509TrustManager system = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            // If several X509 trust managers are returned, the last one is used.
            if (tm instanceof X509TrustManager) system = (X509TrustManager) tm;
        }
        final X509TrustManager base = system;
        X509TrustManager pinned = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                base.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                base.checkServerTrusted(chain, authType);
                for (X509Certificate cert : chain) {
                    // Any certificate in the chain may match, leaf or issuer, so a pin on an
                    // intermediate's key also passes.
                    if (pins.contains(pin(cert)) || pins.contains("sha256/" + pin(cert))) return;
                }
                throw new CertificateException("server certificate matches none of the pinned keys");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return base.getAcceptedIssuers();
            }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { pinned }, null);
        return ctx.getSocketFactory();
    }

    private static String pin(X509Certificate cert) throws CertificateException {
        try {
            return Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(cert.getPublicKey().getEncoded()));
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }
}
