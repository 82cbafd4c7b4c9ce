/*
 * Builds the gateway's server side in Spring when the gateway settings switch it on. A
 * NetCalnevanServer listens on the configured bind address and port and hands received messages to
 * a MessageHostAdapter, which passes them to the CalnevanMessageEvaluator bean. The gateway
 * service and the server share one pairedPartner link record, one pairing store and one proxy
 * connection adapter. Because the nested class is a @Configuration, calls from one @Bean method to
 * another return the container's singleton rather than a new object. Beans marked
 * ConditionalOnMissingBean give way to beans of the same type defined elsewhere.
 */
package org.calnevan.wizard.gateway.autoconfig;

import io.netty.channel.group.ChannelGroup;

import java.io.File;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.core.schema.bidibbase.DefaultLabelsActionType;
import org.calnevan.jbidibc.core.schema.bidiblabels.NodeLabels;
import org.calnevan.jbidibc.messages.CalnevanMessageEvaluator;
import org.calnevan.jbidibc.messages.ConnectionListener;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.SoftwareVersion;
import org.calnevan.jbidibc.messages.enums.PortModelEnum;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.helpers.DefaultContext;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.calnevan.jbidibc.messages.message.CalnevanRequestFactory;
import org.calnevan.jbidibc.messages.message.CalnevanResponseFactory;
import org.calnevan.jbidibc.messages.message.netbidib.NetCalnevanLinkData;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.netbidib.pairingstore.LocalPairingStore;
import org.calnevan.jbidibc.netbidib.pairingstore.PairingStore;
import org.calnevan.jbidibc.netbidib.server.NetCalnevanServer;
import org.calnevan.jbidibc.netbidib.server.NetCalnevanServerHandler;
import org.calnevan.jbidibc.netbidib.server.RoleTypeEnum;
import org.calnevan.wizard.common.labels.WizardLabelFactory;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.common.model.settings.GatewayServiceSettingsInterface;
import org.calnevan.wizard.common.model.settings.NetCalnevanSettingsInterface;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.gateway.config.GatewayConfig;
import org.calnevan.wizard.gateway.config.GatewayServiceSettings;
import org.calnevan.wizard.gateway.config.NetCalnevanSettings;
import org.calnevan.wizard.gateway.netbidib.MessageHostAdapter;
import org.calnevan.wizard.gateway.netbidib.NetCalnevanServerMessage;
import org.calnevan.wizard.gateway.service.CalnevanDistributedGatewayService;
import org.calnevan.wizard.gateway.service.ProxyConnectionAdapter;
import org.calnevan.wizard.gateway.service.ProxyNetCalnevanConnectionAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Scope;

