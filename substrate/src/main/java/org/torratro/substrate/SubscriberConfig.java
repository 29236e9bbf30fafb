/*
 * Registers a separate handler per event, each method returning the config so calls chain; it
 * mirrors Subscriber's events as individual lambdas or runnables.
 */
package org.torratro.substrate;

import java.util.function.Consumer;

public interface SubscriberConfig<T> {
    SubscriberConfig<T> onNext(Consumer<T> handler);

    SubscriberConfig<T> onCompleted(Runnable action);

    SubscriberConfig<T> onExpired(Runnable action);

    SubscriberConfig<T> onDeleted(Runnable action);

    SubscriberConfig<T> onCancelled(Runnable action);

    SubscriberConfig<T> onError(Consumer<Throwable> handler);
}
