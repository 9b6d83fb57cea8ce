/*
 * Checks how YdlResponse.parse turns yt-dlp JSON into YdlVideo entries and which media format it
 * marks as the pick through the video's index. One test reads a JSON resource from the classpath.
 * The others feed the inline STREAMS document in the two modes chosen by the boolean argument.
 */
package wdm.videoparser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import wdm.videoparser.YdlResponse.YdlMediaFormat;
import wdm.videoparser.YdlResponse.YdlVideo;

class YdlResponseTest {

    /** yt-dlp -J of a page with a video tag holding two sources (trimmed). */
    @Test
    void html5PageGivesItsSourcesWithHeaders() throws Exception {
        ArrayList<YdlVideo> videos = YdlResponse.parse(getClass().getResourceAsStream("/ydl/html5-page.json"), true);
        assertEquals(1, videos.size());
        YdlVideo v = videos.get(0);
        assertEquals("Sample clip (1)", v.title);
        assertEquals("http://127.0.0.1:8765/poster.jpg", v.thumbnail);
        assertEquals(2, v.mediaFormats.size());
        // index points into mediaFormats at the chosen format: here the plain mp4 source, whose
        // headers carry the page's Referer.
        YdlMediaFormat best = v.mediaFormats.get(v.index);
        assertEquals("http://127.0.0.1:8765/clip.mp4", best.url);
        assertEquals("mp4", best.ext);
        assertNotEquals(YdlResponse.HLS, best.type);
        assertNotEquals(YdlResponse.DASH, best.type);
        assertTrue(best.headers.stream().anyMatch(h -> h.getName().equals("Referer")
                && h.getValue().equals("http://127.0.0.1:8765/page2.html")));
        assertNotNull(best.headers2);
    }

    /**
     * Six formats: two audio-only, one muxed progressive, one HLS, one DASH manifest without audio
     * and one video-only webm; the leading null entry yields no video.
     */
    private static final String STREAMS = "{\"entries\":[null,{\"title\":\"t\",\"duration\":12.5,\"formats\":["
            + "{\"url\":\"http://h/a-lo.m4a\",\"ext\":\"m4a\",\"protocol\":\"https\",\"vcodec\":\"none\",\"acodec\":\"mp4a\",\"tbr\":48},"
            + "{\"url\":\"http://h/a-hi.m4a\",\"ext\":\"m4a\",\"protocol\":\"https\",\"vcodec\":\"none\",\"acodec\":\"mp4a\",\"tbr\":128,"
            + "\"http_headers\":{\"Referer\":\"http://h/audio\"}},"
            + "{\"url\":\"http://h/360.mp4\",\"ext\":\"mp4\",\"protocol\":\"https\",\"vcodec\":\"avc1\",\"acodec\":\"mp4a\",\"height\":360},"
            + "{\"url\":\"http://h/720.m3u8\",\"ext\":\"mp4\",\"protocol\":\"m3u8_native\",\"vcodec\":\"avc1\",\"acodec\":\"mp4a\",\"height\":720},"
            + "{\"url\":\"http://h/m.mpd\",\"ext\":\"mp4\",\"protocol\":\"http_dash_segments\",\"vcodec\":\"avc1\",\"acodec\":\"none\",\"height\":2160},"
            + "{\"url\":\"http://h/1080.webm\",\"ext\":\"webm\",\"protocol\":\"https\",\"vcodec\":\"vp9\",\"acodec\":\"none\",\"height\":1080}]}]}";

    @Test
    void fullModePairsVideoOnlyStreamsWithTheBestAudio() throws Exception {
        YdlVideo v = YdlResponse.parse(new ByteArrayInputStream(STREAMS.getBytes(StandardCharsets.UTF_8)), false).get(0);
        // The duration 12.5 comes back as 12.
        assertEquals(12, v.duration);
        assertEquals(5, v.mediaFormats.size());
        YdlMediaFormat best = v.mediaFormats.get(v.index);
        // The pick pairs the 1080 webm video-only stream with the 128 audio rather than the 48
        // one; the audio's own Referer lands in headers2.
        assertEquals(YdlResponse.DASH, best.type);
        assertArrayEquals(new String[] { "http://h/1080.webm" }, best.videoSegments);
        assertArrayEquals(new String[] { "http://h/a-hi.m4a" }, best.audioSegments);
        assertEquals("http://h/audio", best.headers2.get(0).getValue());
        // The paired format is labelled mp4 even though its video part is webm.
        assertEquals("mp4", best.ext);
        assertTrue(v.mediaFormats.stream().anyMatch(f -> f.type == YdlResponse.HLS && f.url.equals("http://h/720.m3u8")));
    }

    @Test
    void expressModeKeepsOnlyFormatsWithAudioAndVideo() throws Exception {
        YdlVideo v = YdlResponse.parse(new ByteArrayInputStream(STREAMS.getBytes(StandardCharsets.UTF_8)), true).get(0);
        // Only the 360p mp4 and the 720p HLS have both codecs, and of the two the 720p one is
        // picked.
        assertEquals(2, v.mediaFormats.size());
        assertEquals("http://h/720.m3u8", v.mediaFormats.get(v.index).url);
        assertEquals(YdlResponse.HLS, v.mediaFormats.get(v.index).type);
    }
}
