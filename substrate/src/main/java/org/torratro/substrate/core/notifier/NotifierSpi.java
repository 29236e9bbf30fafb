package org.torratro.substrate.core.notifier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells this process's listeners that a key changed; a signal carries no value. Backends extend it
 * to reach other processes.
 */
public class NotifierSpi {
    private final Map<String, Set<Runnable>> listeners = new ConcurrentHashMap<>();

    public void publish(String key) {
        listeners.getOrDefault(key, Set.of()).forEach(Runnable::run);
    }

    /**
     * Returns the action that removes the listener.
     */
    public Runnable listen(String key, Runnable listener) {
        listeners.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(listener);
        return () -> listeners.computeIfPresent(
                key, (k, set) -> set.remove(listener) && set.isEmpty() ? null : set);
    }
}
