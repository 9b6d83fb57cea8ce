package wdm.util;

import java.io.File;

public class BrowserLauncher {

    // ── Launch Functions (OS dependent) ─────────────────────────────────
    // OS codes from WDMUtils.detectOS(): 10 = Windows, 20 = macOS, 30 = Linux.

    public static boolean launchFirefox(String args) {
        // Codes returned by detectOS: 10 Windows, 20 macOS, 30 Linux; any other value launches
        // nothing.
        int os = WDMUtils.detectOS();

        if (os == 10) {
            // A null environment value makes new File(null, child) resolve the child relative to
            // the working directory, so only absolute paths are tried.
            File[] ffPaths = new File[] {
                new File(System.getenv("ProgramW6432"),  "Mozilla Firefox\\firefox.exe"),
                new File(System.getenv("PROGRAMFILES"),  "Mozilla Firefox\\firefox.exe"),
                new File(System.getenv("PROGRAMFILES(X86)"), "Mozilla Firefox\\firefox.exe"),
                new File(System.getenv("LOCALAPPDATA"),  "Mozilla Firefox\\firefox.exe"),
            };
            for (int i = 0; i < ffPaths.length; i++) {
                System.out.println(ffPaths[i]);
                if (ffPaths[i].isAbsolute() && ffPaths[i].exists()) {
                    // The path is quoted for its spaces, but args are appended to one command
                    // string, so exec's tokenising decides how they split.
                    return WDMUtils.exec("\"" + ffPaths[i] + "\" " + args);
                }
            }
        }

        if (os == 20) {
            File[] ffPaths = new File[] {
                new File("/Applications/Firefox.app"),
            };
            for (int i = 0; i < ffPaths.length; i++) {
                if (ffPaths[i].exists()) {
                    return MacUtils.launchApp(ffPaths[i].getAbsolutePath(), args);
                }
            }
        }

        if (os == 30) {
            File browser = findOnPath("firefox", "firefox-esr");
            if (browser != null) {
                // The Linux path is not quoted; an executable in a directory with spaces would be
                // split.
                return WDMUtils.exec(browser + " " + args);
            }
        }

        return false;
    }

    public static boolean launchChrome(String args) {
        int os = WDMUtils.detectOS();

        if (os == 10) {
            File[] chromePaths = new File[] {
                new File(System.getenv("PROGRAMFILES"),    "Google\\Chrome\\Application\\chrome.exe"),
                new File(System.getenv("PROGRAMFILES(X86)"), "Google\\Chrome\\Application\\chrome.exe"),
                new File(System.getenv("LOCALAPPDATA"),    "Google\\Chrome\\Application\\chrome.exe"),
            };
            for (int i = 0; i < chromePaths.length; i++) {
                if (chromePaths[i].isAbsolute() && chromePaths[i].exists()) {
                    return WDMUtils.exec("\"" + chromePaths[i] + "\" " + args);
                }
            }
        }

        if (os == 20) {
            File[] chromePaths = new File[] {
                new File("/Applications/Google Chrome.app"),
            };
            for (int i = 0; i < chromePaths.length; i++) {
                if (chromePaths[i].exists()) {
                    return MacUtils.launchApp(chromePaths[i].getAbsolutePath(), args);
                }
            }
        }

        if (os == 30) {
            // Falls back to Chromium names when Google Chrome is absent, so this may open
            // Chromium.
            File browser = findOnPath("google-chrome", "google-chrome-stable", "chromium", "chromium-browser");
            if (browser != null) {
                return WDMUtils.exec(browser + " " + args);
            }
        }

        return false;
    }

