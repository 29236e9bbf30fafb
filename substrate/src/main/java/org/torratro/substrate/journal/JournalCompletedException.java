/*
 * Unchecked exception whose message names the key of a journal that has been completed.
 */
package org.torratro.substrate.journal;

public class JournalCompletedException extends RuntimeException {
    public JournalCompletedException(String key) {
        super("Journal has been completed: " + key);
    }
}
