/*
 * Serves the browser UI over the JDK HTTP server by routing each request path to the icon, a
 * static asset, the login page or the dashboard, with redirects based on whether AuthManager
 * reports the exchange as authenticated. The i18n JSON, the icon bytes and the rendered HTML pages
 * are loaded from the classpath on first use and kept in static caches shared by all handler
 * instances. Pages are built once by replacing placeholders with the fixed language list and the
 * i18n JSON, and are then reused.
 */
package wdm.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wdm.util.Logger;

public class WebUiHandler implements HttpHandler {
    // Cache statique pour le i18n
    private static volatile String cachedI18nJson = null;
    // Options de langue préconstruites (liste fixe).
    private static final String LANG_OPTIONS =
        "<option value=\"en\">English</option>" +
        "<option value=\"fr\">Français</option>" +
        "<option value=\"de\">Deutsch</option>" +
        "<option value=\"es\">Español</option>" +
        "<option value=\"it\">Italiano</option>" +
        "<option value=\"pt-br\">Português (Brasil)</option>" +
        "<option value=\"ru\">Русский</option>" +
        "<option value=\"zh-cn\">简体中文</option>" +
        "<option value=\"zh-tw\">繁體中文</option>" +
        "<option value=\"tw\">繁體中文 (台灣)</option>" +
        "<option value=\"ar\">العربية</option>" +
        "<option value=\"tr\">Türkçe</option>" +
        "<option value=\"pl\">Polski</option>" +
        "<option value=\"cs-CZ\">Čeština</option>" +
        "<option value=\"hu\">Magyar</option>" +
        "<option value=\"ro\">Română</option>" +
        "<option value=\"uk_UA\">Українська</option>" +
        "<option value=\"vi\">Tiếng Việt</option>" +
        "<option value=\"id\">Bahasa Indonesia</option>" +
        "<option value=\"fa\">فارسی</option>" +
        "<option value=\"ko\">한국어</option>" +
        "<option value=\"ja\">日本語</option>" +
        "<option value=\"nl\">Nederlands</option>" +
        "<option value=\"sr_cyr\">Српски (ћирилица)</option>" +
        "<option value=\"sr_lat\">Srpski (latinica)</option>" +
        "<option value=\"np\">नेपाली</option>" +
        "<option value=\"ml\">മലയാളം</option>";

