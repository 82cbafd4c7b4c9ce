/*
 * Unlike the message events, this class extends AbstractQueueEvent and hands it only the
 * connection id. It names the command station node and the decoder address that identify the loco.
 * It carries the changed values beside them, all in final fields set once in the constructor.
 */
package org.calnevan.wizard.api.model.connection.event;

import java.util.BitSet;

import org.calnevan.jbidibc.messages.enums.DirectionEnum;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.model.connection.AbstractQueueEvent;
import org.calnevan.wizard.model.status.SpeedSteps;

/**
 * A generic event of a connection: the drive state of a loco was changed on a command station. The values that did
 * not change are {@code null}.
 */
public class DriveStateUpdateEvent extends AbstractQueueEvent {

    private final CommandStationNodeInterface node;

    private final int decoderAddress;

    /**
     * Boxed so that null can mean the speed did not change. A receiver must check for null before
     * unboxing, or a NullPointerException follows.
     */
    private final Integer speed;

    private final DirectionEnum direction;

    private final SpeedSteps speedSteps;

    /**
     * Stored and returned as the very BitSet passed in, so a later change by the sender or by a
     * receiver shows through this event.
     */
    private final BitSet functions;

    public DriveStateUpdateEvent(String connectionId, CommandStationNodeInterface node, int decoderAddress,
        Integer speed, DirectionEnum direction, SpeedSteps speedSteps, BitSet functions) {
        super(connectionId);
        this.node = node;
        this.decoderAddress = decoderAddress;
        this.speed = speed;
        this.direction = direction;
        this.speedSteps = speedSteps;
        this.functions = functions;
    }

    public CommandStationNodeInterface getNode() {
        return node;
    }

    public int getDecoderAddress() {
        return decoderAddress;
    }

    public Integer getSpeed() {
        return speed;
    }

    public DirectionEnum getDirection() {
        return direction;
    }

    public SpeedSteps getSpeedSteps() {
        return speedSteps;
    }

    public BitSet getFunctions() {
        return functions;
    }

    @Override
    public String toString() {
        // Leaves out the node and the connection id; null fields print as null.
        return "DriveStateUpdateEvent[decoderAddress=" + decoderAddress + ", speed=" + speed + ", direction="
            + direction + ", speedSteps=" + speedSteps + ", functions=" + functions + "]";
    }
}
