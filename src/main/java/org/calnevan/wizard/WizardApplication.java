/*
 * Boots the Spring context with AWT allowed. Then, on the Swing event thread, it opens the main
 * frame and only after that publishes the ready event carrying the context, so listeners of that
 * event find the window already open.
 */
package org.calnevan.wizard;

import com.vlsolutions.swing.docking.DockingDesktop;

import javax.swing.SwingUtilities;

import org.calnevan.wizard.common.event.WizardApplicationReadyEvent;
import org.calnevan.wizard.core.view.MainFrame;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Starts the program: the Spring context of all parts, then the main window on the EDT.
 */
@SpringBootApplication
public class WizardApplication {

    /**
     * The docking desktop of the main window, where the views are docked.
     */
    @Bean
    public DockingDesktop desktop() {
        return new DockingDesktop();
    }

    public static void main(String[] args) {
        // headless(false) is needed because Spring Boot otherwise runs headless, and then no Swing
        // window could be created.
        ConfigurableApplicationContext context =
            new SpringApplicationBuilder(WizardApplication.class).headless(false).run(args);

        SwingUtilities.invokeLater(() -> {
            context.getBean(MainFrame.class).open();
            context.publishEvent(new WizardApplicationReadyEvent(context));
        });
    }
}
