/*
 * Holds the program's settings in one lazily created instance, read once from config.properties in
 * the .wdm folder of the user's home. load copies each stored property over the field's default,
 * and save writes every non-null field back, with the three string sets joined by newlines. Each
 * setter changes one field and then rewrites the whole file through save. The folder getters build
 * their paths from the data folder or from the current download folder each time they are called.
 */
package wdm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import wdm.util.Logger;
import wdm.util.WDMUtils;

/** The settings, kept in ~/.wdm/config.properties; every setter saves the file. */
public class Config {

    /**
     * Created and loaded by the first getInstance call and then shared by every caller.
     */
    private static Config instance;

    /**
     * Root of the program's own files: the temp and metadata folders below, and the download list
     * that WDMApp keeps here.
     */
    private final File dataFolder = new File(System.getProperty("user.home"), ".wdm");
    private final File file = new File(dataFolder, "config.properties");

    /**
     * Kept when the file has no downloadFolder key, because load passes the current value as the
     * default.
     */
    private String downloadFolder = WDMUtils.getDownloadsFolder();
    private String lastFolder;
    private boolean forceSingleFolder;
    /**
     * Defaults stand until load finds a key. Here 3 parallel downloads and 8 segments; the int
     * fields without an initializer start at 0.
     */
    private int maxDownloads = 3;
    private int speedLimit;
    private int maxSegments = 8;
    private int maxWebSessions;
    private String proxyUser;
    private String proxyPass;
    private int youtubeExtractionMode;
    private String audioLanguage = "";
    private boolean prefetchVideoInfo = true;
    private boolean browserMonitoring = true;
    /** Browsers whose monitoring is turned off. */
    private final Set<String> unmonitoredBrowsers = new TreeSet<>();
    /** "browser host" pairs of the sites where monitoring is turned off. */
    private final Set<String> disabledSites = new LinkedHashSet<>();
    /**
     * Browser ids; a TreeSet keeps them sorted, so save writes them in the same order each time.
     */
    private final Set<String> extensionsSeen = new TreeSet<>();
    private String vpsUrl;
    private String vpsUser;
    private String vpsPassword;

