/*
 * Answers three questions about a browser id: whether it looks installed, whether it has sent a
 * heartbeat recently, and whether one of its processes is running. recordHeartbeat writes into two
 * shared concurrent collections: a timestamp map read by isBrowserRunningAndConnected, and a
 * seen-set read by wasExtensionSeen and isExtensionInstalled, which also ask Config. Process
 * checks walk a cached snapshot of OS process commands and match it with per-id substring rules.
 * Install checks probe the filesystem only (PATH, fixed paths, .desktop directories, Windows
 * install roots and macOS bundles) and stop at the first hit.
 */
package wdm.util;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import wdm.Config;

/**
 * Detection of installed browsers, running browser processes and
 * browsers whose extension has contacted this app.
 *
 * <dl>
 *   <dt>{@link #isInstalled(String)}</dt>
 *   <dd>Checks conventional install locations: executables on
 *       $PATH, known file paths, .desktop files, Program Files
 *       directories on Windows and /Applications on macOS.</dd>
 *   <dt>{@link #isBrowserRunningAndConnected(String)}</dt>
 *   <dd>True while the last heartbeat recorded for the browser is
 *       younger than {@link #STALE_WINDOW_MS}.</dd>
 *   <dt>{@link #isBrowserProcessRunning(String)}</dt>
 *   <dd>Matches the commands of running OS processes, read via
 *       {@link ProcessHandle#allProcesses()}.</dd>
 * </dl>
 */
public final class BrowserDetector {

    /** Browser ids that have contacted us during this run. */
    private static final Set<String> runtimeSeenExtensions =
            ConcurrentHashMap.newKeySet();

    /** Last heartbeat time per browser id (ms). */
    private static final Map<String, Long> lastHeartbeats =
            new ConcurrentHashMap<>();
    /**
     * A heartbeat stays live for 90 seconds. With a heartbeat at t=0, a query at 89 999 ms returns
     * true and one at 90 000 ms returns false, because the comparison below is strict.
     */
    private static final long STALE_WINDOW_MS = 90_000L;

    /**
     * Every member is static, so the private constructor keeps callers from creating instances.
     */
    private BrowserDetector() {}

    // ── Liveness inputs ────────────────────────────────────────────────

    public static void recordHeartbeat(String browserId) {
        // Null or empty ids are ignored, so nothing is stored for them.
        if (browserId == null || browserId.isEmpty()) return;
        // Ids are trimmed and lower-cased, so " Firefox " and "firefox" share one entry. The
        // lookups further down normalise the same way before reading either collection.
        String id = browserId.trim().toLowerCase();
        // This replaces any earlier stamp, so only the most recent heartbeat counts toward the
        // staleness window.
        lastHeartbeats.put(id, System.currentTimeMillis());
        // Nothing in this class removes entries from the seen-set. An id therefore stays seen for
        // the rest of the run, even after its heartbeat goes stale.
        runtimeSeenExtensions.add(id);
    }

    /**
     * Liveness comes only from recorded heartbeats. OS processes are not consulted here.
     */
    public static boolean isBrowserRunningAndConnected(String browserId) {
        if (browserId == null) return false;
        String id = browserId.trim().toLowerCase();
        Long stamp = lastHeartbeats.get(id);
        // An id that has never sent a heartbeat counts as disconnected.
        if (stamp == null) return false;
        // Example: with a stamp of 10 000 and now at 95 000, the age is 85 000, which is under 90
        // 000, so the result is true. At now 100 000 the age is exactly 90 000 and the result is
        // false. A clock set backwards gives a negative age, which also reads as connected.
        return (System.currentTimeMillis() - stamp) < STALE_WINDOW_MS;
    }

    // ── Process detection via ProcessHandle (JDK 9+) ───────────────────

    /** Lower-cased process command strings with forward slashes, one
     *  per running process. Built from {@link ProcessHandle} directly,
     *  without spawning any external tool.
     *
     *  <p>Cached with a 3-second TTL so frequent callers don't walk
     *  the process table every time. */
    private static volatile long procScanTime = 0L;
    /**
     * A rescan assigns a freshly built list to this field. Because the field is volatile, other
     * threads see the new reference once it is assigned.
     */
    private static volatile java.util.List<String> procCommands =
            new java.util.ArrayList<>();

