/*
 * Unchecked exception whose message names the key of an expired or deleted mailbox.
 */
package org.torratro.substrate.mailbox;

public class MailboxExpiredException extends RuntimeException {
    public MailboxExpiredException(String key) {
        super("Mailbox has expired or been deleted: " + key);
    }
}
