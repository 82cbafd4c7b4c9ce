/*
 * Builds a Swing test panel for a simulated node from which a user publishes guest requests on the
 * EventBus. The constructor derives a dock key from the node's unique id. createComponents, given
 * a ReadyXPSimulator, lays out address fields and buttons and then registers annotations; stop
 * removes those before asking the container to close the panel. Each button handler turns an
 * address field into a one-byte target address and passes it to a private helper that wraps it in
 * an event, logs it and publishes it. Any failure in a handler is only logged, so a bad address
 * sends nothing.
 */
package org.calnevan.wizard.simulation.client.view.panel;

import com.jgoodies.forms.builder.FormBuilder;
import com.jgoodies.forms.factories.Paddings;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.calnevan.jbidibc.messages.enums.BoosterState;
import org.calnevan.jbidibc.messages.enums.CommandStationState;
import org.calnevan.jbidibc.messages.enums.MessageClassEnum;
import org.calnevan.jbidibc.messages.utils.ByteUtils;
import org.calnevan.jbidibc.simulation.SimulatorNode;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendAccessoryAspectEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendBoosterSetStateEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendCsSetStateEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendNodeTabGetAllEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendNodeTabGetNextEvent;
import org.calnevan.jbidibc.simulation.events.GuestRequestSendSysGetMagicEvent;
import org.calnevan.jbidibc.simulation.events.GuestSubscribeEvent;
import org.calnevan.wizard.api.model.NodeInterface;
import org.calnevan.wizard.simulation.ReadyXPSimulator;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadyXPPanel extends AbstractSimulatorNodePanel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadyXPPanel.class);

    /**
     * Built once in the constructor and returned unchanged by getDockKey, so the panel keeps one
     * docking identity for its lifetime.
     */
    private final DockKey DOCKKEY;

    /**
     * Host that removes this panel; it is used only by stop.
     */
    private final SimulationViewContainer container;

    /**
     * Only the node's unique id is read here; the visible components are built later, in
     * createComponents.
     */
    public ReadyXPPanel(final SimulationViewContainer container, final NodeInterface node) {
        super(node);
        this.container = container;

        // set-up the DockKey
        String uuid = ByteUtils.getUniqueIdAsString(node.getUniqueId());
        // The key is the simple class name, a hyphen and the node's id string, so panels for nodes
        // with different ids get distinct keys; trimToEmpty turns a null id string into an empty
        // suffix instead of the text null.
        DOCKKEY = new DockKey(getClass().getSimpleName() + "-" + StringUtils.trimToEmpty(uuid));
        // Lets the docking framework detach this panel into a floating window.
        DOCKKEY.setFloatEnabled(true);
    }

    @Override
    public void createComponents(SimulatorNode simulator) {
        // Any other simulator type is rejected before a component is built, so contentPanel is
        // left as it was and no annotations are processed; the simulator is not used beyond this
        // check.
        if (!(simulator instanceof ReadyXPSimulator)) {
            LOGGER.warn("The provided simulator is not a ReadyXPSimulator: {}", simulator);
            throw new IllegalArgumentException("The provided simulator is not a ReadyXPSimulator!");
        }

        // Columns and rows alternate content cells with 3dlu gaps, so every xy call below uses odd
        // indexes (columns 1 to 11, rows 1 to 7) and the gap cells stay empty; only the last
        // column grows with the panel width.
        FormBuilder formBuilder =
            FormBuilder
                .create()
                .columns("pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, fill:50dlu:grow")
                .rows("p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p");

        formBuilder.border(Paddings.TABBED_DIALOG);

        // the CS addresss
        final JTextField csNodeAddress = new JTextField("0");
        // Row 1 holds the command station address; its field starts at 0, as the booster field
        // does, while the accessory field starts at 11.
        formBuilder.add("CS Addr:").xy(1, 1);
        formBuilder.add(csNodeAddress).xy(3, 1);

        final JButton guestSubscribeButtonCommandStation = new JButton("Guest subscribe: CS");
        guestSubscribeButtonCommandStation.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    // The field is read on every click, so edits apply without rebuilding the
                    // panel; non-numeric or blank text makes parseInt throw, which the catch below
                    // logs, and nothing is published.
                    final int nodeAddress = Integer.parseInt(csNodeAddress.getText());

                    // The target is a one-element array holding only the byte that
                    // ByteUtils.getLowByte derives from the parsed int.
                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestSubscribe(targetNodeAddress, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_COMMANDSTATION);
                }
                catch (Exception ex) {
                    // Catching Exception rather than only NumberFormatException means a failure
                    // while building or publishing the event is also just logged, and the click
                    // has no other effect.
                    LOGGER.warn("Prepare and send command station state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestSubscribeButtonCommandStation).xy(5, 1);

        final JButton guestRequestSendCommandStationQueryButton = new JButton("Guest send: CS QUERY");
        guestRequestSendCommandStationQueryButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(csNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    // Same parsing as the subscribe button; only the command station state differs
                    // between this button and the GO and STOP buttons.
                    publishGuestRequestCsSetStateSend(targetNodeAddress, CommandStationState.QUERY);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send command station state request failed.", ex);
                }
            }
        });
        // The three command station state buttons fill columns 7, 9 and 11 of row 1, to the right
        // of the subscribe button in column 5.
        formBuilder.add(guestRequestSendCommandStationQueryButton).xy(7, 1);

        final JButton guestRequestSendCommandStationOnButton = new JButton("Guest send: CS GO");
        guestRequestSendCommandStationOnButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(csNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestCsSetStateSend(targetNodeAddress, CommandStationState.GO);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send command station state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestRequestSendCommandStationOnButton).xy(9, 1);

        final JButton guestRequestSendCommandStationStopButton = new JButton("Guest send: CS STOP");
        guestRequestSendCommandStationStopButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(csNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestCsSetStateSend(targetNodeAddress, CommandStationState.STOP);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send command station state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestRequestSendCommandStationStopButton).xy(11, 1);

        // the ACCESSORY addresss
        final JTextField accessoryNodeAddress = new JTextField("11");
        formBuilder.add("ACC Addr:").xy(1, 3);
        formBuilder.add(accessoryNodeAddress).xy(3, 3);

        final JButton guestSubscribeButtonAccessory = new JButton("Guest subscribe: ACC");
        guestSubscribeButtonAccessory.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(accessoryNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestSubscribe(targetNodeAddress, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_ACCESSORY);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send accessory state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestSubscribeButtonAccessory).xy(5, 3);

        final JButton guestRequestSendAccessory1SetAspect0Button = new JButton("Guest send: ACC 1 Aspect 0");
        guestRequestSendAccessory1SetAspect0Button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(accessoryNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    // Accessory number 1 and aspect 0 are fixed here, and aspect 1 in the next
                    // button; only the node address comes from the field.
                    publishGuestRequestAccessoryStateSend(targetNodeAddress, 1, 0);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send accessory state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestRequestSendAccessory1SetAspect0Button).xy(7, 3);

        final JButton guestRequestSendAccessory1SetAspect1Button = new JButton("Guest send: ACC 1 Aspect 1");
        guestRequestSendAccessory1SetAspect1Button.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(accessoryNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestAccessoryStateSend(targetNodeAddress, 1, 1);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send accessory state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestRequestSendAccessory1SetAspect1Button).xy(9, 3);

        // the BOOSTER addresss
        final JTextField boosterNodeAddress = new JTextField("0");
        formBuilder.add("BST Addr:").xy(1, 5);
        formBuilder.add(boosterNodeAddress).xy(3, 5);

        final JButton guestSubscribeButtonBooster = new JButton("Guest subscribe: BOOSTER");
        guestSubscribeButtonBooster.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    // Booster buttons parse their own field, so booster, accessory and command
                    // station requests can each target a different node.
                    final int nodeAddress = Integer.parseInt(boosterNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestSubscribe(targetNodeAddress, MessageClassEnum.CALNEVAN_MESSAGE_CLASS_BOOSTER);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send booster state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestSubscribeButtonBooster).xy(5, 5);

        final JButton guestRequestSendBoosterOnButton = new JButton("Guest send: BST ON");
        guestRequestSendBoosterOnButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(boosterNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestBoosterSetStateSend(targetNodeAddress, BoosterState.ON);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send booster state request failed.", ex);
                }
            }
        });
        // The ON and OFF buttons sit in columns 9 and 11, leaving column 7 of row 5 without a
        // component.
        formBuilder.add(guestRequestSendBoosterOnButton).xy(9, 5);

        final JButton guestRequestSendBoosterOffButton = new JButton("Guest send: BST OFF");
        guestRequestSendBoosterOffButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt(boosterNodeAddress.getText());

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestBoosterSetStateSend(targetNodeAddress, BoosterState.OFF);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send booster state request failed.", ex);
                }
            }
        });
        formBuilder.add(guestRequestSendBoosterOffButton).xy(11, 5);

        final JButton guestGetMagicButton = new JButton("GetMagic");
        guestGetMagicButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    // This button and the two node table buttons read no field: parsing the
                    // constant text always yields 0, so their target is always the byte derived
                    // from 0.
                    final int nodeAddress = Integer.parseInt("0");

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestSysGetMagicSend(targetNodeAddress);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send sysMagic request failed.", ex);
                }
            }
        });
        // Row 7 holds the three requests that take no address input, in columns 1, 3 and 5.
        formBuilder.add(guestGetMagicButton).xy(1, 7);

        final JButton guestNodeTabGetAllButton = new JButton("NodeTabGetAll");
        guestNodeTabGetAllButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt("0");

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestNodeTabGetAllSend(targetNodeAddress);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send nodeTabGetAll request failed.", ex);
                }
            }
        });
        formBuilder.add(guestNodeTabGetAllButton).xy(3, 7);

        final JButton guestNodeTabGetNextButton = new JButton("NodeTabGetNext");
        guestNodeTabGetNextButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                try {

                    final int nodeAddress = Integer.parseInt("0");

                    final byte[] targetNodeAddress = { ByteUtils.getLowByte(nodeAddress) };

                    publishGuestRequestNodeTabGetNextSend(targetNodeAddress);
                }
                catch (Exception ex) {
                    LOGGER.warn("Prepare and send nodeTabGetNext request failed.", ex);
                }
            }
        });
        formBuilder.add(guestNodeTabGetNextButton).xy(5, 7);

        // contentPanel, inherited from the base class, is assigned only once every component is on
        // the form; annotation processing then runs as the last step and is undone in stop.
        contentPanel = formBuilder.build();

        // process annotations
        AnnotationProcessor.process(this);
    }

    /**
     * Returns the key built in the constructor, never a new one.
     */
    @Override
    public DockKey getDockKey() {
        return DOCKKEY;
    }

    /**
     * Unprocessing comes first, so annotated subscriptions made in createComponents no longer
     * receive events once the container has closed the panel.
     */
    @Override
    public void stop() {
        AnnotationProcessor.unprocess(this);

        container.close(this);
    }

    /**
     * Each publish helper follows the same three steps: build the event from the given target
     * address and arguments, log it at info level, and publish it on the EventBus; the byte array
     * is handed to the event constructor as received.
     */
    private void publishGuestSubscribe(final byte[] targetNodeAddress, final MessageClassEnum messageClass) {
        GuestSubscribeEvent guestSubscribeEvent = new GuestSubscribeEvent(targetNodeAddress, messageClass);
        LOGGER.info("Publish the guestSubscribeEvent: {}", guestSubscribeEvent);
        EventBus.publish(guestSubscribeEvent);
    }

    /**
     * Carries one command station state; the buttons pass QUERY, GO or STOP.
     */
    private void publishGuestRequestCsSetStateSend(final byte[] targetNodeAddress, final CommandStationState csState) {
        GuestRequestSendCsSetStateEvent guestRequestSendEvent =
            new GuestRequestSendCsSetStateEvent(targetNodeAddress, csState);
        LOGGER.info("Publish the guestRequestSendEvent: {}", guestRequestSendEvent);
        EventBus.publish(guestRequestSendEvent);
    }

    /**
     * Carries one booster state; the buttons pass ON or OFF.
     */
    private void publishGuestRequestBoosterSetStateSend(final byte[] targetNodeAddress,
        final BoosterState boosterState) {
        GuestRequestSendBoosterSetStateEvent guestRequestSendEvent =
            new GuestRequestSendBoosterSetStateEvent(targetNodeAddress, boosterState);
        LOGGER.info("Publish the guestRequestSendEvent: {}", guestRequestSendEvent);
        EventBus.publish(guestRequestSendEvent);
    }

    /**
     * Accessory and aspect numbers are passed on without range checks; the buttons pass accessory
     * 1 with aspect 0 or 1.
     */
    private void publishGuestRequestAccessoryStateSend(final byte[] targetNodeAddress, final int accessoryNumber,
        int aspectNumber) {
        GuestRequestSendAccessoryAspectEvent guestRequestSendEvent =
            new GuestRequestSendAccessoryAspectEvent(targetNodeAddress, accessoryNumber, aspectNumber);
        LOGGER.info("Publish the guestRequestSendEvent: {}", guestRequestSendEvent);
        EventBus.publish(guestRequestSendEvent);
    }

    /**
     * Takes only a target address; the GetMagic button calls it with the byte derived from 0.
     */
    private void publishGuestRequestSysGetMagicSend(final byte[] targetNodeAddress) {
        GuestRequestSendSysGetMagicEvent guestRequestSendEvent =
            new GuestRequestSendSysGetMagicEvent(targetNodeAddress);
        LOGGER.info("Publish the guestRequestSendEvent: {}", guestRequestSendEvent);
        EventBus.publish(guestRequestSendEvent);
    }

    /**
     * Logs under its own event name, unlike the generic name used by the command station, booster,
     * accessory and magic helpers.
     */
    private void publishGuestRequestNodeTabGetAllSend(final byte[] targetNodeAddress) {
        GuestRequestSendNodeTabGetAllEvent guestRequestSendEvent =
            new GuestRequestSendNodeTabGetAllEvent(targetNodeAddress);
        LOGGER.info("Publish the guestRequestNodeTabGetAllEvent: {}", guestRequestSendEvent);
        EventBus.publish(guestRequestSendEvent);
    }

    /**
     * Uses the same fixed target as the NodeTabGetAll button, since both are called with the byte
     * derived from 0.
     */
    private void publishGuestRequestNodeTabGetNextSend(final byte[] targetNodeAddress) {
        GuestRequestSendNodeTabGetNextEvent guestRequestSendEvent =
            new GuestRequestSendNodeTabGetNextEvent(targetNodeAddress);
        LOGGER.info("Publish the guestRequestNodeTabGetNextEvent: {}", guestRequestSendEvent);
        EventBus.publish(guestRequestSendEvent);
    }

}
