/*
 * Reports whether this machine has a routable IPv6 address by scanning up, non-loopback
 * interfaces.
 */
package wdm.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetUtils {

    /** True when an interface that is up holds a global (routable) IPv6 address. */
    public static boolean hasGlobalIPv6() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Masking the first byte with 0xe0 keeps its top three bits; only the 2000::/3
                    // global block leaves 0x20, so 0x2a passes and 0xfd does not.
                    if (a instanceof Inet6Address && !a.isLinkLocalAddress() && !a.isSiteLocalAddress()
                            && !a.isLoopbackAddress() && (a.getAddress()[0] & 0xe0) == 0x20) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return false;
    }
}
