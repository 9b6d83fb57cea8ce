/*
 * An immutable proxy host and port; the constructor checks neither value.
 */
package wdm.network.http;

public class WebProxy {

    private final String host;
    private final int port;

    public WebProxy(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
