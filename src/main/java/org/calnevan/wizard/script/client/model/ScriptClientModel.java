/*
 * Mutable holder of a single script file path, which stays null until it is set.
 */
package org.calnevan.wizard.script.client.model;

/**
 * The script the script client runs.
 */
public class ScriptClientModel {

    private String scriptFilePath;

    public String getScriptFilePath() {
        return scriptFilePath;
    }

    public void setScriptFilePath(String scriptFilePath) {
        this.scriptFilePath = scriptFilePath;
    }
}
