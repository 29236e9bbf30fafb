/*
 * Immutable entry holding its id, the journal key, the data and an Instant timestamp.
 */
package org.torratro.substrate.journal;

import java.time.Instant;

public record JournalEntry<T>(String id, String key, T data, Instant timestamp) {}
