/*
 * Keyed log of typed entries: append adds data with a time-to-live and returns an id, complete
 * takes its own ttl, and delete removes the journal. Subscribers receive JournalEntry records
 * carrying id, key, data and timestamp. Each subscribe form exists in blocking, Subscriber and
 * config variants: plain, after a given id, or with a count.
 */
package org.torratro.substrate.journal;

import java.time.Duration;
import java.util.function.Consumer;

import org.torratro.substrate.BlockingSubscription;
import org.torratro.substrate.Subscriber;
import org.torratro.substrate.SubscriberConfig;
import org.torratro.substrate.Subscription;

public interface Journal<T> {
    String append(T data, Duration ttl);

    void complete(Duration ttl);

    void delete();

    BlockingSubscription<JournalEntry<T>> subscribe();

    /**
     * The lastId can be an id returned by append or read from a received JournalEntry.
     */
    BlockingSubscription<JournalEntry<T>> subscribeAfter(String lastId);

    BlockingSubscription<JournalEntry<T>> subscribeLast(int count);

    Subscription subscribe(Subscriber<JournalEntry<T>> subscriber);

    Subscription subscribe(Consumer<SubscriberConfig<JournalEntry<T>>> config);

    Subscription subscribeAfter(String lastId, Subscriber<JournalEntry<T>> subscriber);

    Subscription subscribeAfter(String lastId, Consumer<SubscriberConfig<JournalEntry<T>>> config);

    Subscription subscribeLast(int count, Subscriber<JournalEntry<T>> subscriber);

    Subscription subscribeLast(int count, Consumer<SubscriberConfig<JournalEntry<T>>> config);

    String key();
}
