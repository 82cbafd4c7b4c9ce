// Stands in for a remote host program, the guest of the netCalnevan gateway: it connects to the host and port given on
// its command line, introduces itself, pairs and logs on with the framing, link and pairing store classes the server
// uses, sends the requests given on its command line and prints each answer decoded.
//
// NetCalnevanGuestClient [--store FILE] [--uid HEX] HOST PORT REQUEST...
//   REQUEST  magic[@ADDR]                   the magic of the node
//            nodetab[@ADDR]                 the node table of the node (count, then each entry)
//            features[@ADDR]                the features of the node (streamed)
//            string[@ADDR]:NAMESPACE:ID     a stored string of the node
//            accessory[@ADDR]:NUMBER        the state of an accessory of the node
//            accessory-para[@ADDR]:NUMBER:PARAMETER  a parameter of an accessory of the node
//            output[@ADDR]:TYPE:PORT:STATUS switches a port of the node (TYPE: SWITCHPORT, LIGHTPORT, SERVOPORT,
//                                           ...; STATUS: the status or value of the port, e.g. 1 for on)
//            config[@ADDR]:TYPE:PORT:KEY:VALUE...  configures a port of the node with each key and value, e.g.
//                                           key 63 with the code of the port type the port shall have
//            booster-on[@ADDR], booster-off[@ADDR], booster-query[@ADDR]
//            cs[@ADDR]:STATE                sets the command station state: OFF, STOP, SOFTSTOP, GO, GO_IGN_WD, PROG
//                                           or QUERY
//   ADDR     the node address, numbers joined with dots; 0, the interface node, if left out
//   --store  the pairing store file of the guest, default ~/.calnevanGuest/netCalneVanPairingStore.calnevan
//   --uid    the unique id of the guest, 14 hex digits
package org.calnevan.jbidibc.netbidib.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.calnevan.jbidibc.messages.CalnevanPort;
import org.calnevan.jbidibc.messages.LcConfigX;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.LcOutputType;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.message.CalnevanMessage;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.MessageTypes;
import org.calnevan.jbidibc.messages.port.PortConfigValue;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.jbidibc.netbidib.NetCalnevanFraming;
import org.calnevan.jbidibc.netbidib.NetCalnevanLink;
import org.calnevan.jbidibc.netbidib.pairingstore.LocalPairingStore;
import org.calnevan.jbidibc.netbidib.pairingstore.PairingStore;

public final class NetCalnevanGuestClient {

    /**
     * The milliseconds without an answer after which the answers to a request are complete.
     */
    private static final long ANSWER_IDLE_MILLIS = 500;

    private final BlockingQueue<CalnevanMessageInterface> received = new LinkedBlockingQueue<>();

    private final PrintStream out;

    private Channel channel;

    public NetCalnevanGuestClient(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        List<String> arguments = new ArrayList<>(Arrays.asList(args));
        File storeFile =
            new File(System.getProperty("user.home"), ".calnevanGuest/netCalneVanPairingStore.calnevan");
        long uniqueId = 0x000DFB00000001L;
        while (!arguments.isEmpty() && arguments.get(0).startsWith("--")) {
            String option = arguments.remove(0);
            if ("--store".equals(option)) {
                storeFile = new File(arguments.remove(0));
            }
            else if ("--uid".equals(option)) {
                uniqueId = Long.parseLong(arguments.remove(0), 16);
            }
        }
        if (arguments.size() < 2) {
            System.err.println("usage: NetCalnevanGuestClient [--store FILE] [--uid HEX] HOST PORT REQUEST...");
            System.exit(2);
        }
        PairingStore pairingStore = new LocalPairingStore(storeFile);
        pairingStore.load();

        NetCalnevanGuestClient client = new NetCalnevanGuestClient(System.out);
        EventLoopGroup group = new NioEventLoopGroup(1);
        try {
            boolean loggedOn =
                client.connect(group, arguments.get(0), Integer.parseInt(arguments.get(1)), uniqueId, pairingStore);
            if (loggedOn) {
                for (String request : arguments.subList(2, arguments.size())) {
                    client.request(request);
                }
                client.channel.writeAndFlush(NetCalnevanLink.create(NetCalnevanLink.LOGOFF, uniqueId)).sync();
            }
            client.channel.close().sync();
            System.exit(loggedOn ? 0 : 1);
        }
        finally {
            group.shutdownGracefully();
        }
    }

