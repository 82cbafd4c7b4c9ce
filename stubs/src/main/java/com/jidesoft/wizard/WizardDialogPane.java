// Stand-in for the commercial JIDE wizard pane, on jide-oss's StandardDialogPane: a banner with the title,
// description and icon of the current page, the steps on the left (GraphicLeftPane), the current page, and the
// buttons Back, Next, Finish and Cancel. Next goes to the page set by setNextPage, else to the following page of
// the PageList; Back to the page visited before. A page change fires PAGE_CLOSING (the page may refuse it with
// setAllowClosing(false)), PAGE_CLOSED and PAGE_OPENED like jide-oss's PageList; the opened page builds its content
// once and sets up the buttons through button events.
package com.jidesoft.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.AbstractPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.StandardDialogPane;

public class WizardDialogPane extends StandardDialogPane {
    private static final long serialVersionUID = 1L;

    private PageList pageList = new PageList();

    private final List<AbstractPage> visitedPages = new ArrayList<>();

    private AbstractDialogPage nextPage;

    private Action finishAction;

    private Action cancelAction;

    private Image defaultGraphic;

    private boolean stepsPaneNavigable;

    private final JLabel bannerTitle = new JLabel();

    private final JLabel bannerDescription = new JLabel();

    private final JLabel bannerIcon = new JLabel();

    private final JPanel pagePanel = new JPanel(new CardLayout());

    private GraphicLeftPane leftPane;

    public WizardDialogPane() {
    }

    @Override
    public JComponent createBannerPanel() {
        JPanel banner = new JPanel(new BorderLayout(8, 4));
        banner.setBackground(Color.WHITE);
        banner.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        bannerTitle.setFont(bannerTitle.getFont().deriveFont(Font.BOLD, bannerTitle.getFont().getSize2D() + 2f));
        banner.add(bannerTitle, BorderLayout.NORTH);
        banner.add(bannerDescription, BorderLayout.CENTER);
        banner.add(bannerIcon, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(banner, BorderLayout.CENTER);
        panel.add(new JSeparator(), BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel content = new JPanel(new BorderLayout());
        leftPane = new GraphicLeftPane(this, defaultGraphic);
        content.add(leftPane, BorderLayout.WEST);
        pagePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(pagePanel, BorderLayout.CENTER);
        return content;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel buttonPanel = new ButtonPanel(SwingConstants.RIGHT);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        buttonPanel.addButton(createButton(BACK, "Back", () -> back()));
        buttonPanel.addButton(createButton(NEXT, "Next", () -> next()));
        // The Finish button shows the look and feel's OK text here, unlike the JIDE wizard, which
        // labels it Finish. initComponents puts the finish action's name on it when that action
        // has one.
        buttonPanel.addButton(createButton(FINISH, UIManager.getString("OptionPane.okButtonText"), () -> {
            if (finishAction != null) {
                finishAction.actionPerformed(null);
            }
        }), ButtonPanel.AFFIRMATIVE_BUTTON);
        buttonPanel.addButton(createButton(CANCEL, UIManager.getString("OptionPane.cancelButtonText"), () -> {
            if (cancelAction != null) {
                cancelAction.actionPerformed(null);
            }
        }), ButtonPanel.CANCEL_BUTTON);
        return buttonPanel;
    }

    private JButton createButton(String name, String text, Runnable action) {
        JButton button = new JButton(new AbstractAction(text) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                action.run();
            }
        });
        button.setName(name);
        return button;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        if (finishAction != null && finishAction.getValue(Action.NAME) != null) {
            ((JButton) getButtonPanel().getButtonByName(FINISH)).setText((String) finishAction.getValue(Action.NAME));
        }
        if (cancelAction != null && cancelAction.getValue(Action.NAME) != null) {
            ((JButton) getButtonPanel().getButtonByName(CANCEL)).setText((String) cancelAction.getValue(Action.NAME));
        }
        if (pageList.getPageCount() > 0) {
            setCurrentPage(pageList.getPage(0), true, null);
        }
    }

    private void next() {
        AbstractDialogPage current = getCurrentPage();
        AbstractDialogPage target = nextPage;
        if (target == null) {
            int index = indexOf(current) + 1;
            target = index < pageList.getPageCount() ? pageList.getPage(index) : null;
        }
        if (target != null) {
            setCurrentPage(target, true, getButtonPanel().getButtonByName(NEXT));
        }
    }

