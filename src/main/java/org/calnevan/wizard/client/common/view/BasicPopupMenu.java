package org.calnevan.wizard.client.common.view;

import javax.swing.JPopupMenu;

/**
 * The popup menu of the views.
 */
public class BasicPopupMenu extends JPopupMenu {
    private static final long serialVersionUID = 1L;
}