    /**
     * Returns the cached snapshot and rebuilds it when more than 3 000 ms have passed since the
     * last scan. The initial scan time of 0 forces a scan on the first call.
     */
    private static java.util.List<String> runningCommands() {
        long now = System.currentTimeMillis();
        // Threads that arrive while the cache is stale may each run their own scan. Whichever
        // assignment comes last becomes the cached list.
        if (now - procScanTime > 3_000L) {
            java.util.List<String> cmds = new java.util.ArrayList<>();
            try {
                // Processes whose command is not available are skipped without error. Backslashes
                // become forward slashes, so the matchers can use one separator for both Windows
                // and Unix paths.
                ProcessHandle.allProcesses().forEach(ph ->
                    ph.info().command().ifPresent(cmd ->
                        cmds.add(cmd.toLowerCase().replace('\\', '/'))
                    )
                );
            } catch (Throwable ignored) {
                // The process snapshot may be denied; keep whatever
                // was collected.
            }
            // A failed or empty scan still replaces the cache and resets the timer, so the next
            // scan waits another 3 seconds.
            procCommands = cmds;
            procScanTime = now;
        }
        return procCommands;
    }

    /** True iff a process of the browser with this id is currently
     *  running. Uses the executable-path tokens that distinguish one
     *  browser from another at the command level. */
    public static boolean isBrowserProcessRunning(String browserId) {
        if (browserId == null) return false;
        String id = browserId.trim().toLowerCase();
        // Returns at the first matching command. An empty snapshot gives false.
        for (String cmd : runningCommands()) {
            // Last path segment of the command
            int slash = cmd.lastIndexOf('/');
            // base is the executable's file name; for example "/usr/lib/firefox/firefox" gives
            // "firefox". Some rules test base rather than the whole path.
            String base = slash >= 0 ? cmd.substring(slash + 1) : cmd;
            // Computed once per command because both the tor case and the firefox exclusion use
            // it.
            boolean isTor = cmd.contains("tor-browser")
                    || cmd.contains("torbrowser")
                    || cmd.contains("tor browser");
            // The switch sits inside the loop, so each command is tested only against the rule for
            // the requested id.
            switch (id) {
                case "chrome":
                    // Most cases test substrings of the whole lower-cased command, so the token
                    // can match anywhere, including in a directory name.
                    if (cmd.contains("google-chrome")
                            || cmd.contains("google/chrome")
                            || cmd.contains("com.google.chrome")) return true;
                    break;
                case "chromium":
                    if (cmd.contains("chromium")) return true;
                    break;
                case "brave":
                    if (cmd.contains("brave")) return true;
                    break;
                case "edge":
                    if (cmd.contains("msedge")
                            || cmd.contains("microsoft-edge")
                            || cmd.contains("microsoft/edge")) return true;
                    break;
                case "opera":
                    if (cmd.contains("opera")) return true;
                    break;
                case "vivaldi":
                    if (cmd.contains("vivaldi")) return true;
                    break;
                case "firefox":
                    // The firefox rule excludes the tor bundle and the listed forks, whose
                    // executables can also be named firefox. For example,
                    // "/opt/tor-browser/browser/firefox" has base "firefox", but isTor is true, so
                    // it does not count.
                    if (base.startsWith("firefox")
                            && !isTor
                            && !cmd.contains("librewolf")
                            && !cmd.contains("waterfox")
                            && !cmd.contains("floorp")
                            && !cmd.contains("/zen")) return true;
                    break;
                case "librewolf":
                    if (cmd.contains("librewolf")) return true;
                    break;
                case "waterfox":
                    if (cmd.contains("waterfox")) return true;
                    break;
                case "floorp":
                    if (cmd.contains("floorp")) return true;
                    break;
                case "zen":
                    // Only the file name is tested, so "zen" appearing in a directory name
                    // elsewhere in the path does not match.
                    if (base.startsWith("zen")) return true;
                    break;
                case "tor":
                    if (isTor) return true;
                    break;
                default:
                    // Ids without their own rule fall back to a substring test on the file name;
                    // for example, "yandex" matches a base of "yandex-browser".
                    if (base.contains(id)) return true;
            }
        }
        return false;
    }

