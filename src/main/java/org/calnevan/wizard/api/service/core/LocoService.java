/*
 * Holds a loco list per connection and command station node. loadLocoList fills it,
 * getOrCreateLoco and removeLoco change single entries, and queryCommandStationList asks the
 * station for more. Changes reach listeners as LocoListChangeAction items through
 * subscribeLocoListActions.
 */
package org.calnevan.wizard.api.service.core;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

import org.calnevan.jbidibc.messages.enums.CsQueryTypeEnum;
import org.calnevan.wizard.api.model.CommandStationNodeInterface;
import org.calnevan.wizard.api.notification.LocoListChangeAction;
import org.calnevan.wizard.model.locolist.LocoListModel;

/**
 * Keeps the loco list of each command station and tells its changes.
 */
public interface LocoService {

    /**
     * @return the loco list, with the locos of the user's device list on the first call
     */
    List<LocoListModel> loadLocoList(String connectionId, CommandStationNodeInterface node);

    /**
     * Unlike loadLocoList, no first-call filling is stated here.
     */
    List<LocoListModel> getLocoList(String connectionId, CommandStationNodeInterface node);

    /**
     * @return the loco with the address, added to the list if it was not there
     */
    LocoListModel getOrCreateLoco(String connectionId, CommandStationNodeInterface node, int locoAddress);

    void removeLoco(String connectionId, CommandStationNodeInterface node, int locoAddress);

    void removeAllLocos();

    /**
     * Each list change reaches onNext as a LocoListChangeAction and each failure reaches onError.
     * Disposing the returned Disposable ends the subscription.
     */
    Disposable subscribeLocoListActions(Consumer<LocoListChangeAction> onNext, Consumer<Throwable> onError);

    /**
     * Asks the command station, e.g. for its loco list; the locos it reports come into the list.
     */
    void queryCommandStationList(String connectionId, CommandStationNodeInterface node, CsQueryTypeEnum csQueryType,
        Integer locoAddress);
}
