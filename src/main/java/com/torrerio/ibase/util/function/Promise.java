/*
 * Runs a task once, right away, and records either its return value or the exception it threw.
 * Callbacks can then be chained on that outcome: done fires only on success, fail only on failure,
 * and always fires in both cases. Each callback runs at once on the calling thread, since the
 * outcome is already known.
 */
package com.torrerio.ibase.util.function;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Function;

public class Promise<E> {
    @FunctionalInterface
    public interface VoidCallable {
        void call() throws IOException;
    }

    /**
     * Exactly one outcome is meaningful: a non-null exception marks failure, while result may be
     * null even on success, as with call.
     */
    private E result;
    private Exception exception;

    private Promise(final E result) {
        this.result = result;
    }

    private Promise(final Exception exception) {
        this.exception = exception;
    }

    public static <T> Promise<T> get(final Callable<T> callable) {
        // For example, get(() -> 42) yields a success holding 42, and a callable that throws
        // IOException yields a failure holding that exception.
        return applyOrCatch(callable, o -> new Promise<>(o), e -> new Promise<>(e));
    }

    /**
     * Adapts a void task to get by returning null, so the resulting Promise<Void> holds null on
     * success.
     */
    public static <T> Promise<Void> call(final VoidCallable callable) {
        return get(() -> {
            callable.call();
            return null;
        });
    }

    /**
     * Only Exception subtypes are caught, so an Error thrown by the callable is not turned into a
     * failure.
     */
    private static <T, R> R applyOrCatch(final Callable<T> callable, final Function<T, R> function, final Function<Exception, R> exceptionFunction) {
        try {
            return function.apply(callable.call());
        } catch (final Exception e) {
            return exceptionFunction.apply(e);
        }
    }

    /**
     * On success the consumer receives the result even if it is null; an exception thrown by the
     * consumer is not caught.
     */
    public Promise<E> done(final Consumer<E> consumer) {
        if (exception == null) {
            consumer.accept(result);
        }
        return this;
    }

    private static final Function<Object, Void> NULL_FUNCTION = o -> null;

    public Promise<E> always(final VoidCallable supplier) {
        // Any exception from the task is passed to NULL_FUNCTION and dropped, so always never
        // throws a checked exception and the outcome stays unchanged.
        applyOrCatch(() -> {
            supplier.call();
            return null;
        }, (Function) NULL_FUNCTION, (Function) NULL_FUNCTION);
        return this;
    }

    /**
     * Fires only when the original task threw; the recorded exception is handed over unchanged.
     */
    public Promise<E> fail(final Consumer<Exception> consumer) {
        if (exception != null) {
            consumer.accept(exception);
        }
        return this;
    }

}
