// Stand-in for the commercial JIDE Grids AutoFilterTableHeader, a header with filter buttons: this stand-in shows the
// plain header of CellStyleTableHeader; it has no filter buttons and renders with the look and feel's renderer, so
// both settings are taken and have no effect.
package com.jidesoft.grid;

import javax.swing.JTable;

public class AutoFilterTableHeader extends CellStyleTableHeader {
    private static final long serialVersionUID = 1L;

    public AutoFilterTableHeader(JTable table) {
        super(table);
    }

    public void setAutoFilterEnabled(boolean autoFilterEnabled) {
        // no filter buttons in this stand-in
    }

    public void setUseNativeHeaderRenderer(boolean useNativeHeaderRenderer) {
        // the look and feel's renderer is always used
    }
}
