/*
 * IOException for an unreachable host, built with or without a message.
 */
package wdm.network;

import java.io.IOException;

public class HostUnreachableException extends IOException {

    public HostUnreachableException() {
        super();
    }

    public HostUnreachableException(String msg) {
        super(msg);
    }

}
