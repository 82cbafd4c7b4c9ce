package org.calnevan.wizard;

import javax.swing.SwingUtilities;

import org.calnevan.wizard.core.view.MainFrame;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the program: the Spring context of all parts, then the main window on the EDT.
 */
@SpringBootApplication
public class WizardApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context =
            new SpringApplicationBuilder(WizardApplication.class).headless(false).run(args);

        SwingUtilities.invokeLater(() -> context.getBean(MainFrame.class).open());
    }
}
