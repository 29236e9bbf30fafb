/*
 * Keyed cell holding one typed value with a time-to-live, where reads return a Snapshot pairing
 * the value with a token. Subscriptions come in blocking form or callback form, through a
 * Subscriber or a config consumer, each optionally starting from a previously seen snapshot.
 */
package org.torratro.substrate.atom;

import java.time.Duration;
import java.util.function.Consumer;

import org.torratro.substrate.BlockingSubscription;
import org.torratro.substrate.Subscriber;
import org.torratro.substrate.SubscriberConfig;
import org.torratro.substrate.Subscription;

public interface Atom<T> {
    void set(T value, Duration ttl);

    boolean touch(Duration ttl);

    Snapshot<T> get();

    void delete();

    BlockingSubscription<Snapshot<T>> subscribe();

    /**
     * The last parameter takes a Snapshot from an earlier read or delivery, carrying its token.
     */
    BlockingSubscription<Snapshot<T>> subscribe(Snapshot<T> last);

    Subscription subscribe(Subscriber<Snapshot<T>> subscriber);

    Subscription subscribe(Consumer<SubscriberConfig<Snapshot<T>>> config);

    Subscription subscribe(Snapshot<T> last, Subscriber<Snapshot<T>> subscriber);

    Subscription subscribe(Snapshot<T> last, Consumer<SubscriberConfig<Snapshot<T>>> config);

    String key();
}
