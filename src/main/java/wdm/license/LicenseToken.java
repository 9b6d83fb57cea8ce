package wdm.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A licence token signed by the server: "<payload>.<signature>", both Base64url, the payload a
 * JSON object and the signature Ed25519 over the payload's text, checked with the configured
 * public key (X.509 encoded). Payload names: dev, n, st, lid, grace, end, exp, now.
 */
final class LicenseToken {

    String raw;
    String deviceId;
    String nonce;
    String state;
    long licenseId;
    long graceSeconds;
    long licenseEnd;
    long expires;
    long serverTime;

    private LicenseToken() {
    }

    /** The token, or null when it is empty, malformed or not signed by the key (or there is no key). */
    static LicenseToken parse(String raw, byte[] publicKey) {
        // Without a key nothing can be verified, so no token is accepted.
        if (raw == null || publicKey == null || publicKey.length == 0) return null;
        int dot = raw.indexOf('.');
        // The token needs exactly one dot, and not at the start, so an empty payload or a third
        // part is refused.
        if (dot <= 0 || dot != raw.lastIndexOf('.')) return null;
        try {
            byte[] payload = Base64.getUrlDecoder().decode(raw.substring(0, dot));
            byte[] sig = Base64.getUrlDecoder().decode(raw.substring(dot + 1));
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The signature covers the payload bytes as sent, before any JSON parsing.
            verifier.update(payload);
            if (!verifier.verify(sig)) return null;
            // The payload is parsed only after the signature holds. A payload that is not a JSON
            // object throws and gives null.
            JSONObject json = (JSONObject) new JSONParser().parse(new String(payload, StandardCharsets.UTF_8));
            LicenseToken t = new LicenseToken();
            t.raw = raw;
            t.deviceId = (String) json.get("dev");
            t.nonce = (String) json.get("n");
            t.state = (String) json.get("st");
            t.licenseId = number(json, "lid");
            t.graceSeconds = number(json, "grace");
            t.licenseEnd = number(json, "end");
            t.expires = number(json, "exp");
            t.serverTime = number(json, "now");
            // dev and n are required; absent numeric fields read as 0.
            return t.deviceId == null || t.nonce == null ? null : t;
        } catch (Exception e) {
            return null;
        }
    }

    private static long number(JSONObject json, String key) {
        // Absent or non-numeric values read as 0, and fractions are truncated.
        return json.get(key) instanceof Number ? ((Number) json.get(key)).longValue() : 0;
    }
}
