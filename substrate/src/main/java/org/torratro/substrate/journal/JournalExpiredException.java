/*
 * Unchecked exception whose message names the key of an expired or deleted journal.
 */
package org.torratro.substrate.journal;

public class JournalExpiredException extends RuntimeException {
    public JournalExpiredException(String key) {
        super("Journal has expired or been deleted: " + key);
    }
}
