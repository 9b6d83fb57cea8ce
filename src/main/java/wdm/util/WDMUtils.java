/*
 * Static helpers used across the program: screen scaling, file-name and URL parsing, system
 * detection, file categories, starting processes and the browser, finding tools on PATH and
 * recognising video-site URLs. detectOS reads os.name on every call, and several methods branch on
 * its 10, 20 or 30. The only mutable state is the screen factor, filled on the first getScaledInt
 * call. exec hands its text to splitCommandLine, whose quoting decides each argument.
 */
package wdm.util;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WDMUtils {

    /**
     * A negative value means not yet computed; once set it stays, so later resolution changes are
     * not picked up.
     */
    private static float scale = -1;

    private static final Pattern YT_ID = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|embed/|live/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");
    private static final Pattern OK_ID = Pattern.compile("ok\\.ru/(?:video|videoembed|live)/(\\d+)");

    /** A logical pixel count scaled to the screen (96 dpi is 1:1; never below 1:1). */
    public static int getScaledInt(int value) {
        if (scale < 0) {
            float s = 1f;
            try {
                if (!GraphicsEnvironment.isHeadless()) {
                    // At 120 dpi the factor is 1.25; at 72 dpi 0.75 is raised to 1. A headless
                    // setup or any Throwable leaves it at 1.
                    s = Math.max(1f, Toolkit.getDefaultToolkit().getScreenResolution() / 96f);
                }
            } catch (Throwable ignored) {
            }
            scale = s;
        }
        // Results are rounded: 13 at 1.25 is 16.25, giving 16.
        return Math.round(value * scale);
    }

    /** The name with the characters file systems refuse replaced by "_"; dots are kept. */
    public static String createSafeFileName(String name) {
        if (name == null) return null;
        // Backslash, slash, colon, star, question mark, double quote, angle brackets, pipe and
        // control characters each become '_', then edges are trimmed: "a:b?.mp4" gives "a_b_.mp4".
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        // A name made only of dots would point at a folder.
        if (s.matches("\\.*")) s = s.replace('.', '_');
        return s;
    }

    /** The last segment of the URL's path, decoded, without query or fragment; null when none. */
    public static String getFileName(String url) {
        if (StringUtils.isNullOrEmptyOrBlank(url)) return null;
        String path = url;
        // Query and fragment go first, so a slash inside them can't become the name.
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) path = path.substring(0, cut);
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // URLDecoder turns '+' into a space, so it is escaped first to stay literal; a bad
            // escape such as "%zz" throws and the undecoded name is kept.
            name = URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
        }
        return name.isEmpty() ? null : name;
    }

    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a), j = s.indexOf(b);
        // The earlier of the two positions, or -1 when neither occurs.
        return i < 0 ? j : j < 0 ? i : Math.min(i, j);
    }

    /** 10 Windows, 20 macOS, 30 Linux and other systems. */
    public static int detectOS() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) return 10;
        if (os.contains("mac") || os.contains("darwin")) return 20;
        // Every system not matched above, not only Linux, gets 30.
        return 30;
    }

    /** Category by extension: 10 documents, 20 programs, 30 video, 40 music, 50 archives, 70 torrent, 60 other. */
    public static int findCategory(String fileName) {
        if (fileName == null) return 60;
        String n = fileName.toLowerCase(Locale.ROOT);
        // Without a dot lastIndexOf is -1 and ext would be the whole name, hence the 60 before the
        // switch: "Video.MP4" gives 30, "a.tar.gz" 50, "README" 60.
        String ext = n.substring(n.lastIndexOf('.') + 1);
        if (n.lastIndexOf('.') < 0) return 60;
        switch (ext) {
            case "doc": case "docx": case "pdf": case "txt": case "rtf": case "odt": case "ods": case "odp":
            case "xls": case "xlsx": case "ppt": case "pptx": case "epub": case "csv":
                return 10;
            case "exe": case "msi": case "deb": case "rpm": case "dmg": case "pkg": case "apk": case "appimage":
            case "jar": case "bin": case "sh":
                return 20;
            case "mp4": case "mkv": case "webm": case "avi": case "mov": case "flv": case "wmv": case "m4v":
            case "ts": case "3gp": case "mpg": case "mpeg": case "m3u8":
                return 30;
            case "mp3": case "m4a": case "aac": case "ogg": case "opus": case "flac": case "wav": case "wma":
                return 40;
            case "zip": case "rar": case "7z": case "tar": case "gz": case "bz2": case "xz": case "tgz": case "iso":
                return 50;
            case "torrent":
                return 70;
            default:
                return 60;
        }
    }

    /** Runs one command line (double quotes group words); true when it started. */
    public static boolean exec(String cmdline) {
        try {
            // Output and error are discarded and stdin closed at once, so the child has no unread
            // pipes; true means only that it started.
            new ProcessBuilder(splitCommandLine(cmdline)).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start().getOutputStream().close();
            return true;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Double quotes toggle quoting and are dropped; whitespace outside quotes ends a word, and any
     * lets "" yield an empty argument: open -a "My App" "" gives open, -a, My App and an empty
     * string.
     */
    static List<String> splitCommandLine(String cmdline) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : cmdline.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) out.add(cur.toString());
        return out;
    }

    /** Opens the folder (or the file's folder) in the system's file manager. */
    public static void openFolder(String file, String folder) throws Exception {
        File dir = new File(folder);
        int os = detectOS();
        if (os == 10) {
            if (file != null) {
                // "/select," opens the folder with the file highlighted; macOS and Linux ignore
                // file and open only the folder.
                new ProcessBuilder("explorer", "/select,", new File(dir, file).getAbsolutePath()).start();
            } else {
                new ProcessBuilder("explorer", dir.getAbsolutePath()).start();
            }
        } else if (os == 20) {
            new ProcessBuilder("open", dir.getAbsolutePath()).start();
        } else {
            new ProcessBuilder("xdg-open", dir.getAbsolutePath()).start();
        }
    }

    /** Opens the address in the default browser. */
    public static boolean browseURL(String url) {
        try {
            // The Desktop API is tried first; when unsupported or when browse throws, a system
            // command is run instead.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return true;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        int os = detectOS();
        // The URL is quoted so splitCommandLine keeps it one argument.
        return exec((os == 10 ? "rundll32 url.dll,FileProtocolHandler " : os == 20 ? "open " : "xdg-open ")
                + "\"" + url + "\"");
    }

    /** The jar the program runs from, or null when it runs from classes. */
    public static File getJarFile() throws Exception {
        // The code source is the jar when packaged and a classes folder otherwise, which isFile
        // rejects.
        File f = new File(WDMUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return f.isFile() ? f : null;
    }

    public static String getClipBoardText() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    /** The user's Downloads folder (XDG setting on Linux, ~/Downloads otherwise). */
    public static String getDownloadsFolder() {
        String home = System.getProperty("user.home");
        if (detectOS() == 30) {
            File dirs = new File(home, ".config/user-dirs.dirs");
            try {
                // Reads lines like XDG_DOWNLOAD_DIR="$HOME/Dl"; the first match wins with $HOME
                // expanded, and a missing or unreadable file falls through to ~/Downloads.
                for (String line : java.nio.file.Files.readAllLines(dirs.toPath())) {
                    Matcher m = Pattern.compile("XDG_DOWNLOAD_DIR=\"(.*)\"").matcher(line.trim());
                    if (m.matches()) return m.group(1).replace("$HOME", home);
                }
            } catch (Exception ignored) {
            }
        }
        return new File(home, "Downloads").getAbsolutePath();
    }

    /** yt-dlp on PATH, or null. */
    public static File getYdlFile() {
        return findExecutableOnPath("yt-dlp");
    }

    /** Deno on PATH, or null. */
    public static File getDenoFile() {
        return findExecutableOnPath("deno");
    }

    /** ffmpeg on PATH, else the copy in WDM's data folder; null when there is none. */
    public static File findFFmpeg() {
        File f = findExecutableOnPath("ffmpeg");
        if (f != null) return f;
        // This copy must also pass isWorkingComponent, unlike PATH hits, which need only be
        // executable files.
        File own = new File(new File(System.getProperty("user.home"), ".wdm"), detectOS() == 10 ? "ffmpeg.exe" : "ffmpeg");
        return isWorkingComponent(own) ? own : null;
    }

    public static boolean isYdlInstalled() {
        return getYdlFile() != null;
    }

    /** A file that exists, is not empty and can be run. */
    public static boolean isWorkingComponent(File f) {
        return f != null && f.isFile() && f.length() > 0 && f.canExecute();
    }

    /** The executable of that name on PATH (with ".exe" on Windows), or null. */
    public static File findExecutableOnPath(String name) {
        String path = System.getenv("PATH");
        if (path == null) return null;
        // Directories are searched in PATH order, first hit wins; on Windows each tries name.exe
        // before the bare name.
        for (String dir : path.split(File.pathSeparator)) {
            for (String n : detectOS() == 10 ? new String[] { name + ".exe", name } : new String[] { name }) {
                File f = new File(dir, n);
                if (f.isFile() && f.canExecute()) return f;
            }
        }
        return null;
    }

    public static String extractYoutubeVideoId(String url) {
        if (url == null) return null;
        Matcher m = YT_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    public static String extractOkVideoId(String url) {
        if (url == null) return null;
        Matcher m = OK_ID.matcher(url);
        // Returns the digits after ok.ru/video/, videoembed/ or live/.
        return m.find() ? m.group(1) : null;
    }

    /** A TikTok video page (the URL is already lower case). */
    public static boolean isTikTokPageUrl(String lowerUrl) {
        // && binds tighter than ||: a profile URL needs both "tiktok.com/@" and "/video/", while
        // the short-link forms match alone.
        return lowerUrl != null && (lowerUrl.contains("tiktok.com/@") && lowerUrl.contains("/video/")
                || lowerUrl.contains("vm.tiktok.com/") || lowerUrl.contains("vt.tiktok.com/")
                || lowerUrl.contains("tiktok.com/t/"));
    }

    private static final String[] STREAMING_HOSTS = { "youtube.com", "youtu.be", "vimeo.com", "dailymotion.com",
            "dai.ly", "twitter.com", "x.com", "tiktok.com", "facebook.com", "fb.watch", "instagram.com", "ok.ru",
            "vk.com", "twitch.tv", "reddit.com", "soundcloud.com", "bilibili.com" };

    /** A page of a video site whose media yt-dlp resolves. */
    public static boolean isStreamingVideoUrl(String url) {
        if (url == null) return false;
        String host;
        try {
            // Trimmed first; URI.create throws on illegal characters such as inner spaces, which
            // counts as no match.
            host = URI.create(url.trim()).getHost();
        } catch (Exception e) {
            return false;
        }
        // A URL without scheme, like "youtube.com/watch", parses with no host and returns false.
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        for (String h : STREAMING_HOSTS) {
            // Exact host or a subdomain: "m.youtube.com" matches, "notyoutube.com" does not.
            if (host.equals(h) || host.endsWith("." + h)) return true;
        }
        return false;
    }
}
