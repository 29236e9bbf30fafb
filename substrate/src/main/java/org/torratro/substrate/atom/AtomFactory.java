/*
 * Creates atoms or connects to them by key. The Class overloads wrap the type with TypeRef.of and
 * delegate to the TypeRef versions, which implementations must supply.
 */
package org.torratro.substrate.atom;

import java.time.Duration;

import org.torratro.codec.spi.TypeRef;

public interface AtomFactory {
    default <T> Atom<T> create(String key, Class<T> type, T initialValue, Duration ttl) {
        return create(key, TypeRef.of(type), initialValue, ttl);
    }

    <T> Atom<T> create(String key, TypeRef<T> type, T initialValue, Duration ttl);

    default <T> Atom<T> connect(String key, Class<T> type) {
        return connect(key, TypeRef.of(type));
    }

    <T> Atom<T> connect(String key, TypeRef<T> type);
}
