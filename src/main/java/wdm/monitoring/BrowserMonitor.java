package wdm.monitoring;

/** The loopback server the browser extension talks to. */
public class BrowserMonitor {

    private static BrowserMonitor instance;

    public static synchronized BrowserMonitor getInstance() {
        if (instance == null) instance = new BrowserMonitor();
        return instance;
    }

    /** The text escaped for the inside of a JSON string. */
    public static String jsonEscape(String s) {
        return org.json.simple.JSONValue.escape(s);
    }

    /** Starts or stops the server as the settings say. */
    public synchronized void updateSettingsAndStatus() {
    }
}
