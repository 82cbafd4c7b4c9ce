/*
 * Wraps a JFileChooser that is set up once by the constructor and shown by showDialog. Only an
 * approval passes the selected path to the subclass's approve method. Cancelling or closing the
 * dialog calls nothing.
 */
package org.calnevan.wizard.core.dialog;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser that hands the chosen path to {@link #approve(String)}. Files and directories can be chosen.
 */
public abstract class FileDialog {

    public static final int OPEN = 0;

    public static final int SAVE = 1;

    private final Component parent;

    private final JFileChooser fileChooser;

    /**
     * @param parent
     *            the parent component of the dialog
     * @param type
     *            {@link #OPEN} or {@link #SAVE}
     * @param directory
     *            the directory to start in, or null
     * @param defaultName
     *            the file name to suggest, or null
     * @param fileFilters
     *            the file filters to offer, or null
     */
    public FileDialog(Component parent, int type, String directory, String defaultName, FileFilter[] fileFilters) {
        this.parent = parent;
        // When directory is null, JFileChooser starts in the user's default directory.
        this.fileChooser = new JFileChooser(directory);
        // Any type other than SAVE, including values that are neither constant, gives an open
        // dialog.
        fileChooser.setDialogType(type == SAVE ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (defaultName != null) {
            // Runs after the start directory is set, so the suggested name is resolved inside that
            // directory.
            fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), defaultName));
        }
        if (fileFilters != null) {
            for (FileFilter fileFilter : fileFilters) {
                fileChooser.addChoosableFileFilter(fileFilter);
            }
            // The first filter becomes the active one, so a non-null array must hold at least one
            // filter.
            fileChooser.setFileFilter(fileFilters[0]);
        }
    }

    public void setApproveButtonText(String approveButtonText) {
        fileChooser.setApproveButtonText(approveButtonText);
    }

    public void showDialog() {
        // Blocks until the user closes the dialog. Passing null as the button text keeps the text
        // set by setApproveButtonText, or the default for the dialog type.
        if (fileChooser.showDialog(parent, null) == JFileChooser.APPROVE_OPTION) {
            approve(fileChooser.getSelectedFile().getPath());
        }
    }

    /**
     * Called with the chosen path when the user approves.
     */
    public abstract void approve(String selectedFile);
}