    /**
     * Synchronized so two threads can't create two instances, and a concurrent caller waits until
     * load has finished.
     */
    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
            instance.load();
        }
        return instance;
    }

    /**
     * A missing file leaves every default in place. A read failure is logged and returns before
     * any field is touched, so a half-read file never overwrites only some settings.
     */
    void load() {
        if (!file.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (Exception e) {
            Logger.log(e);
            return;
        }
        downloadFolder = p.getProperty("downloadFolder", downloadFolder);
        // No default is passed, so an absent key sets the field to null, as for the proxy and VPS
        // strings below.
        lastFolder = p.getProperty("lastFolder");
        // Boolean.parseBoolean is true only for "true" in any case, so a misspelled value reads as
        // false.
        forceSingleFolder = Boolean.parseBoolean(p.getProperty("forceSingleFolder", "" + forceSingleFolder));
        maxDownloads = intValue(p, "maxDownloads", maxDownloads);
        speedLimit = intValue(p, "speedLimit", speedLimit);
        maxSegments = intValue(p, "maxSegments", maxSegments);
        maxWebSessions = intValue(p, "maxWebSessions", maxWebSessions);
        proxyUser = p.getProperty("proxyUser");
        proxyPass = p.getProperty("proxyPass");
        youtubeExtractionMode = intValue(p, "youtubeExtractionMode", youtubeExtractionMode);
        audioLanguage = p.getProperty("audioLanguage", audioLanguage);
        prefetchVideoInfo = Boolean.parseBoolean(p.getProperty("prefetchVideoInfo", "" + prefetchVideoInfo));
        browserMonitoring = Boolean.parseBoolean(p.getProperty("browserMonitoring", "" + browserMonitoring));
        // readList clears each set first, so loading replaces its contents rather than merging
        // into them.
        readList(p, "unmonitoredBrowsers", unmonitoredBrowsers);
        readList(p, "disabledSites", disabledSites);
        readList(p, "extensionsSeen", extensionsSeen);
        vpsUrl = p.getProperty("vpsUrl");
        vpsUser = p.getProperty("vpsUser");
        vpsPassword = p.getProperty("vpsPassword");
    }

    /**
     * An absent key falls back to the text of def, and text that is not an integer returns def.
     * Example: " 12 " is trimmed to 12, while "abc" or "" gives def.
     */
    private static int intValue(Properties p, String key, int def) {
        try {
            return Integer.parseInt(p.getProperty(key, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Splits on newline and drops empty pieces, so an empty property gives an empty set. Example:
     * "a\n\nb" gives {a, b}.
     */
    private static void readList(Properties p, String key, Set<String> into) {
        into.clear();
        for (String s : p.getProperty(key, "").split("\n")) {
            if (!s.isEmpty()) into.add(s);
        }
    }

    /**
     * Synchronized so two saves never write the file at the same time. Each call rebuilds every
     * key from the fields and replaces the whole file.
     */
    public synchronized void save() {
        Properties p = new Properties();
        put(p, "downloadFolder", downloadFolder);
        put(p, "lastFolder", lastFolder);
        put(p, "forceSingleFolder", "" + forceSingleFolder);
        put(p, "maxDownloads", "" + maxDownloads);
        put(p, "speedLimit", "" + speedLimit);
        put(p, "maxSegments", "" + maxSegments);
        put(p, "maxWebSessions", "" + maxWebSessions);
        // put skips null values, so an unset proxy or VPS field leaves no key, and load turns the
        // absent key back into null.
        put(p, "proxyUser", proxyUser);
        put(p, "proxyPass", proxyPass);
        put(p, "youtubeExtractionMode", "" + youtubeExtractionMode);
        put(p, "audioLanguage", audioLanguage);
        put(p, "prefetchVideoInfo", "" + prefetchVideoInfo);
        put(p, "browserMonitoring", "" + browserMonitoring);
        // Newline-joined to match readList, so a set with no elements is stored as "" and reads
        // back empty.
        put(p, "unmonitoredBrowsers", String.join("\n", unmonitoredBrowsers));
        put(p, "disabledSites", String.join("\n", disabledSites));
        put(p, "extensionsSeen", String.join("\n", extensionsSeen));
        put(p, "vpsUrl", vpsUrl);
        put(p, "vpsUser", vpsUser);
        put(p, "vpsPassword", vpsPassword);
        // Creates .wdm before the first write. A write failure is only logged, so the setter that
        // called save still returns normally with the field already changed in memory.
        dataFolder.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "WDM settings");
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private static void put(Properties p, String key, String value) {
        if (value != null) p.setProperty(key, value);
    }

    public String getDataFolder() {
        return dataFolder.getAbsolutePath();
    }

    /**
     * Creates the folder on each call, so callers can write into it at once. The metadata folder
     * below is not created here.
     */
    public String getTemporaryFolder() {
        File temp = new File(dataFolder, "temp");
        temp.mkdirs();
        return temp.getAbsolutePath();
    }

    public String getMetadataFolder() {
        return new File(dataFolder, "metadata").getAbsolutePath();
    }

    public String getDownloadFolder() {
        return downloadFolder;
    }

    public String getLastFolder() {
        return lastFolder;
    }

    public void setLastFolder(String lastFolder) {
        this.lastFolder = lastFolder;
        save();
    }

    public boolean isForceSingleFolder() {
        return forceSingleFolder;
    }

    /**
     * Category folders are subfolders of the current downloadFolder, computed on each call.
     */
    public String getCategoryDocuments() {
        return new File(downloadFolder, "Documents").getAbsolutePath();
    }

    public String getCategoryMusic() {
        return new File(downloadFolder, "Music").getAbsolutePath();
    }

    public String getCategoryPrograms() {
        return new File(downloadFolder, "Programs").getAbsolutePath();
    }

    public String getCategoryCompressed() {
        return new File(downloadFolder, "Compressed").getAbsolutePath();
    }

    public String getCategoryVideos() {
        return new File(downloadFolder, "Videos").getAbsolutePath();
    }

    public int getMaxDownloads() {
        return maxDownloads;
    }

    public void setMaxDownloads(int maxDownloads) {
        this.maxDownloads = maxDownloads;
        save();
    }

    /** KB/s; 0 is no limit. */
    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        this.speedLimit = speedLimit;
        save();
    }

    public int getMaxSegments() {
        return maxSegments;
    }

    public void setMaxSegments(int maxSegments) {
        this.maxSegments = maxSegments;
        save();
    }

    /** 0 is no limit. */
    public int getMaxWebSessions() {
        return maxWebSessions;
    }

    public void setMaxWebSessions(int maxWebSessions) {
        this.maxWebSessions = maxWebSessions;
        save();
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    /** 0 is Express (formats carrying both audio and video only). */
    public int getYoutubeExtractionMode() {
        return youtubeExtractionMode;
    }

    public String getAudioLanguage() {
        return audioLanguage;
    }

    public boolean isPrefetchVideoInfo() {
        return prefetchVideoInfo;
    }

    public boolean isBrowserMonitoringEnabled() {
        return browserMonitoring;
    }

    public void enableMonitoring(boolean enable) {
        this.browserMonitoring = enable;
        save();
    }

    /**
     * Only browsers in the set count as unmonitored, so an id never seen before is monitored.
     */
    public boolean isBrowserMonitored(String browserId) {
        return !unmonitoredBrowsers.contains(browserId);
    }

    public boolean isBrowserDisabled(String browserId) {
        return !isBrowserMonitored(browserId);
    }

    /**
     * Because this is a set, turning a browser off twice stores it once.
     */
    public void setBrowserMonitoring(String browserId, boolean enable) {
        if (enable) {
            unmonitoredBrowsers.remove(browserId);
        } else {
            unmonitoredBrowsers.add(browserId);
        }
        save();
    }

    /**
     * Entries are stored as "browser host". Matching the id with its trailing space keeps "ch"
     * from matching "chrome example.com". Example: for browserId "chrome", "chrome example.com"
     * yields "example.com".
     */
    public Collection<String> getDisabledSites(String browserId) {
        Collection<String> hosts = new ArrayList<>();
        for (String s : disabledSites) {
            if (s.startsWith(browserId + " ")) hosts.add(s.substring(browserId.length() + 1));
        }
        return hosts;
    }

    /**
     * The LinkedHashSet keeps insertion order, so getDisabledSites lists hosts in the order they
     * were disabled, and disabling a site twice stores it once.
     */
    public void setSiteDisabled(String browserId, String host, boolean disabled) {
        if (disabled) {
            disabledSites.add(browserId + " " + host);
        } else {
            disabledSites.remove(browserId + " " + host);
        }
        save();
    }

    public boolean isExtensionSeen(String browserId) {
        return extensionsSeen.contains(browserId);
    }

    /**
     * The set is sorted, and removing an id that is absent still saves the file.
     */
    public void setExtensionSeen(String browserId, boolean seen) {
        if (seen) {
            extensionsSeen.add(browserId);
        } else {
            extensionsSeen.remove(browserId);
        }
        save();
    }

    public String getVpsUrl() {
        return vpsUrl;
    }

    public void setVpsUrl(String vpsUrl) {
        this.vpsUrl = vpsUrl;
        save();
    }

    public String getVpsUser() {
        return vpsUser;
    }

    public void setVpsUser(String vpsUser) {
        this.vpsUser = vpsUser;
        save();
    }

    public String getVpsPassword() {
        return vpsPassword;
    }

    public void setVpsPassword(String vpsPassword) {
        this.vpsPassword = vpsPassword;
        save();
    }
}
