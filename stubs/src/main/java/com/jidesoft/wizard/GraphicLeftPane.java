// Stand-in for the commercial JIDE wizard's left pane: the default graphic of the wizard above the list of the
// steps (the page titles), the current step in bold; a click on a step the user has visited goes back to it when
// the pane is navigable.
package com.jidesoft.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import com.jidesoft.dialog.AbstractDialogPage;

public class GraphicLeftPane extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The obfuscated state field of the commercial pane, which callers compare with 0; the stand-in leaves it 0.
     */
    public static int a;

    private final JList<AbstractDialogPage> steps = new JList<>();

    public GraphicLeftPane(final WizardDialogPane owner, Image graphic) {
        super(new BorderLayout());
        setBackground(Color.WHITE);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        if (graphic != null) {
            add(new JLabel(new ImageIcon(graphic)), BorderLayout.NORTH);
        }
        steps.setModel((javax.swing.ListModel<AbstractDialogPage>) owner.getPageList());
        steps.setFocusable(false);
        steps.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                boolean focus) {
                AbstractDialogPage page = (AbstractDialogPage) value;
                super.getListCellRendererComponent(list, page.getTitle(), index, false, false);
                boolean current = page == owner.getCurrentPage();
                setFont(getFont().deriveFont(current ? Font.BOLD : Font.PLAIN));
                setForeground(current || owner.getVisitedPages().contains(page) ? Color.BLACK : Color.GRAY);
                return this;
            }
        });
        steps.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int index = steps.locationToIndex(e.getPoint());
                if (owner.isStepsPaneNavigable() && index >= 0) {
                    owner.backTo(owner.getPageList().getPage(index), steps);
                }
            }
        });
        add(steps, BorderLayout.CENTER);
    }
}
