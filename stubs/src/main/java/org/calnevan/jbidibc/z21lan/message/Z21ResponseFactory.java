// Stand-in for the maker's Z21 LAN library (org.calnevan.jbidibc.z21lan.message.Z21ResponseFactory): encodes
// the replies and broadcasts of a Z21 command station.
package org.calnevan.jbidibc.z21lan.message;

import static org.calnevan.jbidibc.z21lan.message.AbstractZ21LanMessage.littleEndian;
import static org.calnevan.jbidibc.z21lan.message.Z21LanXPacket.withChecksum;

import org.calnevan.jbidibc.z21lan.enums.LocoDirection;
import org.calnevan.jbidibc.z21lan.enums.SpeedSteps;
import org.calnevan.jbidibc.z21lan.enums.TurnoutState;

public class Z21ResponseFactory {

    public Z21LanXPacket createXUnknownCommand() {
        return new Z21LanXPacket(withChecksum(0x61, 0x82));
    }

    /**
     * @param centralState bit 0 emergency stop, bit 1 track voltage off
     */
    public Z21LanXStatusChanged createXStatusChanged(int centralState) {
        return new Z21LanXStatusChanged(withChecksum(0x62, 0x22, centralState));
    }

    /**
     * @param version BCD, e.g. 0x0130 for 1.30
     */
    public Z21LanXFirmwareVersion createFirmwareVersion(int version) {
        return new Z21LanXFirmwareVersion(withChecksum(0xF3, 0x0A, version >> 8, version));
    }

    /**
     * Currents in mA, temperature in °C, voltages in mV; the last byte carries the internal state.
     */
    public Z21LanSystemStateDataChanged createSystemStateDataChanged(int mainCurrent, int progCurrent,
        int filteredMainCurrent, int temperature, int supplyVoltage, int vccVoltage, int centralState,
        int centralStateEx, int internalState) {
        return new Z21LanSystemStateDataChanged(littleEndian(16).putShort((short) mainCurrent)
            .putShort((short) progCurrent).putShort((short) filteredMainCurrent).putShort((short) temperature)
            .putShort((short) supplyVoltage).putShort((short) vccVoltage).put((byte) centralState)
            .put((byte) centralStateEx).put((byte) 0).put((byte) internalState).array());
    }

    /**
     * Bytes: 0 railcom, 2 power button, 3 CV read mode, 7 turnout address offset (RCN-213), as a write of it
     * brings them.
     */
    public Z21LanConfigurationDataA createConfigurationDataA(boolean railcom, int powerButtonConfig, int cvReadMode,
        int turnoutAddressRCN213) {
        return new Z21LanConfigurationDataA(new byte[] { (byte) (railcom ? 1 : 0), 0, (byte) powerButtonConfig,
            (byte) cvReadMode, 0, 0, 0, (byte) turnoutAddressRCN213 });
    }

    /**
     * Bytes: the packet counts, then the track voltages in mV (16 bits little endian).
     */
    public Z21LanConfigurationDataB createConfigurationDataB(int resetPacketsInitial, int resetPacketsContinue,
        int programmingPackets, int mainTrackVoltage, int progTrackVoltage) {
        return new Z21LanConfigurationDataB(littleEndian(7).put((byte) resetPacketsInitial)
            .put((byte) resetPacketsContinue).put((byte) programmingPackets).putShort((short) mainTrackVoltage)
            .putShort((short) progTrackVoltage).array());
    }

    public Z21LanRailcomDataChanged createRailcomDataChanged(int locoAddress, int receiveCounter, int errorCounter,
        int options, int speed, int qos) {
        return new Z21LanRailcomDataChanged(littleEndian(13).putShort((short) locoAddress).putInt(receiveCounter)
            .putShort((short) errorCounter).put((byte) 0).put((byte) options).put((byte) speed).put((byte) qos)
            .put((byte) 0).array());
    }

    /**
     * @param z21Speed the speed bits as encoded for the speed steps (see Z21Utils)
     * @param functions F0-F4 (F0 in bit 4, F1 to F4 in bits 0 to 3), F5-F12, F13-F20, F21-F28, as LAN_X_LOCO_INFO
     *            carries them
     */
    public Z21LanXLocoInfo createXLocoInfo(int locoAddress, boolean busy, SpeedSteps speedSteps,
        LocoDirection direction, int z21Speed, byte[] functions) {
        return new Z21LanXLocoInfo(withChecksum(0xEF, (locoAddress >> 8) | (locoAddress >= 128 ? 0xC0 : 0),
            locoAddress, (busy ? 0x08 : 0) | speedSteps.getCode(),
            (direction == LocoDirection.FORWARDS ? 0x80 : 0) | z21Speed, functions[0] & 0x1F, functions[1],
            functions[2], functions[3]));
    }

    public Z21LanXTurnoutInfo createXTurnoutInfo(int address, TurnoutState turnoutState) {
        return new Z21LanXTurnoutInfo(withChecksum(0x43, address >> 8, address, turnoutState.ordinal()));
    }

    public Z21LanXBcStopped createXBcStopped() {
        return new Z21LanXBcStopped(withChecksum(0x81, 0x00));
    }

    public Z21LanXBcTrackPowerOn createXBcTrackPowerOn() {
        return new Z21LanXBcTrackPowerOn(withChecksum(0x61, 0x01));
    }

    public Z21LanXBcTrackPowerOff createXBcTrackPowerOff() {
        return new Z21LanXBcTrackPowerOff(withChecksum(0x61, 0x00));
    }
}