    /**
     * Uses double-checked locking on the volatile field, so after the first load the call returns
     * without taking the lock. The second check inside the lock stops two threads from both
     * reading the resource. A missing resource or any exception caches "{}" for good, and the
     * resource is never retried.
     */
    public static String getI18nJson() {
        if (cachedI18nJson != null) return cachedI18nJson;
        synchronized (WebUiHandler.class) {
            if (cachedI18nJson != null) return cachedI18nJson;
            try (InputStream is = WebUiHandler.class.getResourceAsStream("/web/i18n.json")) {
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so each line gets "\n" appended. A
                        // file with CRLF endings comes out with LF only, and any non-empty result
                        // ends with a newline.
                        sb.append(line).append("\n");
                    }
                    cachedI18nJson = sb.toString();
                } else {
                    cachedI18nJson = "{}"; // Fallback si le fichier est introuvable
                }
            } catch (Exception e) {
                cachedI18nJson = "{}";
            }
            return cachedI18nJson;
        }
    }
    
    /**
     * This field is read and written only inside the synchronized getIconBytes, so the class lock
     * guards it without volatile.
     */
    private static byte[] cachedIconBytes = null;

    /**
     * Tries the xxhdpi PNG first and the xhdpi one only when the first is absent. An empty array
     * is the cached "no icon" marker, so a missing icon is looked up once and not searched for
     * again on later requests.
     */
    private static synchronized byte[] getIconBytes() {
        if (cachedIconBytes != null) return cachedIconBytes;
        try (InputStream is = WebUiHandler.class.getResourceAsStream("/icons/xxhdpi/icon.png")) {
            if (is != null) {
                cachedIconBytes = is.readAllBytes();
            } else {
                // Fallback xhdpi PNG direct
                try (InputStream fallbackIs = WebUiHandler.class.getResourceAsStream("/icons/xhdpi/icon.png")) {
                    if (fallbackIs != null) {
                        cachedIconBytes = fallbackIs.readAllBytes();
                    }
                }
            }
        } catch (Exception e) {
            Logger.log("[WDM-WEB] Erreur chargement icone: " + e.getMessage());
        }
        // This also covers a read that threw partway, because cachedIconBytes is assigned only
        // after readAllBytes returns.
        if (cachedIconBytes == null) cachedIconBytes = new byte[0];
        return cachedIconBytes;
    }

    private void serveIcon(HttpExchange exchange) throws IOException {
        byte[] b = getIconBytes();
        if (b.length == 0) {
            // A length of -1 tells HttpExchange to send no response body.
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        // 86400 seconds is one day of browser caching.
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(b);
        }
    }

    // ---- Shell HTML ----------------------------------------------------------
    // Pages HTML mises en cache par nom, une fois les marqueurs substitués
    // à la première requête.
    private static final Map<String, String> PAGES = new ConcurrentHashMap<>();

    /**
     * Returns "" both when the resource is absent (no log) and when reading fails (logged).
     * Callers therefore get a string and never null.
     */
    private static String readResource(String name) {
        try (InputStream is = WebUiHandler.class.getResourceAsStream(name)) {
            return is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.log("[WDM-WEB] Ressource introuvable: " + name);
            return "";
        }
    }

    /**
     * The get-then-put is not atomic, so two first requests may both build the same page; the
     * second put stores an equal string. An empty or missing template is cached as an empty page.
     */
    private static String page(String name) {
        String cached = PAGES.get(name);
        if (cached == null) {
            // %%LANGS%% is replaced before %%I18N%%, so a literal "%%LANGS%%" inside the
            // translations is left as is rather than expanded.
            cached = readResource("/web/" + name)
                .replace("%%LANGS%%", LANG_OPTIONS)
                // I18N injecté directement dans les templates HTML sous forme de script inline.
                // Le fragment de fermeture "</..." est échappé en "<\/..." : sans ça,
                // une chaîne littérale contenant "</script>" (ex. dans une traduction)
                // fermerait le script d'injection et le reste du JSON s'afficherait
                // comme du texte brut dans la page.
                .replace("%%I18N%%", getI18nJson().replace("</", "<\\/"));
            PAGES.put(name, cached);
        }
        return cached;
    }

    // Sert les fichiers statiques du module UI (CSS, polices Inter).
    private void serveAsset(HttpExchange exchange, String name) throws IOException {
        String resource;
        String type;
        // Only theme.css and the four Inter weights are served; any other name, for example
        // "../x", gets a 404 before any resource lookup.
        if ("theme.css".equals(name)) {
            resource = "/web/theme.css";
            type = "text/css; charset=utf-8";
        } else if (name.matches("Inter-(Regular|Medium|SemiBold|Bold)\\.ttf")) {
            resource = "/fonts/" + name;
            type = "font/ttf";
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] b;
        try (InputStream is = WebUiHandler.class.getResourceAsStream(resource)) {
            if (is == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // Assets are read again on every request; only the Cache-Control header below limits
            // repeat fetches.
            b = is.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // 3600 seconds is one hour.
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(b);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // getPath excludes the query string, so "/login?next=x" matches "/login".
        String path = exchange.getRequestURI().getPath();
        
        // /favicon.ico is answered with the same PNG bytes and an image/png type.
        if ("/icon.png".equals(path) || "/favicon.ico".equals(path)) {
            serveIcon(exchange);
            return;
        }
        
        if (path.startsWith("/assets/")) {
            serveAsset(exchange, path.substring("/assets/".length()));
            return;
        }
        
        // The login page is the one HTML route open without authentication; a user who is already
        // signed in is sent to "/" instead.
        if ("/login".equals(path)) {
            if (AuthManager.getInstance().isAuthenticated(exchange)) {
                redirect(exchange, "/");
                return;
            }
            serveHtml(exchange, page("login.html"));
            return;
        }
        
        // Every path not matched above requires authentication, so unknown paths reach the
        // dashboard only after login.
        if (!AuthManager.getInstance().isAuthenticated(exchange)) {
            redirect(exchange, "/login");
            return;
        }
        
        // Toutes les autres routes renvoient au tableau de bord
        serveHtml(exchange, page("dashboard.html"));
    }

    /**
     * The 302 carries no body, and the Location is a path relative to the same host.
     */
    private void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private void serveHtml(HttpExchange exchange, String html) throws IOException {
        // The content length must be counted in UTF-8 bytes, not chars, because the language list
        // and translations contain non-ASCII text.
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // Ne jamais servir une page en cache.
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store, must-revalidate");
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(b);
        }
    }
}
