/*
 * Declares observable settings for a networked link: a boxed unique id, pairing timeout and store
 * location, a discovery port, discovery on/off and UPnP flags, service, display and mDNS names,
 * and a periodic-search flag. It extends only ObservableBean, not SettingsInterface, and declares
 * no property-name constants.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;

public interface NetCalnevanSettingsInterface extends ObservableBean {

    /**
     * WIZARD_VID and WIZARD_PID are implicitly public static final compile-time constants, so code
     * that reads them gets the values inlined.
     */
    int WIZARD_VID = 13;

    int WIZARD_PID = 250;

    /**
     * The filename for the persistence of pairing tokens
     */
    String NETBIDIB_PAIRING_STORE_FILENAME = "netCalneVanPairingStore.calnevan";

    /**
     * The id is a boxed Long, so it can be null, and unboxing a null value into a long throws
     * NullPointerException.
     */
    void setNetCalnevanUniqueId(Long netCalnevanUniqueId);

    Long getNetCalnevanUniqueId();

    int getPairingTimeout();

    void setPairingTimeout(int timeout);

    String getPairingStoreLocation();

    void setPairingStoreLocation(String storeLocation);

    int getInterfacePortDiscoveryNetCalnevan();

    void setInterfacePortDiscoveryNetCalnevan(int portDiscovery);

    boolean isDiscoveryEnabled();

    void setDiscoveryEnabled(boolean enabled);

    boolean isDiscoveryUpnpEnabled();

    void setDiscoveryUpnpEnabled(boolean enabled);

    String getDiscoveryServiceName();

    void setDiscoveryServiceName(String serviceName);

    String getDiscoveryDisplayName();

    void setDiscoveryDisplayName(String discoveryDisplayName);

    String getJmDnsName();

    void setJmDnsName(String jmDnsName);

    boolean isPeriodicSearchmDnsEnabled();

    void setPeriodicSearchmDnsEnabled(boolean enabled);

}
