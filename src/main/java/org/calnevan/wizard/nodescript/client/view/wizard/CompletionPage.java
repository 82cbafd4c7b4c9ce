/*
 * Last page of the node script wizard: it waits on a shared flag until the script run ends, then
 * shows the outcome and enables FINISH. The flag "scriptExecutionStatusLock" and the result
 * "scriptExecutionStatus" are read from the script context, where the running script must put
 * them. The wait runs on a SwingWorker thread, so the dialog stays responsive. While it waits,
 * isPageDirty reports true, which as a ValidatingPage keeps the page from being left backward.
 */
package org.calnevan.wizard.nodescript.client.view.wizard;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonNames;
import com.jidesoft.wizard.DefaultWizardPage;

import org.calnevan.wizard.api.context.ApplicationContext;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.common.service.SettingsService;
import org.calnevan.wizard.nodescript.script.node.NodeScriptCommandList.ExecutionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last page of the node script wizard: waits until the run of the script has ended ("scriptExecutionStatusLock")
 * and shows its result ("scriptExecutionStatus"). While the script runs, the page is not left backward.
 */
public class CompletionPage extends DefaultWizardPage implements ValidatingPage {
    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CompletionPage.class);

    private final ApplicationContext scriptContext;

    private final SettingsService settingsService;

    private final JLabel result = new JLabel();

    /**
     * Set on the event dispatch thread and cleared by the worker's done(), then read by
     * isPageDirty; volatile makes the latest value visible to every thread.
     */
    private volatile boolean running;

    public CompletionPage(ApplicationContext scriptContext, SettingsService settingsService) {
        super(Resources.getString(CompletionPage.class, "title"),
            Resources.getString(CompletionPage.class, "description"), null);
        this.scriptContext = scriptContext;
        this.settingsService = settingsService;
    }

    @Override
    protected void initContentPane() {
        addComponent(result);
        // The path of the user's script folder, "data/nodescript" under the config dir, is shown
        // as a hint under the result.
        String userScripts =
            new File(settingsService.getMiscSettings().getCalnevanConfigDir(), "data/nodescript").getPath();
        addComponent(new JLabel("<html>" + Resources.getString(CompletionPage.class, "userScripts", userScripts)
            + "</html>"));
    }

    @Override
    public boolean isPageDirty() {
        return running;
    }

    @Override
    public void setupWizardButtons() {
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.BACK);
        fireButtonEvent(ButtonEvent.HIDE_BUTTON, ButtonNames.NEXT);
        // FINISH stays disabled until showResult runs, so the wizard cannot be finished while the
        // script is still running.
        fireButtonEvent(ButtonEvent.DISABLE_BUTTON, ButtonNames.FINISH);

        final AtomicBoolean lock = scriptContext.get("scriptExecutionStatusLock", AtomicBoolean.class);
        // A missing flag means no run was registered, so the page shows "result.none" at once and
        // enables FINISH.
        if (lock == null) {
            showResult(null);
            return;
        }
        running = true;
        result.setText(Resources.getString(CompletionPage.class, "running"));
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws InterruptedException {
                // The side that ends the run must set the flag and call notify or notifyAll on
                // this same object while holding its monitor; otherwise the worker waits forever.
                // The loop returns at once if the flag is already true, and it waits again after
                // any wakeup that finds the flag still false.
                synchronized (lock) {
                    while (!lock.get()) {
                        lock.wait();
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                running = false;
                showResult(scriptContext.get("scriptExecutionStatus", ExecutionStatus.class));
            }
        }.execute();
    }

    private void showResult(ExecutionStatus status) {
        LOGGER.info("Show the result of the script: {}", status);
        // The resource key is "result." plus the status's toString, so each status needs a
        // resource of that name; a null status gives "result.none".
        String key = status != null ? "result." + status : "result.none";
        result.setText("<html><b>" + Resources.getString(CompletionPage.class, key) + "</b></html>");
        fireButtonEvent(ButtonEvent.ENABLE_BUTTON, ButtonNames.FINISH);
        fireButtonEvent(ButtonEvent.SET_DEFAULT_BUTTON, ButtonNames.FINISH);
    }
}
