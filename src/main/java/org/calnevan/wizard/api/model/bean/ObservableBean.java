/*
 * Lets views listen to all property changes or to one named property; a listener must be removed
 * with the same variant, named or unnamed, that it was added with.
 */
package org.calnevan.wizard.api.model.bean;

import java.beans.PropertyChangeListener;

/**
 * A bean that tells its listeners about changes of its properties (implemented by the jgoodies {@code Model}).
 */
public interface ObservableBean {

    void addPropertyChangeListener(PropertyChangeListener listener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
