/*
 * Hands queued events to a MessageEventHandler on one background thread, in the order they were
 * queued. Producers on any thread call queueMessageEvent, which offers into an unbounded blocking
 * queue; after startReceiveQueueWorker, the single worker polls that queue with a one-second
 * timeout and passes each event to processMessageEvent. An atomic flag shared by callers and the
 * worker keeps the loop running. stopReceiveQueue clears the flag, queues a FinishEvent to wake a
 * waiting poll, and shuts the executor down, so no event polled after that is handled.
 */
package org.calnevan.wizard.core.model.connection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.calnevan.jbidibc.messages.utils.ThreadFactoryBuilder;
import org.calnevan.wizard.api.model.connection.AbstractQueueEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageQueue<T extends AbstractQueueEvent> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageQueue.class);

    /**
     * False until startReceiveQueueWorker sets it; the worker loop runs only while it is true.
     */
    private AtomicBoolean processReceiveQueue = new AtomicBoolean();

    /**
     * Unbounded, so offer never blocks; events queued before the worker starts wait here.
     */
    private BlockingQueue<T> receiveQueue = new LinkedBlockingQueue<>();

    private final ScheduledExecutorService receiveQueueWorkers;

    private final MessageEventHandler<T> messageEventHandler;

    /**
     * Creates the message queue.
     * 
     * @param messageEventHandler
     *            the event handler
     */
    public MessageQueue(MessageEventHandler<T> messageEventHandler) {
        this.messageEventHandler = messageEventHandler;

        // create the receive queue workers
        receiveQueueWorkers =
            Executors.newScheduledThreadPool(
                1,
                new ThreadFactoryBuilder().setNameFormat("receiveQueueWorkers-thread-%d").build());
    }

    /**
     * Wakes the worker without being handled, because the flag is already false when it is polled.
     */
    private static final class FinishEvent extends AbstractQueueEvent {

        /**
         * Create the finish event.
         * 
         * @param connectionId
         *            the concrete connection ID
         */
        public FinishEvent(String connectionId) {
            super(connectionId);
        }
    }

    public void stopReceiveQueue() {
        LOGGER.info("Stop the receiver queue.");
        // Cleared before queuing the FinishEvent so the worker, on waking, sees false, drops the
        // event and leaves the loop.
        processReceiveQueue.set(false);

        LOGGER.info("Queue the FinishEvent into the receiver queue.");
        try {
            // Erasure makes this cast unchecked, so it succeeds at runtime; the event only ever
            // sits in the queue.
            @SuppressWarnings("unchecked")
            final T finishEvent = (T) new FinishEvent("");

            queueMessageEvent(finishEvent);
        }
        catch (Exception ex) {
            LOGGER.warn("Queue the FinishEvent to stop the receive queue worker failed.", ex);
        }
        // the worker thread ends when the loop has finished
        receiveQueueWorkers.shutdown();
    }

    public void startReceiveQueueWorker() {
        LOGGER.info("Start the receive queue worker.");

        // Milliseconds; without a FinishEvent the worker may take up to 1000 ms to notice a
        // cleared flag.
        final int receiveTimeout = 1000;

        processReceiveQueue.set(true);
        // Once stopReceiveQueue has shut the executor down, submit rejects new tasks, so the
        // worker cannot be restarted.
        receiveQueueWorkers.submit(new Runnable() {
            @Override
            public void run() {
                while (processReceiveQueue.get()) {
                    try {
                        LOGGER.debug("Process the receive queue.");

                        LOGGER.trace("+++ Wait for response: {}", receiveTimeout);
                        T event = receiveQueue.poll(receiveTimeout, TimeUnit.MILLISECONDS);
                        LOGGER.trace("+++ Polled response: {}", event);
                        // A null means the poll timed out; the flag check drops the FinishEvent
                        // and anything polled after stop.
                        if (event != null && processReceiveQueue.get()) {
                            processMessageEvent(event);
                        }
                    }
                    catch (Exception ex) {
                        // Logged and the loop goes on, so one failure does not end the worker
                        // thread.
                        LOGGER.warn("Process receive queue failed.", ex);
                    }
                }
                LOGGER.info("The receive queue worker has finished.");
            }
        });
    }

    /**
     * Queue the message event into the receive queue.
     * 
     * @param messageEvent
     *            the message event
     */
    public void queueMessageEvent(T messageEvent) {
        LOGGER.info("Queue the messageEvent: {}", messageEvent);
        try {

            receiveQueue.offer(messageEvent);
        }
        catch (Exception ex) {
            LOGGER.warn("Queue messageEvent to receiveQueue failed, event: {}", messageEvent, ex);
        }
    }

    /**
     * Handles the processing of the message event.
     * 
     * @param messageEvent
     *            the message event
     */
    protected void processMessageEvent(T messageEvent) {
        LOGGER.info("Received message event, event: {}", messageEvent);

        try {
            // Handler exceptions are caught here so a failing event does not reach the worker
            // loop.
            messageEventHandler.handleMessageEvent(messageEvent);
        }
        catch (Exception ex) {
            LOGGER.warn("Execute the massage action failed, event: {}", messageEvent, ex);
        }
    }
}
