/*
 * Unchecked exception whose message names the key of the mailbox that was not found.
 */
package org.torratro.substrate.mailbox;

public class MailboxNotFoundException extends RuntimeException {
    public MailboxNotFoundException(String key) {
        super("Mailbox not found: " + key);
    }
}
