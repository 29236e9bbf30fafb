/*
 * Unchecked exception whose message names the key of the journal that was not found.
 */
package org.torratro.substrate.journal;

public class JournalNotFoundException extends RuntimeException {
    public JournalNotFoundException(String key) {
        super("Journal not found: " + key);
    }
}
