/*
 * Builds a dockable panel with a single-selection list over the shared list model and an Apply
 * button. The button and a double click both hand the selected item to the controller listener,
 * and both do nothing when no item is selected. The dock key is a shared constant whose name is
 * set from resources each time a view is built.
 */
package org.calnevan.wizard.mvc.worklist.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.client.common.view.DockKeys;
import org.calnevan.wizard.mvc.worklist.controller.listener.WorkListControllerListener;
import org.calnevan.wizard.mvc.worklist.model.WorkItemListModel;
import org.calnevan.wizard.mvc.worklist.model.WorkItemModel;

/**
 * Lists the work items. Apply, or a double click, hands the selected item to the controller.
 */
public class WorkListView implements Dockable {

    private final JPanel contentPanel = new JPanel(new BorderLayout());

    public WorkListView(final WorkItemListModel workItemListModel, final WorkListControllerListener listener) {
        // The dock key is static and shared, so every new view renames the same key.
        DockKeys.DOCKKEY_WORK_LIST_VIEW.setName(Resources.getString(WorkListView.class, "title"));

        // The list observes the model's list, so items the controller adds or removes show up
        // without any code in the view.
        JList<WorkItemModel> workItemList = new JList<>(workItemListModel.getWorkItemListModel());
        workItemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        workItemList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click count of 2 marks the second click of a double click, by which time the
                // first click has selected the row; the null check covers a double click that
                // leaves no row selected.
                if (e.getClickCount() == 2 && workItemList.getSelectedValue() != null) {
                    listener.applyAction(workItemList.getSelectedValue());
                }
            }
        });

        JButton applyButton = new JButton(Resources.getString(WorkListView.class, "apply"));
        applyButton.addActionListener(evt -> {
            // Without a selection the button does nothing.
            if (workItemList.getSelectedValue() != null) {
                listener.applyAction(workItemList.getSelectedValue());
            }
        });

        contentPanel.add(new JScrollPane(workItemList), BorderLayout.CENTER);
        contentPanel.add(applyButton, BorderLayout.SOUTH);
    }

    @Override
    public DockKey getDockKey() {
        return DockKeys.DOCKKEY_WORK_LIST_VIEW;
    }

    @Override
    public Component getComponent() {
        return contentPanel;
    }
}
