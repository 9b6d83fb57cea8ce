/*
 * Holds one network request the browser extension captured, as a plain bean that MonitoringSession
 * reads when it adds media or fetches a manifest. Every field starts as null except tabId and
 * frameId, which start at -1.
 */
package wdm.monitoring;

import wdm.network.http.HeaderCollection;

/** One network request the browser extension captured: its address, headers, page, tab and frame. */
public class ParsedHookData {

    private String url;
    private String file;
    private String pageUrl;
    private String contentType;
    private HeaderCollection requestHeaders;
    private HeaderCollection responseHeaders;
    /**
     * -1 is the tab MonitoringSession uses for media tied to no tab, so a request with no tab set
     * lands there.
     */
    private int tabId = -1;
    private long frameId = -1;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    /** The title or file name the page suggests; may be null. */
    public String getFile() { return file; }
    public void setFile(String file) { this.file = file; }
    public String getPageUrl() { return pageUrl; }
    public void setPageUrl(String pageUrl) { this.pageUrl = pageUrl; }
    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    /**
     * May be null; downloadMenifest then connects with no extra headers.
     */
    public HeaderCollection getRequestHeaders() { return requestHeaders; }
    public void setRequestHeaders(HeaderCollection requestHeaders) { this.requestHeaders = requestHeaders; }
    public HeaderCollection getResponseHeaders() { return responseHeaders; }
    public void setResponseHeaders(HeaderCollection responseHeaders) { this.responseHeaders = responseHeaders; }
    public int getTabId() { return tabId; }
    public void setTabId(int tabId) { this.tabId = tabId; }
    public long getFrameId() { return frameId; }
    public void setFrameId(long frameId) { this.frameId = frameId; }
}
