/*
 * Pull-based subscription polled through next with a timeout; close delegates to cancel, so
 * try-with-resources ends it.
 */
package org.torratro.substrate;

import java.time.Duration;

public interface BlockingSubscription<T> extends Subscription, AutoCloseable {
    NextResult<T> next(Duration timeout);

    @Override
    default void close() {
        cancel();
    }
}
