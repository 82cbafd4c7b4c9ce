/*
 * Formats date values in table cells in the default locale's medium style: a LocalDateTime as a
 * date with a short time, a LocalDate as a date only. Any other value, null included, keeps the
 * default rendering.
 */
package org.calnevan.wizard.firmwarerepo.client.view;

import com.jidesoft.grid.EditorContext;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the release date (LocalDate) and the last update (LocalDateTime) of a firmware.
 */
public class LastUpdateTableCellEditorRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    /**
     * FirmwareRepoView registers this renderer for both LocalDate and LocalDateTime under this
     * context.
     */
    public static final EditorContext CONTEXT = new EditorContext("LastUpdateTableCellEditorRenderer");

    /**
     * Formatters are immutable, so one static instance serves every cell.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM);

    private static final DateTimeFormatter DATE_TIME_FORMATTER =
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT);

    @Override
    protected void setValue(Object value) {
        if (value instanceof LocalDateTime) {
            setText(DATE_TIME_FORMATTER.format((LocalDateTime) value));
        }
        else if (value instanceof LocalDate) {
            setText(DATE_FORMATTER.format((LocalDate) value));
        }
        else {
            super.setValue(value);
        }
    }
}
