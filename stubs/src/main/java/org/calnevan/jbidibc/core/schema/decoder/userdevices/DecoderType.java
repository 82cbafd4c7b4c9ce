// Stands in for the protocol library's schema type DecoderType: the decoder of a device in the user's device list.
package org.calnevan.jbidibc.core.schema.decoder.userdevices;

public class DecoderType {

    private String name;

    private int speedsteps;

    public int getSpeedsteps() {
        return speedsteps;
    }

    public DecoderType withName(String name) {
        this.name = name;
        return this;
    }

    public DecoderType withSpeedsteps(int speedsteps) {
        this.speedsteps = speedsteps;
        return this;
    }

    @Override
    public String toString() {
        return "DecoderType[name=" + name + ", speedsteps=" + speedsteps + "]";
    }
}
