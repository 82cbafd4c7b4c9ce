// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.ClientInfo): one Z21 client,
// known by its address and port.
package org.calnevan.jbidibc.z21lan;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Objects;

public class ClientInfo {

    private final InetAddress remoteAddress;

    private final int remotePort;

    private int broadcastFlags;

    private long lastSeen;

    private ClientInfo(InetAddress remoteAddress, int remotePort) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    public static ClientInfo create(InetAddress remoteAddress, int remotePort) {
        return new ClientInfo(remoteAddress, remotePort);
    }

    public static ClientInfo create(Socket socket) {
        return new ClientInfo(socket.getInetAddress(), socket.getPort());
    }

    /**
     * @return {@code true}: the XOR byte of the X-bus messages of every client is checked
     */
    public boolean isVerifyCheckSum() {
        return true;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getBroadcastFlags() {
        return broadcastFlags;
    }

    public void setBroadcastFlags(int broadcastFlags) {
        this.broadcastFlags = broadcastFlags;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Address and port only: the flags change while the client is kept in sets and maps.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ClientInfo)) {
            return false;
        }
        ClientInfo other = (ClientInfo) obj;
        return remotePort == other.remotePort && Objects.equals(remoteAddress, other.remoteAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(remoteAddress, remotePort);
    }

    @Override
    public String toString() {
        return "ClientInfo[" + remoteAddress + ":" + remotePort + ", broadcastFlags=0x"
            + Integer.toHexString(broadcastFlags) + ", lastSeen=" + lastSeen + "]";
    }
}
