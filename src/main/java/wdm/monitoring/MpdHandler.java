/*
 * Reads a downloaded DASH manifest (MPD) and offers its streams as downloads. handle parses the
 * XML, carries the BaseURL chain from the manifest URL through the root, each Period and each
 * AdaptationSet down to each Representation, and lets parseAdaptationSets sort representations
 * into video and audio lists. Each video representation is offered with the highest-bandwidth
 * audio attached as a second URL, and audio is offered on its own only when no video was found. A
 * manifest with only segmented representations goes to a derived progressive MP4 or to an HLS
 * re-fetch handled by M3U8Handler, and getCleanBaseName supplies the output file name.
 */
package wdm.monitoring;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import wdm.WDMApp;
import wdm.downloaders.metadata.DashMetadata;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.util.FormatUtilities;
import wdm.util.Logger;
import wdm.util.StringUtils;
import wdm.util.WDMUtils;

public class MpdHandler {

    /**
     * Returns true when the manifest was consumed: media was added, a segmented-only manifest was
     * routed elsewhere, or it was deliberately ignored. Returns false for missing input, a parse
     * failure or no usable representations. data supplies the manifest URL as the outermost base,
     * the request headers copied onto every added download, and the tab and frame ids.
     */
    public static boolean handle(File menifest, ParsedHookData data) {
        if (menifest == null || !menifest.exists() || data == null) {
            return false;
        }
        InputStream in = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // These features stop the parser from processing DOCTYPE declarations and external
                // entities in the manifest. A parser that doesn't recognise a feature throws, and
                // the catch lets parsing go on with its defaults.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            in = new FileInputStream(menifest);
            Document doc = db.parse(in);
            doc.getDocumentElement().normalize();

            String manifestUrl = data.getUrl();
            Element root = doc.getDocumentElement();

            String rootBase = getChildText(root, "BaseURL");
            // The base chain starts at the manifest URL. A relative root BaseURL is resolved
            // against it, an absolute one replaces it, and a missing one keeps it.
            String effectiveBase = resolveUrl(manifestUrl, rootBase);

            List<DashRepresentation> videoReps = new ArrayList<>();
            List<DashRepresentation> audioReps = new ArrayList<>();
            // [segmentedSkippedCount, maxSkippedHeight] — see parseAdaptationSets
            int[] segmentedSkipped = new int[]{0, 0};

            // Handle Period elements
            NodeList periods = root.getElementsByTagName("Period");
            // getElementsByTagName returns Period elements at any depth, in document order.
            int periodCount = periods.getLength();
            if (periodCount == 0) {
                // Sometimes there is no Period element
                parseAdaptationSets(root, effectiveBase, videoReps, audioReps, segmentedSkipped);
            } else {
                for (int i = 0; i < periodCount; i++) {
                    Element period = (Element) periods.item(i);
                    String periodBase = getChildText(period, "BaseURL");
                    // Each Period resolves its own BaseURL against the manifest-level base, so
                    // sibling Periods don't inherit from one another.
                    String currentBase = resolveUrl(effectiveBase, periodBase);
                    parseAdaptationSets(period, currentBase, videoReps, audioReps, segmentedSkipped);
                }
            }

            // If we only found segmented (SegmentList/SegmentTemplate) representations,
            // the manifest can't be downloaded as a single file. Try the mail.ru progressive
            // MP4, then the OK.ru/VK HLS variant, otherwise ignore the manifest.
            if (videoReps.isEmpty() && audioReps.isEmpty() && segmentedSkipped[0] > 0) {
                // segmentedSkipped[1] carries the tallest skipped height so the derived file can
                // be labelled; a height of 720 becomes "720p".
                if (addMailRuProgressive(manifestUrl, data, segmentedSkipped[1])) {
                    return true;
                }
                if (addOkRuHls(manifestUrl, data)) {
                    return true;
                }
                Logger.log("Segmented DASH manifest ignored: " + manifestUrl);
                // Returns true even though nothing was added, so the caller treats the manifest as
                // handled.
                return true;
            }

            // Reached when nothing was collected and nothing was segmented, such as when no
            // representation could be classified as video or audio.
            if (videoReps.isEmpty() && audioReps.isEmpty()) {
                Logger.log("No DASH representations found in MPD: " + manifestUrl);
                return false;
            }

            // find best audio
            String bestAudioUrl = null;
            long bestAudioBw = -1;
            for (DashRepresentation ar : audioReps) {
                // With >=, the last of several equal bandwidths wins. Because bestAudioBw starts
                // at -1, a representation with no bandwidth attribute (parsed as 0) can still be
                // chosen.
                if (ar.url != null && ar.bandwidth >= bestAudioBw) {
                    bestAudioBw = ar.bandwidth;
                    bestAudioUrl = ar.url;
                }
            }
            
            // Reddit fallback
            if (bestAudioUrl == null && manifestUrl != null && manifestUrl.contains("v.redd.it")) {
                // Resolves the sibling name against the manifest URL, so .../abc/DASHPlaylist.mpd
                // gives .../abc/DASH_audio.mp4. This URL is not checked against the manifest
                // contents.
                bestAudioUrl = resolveUrl(manifestUrl, "DASH_audio.mp4");
            }

            String baseName = getCleanBaseName(data.getFile(), manifestUrl);

            // Drops repeated representation URLs, which occur when several entries resolve to the
            // same BaseURL.
            Set<String> seenUrls = new HashSet<>();

            // Add video streams
            if (!videoReps.isEmpty()) {
                for (DashRepresentation vr : videoReps) {
                    if (vr.url != null && !seenUrls.contains(vr.url)) {
                        seenUrls.add(vr.url);
                        DashMetadata dm = new DashMetadata();
                        dm.setUrl(vr.url);
                        dm.setHeaders(data.getRequestHeaders());
                        if (data.getPageUrl() != null) {
                            dm.setYdlUrl(data.getPageUrl());
                        }
                        // Audio is attached as the second stream unless its URL is the video URL
                        // itself, so a stream is never paired with itself.
                        if (bestAudioUrl != null && !bestAudioUrl.equals(vr.url)) {
                            dm.setUrl2(bestAudioUrl);
                            dm.setHeaders2(data.getRequestHeaders());
                        }

                        String res = vr.getFormattedResolution();
                        if (StringUtils.isNullOrEmptyOrBlank(res)) {
                            // When the representation carries no width, height or recognisable id,
                            // quality is inferred from the URL text instead.
                            res = FormatUtilities.inferQuality(vr.url, null);
                        }
                        String bw = vr.getFormattedBandwidth();

                        StringBuilder infoStr = new StringBuilder();
                        if (!StringUtils.isNullOrEmptyOrBlank(res)) {
                            infoStr.append(res);
                        }
                        if (!StringUtils.isNullOrEmptyOrBlank(bw)) {
                            if (infoStr.length() > 0) {
                                infoStr.append(" ");
                            }
                            infoStr.append(bw);
                        }
                        // The label is the resolution, a space and the bandwidth, for example a
                        // 1080p label followed by "4500k". Either part may be missing, and "DASH
                        // MP4" is used when both are.
                        if (infoStr.length() == 0) {
                            infoStr.append("DASH MP4");
                        }

                        Logger.log("Adding DASH media: " + infoStr + " url=" + vr.url + " audio=" + bestAudioUrl);
                        WDMApp.getInstance().addMedia(dm, baseName + ".mp4", infoStr.toString(), data.getTabId(), data.getFrameId());
                    }
                }
                // Audio representations are never offered separately when any video representation
                // exists.
                return true;
            }

            // No video streams, so add the audio streams instead
            if (!audioReps.isEmpty()) {
                for (DashRepresentation ar : audioReps) {
                    if (ar.url != null && !seenUrls.contains(ar.url)) {
                        seenUrls.add(ar.url);
                        DashMetadata dm = new DashMetadata();
                        dm.setUrl(ar.url);
                        dm.setHeaders(data.getRequestHeaders());
                        if (data.getPageUrl() != null) {
                            dm.setYdlUrl(data.getPageUrl());
                        }
                        
                        // getFormattedBandwidth returns "" for zero bandwidth, so trim removes the
                        // trailing space and leaves just "Audio".
                        String infoStr = "Audio " + ar.getFormattedBandwidth();
                        WDMApp.getInstance().addMedia(dm, baseName + ".m4a", infoStr.trim(), data.getTabId(), data.getFrameId());
                    }
                }
                return true;
            }

            return false;
        } catch (Exception e) {
            Logger.log(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Scans the AdaptationSet descendants of parent. Each non-segmented Representation is appended
     * as one DashRepresentation to videoReps or audioReps, and each segmented one is counted in
     * segmentedSkipped, which is shared across all Periods. Set-level width, height, codecs and
     * mimeType fill in whatever the Representation lacks. A representation classified as neither
     * kind is dropped.
     */
    private static void parseAdaptationSets(
            Element parent,
            String parentBase,
            List<DashRepresentation> videoReps,
            List<DashRepresentation> audioReps,
            int[] segmentedSkipped) {
        NodeList sets = parent.getElementsByTagName("AdaptationSet");
        for (int i = 0; i < sets.getLength(); i++) {
            Element setElem = (Element) sets.item(i);
            String setBase = getChildText(setElem, "BaseURL");
            String currentBase = resolveUrl(parentBase, setBase);

            String contentType = setElem.getAttribute("contentType");
            String mimeType = setElem.getAttribute("mimeType");

            // getAttribute returns "" for a missing attribute, so an absent mimeType simply fails
            // startsWith.
            boolean isVideoSet = "video".equalsIgnoreCase(contentType)
                    || (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("video/"));
            boolean isAudioSet = "audio".equalsIgnoreCase(contentType)
                    || (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).startsWith("audio/"));

            NodeList repList = setElem.getElementsByTagName("Representation");
            for (int j = 0; j < repList.getLength(); j++) {
                Element repElem = (Element) repList.item(j);

                // Presence of SegmentList/SegmentTemplate indicates this rep is a
                // segmented stream that can't be downloaded as a single BaseURL. Skip it (and count it).
                if (hasSegmentation(repElem) || hasSegmentation(setElem)) {
                    segmentedSkipped[0]++;
                    // Capture its height so we can name the progressive fallback nicely.
                    try {
                        String hs = repElem.getAttribute("height");
                        if (hs.isEmpty()) hs = setElem.getAttribute("height");
                        // A non-numeric height throws and is ignored, which leaves the running
                        // maximum unchanged.
                        if (!hs.isEmpty()) segmentedSkipped[1] = Math.max(segmentedSkipped[1], Integer.parseInt(hs));
                    } catch (Exception ignored) {}
                    continue;
                }

                String repBase = getChildText(repElem, "BaseURL");
                String repUrl = resolveUrl(currentBase, repBase);

                String repId = repElem.getAttribute("id");
                String widthStr = repElem.getAttribute("width");
                if (widthStr.isEmpty()) widthStr = setElem.getAttribute("width");

                String heightStr = repElem.getAttribute("height");
                if (heightStr.isEmpty()) heightStr = setElem.getAttribute("height");

                String bwStr = repElem.getAttribute("bandwidth");
                String repMime = repElem.getAttribute("mimeType");
                if (repMime.isEmpty()) repMime = mimeType;
                String codecs = repElem.getAttribute("codecs");
                if (codecs.isEmpty()) codecs = setElem.getAttribute("codecs");

                // With no BaseURL of its own, repUrl equals the inherited base, and the id is then
                // used as a file name. For example, id "720" under base .../v/ becomes
                // .../v/720.mp4.
                if ((repUrl == null || repUrl.equals(currentBase)) && repId != null && !repId.isEmpty()) {
                    String candidate = repId.endsWith(".mp4") ? repId : repId + ".mp4";
                    repUrl = resolveUrl(currentBase, candidate);
                }

                boolean isVideo = isVideoSet;
                boolean isAudio = isAudioSet;

                // Sets with no declared type are classified per representation. Any width or
                // height means video; otherwise an audio mimeType means audio; otherwise codec
                // prefixes decide, such as avc for video and mp4a for audio.
                if (!isVideo && !isAudio) {
                    if (!widthStr.isEmpty() || !heightStr.isEmpty()) {
                        isVideo = true;
                    } else if (repMime != null && repMime.toLowerCase(Locale.ENGLISH).startsWith("audio/")) {
                        isAudio = true;
                    } else if (codecs != null && (codecs.startsWith("avc") || codecs.startsWith("hvc") || codecs.startsWith("vp9") || codecs.startsWith("av01"))) {
                        isVideo = true;
                    } else if (codecs != null && (codecs.startsWith("mp4a") || codecs.startsWith("opus") || codecs.startsWith("vorbis"))) {
                        isAudio = true;
                    }
                }

                // Missing or unparseable numbers stay 0, which getFormattedResolution and
                // getFormattedBandwidth treat as unknown.
                int w = 0;
                int h = 0;
                try {
                    if (!widthStr.isEmpty()) w = Integer.parseInt(widthStr);
                } catch (Exception ignored) {
                }
                try {
                    if (!heightStr.isEmpty()) h = Integer.parseInt(heightStr);
                } catch (Exception ignored) {
                }
                long bw = 0;
                try {
                    if (!bwStr.isEmpty()) bw = Long.parseLong(bwStr);
                } catch (Exception ignored) {
                }

                DashRepresentation rep = new DashRepresentation(repUrl, repId, w, h, bw, codecs);
                if (isVideo) {
                    videoReps.add(rep);
                } else if (isAudio) {
                    audioReps.add(rep);
                }
            }
        }
    }

    /**
     * Matches mail.ru DASH manifests of the form {@code .../name.mp4/stream.mpd?query} and
     * captures the progressive single-file MP4 URL {@code .../name.mp4?query}.
     */
    private static final Pattern MAILRU_MPD = Pattern.compile(
            "^(https?://[^/?]*mail\\.ru/[^?]*?\\.mp4)/stream\\.mpd(\\?.*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * For a mail.ru manifest ({@code file.mp4/stream.mpd}) with only segmented reps, derive the
     * progressive {@code file.mp4} URL and offer it as a plain downloadable MP4.
     * Returns true if added.
     */
    private static boolean addMailRuProgressive(String manifestUrl, ParsedHookData data, int height) {
        if (manifestUrl == null) return false;
        Matcher m = MAILRU_MPD.matcher(manifestUrl);
        if (!m.matches()) return false;
        // Group 2 keeps the manifest's query string, so .../b.mp4/stream.mpd?t=1 becomes
        // .../b.mp4?t=1, and without a query the result is just .../b.mp4.
        String progressive = m.group(1) + (m.group(2) != null ? m.group(2) : "");

        HttpMetadata md = new HttpMetadata();
        md.setUrl(progressive);
        md.setHeaders(data.getRequestHeaders());
        if (data.getPageUrl() != null) {
            md.setYdlUrl(data.getPageUrl());
        }

        // A height of 0 means none was parsed. In that case a /hv/ path segment gives "HD", and
        // otherwise "360p" is assumed.
        String quality = height > 0 ? (height + "p") : null;
        if (quality == null) {
            String lower = manifestUrl.toLowerCase(Locale.ENGLISH);
            quality = lower.contains("/hv/") ? "HD" : "360p";
        }
        String baseName = getCleanBaseName(data.getFile(), manifestUrl);
        Logger.log("mail.ru progressive MP4 derived from DASH manifest: " + quality + " " + progressive);
        WDMApp.getInstance().addMedia(md, baseName + ".mp4", quality + " MP4", data.getTabId(), data.getFrameId());
        return true;
    }

    /**
     * Check if the manifest is an OK.ru/VK CDN DASH and try to convert to HLS.
     */
    private static boolean addOkRuHls(String manifestUrl, ParsedHookData data) {
        if (manifestUrl == null) return false;
        String lower = manifestUrl.toLowerCase(Locale.ENGLISH);
        // The host test is a substring match on the lowercased URL, while the dash and .mpd test
        // below uses the original case.
        if (!(lower.contains("okcdn.ru") || lower.contains("mycdn.me") || lower.contains("ok.ru") || lower.contains("vk.com") || lower.contains("vkvideo.ru"))) {
            return false;
        }
        if (!manifestUrl.contains("dash") || !manifestUrl.contains(".mpd")) {
            return false;
        }

        // Rewrites only the first dash<digits>_ token and the first .mpd that ends the URL or
        // precedes a query. For example, .../video_dash2_x.mpd?a=1 becomes
        // .../video_hls2_x.m3u8?a=1.
        String hlsUrl = manifestUrl
                .replaceFirst("dash(\\d*)_", "hls$1_")
                .replaceFirst("\\.mpd(\\?|$)", ".m3u8$1");

        Logger.log("Converting OK.ru DASH MPD to HLS in MpdHandler: " + hlsUrl);

        ParsedHookData hlsData = new ParsedHookData();
        hlsData.setUrl(hlsUrl);
        hlsData.setRequestHeaders(data.getRequestHeaders());
        hlsData.setResponseHeaders(data.getResponseHeaders());
        hlsData.setFile(data.getFile());
        hlsData.setContentType("application/x-mpegurl");
        String pageUrl = data.getPageUrl();
        // When no page URL was captured, the Referer request header is used as the page URL for
        // the HLS entry.
        if (pageUrl == null && data.getRequestHeaders() != null && data.getRequestHeaders().containsHeader("referer")) {
            pageUrl = data.getRequestHeaders().getValue("referer");
        }
        hlsData.setPageUrl(pageUrl);

        File hlsFile = null;
        try {
            // The playlist is downloaded to a file, handed to M3U8Handler, and deleted in finally
            // whether or not parsing succeeds. A missing or empty download returns false.
            hlsFile = MonitoringSession.downloadMenifest(hlsData);
            if (hlsFile != null && hlsFile.length() > 0L) {
                return M3U8Handler.handle(hlsFile, hlsData);
            }
        } catch (Exception e) {
            Logger.log(e);
        } finally {
            if (hlsFile != null) {
                hlsFile.delete();
            }
        }
        return false;
    }

    /** True if the element declares a SegmentList/SegmentTemplate. */
    private static boolean hasSegmentation(Element el) {
        // Searches all descendants, so on an AdaptationSet this is true if any Representation
        // inside it declares segmentation.
        return el.getElementsByTagName("SegmentTemplate").getLength() > 0
                || el.getElementsByTagName("SegmentList").getLength() > 0;
    }

    /**
     * Looks only at direct children, unlike getElementsByTagName, so a nested Representation's
     * BaseURL is never taken as the set's own. Matches the tag name case-insensitively and returns
     * the first match's trimmed text, or null if there is none.
     */
    private static String getChildText(Element parent, String tagName) {
        if (parent == null) return null;
        NodeList list = parent.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equalsIgnoreCase(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    /**
     * A null or empty relative value keeps the base, and an http(s) URL is used as is. Anything
     * else is resolved by java.net.URI, so base .../a/b.mpd with "seg/v.mp4" gives
     * .../a/seg/v.mp4. A base that URI rejects, such as one containing spaces, yields the relative
     * text unchanged.
     */
    private static String resolveUrl(String baseUrl, String relativeUrl) {
        if (relativeUrl == null || relativeUrl.isEmpty()) {
            return baseUrl;
        }
        if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl;
        }
        if (baseUrl == null) {
            return relativeUrl;
        }
        try {
            URI base = new URI(baseUrl);
            return base.resolve(relativeUrl).normalize().toString();
        } catch (Exception ignored) {
            return relativeUrl;
        }
    }

    /**
     * Generic names such as "manifest" or "index.mpd" are replaced by WDMUtils.getFileName of the
     * URL, or by reddit_video_ plus the first path segment for v.redd.it URLs. Trailing manifest
     * and media extensions are then stripped, along with site-name suffixes that follow a dash or
     * bar. "video" is returned if nothing remains.
     */
    private static String getCleanBaseName(String file, String url) {
        if (StringUtils.isNullOrEmptyOrBlank(file) || "FILE".equalsIgnoreCase(file)
                || "video".equalsIgnoreCase(file) || "manifest".equalsIgnoreCase(file)
                || "DASHPlaylist.mpd".equalsIgnoreCase(file) || "master.mpd".equalsIgnoreCase(file)
                || "index.mpd".equalsIgnoreCase(file)) {
            if (url != null && url.contains("v.redd.it")) {
                int idx = url.indexOf("v.redd.it/");
                if (idx > 0) {
                    // 10 is the length of "v.redd.it/", so sub starts at the id. For example,
                    // v.redd.it/abc/DASH.mpd gives "reddit_video_abc".
                    String sub = url.substring(idx + 10);
                    int slash = sub.indexOf('/');
                    String id = slash > 0 ? sub.substring(0, slash) : sub;
                    return "reddit_video_" + id;
                }
            }
            file = WDMUtils.getFileName(url);
        }
        if (file == null) {
            file = "video";
        }
        // Each extension is removed once and only at the end, so "clip.mp4" becomes "clip" and
        // "a.mp4.mpd" becomes "a".
        file = file.replaceAll("(?i)\\.mpd$", "")
                .replaceAll("(?i)\\.m3u8$", "")
                .replaceAll("(?i)\\.mp4$", "");
        
        // Remove site suffixes
        file = file.replaceAll("(?i)\\s*[-—|]\\s*OK\\.RU.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|]\\s*Одноклассники.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|]\\s*YouTube.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|]\\s*Reddit.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|]\\s*Vimeo.*$", "").trim();
        
        return file.isEmpty() ? "video" : file;
    }

    /**
     * Holds one Representation's resolved URL and parsed attributes. A width, height or bandwidth
     * of 0 means absent or unparseable.
     */
    static class DashRepresentation {
        String url;
        String id;
        int width;
        int height;
        long bandwidth;
        String codecs;

        public DashRepresentation(String url, String id, int width, int height, long bandwidth, String codecs) {
            this.url = url;
            this.id = id;
            this.width = width;
            this.height = height;
            this.bandwidth = bandwidth;
            this.codecs = codecs;
        }

        /**
         * Prefers width by height, then height alone, then quality inferred from the id. null
         * means unknown, and handle then tries the URL instead.
         */
        public String getFormattedResolution() {
            if (width > 0 && height > 0) {
                return FormatUtilities.getResolution(width + "x" + height);
            } else if (height > 0) {
                return FormatUtilities.getResolution(height + "p");
            } else if (id != null) {
                String q = FormatUtilities.inferQuality(id, null);
                if (q != null) return q;
            }
            return null;
        }

        public String getFormattedBandwidth() {
            if (bandwidth > 0) {
                // Converts to kilobits with integer division, so 2500000 becomes "2500k" and 999
                // becomes "0k".
                return (bandwidth / 1000) + "k";
            }
            return "";
        }
    }
}