@Configuration
@AutoConfigurationPackage
@Import(GatewayServiceSettings.class)
public class DistributedCalnevanAutoConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(DistributedCalnevanAutoConfig.class);

    // The one switch is calnevanDistributedEnabled of the gateway settings, read from their file.
    @ConditionalOnProperty(prefix = "wizardmodule-gateway-configuration", name = "calnevan-distributed-enabled")
    @Configuration
    @Import({ GatewayConfig.class, NetCalnevanSettings.class, CalnevanRequestFactory.class,
        CalnevanResponseFactory.class })
    protected static class NetCalnevanServerConfig {

        // Read only by netCalnevanServer, for the bind address and the listen port.
        @Autowired
        private GatewayServiceSettingsInterface gatewayServiceConfiguration;

        @Autowired
        private NetCalnevanSettingsInterface netCalnevanSettings;

        @Autowired
        private CalnevanRequestFactory calnevanRequestFactory;

        @Autowired
        private CalnevanResponseFactory calnevanResponseFactory;

        // Used only to find the configuration directory when no pairing store location is set.
        @Autowired
        private SettingsService settingsService;

        @Bean
        @ConditionalOnMissingBean
        public WizardLabelWrapper wizardLabelWrapper() {
            LOGGER.info("Create the WizardLabelWrapper.");
            return new WizardLabelWrapper() {

                @Override
                public WizardLabelFactory getWizardLabelFactory() {
                    return null;
                }

                @Override
                public NodeLabels loadLabels(Long uniqueId) {
                    // Logs the id in hex form, then returns null, meaning no labels.
                    LOGGER.warn("Do not load labels for uniqueId: {}", ByteUtils.formatHexUniqueId(uniqueId));
                    return null;
                }

                @Override
                public void saveNodeLabels(Long nodeUniqueId) {
                }

                @Override
                public DefaultLabelsActionType getDefaultLabelsApplied(Long uniqueId) {
                    return null;
                }

                @Override
                public void setDefaultLabelsApplied(String lang, Long uniqueId, SoftwareVersion softwareVersion,
                    int hwCustomSettingsPid, PortModelEnum portModel, DefaultLabelsActionType defaultLabelsAction) {
                }

                @Override
                public boolean isDefaultLabelsAvailable(Long uniqueId, int productCode) {
                    return false;
                }

                @Override
                public void deleteNodeLabels(Long uniqueId) {
                }

                @Override
                public NodeLabels prepareDefaultLabels(Long uniqueId) {
                    return null;
                }
            };
        }

        @Bean
        @ConditionalOnMissingBean(CalnevanDistributedGatewayService.class)
        public CalnevanDistributedGatewayService calnevanGatewayService() {

            NetCalnevanLinkData pairedPartner = pairedPartner();
            return new CalnevanDistributedGatewayService(calnevanRequestFactory, calnevanResponseFactory, pairedPartner,
                proxyConnectionAdapter());
        }

        @Bean
        @ConditionalOnMissingBean(MessageHostAdapter.class)
        public MessageHostAdapter hostAdapter(CalnevanMessageEvaluator calnevanGatewayService) {

            MessageHostAdapter hostAdapter = new MessageHostAdapter(calnevanGatewayService);
            Context context = new DefaultContext();
            hostAdapter.initialize(context);

            return hostAdapter;
        }

        @Bean
        @ConditionalOnMissingBean(ProxyConnectionAdapter.class)
        public ProxyConnectionAdapter proxyConnectionAdapter() {
            LOGGER.info("Create the ProxyNetCalnevanConnectionAdapter instance.");
            return new ProxyNetCalnevanConnectionAdapter(calnevanResponseFactory);
        }

        /**
         * Create an instance that is shared within the application for the whole runtime.
         *
         * @return the instance of NetCalnevanLinkData.
         */
        @Bean
        @Scope("singleton")
        public NetCalnevanLinkData pairedPartner() {
            NetCalnevanLinkData pairedPartner = new NetCalnevanLinkData(NetCalnevanLinkData.PartnerType.REMOTE);
            pairedPartner.setPairingStatus(NetCalnevanLinkData.PairingStatus.UNKNOWN);
            pairedPartner.setLogonStatus(NetCalnevanLinkData.LogonStatus.LOGGED_OFF);

            return pairedPartner;
        }

        @Bean
        public NetCalnevanLinkData serverLinkData() {
            // Describes the local side of the link; the requestor name "CalneVan-Gateway" is the
            // only value set on it here.
            NetCalnevanLinkData netCalnevanLinkData = new NetCalnevanLinkData(NetCalnevanLinkData.PartnerType.LOCAL);
            netCalnevanLinkData.setRequestorName("CalneVan-Gateway");

            return netCalnevanLinkData;
        }

        @ConditionalOnMissingBean
        @Bean
        public PairingStore pairingStore() {
            // A configured location always takes precedence over the default directory.
            String pairingStorePath = netCalnevanSettings.getPairingStoreLocation();
            // isBlank treats null, an empty string and whitespace alike, so each of them leads to
            // the default location.
            if (StringUtils.isBlank(pairingStorePath)) {

                // For example, a config dir of /home/u/.calnevan gives
                // /home/u/.calnevan/data/netCalneVan, because File resolves the child path against
                // the parent.
                pairingStorePath =
                    new File(settingsService.getMiscSettings().getCalnevanConfigDir(), "/data/netCalneVan").getPath();
                LOGGER.info("Set the default location of the pairing store: {}", pairingStorePath);

                // Written back to the settings so that later readers see the directory that is
                // actually used.
                netCalnevanSettings.setPairingStoreLocation(pairingStorePath);
            }

            // The store file always has the fixed name from the settings interface, inside the
            // chosen directory.
            File pairingStoreFile = new File(pairingStorePath, NetCalnevanSettingsInterface.NETBIDIB_PAIRING_STORE_FILENAME);
            LOGGER.info("Load pairingStore from file: {}", pairingStoreFile);

            LocalPairingStore pairingStore = new LocalPairingStore(pairingStoreFile);
            // A failed load is only logged and the store is still returned, so an absent or
            // unreadable file does not stop the context from starting.
            try {
                pairingStore.load();
            }
            catch (Exception ex) {
                LOGGER.warn("Load pairingStore failed. Current pairingStoreFile: {}", pairingStoreFile.getPath(), ex);
            }
            return pairingStore;
        }

        @Bean(initMethod = "start", destroyMethod = "stop")
        public NetCalnevanServer<CalnevanMessageInterface> netCalnevanServer(MessageHostAdapter hostAdapter) {

            String bindAddress = gatewayServiceConfiguration.getBindAddress();
            int listenPort = gatewayServiceConfiguration.getListenPortNetCalnevan();
            RoleTypeEnum roleType = RoleTypeEnum.INTERFACE;
            // The connection name "main" matches the bus connection id used by the proxy
            // connections in GatewayConfig.
            String connectionId = "main";

            // Only the guests in the pairing store are paired: the handler pairs them when they introduce themselves.
            BiFunction<NetCalnevanLinkData, Integer, Boolean> pairingCallback = (calnevanLinkData, pairingTimeout) -> {
                LOGGER.warn("Reject the pairing request of a guest not in the pairing store: {}, pairingTimeout: {}",
                    calnevanLinkData, pairingTimeout);
                return false;
            };

            NetCalnevanLinkData pairedPartner = pairedPartner();

            LOGGER.info(
                "Create the netCalnevanServer, bindAddress: {}, listenPort: {}, connectionName: {}, pairedPartner: {}",
                bindAddress, listenPort, connectionId, pairedPartner);

            // Held in a final local variable so the anonymous subclass can capture it; through the
            // proxy it is the single pairingStore bean.
            final PairingStore pairingStore = pairingStore();
            // An anonymous subclass, so that every handler the server creates receives the extra
            // setup below.
            NetCalnevanServer<CalnevanMessageInterface> netCalnevanServer =
                new NetCalnevanServerMessage(bindAddress, listenPort, hostAdapter, connectionId, serverLinkData(),
                    roleType, pairedPartner) {

                    @Override
                    protected NetCalnevanServerHandler<CalnevanMessageInterface> createNetCalnevanServerHandler(
                        final ChannelGroup channelGroup, final NetCalnevanLinkData serverLinkData,
                        final HostAdapter<CalnevanMessageInterface> hostAdapter, String connectionName,
                        final Consumer<NetCalnevanServerHandler<CalnevanMessageInterface>> lazyInitializationCallback,
                        RoleTypeEnum roleType, NetCalnevanLinkData pairedPartner) {

                        LOGGER.info(
                            "Create the NetCalnevanServerHandler instance, connectionName: {}, roleType: {}, pairedPartner: {}",
                            connectionName, roleType, pairedPartner);

                        // The superclass builds the handler from the unchanged arguments; only the
                        // setup that follows is added.
                        NetCalnevanServerHandler<CalnevanMessageInterface> netCalnevanServerHandler = super
                            .createNetCalnevanServerHandler(channelGroup, serverLinkData, hostAdapter, connectionName,
                                lazyInitializationCallback, roleType, pairedPartner);

                        // The store and the callback are set before the handler is returned, so
                        // the handler has them before it is used.
                        netCalnevanServerHandler.setPairingStore(pairingStore);
                        netCalnevanServerHandler.setPairingCallback(pairingCallback);

                        // The listener only logs; stall events are ignored.
                        netCalnevanServerHandler.addRemoteConnectionListener(new ConnectionListener() {

                            @Override
                            public void status(String messageKey, Context context) {

                                LOGGER.info("Connection status received, messageKey: {}, context: {}", messageKey,
                                    context);
                            }

                            @Override
                            public void opened(String port) {
                                LOGGER.info("Remote connection opened, port: {}", port);
                            }

                            @Override
                            public void stall(boolean stall) {

                            }

                            @Override
                            public void closed(String port) {

                                LOGGER.info("The connection to the client was closed: {}", port);
                            }
                        });

                        return netCalnevanServerHandler;
                    }

                };
            return netCalnevanServer;
        }
    }

}
