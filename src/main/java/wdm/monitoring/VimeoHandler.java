/*
 * Reads a file holding a Vimeo player's JSON configuration and takes the video title and id from
 * its "video" object. It then registers download items with the application for the media sources
 * under request.files. Each progressive entry becomes an HTTP item, and the chosen HLS CDN becomes
 * one HLS item. A DASH manifest is added only when neither of those produced anything. Every item
 * carries the hook's request headers and, when known, the page URL, and the result tells whether
 * at least one item was added.
 */
package wdm.monitoring;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import wdm.WDMApp;
import wdm.downloaders.metadata.HlsMetadata;
import wdm.downloaders.metadata.HttpMetadata;
import wdm.util.Logger;
import wdm.util.StringUtils;

public class VimeoHandler {

    public static boolean handle(File tempFile, ParsedHookData data) {
        try {
            StringBuilder buf = new StringBuilder();
            // The file is decoded as UTF-8 and rebuilt with a newline after each line, which
            // leaves the JSON content intact for the parser.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"))) {
                String ln;
                while ((ln = r.readLine()) != null) buf.append(ln).append("\n");
            }

            JSONParser parser = new JSONParser();
            Object obj = parser.parse(buf.toString());
            // A top-level array or scalar is not a player config, so nothing is added.
            if (!(obj instanceof JSONObject)) return false;
            JSONObject root = (JSONObject) obj;

            String videoTitle = null;
            String videoId = null;
            // A "video" value that is not an object makes this cast throw, which lands in the
            // catch and returns false.
            JSONObject videoObj = (JSONObject) root.get("video");
            if (videoObj != null) {
                Object t = videoObj.get("title");
                if (t != null) videoTitle = t.toString().trim();

                Object id = videoObj.get("id");
                if (id != null) videoId = id.toString().trim();
            }

            if (!StringUtils.isNullOrEmptyOrBlank(videoTitle)) {
                // Strips a trailing site suffix in any letter case, e.g. "My Clip - Vimeo" becomes
                // "My Clip"; the separator may be a hyphen, em dash, bar or bullet.
                videoTitle = videoTitle.replaceAll("(?i)\\s*[-—|•]\\s*Vimeo.*$", "").trim();
                data.setFile(videoTitle);
            }

            // The page URL is built from the id only when the hook supplied none, so a known page
            // URL is never overwritten.
            if (!StringUtils.isNullOrEmptyOrBlank(videoId) && StringUtils.isNullOrEmptyOrBlank(data.getPageUrl())) {
                data.setPageUrl("https://vimeo.com/" + videoId);
            }

            JSONObject requestObj = (JSONObject) root.get("request");
            // Without request.files there are no sources: the title and page URL set above stay on
            // data, but false is returned.
            if (requestObj == null) return false;

            JSONObject filesObj = (JSONObject) requestObj.get("files");
            if (filesObj == null) return false;

            boolean added = false;
            // When a title was found, data already holds its cleaned form. Otherwise the base
            // becomes "Vimeo Video " followed by the id, or by nothing when the id is missing.
            String fileBase = data.getFile();
            if (StringUtils.isNullOrEmptyOrBlank(fileBase)) {
                fileBase = !StringUtils.isNullOrEmptyOrBlank(videoTitle) ? videoTitle : "Vimeo Video " + (videoId != null ? videoId : "");
            }

            Object progObj = filesObj.get("progressive");
            if (progObj instanceof JSONArray) {
                JSONArray progArr = (JSONArray) progObj;
                for (Object itemObj : progArr) {
                    if (itemObj instanceof JSONObject) {
                        JSONObject item = (JSONObject) itemObj;
                        String url = (String) item.get("url");
                        String quality = (String) item.get("quality");
                        String mime = (String) item.get("mime");

                        if (!StringUtils.isNullOrEmptyOrBlank(url)) {
                            String ext = "mp4";
                            // Only a mime containing "webm" changes the extension; anything else,
                            // including a missing mime, stays mp4.
                            if (mime != null && mime.contains("webm")) ext = "webm";

                            HttpMetadata metadata = new HttpMetadata();
                            metadata.setUrl(url);
                            metadata.setHeaders(data.getRequestHeaders());
                            if (data.getPageUrl() != null) {
                                metadata.setYdlUrl(data.getPageUrl());
                            }

                            // Label example: quality "720p" with an mp4 source gives "MP4 720p";
                            // with no quality it reads "MP4 MP4".
                            String qStr = !StringUtils.isNullOrEmptyOrBlank(quality) ? quality : "MP4";
                            WDMApp.getInstance().addMedia(metadata, fileBase + "." + ext, ext.toUpperCase() + " " + qStr);
                            added = true;

                        }
                    }
                }
            }

            JSONObject hlsObj = (JSONObject) filesObj.get("hls");
            if (hlsObj != null) {
                JSONObject cdnsObj = (JSONObject) hlsObj.get("cdns");
                if (cdnsObj != null) {
                    String defaultCdn = (String) hlsObj.get("default_cdn");
                    JSONObject cdnTarget = null;
                    // The default CDN is used when it names an object in cdns; otherwise the first
                    // object value in the map's iteration order is taken.
                    if (defaultCdn != null && cdnsObj.get(defaultCdn) instanceof JSONObject) {
                        cdnTarget = (JSONObject) cdnsObj.get(defaultCdn);
                    } else {
                        for (Object cdnKey : cdnsObj.keySet()) {
                            Object val = cdnsObj.get(cdnKey);
                            if (val instanceof JSONObject) {
                                cdnTarget = (JSONObject) val;
                                break;
                            }
                        }
                    }

                    if (cdnTarget != null) {
                        String hlsUrl = (String) cdnTarget.get("url");
                        if (!StringUtils.isNullOrEmptyOrBlank(hlsUrl)) {
                            HlsMetadata metadata = new HlsMetadata();
                            metadata.setUrl(hlsUrl);
                            metadata.setHeaders(data.getRequestHeaders());
                            if (data.getPageUrl() != null) {
                                metadata.setYdlUrl(data.getPageUrl());
                            }

                            // At most one HLS item is added per config, and it is saved under a
                            // .ts name.
                            WDMApp.getInstance().addMedia(metadata, fileBase + ".ts", "HLS (Vimeo Adaptive)");
                            added = true;
                        }
                    }
                }
            }

            JSONObject dashObj = (JSONObject) filesObj.get("dash");
            // DASH is a fallback: it is skipped whenever a progressive or HLS item was added, and
            // it stops at the first CDN that has a URL.
            if (dashObj != null && !added) {
                JSONObject cdnsObj = (JSONObject) dashObj.get("cdns");
                if (cdnsObj != null) {
                    for (Object cdnKey : cdnsObj.keySet()) {
                        Object val = cdnsObj.get(cdnKey);
                        if (val instanceof JSONObject) {
                            String dashUrl = (String) ((JSONObject) val).get("url");
                            if (!StringUtils.isNullOrEmptyOrBlank(dashUrl)) {
                                HttpMetadata metadata = new HttpMetadata();
                                metadata.setUrl(dashUrl);
                                metadata.setHeaders(data.getRequestHeaders());
                                if (data.getPageUrl() != null) {
                                    metadata.setYdlUrl(data.getPageUrl());
                                }
                                WDMApp.getInstance().addMedia(metadata, fileBase + ".mpd", "DASH (Vimeo Adaptive)");
                                added = true;
                                break;
                            }
                        }
                    }
                }
            }

            return added;

        } catch (Exception e) {
            // Any failure, including a ClassCastException from a field of an unexpected type, is
            // logged and treated as no media found.
            Logger.log(e);
        }
        return false;
    }
}
