package com.torrerio.common.base;

import java.util.concurrent.TimeUnit;

public final class Conditions {

    public interface CountCallable {
        /**
         * @param total the maximum number of tries
         * @param index the number of this try, from 1 to total
         * @return true when the condition holds and polling stops
         */
        boolean call(int total, int index);
    }

    private Conditions() {
    }

    /**
     * Calls {@code callable} until it returns true, at most {@code count} times, sleeping
     * {@code intervalSeconds} between tries. Returns false when every try failed or the thread was interrupted.
     */
    public static boolean until(CountCallable callable, int count, int intervalSeconds) {
        // A count of zero or less never calls the callable and returns false.
        for (int index = 1; index <= count; index++) {
            if (callable.call(count, index)) {
                return true;
            }
            // No sleep follows the last try, so count 3 with 5 seconds sleeps at most 10 seconds.
            if (index < count) {
                try {
                    TimeUnit.SECONDS.sleep(intervalSeconds);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
