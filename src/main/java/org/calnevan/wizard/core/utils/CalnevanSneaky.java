/*
 * Adapts code that can throw checked exceptions to plain Supplier and BiConsumer, so it can run
 * where java.util.function types are required. Unchecked exceptions pass through unchanged, while
 * checked ones are wrapped in SneakyException. The overloads that take a Logger first log the
 * given message and exception at warn level.
 */
package org.calnevan.wizard.core.utils;

import com.rainerhahnekamp.sneakythrow.SneakyException;
import com.rainerhahnekamp.sneakythrow.functional.SneakyBiConsumer;
import com.rainerhahnekamp.sneakythrow.functional.SneakySupplier;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;

public class CalnevanSneaky {

    /**
     * Builds the wrapper and calls it at once, so any exception surfaces here.
     */
    public static <T> T sneak(final SneakySupplier<T> supplier) {
        return sneaked(supplier).get();
    }

    public static <T> T sneak(final SneakySupplier<T> supplier, Logger logger, String message) {
        return sneaked(supplier, logger, message).get();
    }

    public static <T> Supplier<T> sneaked(final SneakySupplier<T> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new SneakyException(exception);
            }
        };
    }

    /**
     * Each call to the returned Supplier runs the source again, and nothing is cached.
     */
    public static <T> Supplier<T> sneaked(final SneakySupplier<T> supplier, Logger logger, String message) {
        return () -> {
            try {
                return supplier.get();
            } catch (RuntimeException exception) {
                logger.warn(message, exception);
                throw exception;
            } catch (Exception exception) {
                logger.warn(message, exception);
                throw new SneakyException(exception);
            }
        };
    }

    /**
     * Returns the wrapper without invoking it; the caller then applies it to a pair.
     */
    public static <T, U> BiConsumer<T, U> sneak(final SneakyBiConsumer<T, U> consumer, Logger logger, String message) {
        return sneaked(consumer, logger, message);
    }

    public static <T, U> BiConsumer<T, U> sneaked(final SneakyBiConsumer<T, U> consumer, Logger logger, String message) {
        return (t, u) -> {
            try {
                consumer.accept(t, u);
            } catch (RuntimeException exception) {
                logger.warn(message, exception);
                throw exception;
            } catch (Exception exception) {
                logger.warn(message, exception);
                throw new SneakyException(exception);
            }
        };
    }

}
