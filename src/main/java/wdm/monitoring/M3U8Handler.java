/*
 * Turns a captured HLS manifest into downloadable media entries for the application. A media
 * playlist with segments becomes one entry for the hooked URL. A master playlist becomes one entry
 * per distinct variant URL, unless a probe of its first variant fails to parse. Each entry is
 * named from getCleanBaseName plus ".mp4" and labelled from the resolution, bandwidth or a
 * fallback. The two-argument handle passes a null session, which skips the probe; handle returns
 * false only when an exception is thrown.
 */
package wdm.monitoring;

import java.io.File;
import java.util.List;

import wdm.WDMApp;
import wdm.downloaders.hls.HlsPlaylist;
import wdm.downloaders.hls.HlsPlaylistItem;
import wdm.downloaders.hls.PlaylistParser;
import wdm.downloaders.metadata.HlsMetadata;
import wdm.util.FormatUtilities;
import wdm.util.Logger;
import wdm.util.StringUtils;

public class M3U8Handler {

    public static boolean handle(File m3u8file, ParsedHookData data) {
        return handle(m3u8file, data, null);
    }

    public static boolean handle(File m3u8file, ParsedHookData data, MonitoringSession session) {
        try {
            System.out.println("Handing manifest: ...");
            HlsPlaylist playlist = PlaylistParser.parse(m3u8file.getAbsolutePath(), data.getUrl());
            if (playlist == null) {
                System.out.println("Playlist empty");
                // A null parse result still counts as handled, so nothing is added and true is
                // returned.
                return true;
            }

            // Computed once per manifest, so every variant added below shares the same base name.
            String cleanBaseName = getCleanBaseName(data.getFile(), data.getUrl(), data.getPageUrl());

            if (!playlist.isMaster()) {
                // Media playlist: add it as a single stream
                if (playlist.getItems() != null && playlist.getItems().size() > 0) {
                    HlsMetadata metadata = new HlsMetadata();
                    metadata.setUrl(data.getUrl());
                    metadata.setHeaders(data.getRequestHeaders());
                    if (data.getPageUrl() != null) {
                        metadata.setYdlUrl(data.getPageUrl());
                    }
                    String quality = FormatUtilities.inferQuality(data.getUrl(), data.getFile());
                    // If inferQuality returns a non-blank value q, the label is q followed by "
                    // HLS"; otherwise it is just "HLS".
                    String infoStr = !StringUtils.isNullOrEmptyOrBlank(quality) ? quality + " HLS" : "HLS";
                    System.out.println("adding media: " + infoStr);
                    WDMApp.getInstance().addMedia(metadata, cleanBaseName + ".mp4", infoStr, data.getTabId(), data.getFrameId());
                }
                return true;
            }

            List<HlsPlaylistItem> items = playlist.getItems();
            
            // Skip master playlists whose first variant stream cannot be parsed
            if (items != null && !items.isEmpty() && session != null) {
                HlsPlaylistItem firstItem = items.get(0);
                if (isUndownloadable(firstItem.getUrl(), data, session)) {
                    System.out.println("HLS qualities not listed: the streams use an encryption WDM cannot handle");
                    return true;
                }
            }

            if (items != null) {
                // Tracks variant URLs already added, so a stream listed twice yields one entry,
                // taken from its first occurrence; items with a null URL are skipped.
                java.util.Set<String> seenUrls = new java.util.HashSet<>();
                for (int i = 0; i < items.size(); i++) {
                    HlsPlaylistItem item = items.get(i);
                    String url = item.getUrl();
                    if (url != null && !seenUrls.contains(url)) {
                        seenUrls.add(url);

                        HlsMetadata metadata = new HlsMetadata();
                        metadata.setUrl(url);
                        metadata.setHeaders(data.getRequestHeaders());

                        // Apply OK.ru Referer/Origin headers for OK.ru and VK hosts
                        if (url != null && (url.contains("okcdn.ru") || url.contains("mycdn.me") || url.contains("ok.ru") || url.contains("vk.com"))) {
                            if (metadata.getHeaders() == null) {
                                metadata.setHeaders(new wdm.network.http.HeaderCollection());
                            }
                            if (!metadata.getHeaders().containsHeader("referer")) {
                                metadata.getHeaders().addHeader("referer", "https://ok.ru/");
                            }
                            if (!metadata.getHeaders().containsHeader("origin")) {
                                metadata.getHeaders().addHeader("origin", "https://ok.ru");
                            }
                        }

                        if (data.getPageUrl() != null) {
                            metadata.setYdlUrl(data.getPageUrl());
                        }

                        String res = item.getResolution();
                        if (StringUtils.isNullOrEmptyOrBlank(res)) {
                            // With no resolution in the playlist, quality is inferred from the
                            // variant URL alone, with no file name.
                            res = wdm.util.FormatUtilities.inferQuality(url, null);
                        }
                        String bw = item.getBandwidth();
                        StringBuilder infoStr = new StringBuilder();
                        // Label precedence: resolution, then bandwidth, then the literal "HLS".
                        if (!StringUtils.isNullOrEmptyOrBlank(res)) {
                            infoStr.append(res);
                        } else if (!StringUtils.isNullOrEmptyOrBlank(bw)) {
                            infoStr.append(bw);
                        } else {
                            infoStr.append("HLS");
                        }

                        System.out.println("adding media: " + infoStr);

                        WDMApp.getInstance().addMedia(
                                metadata,
                                cleanBaseName + ".mp4",
                                infoStr.toString(),
                                data.getTabId(),
                                data.getFrameId()
                        );
                    }
                }
            }
            return true;

        } catch (Exception e) {
            Logger.log(e);
            return false;
        }
    }