    /**
     * The in-memory seen-set is checked first, so an id seen during this run answers without
     * reaching Config.
     */
    public static boolean wasExtensionSeen(String browserId) {
        if (browserId == null) return false;
        String id = browserId.trim().toLowerCase();
        if (runtimeSeenExtensions.contains(id)) return true;
        return Config.getInstance().isExtensionSeen(id);
    }

    /**
     * Seeing an extension is recorded as a heartbeat, so it also refreshes the liveness read by
     * isBrowserRunningAndConnected.
     */
    public static void recordExtensionSeen(String browserId) {
        recordHeartbeat(browserId);
    }

    /** Public alias for {@link #isBrowserRunningAndConnected(String)}. */
    public static boolean isExtensionConnected(String browserId) {
        return isBrowserRunningAndConnected(browserId);
    }

    /**
     * Delegates to isInstalled, which lower-cases the id but does not trim it.
     */
    public static boolean isBrowserInstalled(String browserId) {
        return isInstalled(browserId);
    }

    // ── Install detection (static file/path checks) ────────────────────

    public static boolean isInstalled(String browserId) {
        if (browserId == null) return false;
        // The id is lower-cased but not trimmed, so an id with surrounding spaces reaches default
        // and reports false.
        switch (browserId.toLowerCase()) {
            // Each case ORs its probes from left to right and stops at the first hit: PATH
            // executables, fixed files, .desktop entries, Windows install roots, then macOS
            // bundles. The last two return false on other systems.
            case "chrome":     return checkCommands("google-chrome", "google-chrome-stable", "google-chrome-beta", "google-chrome-unstable")
                    || checkFiles("/usr/bin/google-chrome", "/usr/bin/google-chrome-stable", "/opt/google/chrome/chrome", "/var/lib/flatpak/exports/bin/com.google.Chrome")
                    || checkDesktopFiles("google-chrome.desktop", "google-chrome-beta.desktop", "google-chrome-unstable.desktop", "com.google.Chrome.desktop")
                    || checkWindows("Google\\Chrome\\Application\\chrome.exe")
                    || checkMac("/Applications/Google Chrome.app");
            case "chromium":   return checkCommands("chromium", "chromium-browser", "ungoogled-chromium")
                    || checkFiles("/usr/bin/chromium", "/usr/bin/chromium-browser", "/snap/bin/chromium", "/var/lib/flatpak/exports/bin/org.chromium.Chromium")
                    || checkDesktopFiles("chromium.desktop", "chromium-browser.desktop", "org.chromium.Chromium.desktop")
                    || checkWindows("Chromium\\Application\\chrome.exe")
                    || checkMac("/Applications/Chromium.app");
            case "firefox":    return checkCommands("firefox", "firefox-esr", "firefox-developer-edition")
                    || checkFiles("/usr/bin/firefox", "/usr/bin/firefox-esr", "/usr/lib/firefox/firefox", "/snap/bin/firefox", "/var/lib/flatpak/exports/bin/org.mozilla.firefox")
                    || checkDesktopFiles("firefox.desktop", "firefox_firefox.desktop", "firefox-esr.desktop", "org.mozilla.firefox.desktop")
                    || checkWindows("Mozilla Firefox\\firefox.exe")
                    || checkMac("/Applications/Firefox.app");
            case "librewolf":  return checkCommands("librewolf")
                    || checkFiles("/usr/bin/librewolf", "/var/lib/flatpak/exports/bin/io.gitlab.librewolf-community")
                    || checkDesktopFiles("io.gitlab.librewolf-community.desktop", "librewolf.desktop")
                    || checkWindows("LibreWolf\\librewolf.exe")
                    || checkMac("/Applications/LibreWolf.app");
            case "waterfox":   return checkCommands("waterfox", "waterfox-current", "waterfox-classic")
                    || checkFiles("/usr/bin/waterfox", "/opt/waterfox/waterfox")
                    || checkDesktopFiles("waterfox.desktop")
                    || checkWindows("Waterfox\\waterfox.exe")
                    || checkMac("/Applications/Waterfox.app");
            case "zen":        return checkCommands("zen", "zen-browser")
                    || checkFiles("/usr/bin/zen-browser", "/usr/bin/zen", "/opt/zen-browser/zen", "/var/lib/flatpak/exports/bin/app.zen_browser.zen")
                    || checkDesktopFiles("zen.desktop", "app.zen_browser.zen.desktop")
                    || checkWindows("Zen Browser\\zen.exe")
                    || checkMac("/Applications/Zen Browser.app");
            case "floorp":     return checkCommands("floorp")
                    || checkFiles("/usr/bin/floorp", "/opt/floorp/floorp", "/var/lib/flatpak/exports/bin/one.ablaze.floorp")
                    || checkDesktopFiles("floorp.desktop", "one.ablaze.floorp.desktop")
                    || checkWindows("Floorp\\floorp.exe")
                    || checkMac("/Applications/Floorp.app");
            case "edge":       return checkCommands("microsoft-edge", "microsoft-edge-stable", "microsoft-edge-dev", "msedge")
                    || checkFiles("/usr/bin/microsoft-edge", "/usr/bin/microsoft-edge-stable", "/opt/microsoft/msedge/msedge")
                    || checkDesktopFiles("microsoft-edge.desktop", "microsoft-edge-stable.desktop", "microsoft-edge-dev.desktop")
                    || checkWindows("Microsoft\\Edge\\Application\\msedge.exe")
                    || checkMac("/Applications/Microsoft Edge.app");
            case "brave":      return checkCommands("brave-browser", "brave")
                    || checkFiles("/usr/bin/brave-browser", "/usr/bin/brave", "/snap/bin/brave", "/var/lib/flatpak/exports/bin/com.brave.Browser")
                    || checkDesktopFiles("brave-browser.desktop", "brave-browser_brave.desktop", "com.brave.Browser.desktop")
                    || checkWindows("BraveSoftware\\Brave-Browser\\Application\\brave.exe")
                    || checkMac("/Applications/Brave Browser.app");
            case "opera":      return checkCommands("opera", "opera-beta", "opera-developer", "opera-gx")
                    || checkFiles("/usr/bin/opera", "/snap/bin/opera")
                    || checkDesktopFiles("opera_opera.desktop", "opera.desktop", "opera-gx.desktop")
                    || checkWindows("Programs\\Opera\\launcher.exe", "Opera\\launcher.exe", "Programs\\Opera GX\\launcher.exe")
                    || checkMac("/Applications/Opera.app", "/Applications/Opera GX.app");
            case "vivaldi":    return checkCommands("vivaldi", "vivaldi-stable")
                    || checkFiles("/usr/bin/vivaldi", "/usr/bin/vivaldi-stable", "/opt/vivaldi/vivaldi", "/var/lib/flatpak/exports/bin/com.vivaldi.Vivaldi")
                    || checkDesktopFiles("vivaldi-stable.desktop", "vivaldi.desktop", "com.vivaldi.Vivaldi.desktop")
                    || checkWindows("Vivaldi\\Application\\vivaldi.exe")
                    || checkMac("/Applications/Vivaldi.app");
            case "yandex":     return checkCommands("yandex-browser", "yandex-browser-stable")
                    || checkFiles("/usr/bin/yandex-browser", "/opt/yandex/browser/yandex-browser")
                    || checkDesktopFiles("yandex-browser.desktop")
                    || checkWindows("Yandex\\YandexBrowser\\Application\\browser.exe")
                    || checkMac("/Applications/Yandex.app");
            case "thorium":    return checkCommands("thorium", "thorium-browser")
                    || checkFiles("/usr/bin/thorium-browser", "/usr/bin/thorium", "/opt/thorium/thorium")
                    || checkDesktopFiles("thorium-browser.desktop", "thorium.desktop")
                    || checkWindows("Thorium\\Application\\thorium.exe")
                    || checkMac("/Applications/Thorium.app");
            // On Windows this probe looks for a firefox.exe inside the bundle's own directory, not
            // for a tor-named executable.
            case "tor":        return checkCommands("tor-browser", "torbrowser-launcher")
                    || checkFiles("/usr/bin/torbrowser-launcher", "/var/lib/flatpak/exports/bin/com.github.micahflee.torbrowser-launcher")
                    || checkDesktopFiles("torbrowser-launcher.desktop", "com.github.micahflee.torbrowser-launcher.desktop")
                    || checkWindows("Tor Browser\\Browser\\firefox.exe")
                    || checkMac("/Applications/Tor Browser.app");
            // arc has no fixed-file or .desktop probes, only PATH, Windows and macOS.
            case "arc":        return checkCommands("arc")
                    || checkWindows("Arc\\Application\\arc.exe")
                    || checkMac("/Applications/Arc.app");
            // Unknown ids report not installed.
            default:           return false;
        }
    }