    /**
     * Connects, pairs and logs on.
     * 
     * @return {@code true} if the guest is logged on
     */
    public boolean connect(EventLoopGroup group, String host, int port, long uniqueId, PairingStore pairingStore)
        throws Exception {
        channel = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) {
                NetCalnevanFraming.initPipeline(socketChannel.pipeline());
                socketChannel.pipeline().addLast(new SimpleChannelInboundHandler<CalnevanMessageInterface>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, CalnevanMessageInterface message) {
                        received.add(message);
                    }
                });
            }
        }).connect(host, port).sync().channel();

        CalnevanMessageInterface emitter = awaitLinkMessage();
        long serverUniqueId = NetCalnevanLink.getUniqueId(emitter);
        out.println("Connected to " + NetCalnevanLink.getName(emitter) + " (unique id "
            + ByteUtils.getUniqueIdAsString(serverUniqueId) + ") on " + host + ":" + port);

        channel.writeAndFlush(NetCalnevanLink.createEmitter(uniqueId, "CalneVan-Guest"));
        int pairingStatus = NetCalnevanLink.getLinkType(awaitLinkMessage());
        if (pairingStatus != NetCalnevanLink.STATUS_PAIRED) {
            out.println("Not paired, request the pairing.");
            channel.writeAndFlush(NetCalnevanLink.create(NetCalnevanLink.PAIRING_REQUEST, uniqueId));
            pairingStatus = NetCalnevanLink.getLinkType(awaitLinkMessage());
        }
        if (pairingStatus != NetCalnevanLink.STATUS_PAIRED) {
            out.println("The pairing was refused.");
            return false;
        }
        pairingStore.setPaired(serverUniqueId, true);
        pairingStore.store();
        out.println("Paired.");

        channel.writeAndFlush(NetCalnevanLink.create(NetCalnevanLink.LOGON, uniqueId));
        boolean loggedOn = NetCalnevanLink.getLinkType(awaitLinkMessage()) == NetCalnevanLink.LOGON_ACK;
        out.println(loggedOn ? "Logged on." : "The logon was refused.");
        return loggedOn;
    }

    private CalnevanMessageInterface awaitLinkMessage() throws InterruptedException {
        while (true) {
            CalnevanMessageInterface message = received.poll(10, TimeUnit.SECONDS);
            if (message == null) {
                throw new IllegalStateException("No answer of the server.");
            }
            if (NetCalnevanLink.isLinkMessage(message)) {
                return message;
            }
        }
    }

    /**
     * Sends the request and prints its answers.
     */
    public void request(String request) throws InterruptedException {
        String[] parts = request.split(":");
        String[] nameAndAddress = parts[0].split("@");
        byte[] addr = NodeUtils.parseAddress(nameAndAddress.length > 1 ? nameAndAddress[1] : "0");
        out.println("> " + request);
        switch (nameAndAddress[0]) {
            case "magic":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_SYS_GET_MAGIC));
                break;
            case "nodetab":
                int count = 0;
                for (CalnevanMessageInterface answer : exchange(
                    new CalnevanMessage(addr, 0, MessageTypes.MSG_NODETAB_GETALL))) {
                    if (ByteUtils.getInt(answer.getType()) == MessageTypes.MSG_NODETAB_COUNT) {
                        count = ByteUtils.getInt(answer.getData()[0]);
                    }
                }
                for (int index = 0; index < count; index++) {
                    exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_NODETAB_GETNEXT));
                }
                break;
            case "features":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_FEATURE_GETALL, (byte) 1));
                break;
            case "string":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_STRING_GET, parseByte(parts[1]),
                    parseByte(parts[2])));
                break;
            case "accessory":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_ACCESSORY_GET, parseByte(parts[1])));
                break;
            case "accessory-para":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_ACCESSORY_PARA_GET, parseByte(parts[1]),
                    parseByte(parts[2])));
                break;
            case "output":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_LC_OUTPUT,
                    LcOutputType.valueOf(parts[1].toUpperCase()).getType(), parseByte(parts[2]), parseByte(parts[3])));
                break;
            case "config":
                Map<Byte, PortConfigValue<?>> portConfig = new LinkedHashMap<>();
                for (int index = 3; index + 1 < parts.length; index += 2) {
                    portConfig.put(parseByte(parts[index]), new PortConfigValue<>(Integer.parseInt(parts[index + 1])));
                }
                CalnevanPort port = new CalnevanPort(
                    new byte[] { LcOutputType.valueOf(parts[1].toUpperCase()).getType(), parseByte(parts[2]) });
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_LC_CONFIGX_SET,
                    LcConfigX.getCodedPortConfig(null, new LcConfigX(port, portConfig), PortModelEnum.type)));
                break;
            case "booster-off":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_BOOST_OFF));
                break;
            case "booster-on":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_BOOST_ON));
                break;
            case "booster-query":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_BOOST_QUERY));
                break;
            case "cs":
                exchange(new CalnevanMessage(addr, 0, MessageTypes.MSG_CS_SET_STATE,
                    CommandStationState.valueOf(parts[1].toUpperCase()).getType()));
                break;
            default:
                out.println("Unknown request: " + request);
                break;
        }
    }

    private static byte parseByte(String value) {
        return (byte) Integer.parseInt(value.trim());
    }

    private List<CalnevanMessageInterface> exchange(CalnevanMessageInterface message) throws InterruptedException {
        channel.writeAndFlush(message);
        List<CalnevanMessageInterface> answers = new ArrayList<>();
        CalnevanMessageInterface answer;
        while ((answer = received.poll(ANSWER_IDLE_MILLIS, TimeUnit.MILLISECONDS)) != null) {
            out.println("< " + describe(answer));
            answers.add(answer);
        }
        if (answers.isEmpty()) {
            out.println("< (no answer)");
        }
        return answers;
    }

    /**
     * @return the answer decoded as text
     */
    public static String describe(CalnevanMessageInterface answer) {
        byte[] data = answer.getData();
        String node = "node " + NodeUtils.formatAddress(answer.getAddr()) + ": ";
        switch (ByteUtils.getInt(answer.getType())) {
            case MessageTypes.MSG_SYS_MAGIC:
                return node + "magic 0x" + Integer.toHexString(word(data, 0)).toUpperCase();
            case MessageTypes.MSG_NODETAB_COUNT:
                return node + "node table count " + ByteUtils.getInt(data[0]);
            case MessageTypes.MSG_NODETAB:
                return node + "node table entry, version " + ByteUtils.getInt(data[0]) + ", local address "
                    + ByteUtils.getInt(data[1]) + ", unique id "
                    + ByteUtils.getUniqueIdAsString(ByteUtils.convertUniqueIdToLong(data, 2));
            case MessageTypes.MSG_NODE_NA:
                return node + "node not available " + ByteUtils.getInt(data[0]);
            case MessageTypes.MSG_FEATURE:
                return node + "feature " + ByteUtils.getInt(data[0]) + " = " + ByteUtils.getInt(data[1]);
            case MessageTypes.MSG_FEATURE_NA:
                return node + "feature not available " + ByteUtils.getInt(data[0]);
            case MessageTypes.MSG_FEATURE_COUNT:
                return node + "feature count " + ByteUtils.getInt(data[0]);
            case MessageTypes.MSG_STRING:
                return node + "string " + ByteUtils.getInt(data[0]) + "/" + ByteUtils.getInt(data[1]) + " = \""
                    + new String(data, 3, ByteUtils.getInt(data[2])) + "\"";
            case MessageTypes.MSG_BOOST_STAT:
                return node + "booster state " + BoosterState.valueOf(data[0]);
            case MessageTypes.MSG_BOOST_DIAGNOSTIC:
                return node + "booster diagnostic, current " + word(data, 0) + " mA, voltage "
                    + ByteUtils.getInt(data[2]) * 100 + " mV, temperature " + ByteUtils.getInt(data[3]) + " C";
            case MessageTypes.MSG_ACCESSORY_STATE:
                return node + "accessory " + ByteUtils.getInt(data[0]) + " aspect " + ByteUtils.getInt(data[1])
                    + " (total " + ByteUtils.getInt(data[2]) + ", execute " + ByteUtils.getInt(data[3]) + ", wait "
                    + ByteUtils.getInt(data[4]) + ")";
            case MessageTypes.MSG_ACCESSORY_PARA:
                return node + "accessory " + ByteUtils.getInt(data[0]) + " parameter " + ByteUtils.getInt(data[1])
                    + " = " + ByteUtils.bytesToHex(Arrays.copyOfRange(data, 2, data.length));
            case MessageTypes.MSG_LC_STAT:
                return node + "port " + LcOutputType.valueOf(data[0]) + " " + ByteUtils.getInt(data[1]) + " status "
                    + ByteUtils.getInt(data[2]);
            case MessageTypes.MSG_LC_NA:
                return node + "port not available " + ByteUtils.getInt(data[0]) + "/" + ByteUtils.getInt(data[1]);
            case MessageTypes.MSG_LC_CONFIGX:
                return node + "port " + LcOutputType.valueOf(data[0]) + " " + ByteUtils.getInt(data[1]) + " config "
                    + LcConfigX.decode(data).getPortConfig();
            case MessageTypes.MSG_CS_STATE:
                return node + "command station state " + CommandStationState.valueOf(data[0]);
            default:
                return node + "message type " + ByteUtils.getInt(answer.getType()) + ", data "
                    + ByteUtils.bytesToHex(data);
        }
    }

    private static int word(byte[] data, int offset) {
        return ByteUtils.getInt(data[offset]) | (ByteUtils.getInt(data[offset + 1]) << 8);
    }
}
