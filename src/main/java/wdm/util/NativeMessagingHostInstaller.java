package wdm.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Writes the native-messaging host manifests through which the browser extension finds WDM:
 * wdm_chrome.native_host.json for the Chromium family, wdmff.native_host.json for Firefox and its
 * forks. The host they name is a small launcher in ~/.wdm that runs this jar's
 * wdm.monitoring.NativeHost, which answers the extension with the monitor's port and token.
 */
public class NativeMessagingHostInstaller {

    /**
     * File name and "name" field of the manifest; the extension connects by this host name.
     */
    static final String CHROME_HOST = "wdm_chrome.native_host";
    static final String FIREFOX_HOST = "wdmff.native_host";
    /** The extension's id in the Chrome store (BrowserDetector looks for it too). */
    static final String CHROME_EXTENSION_ID = "oflfcamdnalfkpkbghogmhcccoeegjhi";
    static final String FIREFOX_EXTENSION_ID = "wdm-browser-monitor@wdm";

    /** Per browser id, the folder of its user-level native-messaging manifests. */
    static Map<String, String> hostFolders() {
        String home = System.getProperty("user.home");
        // Insertion order is kept, so installAll writes in the order listed.
        Map<String, String> m = new LinkedHashMap<>();
        int os = WDMUtils.detectOS();
        // 20 is macOS in detectOS.
        if (os == 20) {
            String s = home + "/Library/Application Support/";
            m.put("chrome", s + "Google/Chrome/NativeMessagingHosts");
            m.put("chromium", s + "Chromium/NativeMessagingHosts");
            m.put("edge", s + "Microsoft Edge/NativeMessagingHosts");
            m.put("brave", s + "BraveSoftware/Brave-Browser/NativeMessagingHosts");
            m.put("vivaldi", s + "Vivaldi/NativeMessagingHosts");
            m.put("firefox", s + "Mozilla/NativeMessagingHosts");
        } else {
            // Linux; on Windows the manifests sit in WDM's folder and the registry points at them.
            String c = os == 10 ? home + "/.wdm/native-hosts/" : home + "/.config/";
            m.put("chrome", c + "google-chrome/NativeMessagingHosts");
            m.put("chromium", c + "chromium/NativeMessagingHosts");
            m.put("edge", c + "microsoft-edge/NativeMessagingHosts");
            m.put("brave", c + "BraveSoftware/Brave-Browser/NativeMessagingHosts");
            m.put("opera", c + "opera/NativeMessagingHosts");
            m.put("vivaldi", c + "vivaldi/NativeMessagingHosts");
            m.put("yandex", c + "yandex-browser/NativeMessagingHosts");
            m.put("thorium", c + "thorium/NativeMessagingHosts");
            // On Linux the Gecko folders are hidden folders in home, such as
            // ~/.mozilla/native-messaging-hosts.
            String f = os == 10 ? home + "/.wdm/native-hosts/" : home + "/.";
            m.put("firefox", f + "mozilla/native-messaging-hosts");
            m.put("librewolf", f + "librewolf/native-messaging-hosts");
            m.put("waterfox", f + "waterfox/native-messaging-hosts");
            m.put("zen", f + "zen/native-messaging-hosts");
            m.put("floorp", f + "floorp/native-messaging-hosts");
        }
        return m;
    }

    public static void installNativeMessagingHostForChrome() throws Exception {
        installAll(false);
    }

    public static void installNativeMessagingHostForFireFox() throws Exception {
        installAll(true);
    }

    private static void installAll(boolean gecko) throws Exception {
        for (Map.Entry<String, String> e : hostFolders().entrySet()) {
            // Only ids with a folder are written, so "tor" gets none. An exception for one browser
            // stops the rest.
            if (BrowserExtensionInstaller.isGeckoBrowser(e.getKey()) == gecko) install(e.getKey(), e.getValue());
        }
    }

    /** Writes the manifest for one browser; true when it was written. */
    @SuppressWarnings("unchecked")
    static boolean install(String browserId, String folder) throws Exception {
        boolean gecko = BrowserExtensionInstaller.isGeckoBrowser(browserId);
        String name = gecko ? FIREFOX_HOST : CHROME_HOST;
        JSONObject manifest = new JSONObject();
        manifest.put("name", name);
        manifest.put("description", "WDM browser monitor");
        // The launcher script is rewritten on every install.
        manifest.put("path", launcher().getAbsolutePath());
        manifest.put("type", "stdio");
        JSONArray allowed = new JSONArray();
        allowed.add(gecko ? FIREFOX_EXTENSION_ID : "chrome-extension://" + CHROME_EXTENSION_ID + "/");
        manifest.put(gecko ? "allowed_extensions" : "allowed_origins", allowed);
        File dir = new File(folder);
        // The result of mkdirs is not checked; a folder that can't be created makes writeString
        // throw.
        dir.mkdirs();
        File file = new File(dir, name + ".json");
        Files.writeString(file.toPath(), manifest.toJSONString(), StandardCharsets.UTF_8);
        if (WDMUtils.detectOS() == 10) {
            // The key depends only on the family, not on browserId. /f replaces the value, so the
            // manifest written last is the one registered.
            String key = "HKCU\\Software\\" + (gecko ? "Mozilla" : "Google\\Chrome") + "\\NativeMessagingHosts\\" + name;
            // waitFor ensures the key is written before returning; the exit status is not checked.
            new ProcessBuilder("reg", "add", key, "/ve", "/t", "REG_SZ", "/d", file.getAbsolutePath(), "/f").start().waitFor();
        }
        // True only means the file is on disk.
        return file.isFile();
    }

    /** The script the browser runs: java with this jar (or its classes) and the NativeHost class. */
    static File launcher() throws Exception {
        File dir = new File(System.getProperty("user.home"), ".wdm");
        dir.mkdirs();
        // The same Java that runs the program. On Windows an added "w" makes it javaw, which opens
        // no console.
        String java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        // When run from classes, the host gets this JVM's whole class path.
        String cp = WDMUtils.getJarFile() != null ? WDMUtils.getJarFile().getAbsolutePath() : System.getProperty("java.class.path");
        // The host reads the token from the same data folder as the program.
        String home = System.getProperty("user.home");
        File f;
        if (WDMUtils.detectOS() == 10) {
            f = new File(dir, "native-host.bat");
            // %* forwards the arguments the browser passes to the host.
            Files.writeString(f.toPath(), "@echo off\r\n\"" + java + "w\" \"-Duser.home=" + home + "\" -cp \"" + cp + "\" wdm.monitoring.NativeHost %*\r\n");
        } else {
            f = new File(dir, "native-host.sh");
            // exec replaces the shell, so the browser talks to java directly over stdin and
            // stdout; "$@" forwards its arguments.
            Files.writeString(f.toPath(), "#!/bin/sh\nexec '" + java + "' '-Duser.home=" + home + "' -cp '" + cp + "' wdm.monitoring.NativeHost \"$@\"\n");
            // Needed because the browser runs the script itself.
            f.setExecutable(true);
        }
        return f;
    }
}
