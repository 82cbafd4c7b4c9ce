package org.calnevan.wizard.api.model;

/**
 * A macro of a node: a sequence of port actions that the node runs. The macros of a node are counted only; the
 * program of this build reads no macro content.
 */
public class Macro {
}
