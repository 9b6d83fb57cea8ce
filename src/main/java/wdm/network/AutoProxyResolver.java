package wdm.network;

import wdm.network.http.WebProxy;

/** Automatic proxy resolver. */
public class AutoProxyResolver {

    /** Always returns null: no proxy is resolved for the given url. */
    public static WebProxy resolve(String url) {
        // Callers must treat null as a direct connection with no proxy.
        return null;
    }

}
