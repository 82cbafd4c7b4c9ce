/*
 * Picks a local address of one address class, such as Inet4Address or Inet6Address, by walking the
 * network interfaces in the order the system lists them. Interfaces that are down or loopback are
 * skipped, and the loopback address is returned when no address matches.
 */
package org.calnevan.wizard.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Finds the addresses of this machine.
 */
public final class NetworkAddressHelper {

    private NetworkAddressHelper() {
    }

    /**
     * @return the first address of the given type on an interface that is up and not the loopback, else the
     *         loopback address
     */
    public static InetAddress getLocalAddressOfType(Class<? extends InetAddress> addressType)
        throws UnknownHostException {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        // isInstance selects by class; for example, Inet4Address.class keeps only
                        // IPv4 addresses.
                        if (addressType.isInstance(address)) {
                            return address;
                        }
                    }
                }
            }
        }
        catch (SocketException ex) {
            // The SocketException becomes an UnknownHostException, the only checked exception the
            // method declares.
            throw new UnknownHostException("List the network interfaces failed: " + ex.getMessage());
        }
        return InetAddress.getLoopbackAddress();
    }
}
