package org.calnevan.wizard.integration.core.z21lan;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.calnevan.wizard.integration.core.config.IntegrationSettings;
import org.calnevan.wizard.model.locolist.LocoListModel;
import org.calnevan.wizard.model.status.BoosterStatus;
import org.junit.jupiter.api.Test;

class Z21ReceiverTest {

    @Test
    void answersZ21FramesAndPassesTrackPowerOff() throws Exception {
        IntegrationSettings settings = new IntegrationSettings();
        settings.setBindAddressZ21("127.0.0.1");
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            settings.setListenPortZ21(free.getLocalPort());
        }
        Z21Integration z21Integration = mock(Z21Integration.class);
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
            verify(z21Integration).publishBoosterState(BoosterStatus.OFF);
        }
        finally {
            receiver.stop();
        }
    }

    private static int[] exchange(DatagramSocket client, IntegrationSettings settings, int... frame)
        throws Exception {
        byte[] request = new byte[frame.length];
        for (int index = 0; index < frame.length; index++) {
            request[index] = (byte) frame[index];
        }
        client.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(),
            settings.getListenPortZ21()));
        DatagramPacket answer = new DatagramPacket(new byte[512], 512);
        client.receive(answer);
        int[] values = new int[answer.getLength()];
        for (int index = 0; index < values.length; index++) {
            values[index] = answer.getData()[index] & 0xFF;
        }
        return values;
    }
}
