/*
 * IOException for a network error, always built with a message.
 */
package wdm.network;

import java.io.IOException;

public class NetworkException extends IOException {

    public NetworkException(String msg) {
        super(msg);
    }

}
