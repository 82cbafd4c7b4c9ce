// Stands in for the protocol library's PortConfigUtils: the port type mask of a port query has bit n set for the port
// type with the code n.
package org.calnevan.jbidibc.messages.port;

import org.calnevan.jbidibc.messages.enums.LcOutputType;

public final class PortConfigUtils {

    private PortConfigUtils() {
    }

    public static boolean isSupportsPortType(LcOutputType outputType, int portTypeMask) {
        return outputType != null && (portTypeMask & (1 << outputType.getType())) != 0;
    }

    public static boolean isSupportsInputPort(int portTypeMask) {
        return isSupportsPortType(LcOutputType.INPUTPORT, portTypeMask);
    }

    public static boolean isSupportsLightPort(int portTypeMask) {
        return isSupportsPortType(LcOutputType.LIGHTPORT, portTypeMask);
    }

    public static boolean isSupportsSwitchPort(int portTypeMask) {
        return isSupportsPortType(LcOutputType.SWITCHPORT, portTypeMask);
    }

    public static boolean isSupportsSwitchPairPort(int portTypeMask) {
        return isSupportsPortType(LcOutputType.SWITCHPAIRPORT, portTypeMask);
    }

    public static boolean isSupportsServoPort(int portTypeMask) {
        return isSupportsPortType(LcOutputType.SERVOPORT, portTypeMask);
    }
}
