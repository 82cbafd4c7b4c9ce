/*
 * Wires the mDNS discovery pieces as Spring beans: a config provider built from the netCalnevan
 * and gateway settings, a listener that uses that provider and publishes application events, and a
 * registration service that gets the same provider plus the listener. Because the class is a full
 * @Configuration, direct calls between its bean methods go through the Spring proxy and return the
 * shared singletons rather than new objects.
 */
package org.calnevan.wizard.discovery.config;

import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.discovery.listener.BonjourServiceListener;
import org.calnevan.wizard.discovery.listener.DefaultNetCalnevanServiceListener;
import org.calnevan.wizard.discovery.service.MDnsServiceConfigProvider;
import org.calnevan.wizard.discovery.service.NetCalnevanBonjourServiceRegistrationService;
import org.calnevan.wizard.discovery.service.ServiceConfigProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceRegistrationServiceConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRegistrationServiceConfig.class);

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Bean
    public ServiceConfigProvider serviceConfigProvider() {
        return new MDnsServiceConfigProvider(settingsService.getNetCalnevanSettings(),
            settingsService.getGatewayServiceSettings());
    }

    @Bean
    public BonjourServiceListener netCalnevanServiceListener() {
        return new DefaultNetCalnevanServiceListener(serviceConfigProvider(), applicationEventPublisher);
    }

    @Bean
    public NetCalnevanBonjourServiceRegistrationService bonjourDiscoveryRegistrationService() {

        LOGGER.info("Create new NetCalnevanBonjourServiceRegistrationService.");

        // The registration service and the provider both read the same netCalnevan settings object
        // from the settings service.
        NetCalnevanBonjourServiceRegistrationService service =
            new NetCalnevanBonjourServiceRegistrationService(settingsService.getNetCalnevanSettings(),
                serviceConfigProvider(), applicationEventPublisher);

        // This call yields the same listener bean that Spring registers as
        // netCalnevanServiceListener, so the service is tied to that shared instance.
        final BonjourServiceListener netCalnevanServiceListener = netCalnevanServiceListener();

        // The listener is added before the bean is returned, so it is attached before any other
        // bean can get the service.
        service.addServiceListener(netCalnevanServiceListener);

        return service;
    }

}
