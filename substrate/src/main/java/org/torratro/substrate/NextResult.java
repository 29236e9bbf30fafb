/*
 * Closed set of outcomes a blocking poll can return: Value and Timeout report isTerminal as false,
 * so the caller can keep polling, while the other five variants inherit true.
 */
package org.torratro.substrate;

public sealed interface NextResult<T>
        permits NextResult.Value,
        NextResult.Timeout,
        NextResult.Completed,
        NextResult.Expired,
        NextResult.Deleted,
        NextResult.Errored,
        NextResult.Cancelled {

    /**
     * Any variant that does not override this counts as terminal, so a new record added to permits
     * is terminal unless it overrides.
     */
    default boolean isTerminal() {
        return true;
    }

    record Value<T>(T value) implements NextResult<T> {
        @Override
        public boolean isTerminal() {
            return false;
        }
    }

    /**
     * Timeout carries no payload, unlike Value, and is not terminal.
     */
    record Timeout<T>() implements NextResult<T> {
        @Override
        public boolean isTerminal() {
            return false;
        }
    }

    record Completed<T>() implements NextResult<T> {}

    record Expired<T>() implements NextResult<T> {}

    record Deleted<T>() implements NextResult<T> {}

    record Errored<T>(Throwable cause) implements NextResult<T> {}

    record Cancelled<T>() implements NextResult<T> {}
}
