// Stands in for the protocol library's schema type that holds the devices of the user's device list.
package org.calnevan.jbidibc.core.schema.decoder.userdevices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserDevicesType {

    private final List<UserDeviceType> userDevice = new ArrayList<>();

    public List<UserDeviceType> getUserDevice() {
        return userDevice;
    }

    public UserDevicesType withUserDevice(UserDeviceType... devices) {
        userDevice.addAll(Arrays.asList(devices));
        return this;
    }
}