    /**
     * Downloads the variant manifest with the master's request headers and returns true only when
     * the download succeeds but parsing returns null. A null URL, a failed download or any
     * exception all return false, so in doubt the variants are still listed.
     */
    private static boolean isUndownloadable(String url, ParsedHookData master, MonitoringSession session) {
        java.io.File f = null;
        try {
            if (url == null) return false;
            ParsedHookData probe = new ParsedHookData();
            probe.setUrl(url);
            probe.setRequestHeaders(master.getRequestHeaders());
            f = MonitoringSession.downloadMenifest(probe);
            if (f == null) return false;
            return PlaylistParser.parse(f.getAbsolutePath(), url) == null;
        } catch (Exception e) {
            return false;
        } finally {
            // The downloaded copy is deleted whatever the outcome, including when parsing threw.
            if (f != null) f.delete();
        }
    }

    /**
     * Derives a base file name from the hooked title, falling back to an id extracted from the URL
     * or page URL, then a non-generic URL file name, then "video". Manifest extensions and
     * trailing site-name suffixes are stripped along the way. It never returns null or an empty
     * string.
     */
    private static String getCleanBaseName(String file, String url, String pageUrl) {
        if (file != null) {
            // Extensions are removed in sequence, each only at the end and case-insensitively:
            // "a.mp4.m3u8" becomes "a.mp4" and then "a".
            file = file.replaceAll("(?i)\\.m3u8$", "").replaceAll("(?i)\\.ts$", "").replaceAll("(?i)\\.mp4$", "").trim();
            
            file = file.replaceAll("(?i)\\s*\\|\\s*(?:Anime-Sama|Streaming et catalogage.*).*$", "").trim();
            file = file.replaceAll("(?i)\\s*[-—|•]\\s*(?:Anime-Sama|Voir-?Anime|French-?Stream|Wiflix|OtakuFR).*$", "").trim();
            file = file.replaceAll("(?i)\\s*[-—|•]\\s*OK\\.RU.*$", "").trim();
            file = file.replaceAll("(?i)\\s*[-—|•]\\s*Одноклассники.*$", "").trim();
            file = file.replaceAll("(?i)\\s*[-—|•]\\s*Odnoklassniki.*$", "").trim();
            // Drops a final pipe-separated segment of 2 to 30 characters: "Episode 3 | Some Site"
            // becomes "Episode 3"; a longer last segment is kept.
            file = file.replaceAll("(?i)\\s*\\|\\s*[^|]{2,30}$", "").trim();
            
            // A title that is nothing but the site's own name is cleared so the fallbacks below
            // apply.
            if ("OK.RU".equalsIgnoreCase(file) || "Одноклассники".equalsIgnoreCase(file) || "Odnoklassniki".equalsIgnoreCase(file) || "OK".equalsIgnoreCase(file)) {
                file = "";
            }
        }

        // Empty or generic titles such as "index" or "chunklist" carry no useful name, so an id is
        // sought instead.
        if (StringUtils.isNullOrEmptyOrBlank(file) || "FILE".equalsIgnoreCase(file) || "video".equalsIgnoreCase(file) || "manifest".equalsIgnoreCase(file) || "index".equalsIgnoreCase(file) || "master".equalsIgnoreCase(file) || "playlist".equalsIgnoreCase(file) || "chunklist".equalsIgnoreCase(file)) {
            String id = wdm.util.WDMUtils.extractOkVideoId(url);
            // The page URL is tried only when the media URL yields no id.
            if (StringUtils.isNullOrEmptyOrBlank(id) && pageUrl != null) {
                id = wdm.util.WDMUtils.extractOkVideoId(pageUrl);
            }
            if (!StringUtils.isNullOrEmptyOrBlank(id)) {
                return "ok_video_" + id;
            }

            // The generic title is dropped; the URL file name is used only when it is not itself a
            // generic manifest name.
            file = "";
            String urlFile = wdm.util.WDMUtils.getFileName(url);
            if (urlFile != null) {
                urlFile = urlFile.replaceAll("(?i)\\.m3u8$", "").replaceAll("(?i)\\.ts$", "").replaceAll("(?i)\\.mp4$", "").trim();
                // Generic URL file names are ignored, leaving file empty so it becomes "video"
                // below.
                if (!urlFile.isEmpty() 
                        && !"master".equalsIgnoreCase(urlFile) 
                        && !"index".equalsIgnoreCase(urlFile) 
                        && !"playlist".equalsIgnoreCase(urlFile) 
                        && !"video".equalsIgnoreCase(urlFile) 
                        && !"manifest".equalsIgnoreCase(urlFile)) {
                    file = urlFile;
                }
            }
        }

        if (file == null || file.isEmpty() || "master".equalsIgnoreCase(file)) {
            file = "video";
        }

        // The suffixes are stripped again because the name may now come from the URL file name,
        // which the first pass never saw; this pass also covers more site suffixes.
        file = file.replaceAll("(?i)\\s*\\|\\s*(?:Anime-Sama|Streaming et catalogage.*).*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*(?:Anime-Sama|Voir-?Anime|French-?Stream|Wiflix|OtakuFR).*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*OK\\.RU.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*Одноклассники.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*YouTube.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*Reddit.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*Vimeo.*$", "").trim();
        file = file.replaceAll("(?i)\\s*[-—|•]\\s*Dailymotion.*$", "").trim();
        file = file.replaceAll("(?i)\\s*\\|\\s*[^|]{2,30}$", "").trim();

        // If stripping leaves only the site's own name, the id lookup is retried; without an id
        // the name falls back to "video".
        if ("OK.RU".equalsIgnoreCase(file) || "Одноклассники".equalsIgnoreCase(file) || "OK".equalsIgnoreCase(file)) {
            String id = wdm.util.WDMUtils.extractOkVideoId(url);
            if (StringUtils.isNullOrEmptyOrBlank(id) && pageUrl != null) {
                id = wdm.util.WDMUtils.extractOkVideoId(pageUrl);
            }
            if (!StringUtils.isNullOrEmptyOrBlank(id)) {
                return "ok_video_" + id;
            }
            file = "video";
        }

        // Stripping can empty the name, for example a title consisting only of a removable suffix,
        // so "video" is the last fallback.
        return file.isEmpty() ? "video" : file;
    }
}
