// Stands in for the protocol library's netCalnevan server: a netty TCP server on the bind address and port. Each
// guest connection gets its own handler (framing, pairing, logon); the messages of the logged-on guest go to the host
// adapter.
package org.calnevan.jbidibc.netbidib.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.netbidib.NetCalnevanFraming;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetCalnevanServer<T extends CalnevanMessageInterface> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetCalnevanServer.class);

    private final String bindAddress;

    private final int port;

    private final HostAdapter<T> hostAdapter;

    private final String connectionName;

    private final NetCalnevanLinkData serverLinkData;

    private final RoleTypeEnum roleType;

    private final NetCalnevanLinkData pairedPartner;

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    private ChannelGroup channelGroup;

    private Channel serverChannel;

    public NetCalnevanServer(String bindAddress, int port, HostAdapter<T> hostAdapter, String connectionName,
        NetCalnevanLinkData serverLinkData, RoleTypeEnum roleType, NetCalnevanLinkData pairedPartner) {
        this.bindAddress = bindAddress;
        this.port = port;
        this.hostAdapter = hostAdapter;
        this.connectionName = connectionName;
        this.serverLinkData = serverLinkData;
        this.roleType = roleType;
        this.pairedPartner = pairedPartner;
    }

    /**
     * Binds the server socket. A failed bind is logged and leaves the server stopped.
     */
    public synchronized void start() {
        LOGGER.info("Start the netCalnevan server on {}:{}", bindAddress, port);
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup(1);
        channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        final Consumer<NetCalnevanServerHandler<T>> lazyInitializationCallback =
            handler -> LOGGER.info("The guest is logged on: {}", pairedPartner);

        ServerBootstrap bootstrap =
            new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        NetCalnevanFraming.initPipeline(channel.pipeline());
                        channel.pipeline().addLast(createNetCalnevanServerHandler(channelGroup, serverLinkData,
                            hostAdapter, connectionName, lazyInitializationCallback, roleType, pairedPartner));
                    }
                });
        try {
            serverChannel = bootstrap.bind(bindAddress, port).sync().channel();
        }
        catch (Exception ex) {
            LOGGER.error("Bind the netCalnevan server to {}:{} failed.", bindAddress, port, ex);
            stop();
        }
    }

    /**
     * Closes the guest connections and the server socket.
     */
    public synchronized void stop() {
        LOGGER.info("Stop the netCalnevan server on {}:{}", bindAddress, port);
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            serverChannel = null;
        }
        if (channelGroup != null) {
            channelGroup.close().awaitUninterruptibly();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
            bossGroup = null;
        }
    }

    protected NetCalnevanServerHandler<T> createNetCalnevanServerHandler(ChannelGroup channelGroup,
        NetCalnevanLinkData serverLinkData, HostAdapter<T> hostAdapter, String connectionName,
        Consumer<NetCalnevanServerHandler<T>> lazyInitializationCallback, RoleTypeEnum roleType,
        NetCalnevanLinkData pairedPartner) {
        return new NetCalnevanServerHandler<>(channelGroup, serverLinkData, hostAdapter, connectionName,
            lazyInitializationCallback, roleType, pairedPartner);
    }
}
