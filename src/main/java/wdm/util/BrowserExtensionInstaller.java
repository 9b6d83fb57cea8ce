package wdm.util;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import wdm.ui.components.Dialogs;
import wdm.ui.components.ExtensionManualGuide;

/**
 * Installs the browser extension. The "Fox" build (started with -Dwdm.foxBuild=true) ships the
 * extension files in /opt/wdm/extensions or an "extensions" folder beside the jar and installs
 * them directly; the other build sends the user to the browser's store.
 */
public class BrowserExtensionInstaller {

    /**
     * Exact, lower-case ids. Any id not listed here is treated as a Chromium browser.
     */
    private static final Set<String> GECKO = Set.of("firefox", "librewolf", "waterfox", "zen", "floorp", "tor");

    /** The result of installing into several browsers. */
    public static class InstallSummary {
        private final List<String> installed = new ArrayList<>();
        /**
         * Starts true and turns false at the first browser that fails, so an empty list counts as
         * success.
         */
        private boolean success = true;

        public boolean isSuccess() {
            return success;
        }

        public Collection<String> getInstalledBrowsers() {
            // This is the summary's own list, not a copy.
            return installed;
        }
    }

    public static boolean isFoxBuild() {
        // Reads a system property, not an environment variable; only "true", in any case, turns it
        // on.
        return Boolean.getBoolean("wdm.foxBuild");
    }

    public static boolean isGeckoBrowser(String id) {
        // A null id counts as not Gecko.
        return id != null && GECKO.contains(id);
    }

    /** Opens the store page in that browser, or in the default browser when it can't be started. */
    public static boolean openStore(String browserId, String storeUrl) {
        // The default browser is tried only when launching the named browser returns false.
        return BrowserLauncher.launch(browserId, storeUrl) || WDMUtils.browseURL(storeUrl);
    }

