/*
 * Unchecked exception whose message names the key of the journal that already exists.
 */
package org.torratro.substrate.journal;

public class JournalAlreadyExistsException extends RuntimeException {
    public JournalAlreadyExistsException(String key) {
        super("Journal already exists: " + key);
    }
}
