/*
 * Checked exception for a failed authentication, carrying no message of its own.
 */
package wdm.network;

import java.io.IOException;

public class AuthenticationFailedException extends IOException {
    private static final long serialVersionUID = 7942287137125196959L;

    public AuthenticationFailedException() {
        super();
    }

}
