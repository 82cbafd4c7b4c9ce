package org.calnevan.wizard.core.dialog;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser that hands the chosen file to {@link #approve(String)}.
 */
public abstract class FileDialog {

    private final Component parent;

    private final JFileChooser fileChooser;

    /**
     * @param dialogType
     *            {@link JFileChooser#OPEN_DIALOG} or {@link JFileChooser#SAVE_DIALOG}
     * @param defaultFileName
     *            the name proposed, not if it is a pattern like "*.txt"
     * @param fileFilters
     *            the filters, the first is selected; may be null
     */
    public FileDialog(Component parent, int dialogType, String workingDirectory, String defaultFileName,
        FileFilter[] fileFilters) {
        this.parent = parent;
        fileChooser = new JFileChooser(workingDirectory);
        fileChooser.setDialogType(dialogType);
        if (fileFilters != null && fileFilters.length > 0) {
            for (FileFilter fileFilter : fileFilters) {
                fileChooser.addChoosableFileFilter(fileFilter);
            }
            fileChooser.setFileFilter(fileFilters[0]);
        }
        if (defaultFileName != null && !defaultFileName.contains("*")) {
            fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), defaultFileName));
        }
    }

    public void setApproveButtonText(String approveButtonText) {
        fileChooser.setApproveButtonText(approveButtonText);
    }

    public void showDialog() {
        if (fileChooser.showDialog(parent, null) == JFileChooser.APPROVE_OPTION) {
            approve(fileChooser.getSelectedFile().getPath());
        }
    }

    /**
     * Called with the path of the chosen file.
     */
    public abstract void approve(String fileName);
}
