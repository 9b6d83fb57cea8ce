/*
 * Checks, without any server, three pieces the rest of the program builds on. Header lookup
 * ignores case. Config values written by the singleton's setters are read back by a separate
 * Config. Metadata subclasses are saved and come back from HttpMetadata.load as their own types.
 * The config test changes the shared singleton and sets the values back at its end.
 */
package wdm;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import wdm.downloaders.metadata.DashMetadata;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.downloaders.metadata.TorrentMetadata;
import wdm.network.http.HeaderCollection;

class FoundationTest {

    @Test
    void headerNamesMatchWithoutCase() {
        HeaderCollection h = new HeaderCollection();
        h.addHeader("Referer", "https://a/");
        // A second header under a differently cased name; the lookup below still returns the first
        // value.
        h.addHeader("referer", "https://b/");
        assertTrue(h.containsHeader("REFERER"));
        assertEquals("https://a/", h.getValue("referer"));
        assertFalse(h.containsHeader("origin"));
        // An absent name gives null instead of throwing.
        assertNull(h.getValue("origin"));
    }

    @Test
    void configIsSavedAndReadBackUnderItsSharedNames() {
        Config c = Config.getInstance();
        c.setMaxDownloads(5);
        c.setSpeedLimit(250);
        c.enableMonitoring(false);
        c.setBrowserMonitoring("firefox", false);
        c.setSiteDisabled("chrome", "a.example", true);
        c.setSiteDisabled("chrome", "b.example", true);
        // Adding and then removing a.example leaves only b.example for chrome.
        c.setSiteDisabled("chrome", "a.example", false);

        // A fresh Config instead of the singleton, so every value comes from what the setters
        // saved.
        Config read = new Config();
        read.load();
        assertEquals(5, read.getMaxDownloads());
        assertEquals(250, read.getSpeedLimit());
        assertFalse(read.isBrowserMonitoringEnabled());
        assertFalse(read.isBrowserMonitored("firefox"));
        // Turning monitoring off for firefox makes isBrowserDisabled true and isBrowserMonitored
        // false.
        assertTrue(read.isBrowserDisabled("firefox"));
        // Disabled sites do not turn off monitoring of their browser.
        assertTrue(read.isBrowserMonitored("chrome"));
        // Copied into a list so the comparison with List.of holds whatever collection type is
        // returned.
        assertEquals(java.util.List.of("b.example"), new java.util.ArrayList<>(read.getDisabledSites("chrome")));
        assertTrue(read.getDisabledSites("firefox").isEmpty());

        // Puts back the values this test changed, so other tests sharing the singleton see them as
        // before.
        c.enableMonitoring(true);
        c.setBrowserMonitoring("firefox", true);
        c.setMaxDownloads(3);
        c.setSpeedLimit(0);
    }

    @Test
    void metadataIsSavedAndLoadedAsItsOwnKind() {
        DashMetadata dash = new DashMetadata();
        dash.setUrl("http://127.0.0.1/v.mp4");
        dash.setUrl2("http://127.0.0.1/a.m4a");
        dash.getHeaders().addHeader("Cookie", "k=v");
        dash.getHeaders2().addHeader("Referer", "http://127.0.0.1/");
        dash.save();
        TorrentMetadata tm = new TorrentMetadata();
        tm.setMagnetUrl("magnet:?xt=urn:btih:abc");
        tm.setTorrentFilePath("/tmp/x.torrent");
        tm.save();
        // Each metadata object gets its own id when it is created.
        assertNotEquals(dash.getId(), tm.getId());

        // Loading by id yields the subclass that was saved; otherwise the cast would throw.
        DashMetadata d = (DashMetadata) HttpMetadata.load(dash.getId());
        assertEquals(dash.getId(), d.getId());
        assertEquals("http://127.0.0.1/v.mp4", d.getUrl());
        assertEquals("http://127.0.0.1/a.m4a", d.getUrl2());
        // Lookup still ignores case after reload: saved as "Cookie", read as "cookie".
        assertEquals("k=v", d.getHeaders().getValue("cookie"));
        assertEquals("http://127.0.0.1/", d.getHeaders2().getValue("Referer"));
        TorrentMetadata t = (TorrentMetadata) HttpMetadata.load(tm.getId());
        assertEquals("magnet:?xt=urn:btih:abc", t.getMagnetUrl());
        assertEquals("/tmp/x.torrent", t.getTorrentFilePath());
        // An unknown id gives null.
        assertNull(HttpMetadata.load("no-such-id"));
    }
}