    /**
     * The Fox build's install into one browser: the native host, then a Gecko browser opens the
     * shipped .xpi and a Chromium one gets the manual guide to load the unpacked extension.
     */
    public static void installFor(Component parent, String browserId, boolean quiet) throws Exception {
        if (isGeckoBrowser(browserId)) {
            // Writes the manifest for every Gecko browser that has a folder, not just this one.
            NativeMessagingHostInstaller.installNativeMessagingHostForFireFox();
            File xpi = shipped(".xpi");
            // With no shipped .xpi the browser isn't opened; only the message tells the user.
            if (xpi != null) BrowserLauncher.launch(browserId, xpi.toURI().toString());
            if (!quiet) {
                Dialogs.showMessageDialog(parent, xpi != null ? "Confirmez l'ajout de l'extension dans le navigateur."
                        : "Fichier d'extension introuvable.", "Installation", JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        // Chromium path. The guide appears only when the manifest was written, and its last
        // argument is true everywhere except Linux.
        InstallSummary summary = installForSelectedBrowsers(List.of(browserId));
        if (!quiet && summary.isSuccess()) {
            ExtensionManualGuide.show(parent, List.<String[]>of(new String[] { browserId, browserId }), WDMUtils.detectOS() != 30);
        }
    }

    /**
     * For each Chromium browser: its native-host manifest, and where the machine's policy folder
     * can be written, the policy that installs the extension for every profile.
     */
    public static InstallSummary installForSelectedBrowsers(List<String> browserIds) {
        InstallSummary s = new InstallSummary();
        for (String id : browserIds) {
            try {
                // An id with no folder on this system, such as "opera" on macOS, counts as a
                // failure.
                String folder = NativeMessagingHostInstaller.hostFolders().get(id);
                if (folder != null && NativeMessagingHostInstaller.install(id, folder)) {
                    // The policy is written only once the manifest is in place.
                    writePolicy(id);
                    s.installed.add(id);
                    continue;
                }
            } catch (Exception e) {
                Logger.log(e);
            }
            // Reached both after an exception and when no manifest was written.
            s.success = false;
        }
        return s;
    }

    private static void writePolicy(String id) {
        // Chrome and Edge have fixed folders under /etc/opt; any other id uses /etc/<id>.
        String dir = "chrome".equals(id) ? "/etc/opt/chrome/policies/managed" : "edge".equals(id) ? "/etc/opt/edge/policies/managed"
                : "/etc/" + id + "/policies/managed";
        File f = new File(dir);
        // Linux only. A missing folder is created where rights allow; otherwise the policy is
        // silently skipped and the browser still counts as installed.
        if (WDMUtils.detectOS() != 30 || !(f.isDirectory() ? f.canWrite() : f.mkdirs())) return;
        try {
            // Each ExtensionInstallForcelist entry is "id;update URL", which makes the browser
            // install the extension from the store for every profile.
            Files.writeString(new File(f, "wdm_extension.json").toPath(), "{\"ExtensionInstallForcelist\":[\""
                    + NativeMessagingHostInstaller.CHROME_EXTENSION_ID + ";https://clients2.google.com/service/update2/crx\"]}",
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    /** The folder of the shipped extension files, or null. */
    private static File extensionsFolder() {
        // The system-wide folder takes precedence over the one beside the jar.
        File opt = new File("/opt/wdm/extensions");
        if (opt.isDirectory()) return opt;
        try {
            File jar = WDMUtils.getJarFile();
            // When run from classes there is no jar, so only /opt/wdm/extensions is looked at.
            File inApp = jar == null ? null : new File(jar.getParentFile(), "extensions");
            return inApp != null && inApp.isDirectory() ? inApp : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static File shipped(String ext) {
        File dir = extensionsFolder();
        // The suffix match ignores case. listFiles has no fixed order, so with several matching
        // files the one taken is not fixed.
        File[] files = dir == null ? null : dir.listFiles((d, n) -> n.toLowerCase().endsWith(ext));
        return files == null || files.length == 0 ? null : files[0];
    }

    /**
     * The Chromium extension unpacked for "load unpacked": a shipped "unpacked" folder, or the
     * shipped .zip/.crx extracted into ~/.wdm/extension; null when nothing is shipped.
     */
    public static File prepareUnpackedFolder() {
        File dir = extensionsFolder();
        if (dir == null) return null;
        File unpacked = new File(dir, "unpacked");
        // A shipped unpacked folder wins over archives, and a .zip wins over a .crx.
        if (unpacked.isDirectory()) return unpacked;
        File archive = shipped(".zip");
        if (archive == null) archive = shipped(".crx");
        if (archive == null) return null;
        // Extraction writes over the previous contents; files not in the new archive are left in
        // place.
        File out = new File(new File(System.getProperty("user.home"), ".wdm"), "extension");
        try (InputStream raw = Files.newInputStream(archive.toPath())) {
            // A .crx is a zip behind a header: the archive starts at its first local file header.
            byte[] all = raw.readAllBytes();
            int start = 0;
            while (start + 4 < all.length && !(all[start] == 'P' && all[start + 1] == 'K' && all[start + 2] == 3 && all[start + 3] == 4)) start++;
            try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(all, start, all.length - start))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                    File f = new File(out, e.getName()).getCanonicalFile();
                    // Entries whose canonical path leaves out, such as "../x", are skipped.
                    if (!f.toPath().startsWith(out.getCanonicalFile().toPath())) continue;
                    if (e.isDirectory()) {
                        f.mkdirs();
                    } else {
                        f.getParentFile().mkdirs();
                        // Copies only the current entry: the zip stream ends each entry at its
                        // boundary.
                        Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return out;
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

    /** The address of the browser's extensions page. */
    public static String extensionsPageUrl(String browserId) {
        switch (browserId) {
            case "edge": return "edge://extensions";
            case "brave": return "brave://extensions";
            case "opera": return "opera://extensions";
            case "vivaldi": return "vivaldi://extensions";
            case "yandex": return "browser://extensions";
            default: return "chrome://extensions";
        }
    }
}
