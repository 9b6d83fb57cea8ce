package wdm.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/** Talks JSON to the licence server at LicenseConfig.serverUrl(). */
final class LicenseClient {

    /** Server time minus local time, in seconds, from the last accepted answer. */
    static volatile long clockOffset;

    /** A refusal: the server's error code (also the message) and the HTTP status (0 when local). */
    static final class ServerError extends Exception {
        final String code;
        final int status;

        ServerError(String code, int status) {
            super(code);
            this.code = code;
            this.status = status;
        }
    }

    private LicenseClient() {
    }

    /**
     * POSTs the JSON body to serverUrl + path and returns the answer's JSON object. An answer that
     * is not 2xx becomes a ServerError carrying the server's "error" code (else "http_<status>").
     * Over https the configured pins are enforced.
     */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) URI.create(LicenseConfig.serverUrl() + path).toURL().openConnection();
        List<String> pins = LicenseConfig.tlsPins();
        // Without pins, or over plain http, only the platform's default checks apply.
        if (c instanceof HttpsURLConnection && !pins.isEmpty()) {
            ((HttpsURLConnection) c).setSSLSocketFactory(Pinning.socketFactory(pins));
        }
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        String text;
        // Error statuses read the error stream, which may be null. The empty text then fails to
        // parse and answer stays null.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Object answer;
        try {
            // A body that is not JSON is no error by itself; it matters only in the checks below.
            answer = new JSONParser().parse(text);
        } catch (Exception e) {
            answer = null;
        }
        // Any status outside 2xx is a refusal, 3xx included.
        if (status / 100 != 2) {
            Object code = answer instanceof JSONObject ? ((JSONObject) answer).get("error") : null;
            // For example, a 503 with no JSON error field becomes code http_503.
            throw new ServerError(code != null ? String.valueOf(code) : "http_" + status, status);
        }
        // A 2xx whose body is not a JSON object is refused too, with its real status.
        if (!(answer instanceof JSONObject)) throw new ServerError("invalid_answer", status);
        return (JSONObject) answer;
    }
}
