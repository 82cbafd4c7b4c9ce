/*
 * The buttons of an aspect row are built from values(), so the order of the constants sets the
 * order of the buttons.
 */
package org.calnevan.wizard.nodes.client.model;

/**
 * The actions of the buttons of an aspect row; also the cell class of the button column.
 */
public enum MappingAction {
    read, create, delete;
}