    // ── Extension registration query (public) ──────────────────────────

    public static boolean isExtensionInstalled(String browserId) {
        if (browserId == null) return false;
        // The browser must look installed first. A browser that was seen or registered but whose
        // install files cannot be found still reports false.
        if (!isBrowserInstalled(browserId)) return false;
        String id = browserId.trim().toLowerCase();
        // The seen-set and the Config record are checked before any file probe, in the same order
        // as wasExtensionSeen.
        if (runtimeSeenExtensions.contains(id)) return true;
        if (Config.getInstance().isExtensionSeen(id)) return true;

        // Fall back to native-messaging host and policy files.
        if ("chrome".equals(id)) {
            // A path starting with ~ is expanded against user.home by resolve. Any one existing
            // file among the listed paths is enough.
            return checkFiles(
                "~/.config/google-chrome/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/etc/opt/chrome/policies/managed/wdm_extension.json",
                "/usr/share/google-chrome/extensions/oflfcamdnalfkpkbghogmhcccoeegjhi.json"
            );
        } else if ("chromium".equals(id)) {
            return checkFiles(
                "~/.config/chromium/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/etc/chromium/policies/managed/wdm_extension.json",
                "/usr/share/chromium/extensions/oflfcamdnalfkpkbghogmhcccoeegjhi.json"
            );
        } else if ("firefox".equals(id)) {
            // For firefox, generic policies.json files also count, so any existing policy file
            // passes whatever its contents.
            return checkFiles(
                "~/.mozilla/native-messaging-hosts/wdmff.native_host.json",
                "~/.mozilla/native-messaging-hosts/wdm_firefox.native_host.json",
                "~/snap/firefox/common/.mozilla/native-messaging-hosts/wdmff.native_host.json",
                "/usr/lib/mozilla/native-messaging-hosts/wdmff.native_host.json",
                "/etc/firefox/policies/policies.json",
                "/usr/lib/firefox/distribution/policies.json"
            );
        } else if ("librewolf".equals(id)) {
            return checkFiles(
                "~/.librewolf/native-messaging-hosts/wdmff.native_host.json",
                "/etc/librewolf/policies/policies.json"
            );
        } else if ("waterfox".equals(id)) {
            return checkFiles(
                "~/.waterfox/native-messaging-hosts/wdmff.native_host.json",
                "/etc/waterfox/policies/policies.json"
            );
        } else if ("zen".equals(id)) {
            return checkFiles(
                "~/.zen/native-messaging-hosts/wdmff.native_host.json",
                "/etc/zen/policies/policies.json"
            );
        } else if ("floorp".equals(id)) {
            return checkFiles(
                "~/.floorp/native-messaging-hosts/wdmff.native_host.json",
                "/etc/floorp/policies/policies.json"
            );
        } else if ("edge".equals(id)) {
            return checkFiles(
                "~/.config/microsoft-edge/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/etc/opt/edge/policies/managed/wdm_extension.json"
            );
        } else if ("brave".equals(id)) {
            return checkFiles(
                "~/.config/BraveSoftware/Brave-Browser/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/etc/brave/policies/managed/wdm_extension.json"
            );
        } else if ("opera".equals(id)) {
            return checkFiles(
                "~/.config/opera/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/etc/opt/opera/policies/managed/wdm_extension.json"
            );
        } else if ("vivaldi".equals(id)) {
            return checkFiles(
                "~/.config/vivaldi/NativeMessagingHosts/wdm_chrome.native_host.json",
                "/etc/vivaldi/policies/managed/wdm_extension.json"
            );
        } else if ("yandex".equals(id)) {
            return checkFiles(
                "~/.config/yandex-browser/NativeMessagingHosts/wdm_chrome.native_host.json"
            );
        } else if ("thorium".equals(id)) {
            return checkFiles(
                "~/.config/thorium/NativeMessagingHosts/wdm_chrome.native_host.json"
            );
        }
        // Ids without a file list, such as tor or arc, end here and report false unless they were
        // seen earlier.
        return false;
    }

