// Stands in for the protocol library's UserDevicesListFactory: reads and writes the user's device list, here as JSON.
package org.calnevan.jbidibc.core.schema;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.calnevan.jbidibc.core.schema.decoder.commontypes.DecoderTypeType;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDeviceType;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDevicesList;
import org.calnevan.jbidibc.core.schema.decoder.userdevices.UserDevicesType;

public final class UserDevicesListFactory {

    private static final ObjectMapper MAPPER = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private UserDevicesListFactory() {
    }

    /**
     * @return the list of the file, {@code null} if there is no such file
     */
    public static UserDevicesList getUserDevicesList(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return MAPPER.readValue(file, UserDevicesList.class);
        }
        catch (IOException ex) {
            throw new UncheckedIOException("Read the user devices failed: " + file, ex);
        }
    }

    public static List<UserDeviceType> findUserDevices(DecoderTypeType deviceType, List<UserDeviceType> devices) {
        return devices.stream().filter(device -> device.getDeviceType() == deviceType).collect(Collectors.toList());
    }

    public static UserDevicesList prepareEmptyList(Date created) {
        return new UserDevicesList().withCreated(created).withUserDevices(new UserDevicesType());
    }

    public static void saveUserDevicesList(UserDevicesList userDevicesList, File file) {
        try {
            file.getParentFile().mkdirs();
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, userDevicesList);
        }
        catch (IOException ex) {
            throw new UncheckedIOException("Save the user devices failed: " + file, ex);
        }
    }
}
