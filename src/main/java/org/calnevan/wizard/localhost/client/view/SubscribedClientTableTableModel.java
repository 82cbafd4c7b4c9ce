/*
 * Table adapter over the subscriber list model: row i is element i of the list. Three columns show
 * the formatted node address, the unique id and the names of the subscribed message classes. The
 * adapter follows the list model's events, so rows refresh when the model fires them.
 */
package org.calnevan.wizard.localhost.client.view;

import com.jgoodies.binding.adapter.AbstractTableAdapter;

import java.util.StringJoiner;

import javax.swing.ListModel;

import org.calnevan.jbidibc.messages.enums.MessageClassEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.messages.utils.NodeUtils;
import org.calnevan.wizard.api.locale.Resources;
import org.calnevan.wizard.localhost.client.model.SubscribedClientModel;

/**
 * The columns of the subscribed guest nodes: address, unique id and the names of the message classes.
 */
public class SubscribedClientTableTableModel extends AbstractTableAdapter<SubscribedClientModel> {
    private static final long serialVersionUID = 1L;

    public SubscribedClientTableTableModel(ListModel<SubscribedClientModel> subscribers) {
        // The column names are given in the order getValueAt indexes them: 0 address, 1 unique id,
        // 2 message classes.
        super(subscribers, Resources.getString(SubscribedClientTableTableModel.class, "address"),
            Resources.getString(SubscribedClientTableTableModel.class, "uniqueId"),
            Resources.getString(SubscribedClientTableTableModel.class, "messageClasses"));
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        SubscribedClientModel subscriber = getRow(rowIndex);
        switch (columnIndex) {
            case 0:
                return NodeUtils.formatAddress(subscriber.getNodeAddress());
            case 1:
                // A row without a unique id shows an empty cell instead of null.
                return subscriber.getUniqueId() != null ? ByteUtils.getUniqueIdAsString(subscriber.getUniqueId()) : "";
            default:
                // Any column past 1 lands here. The mask is tested against every enum value in
                // declaration order, and each matching name is shown without its common prefix,
                // joined by commas.
                StringJoiner names = new StringJoiner(", ");
                for (MessageClassEnum messageClass : MessageClassEnum.values()) {
                    if (MessageClassEnum.isAnyActive(messageClass, subscriber.getMessageClasses())) {
                        names.add(messageClass.name().replace("CALNEVAN_MESSAGE_CLASS_", ""));
                    }
                }
                return names.toString();
        }
    }
}