    // ── System Helpers ─────────────────────────────────────────────────

    private static boolean checkDesktopFiles(String... names) {
        // These are the system, snap and flatpak application directories. The per-user equivalents
        // under the home directory are checked separately below.
        String[] desktopDirs = {
            "/usr/share/applications",
            "/usr/local/share/applications",
            "/var/lib/snapd/desktop/applications",
            "/var/lib/flatpak/exports/share/applications",
        };
        String userHome = System.getProperty("user.home");
        for (String name : names) {
            for (String dir : desktopDirs) {
                // isFile is false for directories and missing paths, so only a regular .desktop
                // file counts.
                if (new File(dir, name).isFile()) return true;
            }
            // If user.home is unset, only the system directories are consulted.
            if (userHome != null) {
                if (new File(userHome, ".local/share/applications/" + name).isFile()) return true;
                if (new File(userHome, ".local/share/flatpak/exports/share/applications/" + name).isFile()) return true;
            }
        }
        return false;
    }

    /**
     * Works like a shell PATH lookup: a name counts only if it is an executable regular file in
     * some PATH directory.
     */
    private static boolean checkCommands(String... cmds) {
        String path = System.getenv("PATH");
        // Without PATH no command can be found, so the caller moves on to its next probe.
        if (path == null || path.isEmpty()) return false;

        // File.pathSeparator is ':' on Unix and ';' on Windows, matching how PATH is delimited on
        // each.
        String[] dirs = path.split(File.pathSeparator);
        for (String cmd : cmds) {
            for (String dir : dirs) {
                File f = new File(dir, cmd);
                if (f.isFile() && f.canExecute()) return true;
            }
        }
        return false;
    }

