/*
 * Runs Z21Receiver as a UDP server on a free loopback port and talks to it from a plain
 * DatagramSocket, sending frames written as int lists and comparing the answers byte by byte. The
 * tests cover a single request, two datasets in one datagram, loco and RailCom data for a loco
 * whose speed and speed steps are null, and a client that logged off getting no later loco update.
 * Z21Integration is a Mockito mock, so only calls made on it are checked. The LocoListService
 * argument supplies the loco models.
 */
package org.calnevan.wizard.integration.core.z21lan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.api.notification.LocoListChangeAction.LocoListAction;
import org.calnevan.wizard.api.notification.LocoListChangeAction.LocoListActionSource;
import org.calnevan.wizard.integration.core.LocoListService;
import org.calnevan.wizard.integration.core.config.IntegrationSettings;
import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.junit.jupiter.api.Test;

class Z21ReceiverTest {

    @Test
    void answersZ21FramesAndPassesTrackPowerOff() throws Exception {
        IntegrationSettings settings = new IntegrationSettings();
        settings.setBindAddressZ21("127.0.0.1");
        // Binding a socket to port 0 and closing it yields a free port. The receiver and the test
        // client both take it from the settings.
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            settings.setListenPortZ21(free.getLocalPort());
        }
        Z21Integration z21Integration = mock(Z21Integration.class);
        // LocoListModel::new serves as the LocoListService, making a fresh model for any address
        // asked.
        Z21Receiver receiver =
            new Z21Receiver(settings, z21Integration, new Z21ReceiverStatusModel(), LocoListModel::new);
        receiver.start();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(2000);

            // LAN_GET_SERIAL_NUMBER
            assertThat(exchange(client, settings, 0x04, 0x00, 0x10, 0x00))
                .containsExactly(0x08, 0x00, 0x10, 0x00, 0x22, 0xE7, 0x02, 0x00);
            // LAN_X_SET_TRACK_POWER_OFF, answered with LAN_X_BC_TRACK_POWER_OFF
            assertThat(exchange(client, settings, 0x07, 0x00, 0x40, 0x00, 0x21, 0x80, 0xA1))
                .containsExactly(0x07, 0x00, 0x40, 0x00, 0x61, 0x00, 0x61);
            // Besides the answer, the power-off request must reach the integration as booster
            // state OFF.
            verify(z21Integration).publishBoosterState(BoosterStatus.OFF);
        }
        finally {
            // stop runs in finally, so the port is freed even when an assertion fails.
            receiver.stop();
        }
    }

    @Test
    void answersEveryDatasetOfOneDatagram() throws Exception {
        IntegrationSettings settings = new IntegrationSettings();
        Z21Receiver receiver = start(settings, LocoListModel::new);
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(2000);

            // LAN_GET_SERIAL_NUMBER and LAN_GET_CODE in one datagram
            assertThat(exchange(client, settings, 0x04, 0x00, 0x10, 0x00, 0x04, 0x00, 0x18, 0x00))
                .containsExactly(0x08, 0x00, 0x10, 0x00, 0x22, 0xE7, 0x02, 0x00);
            // Two datasets in one datagram get two answer datagrams, in request order. The second
            // is read with receive alone, since nothing more is sent.
            assertThat(receive(client)).containsExactly(0x05, 0x00, 0x18, 0x00, 0x00);
        }
        finally {
            receiver.stop();
        }
    }

    @Test
    void answersLocoInfoAndRailcomDataOfALocoWithoutSpeedAndSpeedSteps() throws Exception {
        IntegrationSettings settings = new IntegrationSettings();
        // Speed and speed steps are null, and the receiver must still answer both requests.
        Z21Receiver receiver = start(settings, locoAddress -> {
            LocoListModel loco = new LocoListModel(locoAddress);
            loco.setSpeed(null);
            loco.setSpeedSteps(null);
            return loco;
        });
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(2000);

            // LAN_X_GET_LOCO_INFO of loco 3
            assertThat(exchange(client, settings, 0x09, 0x00, 0x40, 0x00, 0xE3, 0xF0, 0x00, 0x03, 0x10))
                .startsWith(0x0E, 0x00, 0x40, 0x00, 0xEF, 0x00, 0x03, 0x04, 0x80);
            // LAN_RAILCOM_GETDATA of loco 3
            assertThat(exchange(client, settings, 0x07, 0x00, 0x89, 0x00, 0x01, 0x03, 0x00))
                .startsWith(0x11, 0x00, 0x88, 0x00, 0x03, 0x00);
        }
        finally {
            receiver.stop();
        }
    }

    @Test
    void sendsNoLocoInfoToAClientThatLoggedOff() throws Exception {
        IntegrationSettings settings = new IntegrationSettings();
        Z21Receiver receiver = start(settings, LocoListModel::new);
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(2000);

            // LAN_X_GET_LOCO_INFO of loco 3, LAN_LOGOFF, and LAN_GET_SERIAL_NUMBER to know the log-off was handled
            exchange(client, settings, 0x09, 0x00, 0x40, 0x00, 0xE3, 0xF0, 0x00, 0x03, 0x10);
            send(client, settings, 0x04, 0x00, 0x30, 0x00);
            exchange(client, settings, 0x04, 0x00, 0x10, 0x00);

            // An update for loco 3, which the client asked about before logging off. It must not
            // reach that client, so nothing may arrive within the shortened 300 ms timeout.
            receiver.processLocoListChangeAction(new LocoListChangeAction("main", null, LocoListAction.UPDATE,
                LocoListActionSource.DRIVEACKNOWLEDGE, new LocoListModel(3)));
            client.setSoTimeout(300);
            assertThatThrownBy(() -> receive(client)).isInstanceOf(SocketTimeoutException.class);
        }
        finally {
            receiver.stop();
        }
    }

    private static Z21Receiver start(IntegrationSettings settings, LocoListService locoListService)
        throws Exception {
        settings.setBindAddressZ21("127.0.0.1");
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            settings.setListenPortZ21(free.getLocalPort());
        }
        Z21Receiver receiver =
            new Z21Receiver(settings, mock(Z21Integration.class), new Z21ReceiverStatusModel(), locoListService);
        receiver.start();
        return receiver;
    }

    /**
     * Sends one datagram and returns the next one received. If no answer arrives within the socket
     * timeout, receive throws SocketTimeoutException.
     */
    private static int[] exchange(DatagramSocket client, IntegrationSettings settings, int... frame)
        throws Exception {
        send(client, settings, frame);
        return receive(client);
    }

    private static void send(DatagramSocket client, IntegrationSettings settings, int... frame) throws Exception {
        // Frames are written as ints so values above 0x7F can be typed plainly; the cast keeps the
        // low eight bits.
        byte[] request = new byte[frame.length];
        for (int index = 0; index < frame.length; index++) {
            request[index] = (byte) frame[index];
        }
        client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(),
            settings.getListenPortZ21()));
    }

    private static int[] receive(DatagramSocket client) throws Exception {
        // A 512-byte buffer: a longer datagram would be cut to that length, and getLength gives
        // the bytes actually received.
        DatagramPacket answer = new DatagramPacket(new byte[512], 512);
        client.receive(answer);
        int[] values = new int[answer.getLength()];
        for (int index = 0; index < values.length; index++) {
            // & 0xFF turns signed bytes back into 0 to 255, so they compare with the int lists in
            // the assertions.
            values[index] = answer.getData()[index] & 0xFF;
        }
        return values;
    }
}
