// Stands in for the protocol library's handler of one guest connection of the netCalnevan server: it introduces the
// server, pairs the guest (asking the pairing callback, remembering the pairing in the pairing store) and logs it on;
// then the guest's bus messages go to the host adapter and the host adapter's messages go to the guest. The server
// poses as one interface: one guest at a time is logged on.
package org.calnevan.jbidibc.netbidib.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.calnevan.jbidibc.messages.ConnectionListener;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.LogonStatus;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.PairingStatus;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData.PartnerType;
import org.calnevan.jbidibc.netbidib.NetCalnevanLink;
import org.calnevan.jbidibc.netbidib.pairingstore.PairingStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanServerHandler<T extends CalnevanMessageInterface>
    extends SimpleChannelInboundHandler<CalnevanMessageInterface> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanServerHandler.class);

    /**
     * The seconds the pairing callback may take to decide.
     */
    private static final int PAIRING_TIMEOUT = 30;

    private final ChannelGroup channelGroup;

    private final NetCalnevanLinkData serverLinkData;

    private final HostAdapter<T> hostAdapter;

    private final String connectionName;

    private final Consumer<NetCalnevanServerHandler<T>> lazyInitializationCallback;

    private final RoleTypeEnum roleType;

    private final NetCalnevanLinkData pairedPartner;

    /**
     * The guest of this connection as it introduced itself.
     */
    private final NetCalnevanLinkData remotePartner = new NetCalnevanLinkData(PartnerType.REMOTE);

    private final List<ConnectionListener> remoteConnectionListeners = new CopyOnWriteArrayList<>();

    private PairingStore pairingStore;

    private BiFunction<NetCalnevanLinkData, Integer, Boolean> pairingCallback = (partner, timeout) -> false;

    private Channel channel;

    private boolean loggedOn;

    public NetCalnevanServerHandler(ChannelGroup channelGroup, NetCalnevanLinkData serverLinkData,
        HostAdapter<T> hostAdapter, String connectionName,
        Consumer<NetCalnevanServerHandler<T>> lazyInitializationCallback, RoleTypeEnum roleType,
        NetCalnevanLinkData pairedPartner) {
        this.channelGroup = channelGroup;
        this.serverLinkData = serverLinkData;
        this.hostAdapter = hostAdapter;
        this.connectionName = connectionName;
        this.lazyInitializationCallback = lazyInitializationCallback;
        this.roleType = roleType;
        this.pairedPartner = pairedPartner;
    }

    public void setPairingStore(PairingStore pairingStore) {
        this.pairingStore = pairingStore;
    }

    /**
     * @param pairingCallback
     *            gets the guest that asks to be paired and the seconds to decide, and says whether to pair
     */
    public void setPairingCallback(BiFunction<NetCalnevanLinkData, Integer, Boolean> pairingCallback) {
        this.pairingCallback = pairingCallback;
    }

    public void addRemoteConnectionListener(ConnectionListener connectionListener) {
        remoteConnectionListeners.add(connectionListener);
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        channel = ctx.channel();
        channelGroup.add(channel);
        LOGGER.info("Guest connected to {} ({}): {}", connectionName, roleType, channel.remoteAddress());
        remoteConnectionListeners.forEach(listener -> listener.opened(String.valueOf(channel.remoteAddress())));

        Long serverUniqueId = serverLinkData.getUniqueId();
        channel.writeAndFlush(NetCalnevanLink.createEmitter(serverUniqueId != null ? serverUniqueId : 0L,
            serverLinkData.getRequestorName()));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, CalnevanMessageInterface message) {
        if (NetCalnevanLink.isLinkMessage(message)) {
            handleLinkMessage(message);
        }
        else if (loggedOn) {
            hostAdapter.messageFromGuest((T) message);
        }
        else {
            LOGGER.warn("Discard the message of a guest that is not logged on: {}", message);
        }
    }

    private void handleLinkMessage(CalnevanMessageInterface message) {
        long uniqueId = NetCalnevanLink.getUniqueId(message);
        switch (NetCalnevanLink.getLinkType(message)) {
            case NetCalnevanLink.EMITTER:
                remotePartner.setUniqueId(uniqueId);
                remotePartner.setRequestorName(NetCalnevanLink.getName(message));
                remotePartner.setPairingStatus(
                    pairingStore.isPaired(uniqueId) ? PairingStatus.PAIRED : PairingStatus.UNPAIRED);
                LOGGER.info("The guest introduced itself: {}", remotePartner);
                sendPairingStatus();
                break;
            case NetCalnevanLink.PAIRING_REQUEST:
                if (remotePartner.getPairingStatus() != PairingStatus.PAIRED
                    && Boolean.TRUE.equals(pairingCallback.apply(remotePartner, PAIRING_TIMEOUT))) {
                    remotePartner.setPairingStatus(PairingStatus.PAIRED);
                    pairingStore.setPaired(uniqueId, true);
                    storePairings();
                }
                sendPairingStatus();
                break;
            case NetCalnevanLink.LOGON:
                logon();
                break;
            case NetCalnevanLink.LOGOFF:
                logoff();
                break;
            default:
                LOGGER.warn("Unknown link message: {}", message);
                break;
        }
    }

    private void sendPairingStatus() {
        int linkType = remotePartner.getPairingStatus() == PairingStatus.PAIRED ? NetCalnevanLink.STATUS_PAIRED
            : NetCalnevanLink.STATUS_UNPAIRED;
        channel.writeAndFlush(NetCalnevanLink.create(linkType, remotePartner.getUniqueId()));
    }

    private void storePairings() {
        try {
            pairingStore.store();
        }
        catch (Exception ex) {
            LOGGER.warn("Store the pairing store failed.", ex);
        }
    }

    private void logon() {
        long uniqueId = remotePartner.getUniqueId() != null ? remotePartner.getUniqueId() : 0L;
        synchronized (pairedPartner) {
            if (remotePartner.getPairingStatus() != PairingStatus.PAIRED
                || pairedPartner.getLogonStatus() == LogonStatus.LOGGED_ON) {
                LOGGER.warn("Reject the logon of the guest: {}, current partner: {}", remotePartner, pairedPartner);
                channel.writeAndFlush(NetCalnevanLink.create(NetCalnevanLink.LOGON_REJECTED, uniqueId));
                return;
            }
            pairedPartner.setUniqueId(uniqueId);
            pairedPartner.setRequestorName(remotePartner.getRequestorName());
            pairedPartner.setPairingStatus(PairingStatus.PAIRED);
            pairedPartner.setLogonStatus(LogonStatus.LOGGED_ON);
            loggedOn = true;
        }
        hostAdapter.guestLoggedOn(guestMessage -> channel.writeAndFlush(guestMessage));
        lazyInitializationCallback.accept(this);
        channel.writeAndFlush(NetCalnevanLink.create(NetCalnevanLink.LOGON_ACK, uniqueId));
    }

    private void logoff() {
        synchronized (pairedPartner) {
            if (!loggedOn) {
                return;
            }
            loggedOn = false;
            pairedPartner.setLogonStatus(LogonStatus.LOGGED_OFF);
        }
        LOGGER.info("The guest is logged off: {}", remotePartner);
        hostAdapter.guestLoggedOff();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        logoff();
        remoteConnectionListeners.forEach(listener -> listener.closed(String.valueOf(ctx.channel().remoteAddress())));
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.warn("The guest connection failed, close it: {}", ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
