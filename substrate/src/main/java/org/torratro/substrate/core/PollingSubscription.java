/*
 * Turns a poll step into a blocking stream. next polls, and when nothing is new it waits on a
 * semaphore, which the notifier releases for each signal on the key, until the deadline. The first
 * terminal result is stored in end, which also unregisters the listener, and every later call
 * returns it. start runs the same next loop on a daemon thread and passes each result to the
 * handler registered for its class.
 */
package org.torratro.substrate.core;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.torratro.substrate.BlockingSubscription;
import org.torratro.substrate.NextResult;
import org.torratro.substrate.Subscriber;
import org.torratro.substrate.SubscriberConfig;
import org.torratro.substrate.Subscription;
import org.torratro.substrate.core.notifier.NotifierSpi;

/**
 * Calls poll again whenever the notifier signals the key; poll returns null when nothing is new.
 */
public class PollingSubscription<T> implements BlockingSubscription<T>, SubscriberConfig<T> {
    /**
     * One handler per result class; registering a second one for the same class replaces the
     * first.
     */
    private final Map<Class<?>, Consumer<NextResult<T>>> handlers = new HashMap<>();
    private final Semaphore signals = new Semaphore(0);
    private final Supplier<NextResult<T>> poll;
    private final Runnable unlisten;
    private volatile NextResult<T> end;

    public PollingSubscription(NotifierSpi notifier, String key, Supplier<NextResult<T>> poll) {
        this.poll = poll;
        this.unlisten = notifier.listen(key, signals::release);
    }

    @Override
    public NextResult<T> next(Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            while (end == null) {
                // Drained before polling, so only signals raised after the poll begins can wake
                // the wait; a change during the poll still releases a permit and triggers another
                // poll.
                signals.drainPermits();
                NextResult<T> result = poll.get();
                if (result != null) {
                    return result.isTerminal() ? finish(result) : result;
                }
                // Once the deadline has passed, the wait is non-positive, so a zero timeout polls
                // exactly once.
                if (!signals.tryAcquire(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) {
                    return new NextResult.Timeout<>();
                }
            }
        } catch (RuntimeException e) {
            // An exception from poll ends the subscription as Errored instead of propagating.
            finish(new NextResult.Errored<>(e));
        } catch (InterruptedException e) {
            finish(new NextResult.Cancelled<>());
        }
        // Reached after a caught failure, or when another thread, for example through cancel, set
        // end.
        return end;
    }

    /**
     * Synchronized so the first terminal result wins; the released permit wakes a thread blocked
     * in next, which then sees end and returns it.
     */
    private synchronized NextResult<T> finish(NextResult<T> result) {
        if (end == null) {
            end = result;
            unlisten.run();
            signals.release();
        }
        return end;
    }

    @Override
    public boolean isActive() {
        return end == null;
    }

    @Override
    public void cancel() {
        finish(new NextResult.Cancelled<>());
    }

    @Override
    public SubscriberConfig<T> onNext(Consumer<T> handler) {
        return on(NextResult.Value.class, r -> handler.accept(((NextResult.Value<T>) r).value()));
    }

    @Override
    public SubscriberConfig<T> onCompleted(Runnable action) {
        return on(NextResult.Completed.class, r -> action.run());
    }

    @Override
    public SubscriberConfig<T> onExpired(Runnable action) {
        return on(NextResult.Expired.class, r -> action.run());
    }

    @Override
    public SubscriberConfig<T> onDeleted(Runnable action) {
        return on(NextResult.Deleted.class, r -> action.run());
    }

    @Override
    public SubscriberConfig<T> onCancelled(Runnable action) {
        return on(NextResult.Cancelled.class, r -> action.run());
    }

    @Override
    public SubscriberConfig<T> onError(Consumer<Throwable> handler) {
        return on(NextResult.Errored.class,
                r -> handler.accept(((NextResult.Errored<T>) r).cause()));
    }

    private SubscriberConfig<T> on(Class<?> type, Consumer<NextResult<T>> handler) {
        handlers.put(type, handler);
        return this;
    }

    public Subscription start(Consumer<SubscriberConfig<T>> config) {
        config.accept(this);
        Thread thread = new Thread(() -> {
            NextResult<T> result;
            do {
                // Timeout results from the one-second wait hit the no-op default handler; the loop
                // ends after the first terminal result has been dispatched.
                result = next(Duration.ofSeconds(1));
                handlers.getOrDefault(result.getClass(), r -> {}).accept(result);
            } while (!result.isTerminal());
        }, "substrate-subscriber");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public Subscription start(Subscriber<T> subscriber) {
        return start((SubscriberConfig<T> config) -> config.onNext(subscriber::onNext)
                .onCompleted(subscriber::onCompleted)
                .onExpired(subscriber::onExpired)
                .onDeleted(subscriber::onDeleted)
                .onCancelled(subscriber::onCancelled)
                .onError(subscriber::onError));
    }
}
