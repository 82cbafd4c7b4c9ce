package org.calnevan.wizard.client.common.preferences.view.panel;

import com.jgoodies.binding.PresentationModel;

import java.util.function.Consumer;

/**
 * Base of the settings panels: a presentation model on the settings bean whose buffered models the panel binds, so
 * that edits reach the bean only on {@link #commit()}.
 * 
 * @param <T>
 *            the type of the settings bean
 */
public abstract class AbstractSettingsPanel<T> {

    protected PresentationModel<T> presentationModel;

    private Consumer<Boolean> bufferingCallback;

    /**
     * @param presentationModel
     *            the presentation model, or null if {@link #preparePresentationModel(Object)} makes it
     */
    protected AbstractSettingsPanel(PresentationModel<T> presentationModel) {
        this.presentationModel = presentationModel;
    }

    protected void setBufferingCallback(Consumer<Boolean> bufferingCallback) {
        this.bufferingCallback = bufferingCallback;
    }

    /**
     * Makes a new presentation model on the settings bean, so that a new panel starts without buffered edits.
     */
    protected void preparePresentationModel(T settings) {
        presentationModel = new PresentationModel<>(settings);
        presentationModel.addPropertyChangeListener(PresentationModel.PROPERTY_BUFFERING, evt -> {
            if (bufferingCallback != null) {
                bufferingCallback.accept(presentationModel.isBuffering());
            }
        });
    }

    public void commit() {
        if (presentationModel != null) {
            presentationModel.triggerCommit();
        }
    }

    public void flush() {
        if (presentationModel != null) {
            presentationModel.triggerFlush();
        }
    }
}
