/*
 * Holds the single embedded HTTP server of the web UI and owns its lifecycle. start initializes
 * authentication and the conversion manager, then binds HttpServer to the configured host and
 * port, gives each request its own virtual thread, and maps path prefixes to the UI, player, API
 * and file-download handlers. The JDK server sends each request to the context with the longest
 * matching prefix, so "/" catches whatever the other contexts do not claim. start and stop are
 * synchronized on the instance, and the running flag guards against a second start.
 */
package wdm.web;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import wdm.util.Logger;

public class WdmWebServer {

    /**
     * Created lazily on first access, under the class lock of getInstance.
     */
    private static WdmWebServer instance;

    private HttpServer server;
    /**
     * Defaults kept unless start receives a non-blank host or a positive port.
     */
    private int port = 8888;
    private String host = "127.0.0.1";
    /**
     * Volatile so isRunning reads the latest value without taking the lock that start and stop
     * hold.
     */
    private volatile boolean running = false;

    public static synchronized WdmWebServer getInstance() {
        if (instance == null) {
            instance = new WdmWebServer();
        }
        return instance;
    }

    private WdmWebServer() {
    }

    /* ============= API PUBLIQUE ============= */

    /**
     * Starts the web UI without an explicit user name.
     */
    public synchronized void start(String host, int port, String password) {
        start(host, port, null, password);
    }

    /**
     * Starts the web UI and initializes authentication with the given
     * {@code user} / {@code password}.
     */
    public synchronized void start(String host, int port, String user, String password) {
        // A second start is logged and ignored, including its new host, port and credentials.
        if (running) {
            Logger.log("[WDM-WEB] Le serveur web est déjà démarré sur le port " + this.port);
            return;
        }

        if (host != null && !host.trim().isEmpty()) this.host = host.trim();
        if (port > 0) this.port = port;

        // Authentication is set up before any context exists, so no request can arrive before
        // credentials are in place.
        AuthManager.getInstance().init(user, password);
        // Initialize the conversion manager at startup.
        ConversionManager.getInstance();

        // Pre-load heavy module classes on this (server-start) thread rather than
        // from an HTTP worker thread.
        try {
            // Loading these classes here moves their static initialization onto the starting
            // thread; a failure only logs a warning and startup goes on.
            Class.forName("wdm.util.NetUtils");
            Class.forName("wdm.network.SocketFactory");
            Class.forName("wdm.network.http.WDMHttpClient");
            Class.forName("wdm.downloaders.http.HttpDownloader");
        } catch (Throwable t) { Logger.log("[WDM-WEB] Preload warning: " + t.getMessage()); }

        try {
            InetSocketAddress addr = new InetSocketAddress(this.host, this.port);
            // A backlog of 0 leaves the queue length to the system default.
            server = HttpServer.create(addr, 0);

            // Java 21+ : un thread virtuel par requete.
            server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());

            WebUiHandler uiHandler = new WebUiHandler(); // single-page UI
            server.createContext("/",          uiHandler);
            server.createContext("/login",     uiHandler);
            server.createContext("/dashboard", uiHandler);

            // Media player: owner pages, public share links and player assets.
            PlayerWebHandler player = new PlayerWebHandler();
            // The player handler serves all three prefixes and tells them apart by path itself.
            server.createContext("/player", player);   // owner (id-based, session-only)
            server.createContext("/s/",     player);   // public token sharing
            server.createContext("/preview/app/", player); // shared player assets

            // API JSON
            server.createContext("/api/",      new ApiHandler());

            // Téléchargement des fichiers
            server.createContext("/download/", new RangeFileHandler(false));
            // The two file contexts share one handler class; the constructor flag alone sets how
            // each one serves files.
            server.createContext("/stream/",   new RangeFileHandler(true));

            server.start();
            // Set only after the server has started, so a bind failure leaves running false and
            // start can be called again.
            running = true;

            printBanner();
        } catch (IOException e) {
            Logger.log("[WDM-WEB] Erreur démarrage serveur web: " + e.getMessage());
            Logger.log(e);
        }
    }

    public synchronized void stop() {
        if (server != null && running) {
            // Waits at most one second for exchanges in progress before shutting down.
            server.stop(1);
            running = false;
            Logger.log("[WDM-WEB] Serveur web arrêté.");
        }
    }

    public boolean isRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    private void printBanner() {
        String pwd = AuthManager.getInstance().getPassword();
        // A wildcard bind address is shown as a placeholder, because the reachable address is not
        // known here.
        String displayHost = "0.0.0.0".equals(host) ? "IP_DE_VOTRE_VPS" : host;
        String url = "http://" + displayHost + ":" + port;

        String banner = "\n" +
                "======================================================================\n" +
                "  WDM-WEB -- Web Download Manager & Video Compressor (VPS Edition)   \n" +
                "======================================================================\n" +
                "  Interface Web : " + url + "\n" +
                "  Utilisateur   : " + AuthManager.getInstance().getUsername() + "\n" +
                "  Mot de passe  : " + pwd + "\n" +
                "  Telechargement: Multi-segments 1 Gbps (DASH, HLS, HTTP, Torrent)\n" +
                "  Compression   : FFmpeg optimise (HD 720p, 480p, x265, MP3)\n" +
                "  Mode Reprise  : Range HTTP 206 actif (zero perte en cas de coupure)\n" +
                "======================================================================\n";

        // The banner, which includes the login name and password from AuthManager, goes to both
        // standard output and the log.
        System.out.println(banner);
        Logger.log(banner);
    }
}
