/*
 * Argument checks that throw IllegalArgumentException with a message localized by the given
 * MessageConveyor from an enum key and its arguments.
 */
package com.torrerio.common.base;

public class TypedPreconditions<E extends Enum<E>> {
    private final MessageConveyor<E> messageConveyor;

    public TypedPreconditions(MessageConveyor<E> messageConveyor) {
        this.messageConveyor = messageConveyor;
    }

    public void check(boolean expression, E key, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(messageConveyor.format(key, args));
        }
    }

    /**
     * Returns the reference unchanged when it is non-null, so checking and assigning fit in one
     * expression.
     */
    public <T> T checkNull(T reference, E key, Object... args) {
        if (reference == null) {
            throw new IllegalArgumentException(messageConveyor.format(key, args));
        }
        return reference;
    }
}
