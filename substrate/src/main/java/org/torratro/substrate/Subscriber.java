/*
 * Push-style callback where only onNext is abstract, so a lambda can implement it; every other
 * event defaults to a no-op.
 */
package org.torratro.substrate;

@FunctionalInterface
public interface Subscriber<T> {
    void onNext(T value);

    default void onCompleted() {}

    default void onExpired() {}

    default void onDeleted() {}

    default void onCancelled() {}

    default void onError(Throwable cause) {}
}
