package org.calnevan.wizard.nodescript.client.view.wizard;

/**
 * A wizard page that may refuse to be left backward.
 */
public interface ValidatingPage {

    /**
     * @return true if the page is in a state the user must not leave backward
     */
    boolean isPageDirty();
}
