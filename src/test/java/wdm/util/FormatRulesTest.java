/*
 * Pins down the text rules of WDMUtils and FormatUtilities with fixed input and output pairs.
 * These cover file-name cleaning, names taken from URLs, extension categories, size and time
 * formatting, resolution labels and video-page addresses. Each test calls static helpers directly,
 * so none needs setup or shared state.
 */
package wdm.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FormatRulesTest {

    @Test
    void safeFileNamesKeepDotsAndReplaceForbiddenCharacters() {
        // Slash, colon and question mark each become one underscore, giving a_b_c_, while the dot
        // before the extension survives.
        assertEquals("a_b_c_.mp4", WDMUtils.createSafeFileName("a/b:c?.mp4"));
        assertEquals("clip.final.mkv", WDMUtils.createSafeFileName(" clip.final.mkv "));
        // A name made only of dots is not kept: each of the two dots turns into an underscore.
        assertEquals("__", WDMUtils.createSafeFileName(".."));
    }

    @Test
    void fileNamesComeFromTheUrlPath() {
        // The last path segment is percent-decoded (%20 becomes a space), and the query and
        // fragment are dropped first.
        assertEquals("my file.zip", WDMUtils.getFileName("https://h.example/dl/my%20file.zip?x=1#top"));
        assertEquals("a+b.txt", WDMUtils.getFileName("http://h/a+b.txt"));
        // A trailing slash, no path at all and an empty string all give null rather than an empty
        // name.
        assertNull(WDMUtils.getFileName("https://h.example/"));
        assertNull(WDMUtils.getFileName("https://h.example"));
        assertNull(WDMUtils.getFileName(""));
    }

    @Test
    void categoriesFollowTheExtension() {
        // The match ignores case; with tar.gz only the last extension counts.
        assertEquals(10, WDMUtils.findCategory("report.PDF"));
        assertEquals(20, WDMUtils.findCategory("setup.exe"));
        assertEquals(30, WDMUtils.findCategory("clip.mkv"));
        assertEquals(40, WDMUtils.findCategory("song.mp3"));
        assertEquals(50, WDMUtils.findCategory("pack.tar.gz"));
        assertEquals(70, WDMUtils.findCategory("linux.torrent"));
        // 60 is the fallback both for a name with no dot and for an unknown extension.
        assertEquals(60, WDMUtils.findCategory("README"));
        assertEquals(60, WDMUtils.findCategory("data.xyz"));
    }

    @Test
    void sizesAndTimes() {
        // Below 1024 bytes the whole count is printed with unit o; from 1024 up one decimal is
        // shown, so 1536 is 1.5 Ko.
        assertEquals("0 o", FormatUtilities.formatSize(0));
        assertEquals("1023 o", FormatUtilities.formatSize(1023L));
        assertEquals("1.5 Ko", FormatUtilities.formatSize(1536f));
        assertEquals("20.0 Mo", FormatUtilities.formatSize(20L * 1024 * 1024));
        assertEquals("0:59", FormatUtilities.hms(59));
        assertEquals("1:02:05", FormatUtilities.hms(3725));
        // Remaining bytes over speed gives 10,000,000 / 2,000,000 = 5 s, printed 0:05; a zero
        // speed gives null.
        assertEquals("0:05", FormatUtilities.getETA(10_000_000, 2_000_000f));
        assertNull(FormatUtilities.getETA(100, 0));
    }

    @Test
    void qualityAndResolutionLabels() {
        // From WxH the smaller side is the label, so portrait 720x1280 also gives 720p.
        assertEquals("720p", FormatUtilities.getResolution("1280x720"));
        assertEquals("720p", FormatUtilities.getResolution("720x1280"));
        assertEquals("1080p", FormatUtilities.getResolution("1080p"));
        assertEquals("", FormatUtilities.getResolution("audio"));
        assertEquals("1080p", FormatUtilities.inferQuality("https://cdn/v/1080p/index.m3u8", null));
        assertEquals("480p", FormatUtilities.inferQuality("https://cdn/v/854x480/seg.m3u8", null));
        assertEquals("360p", FormatUtilities.inferQuality("https://cdn/hls_360.m3u8", null));
        assertEquals("720p", FormatUtilities.inferQuality("https://cdn/x.m3u8", "Film 720p.mp4"));
        assertNull(FormatUtilities.inferQuality("https://cdn/12345/master.m3u8", "Film"));
    }

    @Test
    void videoPageAddresses() {
        assertEquals("dQw4w9WgXcQ", WDMUtils.extractYoutubeVideoId("https://www.youtube.com/watch?list=x&v=dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", WDMUtils.extractYoutubeVideoId("https://youtu.be/dQw4w9WgXcQ?t=3"));
        assertNull(WDMUtils.extractYoutubeVideoId("https://vimeo.com/1"));
        assertEquals("123456", WDMUtils.extractOkVideoId("https://ok.ru/video/123456"));
        assertTrue(WDMUtils.isStreamingVideoUrl("https://m.youtube.com/watch?v=1"));
        assertFalse(WDMUtils.isStreamingVideoUrl("https://dropbox.com/file.mp4"));
        assertTrue(WDMUtils.isTikTokPageUrl("https://www.tiktok.com/@user/video/7123"));
        assertFalse(WDMUtils.isTikTokPageUrl("https://www.tiktok.com/@user"));
    }
}
