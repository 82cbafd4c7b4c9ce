/*
 * Starts a Spring context with the gateway auto-configuration and the core connection and node
 * services, with net guests taken on a free loopback port. One guest logs on once for all tests.
 * Its unique id is written to the gateway's pairing store before startup, so it is accepted
 * without anyone confirming it, while a second, unlisted id is refused. Each test sends a text
 * request through the shared guest client and checks what the client printed into a captured
 * stream.
 */
package org.calnevan.wizard.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.calnevan.jbidibc.messages.message.LcMacroGetMessage;
import org.calnevan.jbidibc.netbidib.client.NetCalnevanGuestClient;
import org.calnevan.jbidibc.netbidib.pairingstore.LocalPairingStore;
import org.calnevan.wizard.common.model.settings.NetCalnevanSettingsInterface;
import org.calnevan.wizard.core.config.SettingsConfig;
import org.calnevan.wizard.core.model.connection.ConnectionRegistry;
import org.calnevan.wizard.core.service.DefaultConnectionService;
import org.calnevan.wizard.core.service.DefaultSettingsService;
import org.calnevan.wizard.core.service.node.DefaultBoosterService;
import org.calnevan.wizard.core.service.node.DefaultCommandStationService;
import org.calnevan.wizard.core.service.node.DefaultNodeService;
import org.calnevan.wizard.core.service.node.DefaultSwitchingNodeService;
import org.calnevan.wizard.gateway.autoconfig.DistributedCalnevanAutoConfig;
import org.calnevan.wizard.gateway.netbidib.MessageHostAdapter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The gateway with the simulated layout as the connection "main", and a guest on a socket of 127.0.0.1.
 */
class GatewayServerTest {

    @TempDir
    static File configDir;

    private static ConfigurableApplicationContext context;

    private static int port;

    private static final NioEventLoopGroup GROUP = new NioEventLoopGroup(1);

    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();

    private static final NetCalnevanGuestClient GUEST =
        new NetCalnevanGuestClient(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));

    @BeforeAll
    static void startGatewayAndLogOn() throws Exception {
        // Opening and closing a socket on port 0 gives a free port number, which the gateway is
        // then told to listen on.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the user allows the guest: its unique id in the pairing store of the gateway
        LocalPairingStore pairingStore = new LocalPairingStore(
            new File(configDir, "data/netCalneVan/" + NetCalnevanSettingsInterface.NETBIDIB_PAIRING_STORE_FILENAME));
        // This id must equal the one the guest presents in connect below.
        pairingStore.setPaired(0x000DFB00000002L, true);
        // Written to disk before the context starts, so the file is there when the gateway starts
        // up.
        pairingStore.store();
        // The configuration location is the temp directory, which holds the pairing store under
        // data/netCalneVan. The distributed mode, auto-connect, bind address and port are set as
        // arguments. WebApplicationType.NONE starts no web server.
        context = new SpringApplicationBuilder(SettingsConfig.class, DefaultSettingsService.class,
            ConnectionRegistry.class, DefaultConnectionService.class, DefaultNodeService.class,
            DefaultSwitchingNodeService.class, DefaultCommandStationService.class, DefaultBoosterService.class,
            DistributedCalnevanAutoConfig.class).web(WebApplicationType.NONE).headless(false).run(
                "--wizard.configuration.file-location=" + configDir,
                "--wizardmodule-gateway-configuration.calnevan-distributed-enabled=true",
                "--wizardmodule-gateway-configuration.auto-connect-backend=true",
                "--wizardmodule-gateway-configuration.bind-address=127.0.0.1",
                "--wizardmodule-gateway-configuration.listen-port-net-calnevan=" + port);

        // The guest keeps its own pairing store file, apart from the gateway's.
        assertThat(GUEST.connect(GROUP, "127.0.0.1", port, 0x000DFB00000002L,
            new LocalPairingStore(new File(configDir, "guest.store")))).isTrue();
    }

    @AfterAll
    static void stop() {
        // The context goes first so the gateway shuts down before the shared event loop group
        // does.
        context.close();
        GROUP.shutdownGracefully();
    }

    /**
     * Resets the shared output first, so only the printout of this request is returned. The
     * request's answer must be printed by the time GUEST.request returns.
     */
    private static String request(String request) throws InterruptedException {
        OUTPUT.reset();
        GUEST.request(request);
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    @Test
    void theGuestWalksTheNodeTableOfTheSimulatedLayout() throws Exception {
        // Three nodes are expected in the node table, two of them checked by local address and
        // unique id.
        assertThat(request("nodetab")).contains("node table count 3", "local address 1, unique id 05000D00790001",
            "local address 2, unique id 04000D00800001");
    }

    @Test
    void aParameterTheAccessoryDoesNotHaveIsAnsweredWithTheAskedNumber() throws Exception {
        assertThat(request("accessory-para@1:0:1")).contains("accessory 0 parameter 255 = 01");
    }

    @Test
    void aGuestThatIsNotInThePairingStoreIsNotPaired() throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        NetCalnevanGuestClient unknownGuest =
            new NetCalnevanGuestClient(new PrintStream(output, true, StandardCharsets.UTF_8));

        // This id is not in the gateway's pairing store, so connect returns false and the client
        // prints the refusal.
        assertThat(unknownGuest.connect(GROUP, "127.0.0.1", port, 0x000DFB00000003L,
            new LocalPairingStore(new File(configDir, "unknown.store")))).isFalse();
        assertThat(output.toString(StandardCharsets.UTF_8)).contains("The pairing was refused.");
    }

    @Test
    void aMacroTheNodeDoesNotHaveIsAnswered() throws Exception {
        // Hands a macro query straight to the gateway's message host adapter as if the guest had
        // sent it. The printout of the next request must contain the node's answer.
        context.getBean(MessageHostAdapter.class).messageFromGuest(new LcMacroGetMessage(new byte[] { 1 }, 0,
            new byte[] { 5, 0 }));
        assertThat(request("magic@1")).contains("node 1: message type 200");
    }
}
