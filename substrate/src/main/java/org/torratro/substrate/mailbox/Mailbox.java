/*
 * Keyed slot that values are delivered into. Unlike Atom and Journal, subscribers receive T itself
 * rather than a wrapper, and no overload takes a starting point.
 */
package org.torratro.substrate.mailbox;

import java.util.function.Consumer;

import org.torratro.substrate.BlockingSubscription;
import org.torratro.substrate.Subscriber;
import org.torratro.substrate.SubscriberConfig;
import org.torratro.substrate.Subscription;

public interface Mailbox<T> {
    void deliver(T value);

    void delete();

    BlockingSubscription<T> subscribe();

    Subscription subscribe(Subscriber<T> subscriber);

    Subscription subscribe(Consumer<SubscriberConfig<T>> config);

    String key();
}
