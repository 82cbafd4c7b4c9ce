/*
 * Links the netCalnevan server to the message evaluator. Log-on stores the guest's sender and
 * tells the evaluator, log-off clears it, and forwarding uses whatever sender is stored, failing
 * while none is.
 */
package org.calnevan.wizard.gateway.netbidib;

import java.util.function.Consumer;

import org.calnevan.jbidibc.messages.CalnevanMessageEvaluator;
import org.calnevan.jbidibc.messages.HostAdapter;
import org.calnevan.jbidibc.messages.exception.ProtocolException;
import org.calnevan.jbidibc.messages.helpers.Context;
import org.calnevan.jbidibc.messages.message.CalnevanMessageInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host side of the netCalnevan server: the messages of the logged-on guest go to the evaluator, the messages that
 * are forwarded to the guest go to the guest's connection.
 */
public class MessageHostAdapter implements HostAdapter<CalnevanMessageInterface> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageHostAdapter.class);

    private final CalnevanMessageEvaluator messageEvaluator;

    /**
     * Volatile so a sender set or cleared on one thread is seen at once by threads that forward
     * messages.
     */
    private volatile Consumer<CalnevanMessageInterface> guestSender;

    public MessageHostAdapter(final CalnevanMessageEvaluator messageEvaluator) {
        this.messageEvaluator = messageEvaluator;
    }

    public void initialize(final Context context) {
        LOGGER.info("Initialize the host adapter, context: {}", context);
        // Cleared so a guest of an earlier context can no longer be sent to.
        guestSender = null;
    }

    @Override
    public void guestLoggedOn(final Consumer<CalnevanMessageInterface> guestSender) {
        // Stored before the evaluator is told, so messages the evaluator forwards while handling
        // the log-on reach the new guest.
        this.guestSender = guestSender;
        messageEvaluator.guestLoggedOn(this);
    }

    @Override
    public void guestLoggedOff() {
        // Cleared first, so forwards during log-off fail with ProtocolException instead of
        // reaching the departed guest.
        guestSender = null;
        messageEvaluator.guestLoggedOff();
    }

    @Override
    public void messageFromGuest(final CalnevanMessageInterface message) {
        messageEvaluator.evaluateMessage(message);
    }

    @Override
    public void forwardMessageToGuest(final Object node, final CalnevanMessageInterface message)
        throws ProtocolException {
        // Read once into a local so a log-off between the check and the send cannot lead to a call
        // on null.
        final Consumer<CalnevanMessageInterface> sender = guestSender;
        if (sender == null) {
            throw new ProtocolException("No guest is logged on, message: " + message);
        }
        LOGGER.debug("Forward the message of node {} to the guest: {}", node, message);
        sender.accept(message);
    }
}
