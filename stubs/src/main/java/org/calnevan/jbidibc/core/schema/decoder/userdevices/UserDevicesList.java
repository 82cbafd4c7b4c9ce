// Stands in for the protocol library's schema type UserDevicesList: the user's list of locos and other decoders.
package org.calnevan.jbidibc.core.schema.decoder.userdevices;

import java.util.Date;

public class UserDevicesList {

    private Date created;

    private UserDevicesType userDevices;

    public UserDevicesType getUserDevices() {
        return userDevices;
    }

    public UserDevicesList withCreated(Date created) {
        this.created = created;
        return this;
    }

    public UserDevicesList withUserDevices(UserDevicesType userDevices) {
        this.userDevices = userDevices;
        return this;
    }
}
