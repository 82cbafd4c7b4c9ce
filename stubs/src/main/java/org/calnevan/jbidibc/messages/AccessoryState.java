// Stands in for the protocol library's accessory state: what a node answers about one of its accessories. Data of the
// message: accessory number, active aspect (255: none), number of aspects, execution state (0 done, bit 0 running,
// bit 7 error), wait time.
package org.calnevan.jbidibc.messages;

public class AccessoryState {

    private final int accessoryNumber;

    private final int aspect;

    private final byte total;

    private final byte execute;

    private final int wait;

    public AccessoryState(byte[] data) {
        this.accessoryNumber = data[0] & 0xFF;
        this.aspect = data[1] & 0xFF;
        this.total = data[2];
        this.execute = data[3];
        this.wait = data[4] & 0xFF;
    }

    public int getAccessoryNumber() {
        return accessoryNumber;
    }

    public Integer getAspect() {
        return aspect;
    }

    public Integer getActiveAspect() {
        return aspect;
    }

    public byte getTotal() {
        return total;
    }

    public byte getExecute() {
        return execute;
    }

    public int getWait() {
        return wait;
    }

    @Override
    public String toString() {
        return "AccessoryState[accessoryNumber=" + accessoryNumber + ", aspect=" + aspect + ", total=" + total
            + ", execute=" + execute + ", wait=" + wait + "]";
    }
}
