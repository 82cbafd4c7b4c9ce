/*
 * Wires the work list in Spring: it creates the default-labels action from the injected services
 * and hands that action to the controller bean. The controller therefore gets its action as a
 * method parameter and never builds one itself.
 */
package org.calnevan.wizard.mvc.worklist.config;

import com.vlsolutions.swing.docking.DockingDesktop;

import org.calnevan.wizard.api.service.console.ConsoleService;
import org.calnevan.wizard.common.labels.WizardLabelWrapper;
import org.calnevan.wizard.core.service.ConnectionService;
import org.calnevan.wizard.mvc.worklist.controller.WorkListController;
import org.calnevan.wizard.mvc.worklist.controller.actions.ApplyDefaultLabelsAction;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WorkListConfig {

    /**
     * Spring fills every parameter from beans in the application context.
     */
    @Bean
    public ApplyDefaultLabelsAction applyDefaultLabelsAction(ConnectionService connectionService,
        WizardLabelWrapper wizardLabelWrapper, ApplicationEventPublisher applicationEventPublisher,
        ConsoleService consoleService) {
        return new ApplyDefaultLabelsAction(connectionService, wizardLabelWrapper, applicationEventPublisher,
            consoleService);
    }

    @Bean
    public WorkListController workListController(DockingDesktop desktop, ConnectionService connectionService,
        WizardLabelWrapper wizardLabelWrapper, ApplyDefaultLabelsAction applyDefaultLabelsAction) {
        // The applyDefaultLabelsAction parameter resolves to the bean declared above, so the
        // controller and any other user share that one instance.
        return new WorkListController(desktop, connectionService, wizardLabelWrapper, applyDefaultLabelsAction);
    }
}