    private void back() {
        if (visitedPages.size() > 1) {
            setCurrentPage((AbstractDialogPage) visitedPages.get(visitedPages.size() - 2), false,
                getButtonPanel().getButtonByName(BACK));
        }
    }

    /**
     * Goes back to a page visited before the current one.
     */
    void backTo(AbstractDialogPage page, Object source) {
        if (visitedPages.contains(page) && page != getCurrentPage()) {
            setCurrentPage(page, false, source);
        }
    }

    private int indexOf(AbstractDialogPage page) {
        for (int index = 0; index < pageList.getPageCount(); index++) {
            if (pageList.getPage(index) == page) {
                return index;
            }
        }
        return -1;
    }

    public AbstractDialogPage getCurrentPage() {
        return pageList.getCurrentPage();
    }

    /**
     * Closes the current page and shows the page. A forward move adds the page to the visited pages, a backward move
     * drops the pages visited after it.
     *
     * @return false if the current page refused to close
     */
    protected boolean setCurrentPage(AbstractDialogPage page, boolean forward, Object source) {
        AbstractDialogPage current = getCurrentPage();
        if (current != null && current != page && !closePage(current, source)) {
            return false;
        }
        if (forward) {
            visitedPages.add(page);
        }
        else {
            int index = visitedPages.lastIndexOf(page);
            while (visitedPages.size() > index + 1) {
                visitedPages.remove(visitedPages.size() - 1);
            }
        }
        nextPage = null;
        pageList.setSelectedItem(page);
        showPage(page);
        page.firePageEvent(source, PageEvent.PAGE_OPENED);
        return true;
    }

    private boolean closePage(AbstractDialogPage page, Object source) {
        page.setAllowClosing(true);
        page.firePageEvent(source, PageEvent.PAGE_CLOSING);
        if (!page.allowClosing()) {
            return false;
        }
        page.firePageEvent(source, PageEvent.PAGE_CLOSED);
        return true;
    }

    /**
     * Closes the current page for the source (the Finish or Cancel button).
     *
     * @return false if the page refused to close
     */
    public boolean closeCurrentPage(Object source) {
        AbstractDialogPage current = getCurrentPage();
        return current == null || closePage(current, source);
    }

    private void showPage(AbstractDialogPage page) {
        if (page instanceof DefaultWizardPage) {
            ((DefaultWizardPage) page).setOwner(this);
        }
        if (page.getParent() != pagePanel) {
            page.addButtonListener(getButtonPanel());
            pagePanel.add(page, Integer.toHexString(System.identityHashCode(page)));
        }
        page.initialize();
        ((CardLayout) pagePanel.getLayout()).show(pagePanel, Integer.toHexString(System.identityHashCode(page)));

        bannerTitle.setText(page.getTitle());
        bannerDescription.setText(page.getDescription());
        bannerIcon.setIcon(page.getIcon());

        // every button visible and enabled, then the page tells which it needs
        for (String name : new String[] { BACK, NEXT, FINISH, CANCEL }) {
            page.fireButtonEvent(ButtonEvent.ENABLE_BUTTON, name);
        }
        if (page instanceof DefaultWizardPage) {
            ((DefaultWizardPage) page).setupWizardButtons();
        }
        if (leftPane != null) {
            leftPane.repaint();
        }
        pagePanel.revalidate();
        pagePanel.repaint();
    }

    public List<AbstractPage> getVisitedPages() {
        return visitedPages;
    }

    boolean hasPreviousPage() {
        return visitedPages.size() > 1;
    }

    boolean hasNextPage(AbstractDialogPage page) {
        return nextPage != null || indexOf(page) + 1 < pageList.getPageCount();
    }

    public PageList getPageList() {
        return pageList;
    }

    public void setPageList(PageList pageList) {
        this.pageList = pageList;
    }

    /**
     * Sets the page the next press of Next goes to; a page change resets it.
     */
    public void setNextPage(AbstractDialogPage nextPage) {
        this.nextPage = nextPage;
    }

    public void setFinishAction(Action finishAction) {
        this.finishAction = finishAction;
    }

    public void setCancelAction(Action cancelAction) {
        this.cancelAction = cancelAction;
    }

    public void setDefaultGraphic(Image defaultGraphic) {
        this.defaultGraphic = defaultGraphic;
    }

    public boolean isStepsPaneNavigable() {
        return stepsPaneNavigable;
    }

    public void setStepsPaneNavigable(boolean stepsPaneNavigable) {
        this.stepsPaneNavigable = stepsPaneNavigable;
    }
}
