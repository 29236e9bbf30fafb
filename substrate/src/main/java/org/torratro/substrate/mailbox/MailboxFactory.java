/*
 * Creates mailboxes or connects to them by key. The Class overloads wrap the type with TypeRef.of
 * and delegate to the TypeRef versions that implementations supply.
 */
package org.torratro.substrate.mailbox;

import java.time.Duration;

import org.torratro.codec.spi.TypeRef;

public interface MailboxFactory {
    default <T> Mailbox<T> create(String key, Class<T> type, Duration ttl) {
        return create(key, TypeRef.of(type), ttl);
    }

    <T> Mailbox<T> create(String key, TypeRef<T> type, Duration ttl);

    default <T> Mailbox<T> connect(String key, Class<T> type) {
        return connect(key, TypeRef.of(type));
    }

    <T> Mailbox<T> connect(String key, TypeRef<T> type);
}
