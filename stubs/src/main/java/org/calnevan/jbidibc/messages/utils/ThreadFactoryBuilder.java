// Stands in for the protocol library's ThreadFactoryBuilder: builds a thread factory that names its threads.
package org.calnevan.jbidibc.messages.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadFactoryBuilder {

    private String nameFormat = "thread-%d";

    /**
     * @param nameFormat
     *            the thread name, {@code %d} is replaced by the count of the threads made before
     */
    public ThreadFactoryBuilder setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
        return this;
    }

    public ThreadFactory build() {
        final String format = nameFormat;
        final AtomicInteger count = new AtomicInteger();
        return runnable -> new Thread(runnable, String.format(format, count.getAndIncrement()));
    }
}
