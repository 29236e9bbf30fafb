package org.torratro.substrate.atom;

import java.time.Duration;

import org.torratro.codec.spi.TypeRef;

/**
 * create needs an initial value and ttl; connect takes only the key and type.
 */
public interface AtomFactory {
    <T> Atom<T> create(String key, Class<T> type, T initialValue, Duration ttl);

    <T> Atom<T> create(String key, TypeRef<T> type, T initialValue, Duration ttl);

    <T> Atom<T> connect(String key, Class<T> type);

    <T> Atom<T> connect(String key, TypeRef<T> type);
}
