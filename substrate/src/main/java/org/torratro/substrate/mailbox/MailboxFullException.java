/*
 * Unchecked exception whose message says the mailbox with this key already holds a delivered
 * value.
 */
package org.torratro.substrate.mailbox;

public class MailboxFullException extends RuntimeException {
    public MailboxFullException(String key) {
        super("Mailbox already has a delivered value: " + key);
    }
}