    private static boolean checkFiles(String... paths) {
        for (String p : paths) {
            // resolve expands a leading ~, so the same list can mix absolute and home-relative
            // paths.
            File f = resolve(p);
            if (f.isFile()) return true;
        }
        return false;
    }

    private static boolean checkDirs(String... dirs) {
        for (String d : dirs) {
            File f = resolve(d);
            if (f.isDirectory()) return true;
        }
        return false;
    }

    private static File resolve(String path) {
        // Only the leading character is replaced. For example, "~/.zen/x" with a home of "/home/u"
        // becomes "/home/u/.zen/x".
        if (path.startsWith("~")) {
            String home = System.getProperty("user.home");
            return new File(home + path.substring(1));
        }
        return new File(path);
    }

    private static boolean checkWindows(String... subPaths) {
        String os = System.getProperty("os.name");
        // os.name is matched by substring, so any value containing "win" qualifies. Otherwise the
        // probe is skipped entirely.
        if (os == null || !os.toLowerCase().contains("win")) return false;

        // Covers both program-files roots and the per-user local app-data folder. Unset or empty
        // variables are skipped below.
        String[] envRoots = new String[] {
            System.getenv("ProgramFiles"),
            System.getenv("ProgramFiles(x86)"),
            System.getenv("LocalAppData"),
            System.getenv("ProgramW6432")
        };
        // Roots form the outer loop, so every sub-path is tried under one root before moving to
        // the next. Only existence matters, so the order does not change the result.
        for (String root : envRoots) {
            if (root == null || root.isEmpty()) continue;
            for (String sub : subPaths) {
                File f = new File(root, sub);
                if (f.isFile()) return true;
            }
        }
        return false;
    }

    private static boolean checkMac(String... appPaths) {
        String os = System.getProperty("os.name");
        // Same substring test as the Windows probe, keyed on "mac".
        if (os == null || !os.toLowerCase().contains("mac")) return false;
        for (String app : appPaths) {
            File f = new File(app);
            // Uses exists rather than isFile because a macOS .app bundle is a directory.
            if (f.exists()) return true;
        }
        return false;
    }
}