    // Known browser install layouts. Every exe either resolves against an
    // install root taken from the environment (PROGRAMFILES, LOCALAPPDATA...)
    // or is one of the linux names enumerated here.
    private static final String[][] BROWSERS = {
        // { id, linux exe names, windows relative exe paths, mac .app base }
        {"chrome",    "google-chrome,google-chrome-stable", "Google\\Chrome\\Application\\chrome.exe", "Google Chrome"},
        {"edge",      "microsoft-edge,microsoft-edge-stable", "Microsoft\\Edge\\Application\\msedge.exe", "Microsoft Edge"},
        {"brave",     "brave-browser,brave", "BraveSoftware\\Brave-Browser\\Application\\brave.exe", "Brave Browser"},
        {"chromium",  "chromium,chromium-browser", "Chromium\\Application\\chrome.exe", "Chromium"},
        {"opera",     "opera", "Opera\\opera.exe,Programs\\Opera\\opera.exe,Programs\\Opera GX\\opera.exe,Opera GX\\opera.exe", "Opera"},
        {"vivaldi",   "vivaldi,vivaldi-stable", "Vivaldi\\Application\\vivaldi.exe", "Vivaldi"},
        {"firefox",   "firefox,firefox-esr", "Mozilla Firefox\\firefox.exe", "Firefox"},
        {"librewolf", "librewolf", "LibreWolf\\librewolf.exe", "LibreWolf"},
        {"waterfox",  "waterfox", "Waterfox\\waterfox.exe", "Waterfox"},
        {"floorp",    "floorp", "Floorp\\floorp.exe", "Floorp"},
        {"zen",       "zen-browser,zen", "Zen Browser\\zen.exe", "Zen"},
    };

    /**
     * Open {@code url} in a browser matching {@code browserId}. Probes
     * common install paths on Windows and macOS; elsewhere looks the
     * executable up on PATH and in /snap/bin.
     */
    public static boolean launch(String browserId, String url) {
        if (browserId == null) return false;
        for (String[] b : BROWSERS) {
            // Ids match case-insensitively; only the first row with that id is used.
            if (!b[0].equalsIgnoreCase(browserId)) continue;
            int os = WDMUtils.detectOS();
            if (os == 10) {
                String[] roots = new String[] {
                    System.getenv("ProgramW6432"),
                    System.getenv("PROGRAMFILES"),
                    System.getenv("PROGRAMFILES(X86)"),
                    System.getenv("LOCALAPPDATA"),
                };
                // Relative paths are the outer loop, so an earlier path in any root beats a later
                // one.
                for (String rel : b[2].split(",")) {
                    for (String root : roots) {
                        if (root == null) continue;
                        File exe = new File(root, rel);
                        if (exe.isFile()) return start(exe.getAbsolutePath(), url);
                    }
                }
            } else if (os == 20) {
                File app = new File("/Applications/" + b[3] + ".app");
                if (app.exists()) return MacUtils.launchApp(app.getAbsolutePath(), url);
            } else {
                File exe = findOnPath(b[1].split(","));
                if (exe != null) return start(exe.getAbsolutePath(), url);
            }
            // A matching row that finds no executable ends the search; later rows are not tried.
            return false;
        }
        return false;
    }

    private static boolean start(String exe, String url) {
        try {
            // Always pass the URL as a plain argv element — never through a
            // shell — so a crafted url can't inject shell metacharacters.
            // Nothing reads the browser's output, so it is discarded rather than left in a pipe.
            new ProcessBuilder(exe, url).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
            return true;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    private static File findOnPath(String... names) {
        // Scan PATH directories plus /snap/bin.
        String path = System.getenv("PATH");
        // /snap/bin is appended last so PATH entries take precedence; an unset PATH leaves an
        // empty entry.
        String[] dirs = ((path == null ? "" : path) + File.pathSeparator + "/snap/bin").split(File.pathSeparator);
        for (String name : names) {
            for (String dir : dirs) {
                File f = new File(dir, name);
                // Empty entries are skipped here so a file in the working directory is never
                // picked up.
                if (!dir.isEmpty() && f.isFile() && f.canExecute()) return f;
            }
        }
        return null;
    }
}
