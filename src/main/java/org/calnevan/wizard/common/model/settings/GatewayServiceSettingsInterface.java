/*
 * Declares the gateway service settings as an observable bean that also implements
 * SettingsInterface: a bind address, two int listen ports and two boolean flags, each with a
 * getter and setter. Each PROPERTY_ string equals the bean property name of its accessor pair,
 * e.g. isAutoConnectBackend gives autoConnectBackend.
 */
package org.calnevan.wizard.common.model.settings;

import org.calnevan.wizard.api.model.bean.ObservableBean;

public interface GatewayServiceSettingsInterface extends ObservableBean, SettingsInterface {

    String PROPERTY_BIND_ADDRESS = "bindAddress";

    String PROPERTY_LISTEN_PORT = "listenPort";

    /**
     * The string value is listenPortNetCalnevan, matching getListenPortNetCalnevan, so compare
     * against the value, not the constant's name.
     */
    String PROPERTY_LISTEN_PORT_NETBIDIB = "listenPortNetCalnevan";

    String PROPERTY_AUTO_CONNECT_BACKEND = "autoConnectBackend";

    /**
     * The one switch of the gateway: the gateway starts with the program when it is on.
     */
    String PROPERTY_CALNEVAN_DISTRIBUTED_ENABLED = "calnevanDistributedEnabled";

    String getBindAddress();

    void setBindAddress(String bindAddress);

    int getListenPort();

    void setListenPort(int listenPort);

    int getListenPortNetCalnevan();

    void setListenPortNetCalnevan(int listenPortNetCalnevan);

    boolean isAutoConnectBackend();

    void setAutoConnectBackend(boolean autoConnectBackend);

    boolean isCalnevanDistributedEnabled();

    void setCalnevanDistributedEnabled(boolean calnevanDistributedEnabled);
}
