/*
 * Captures a full generic type at run time, from an anonymous subclass's type argument or from a
 * plain class through of.
 */
package org.torratro.codec.spi;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A type with its arguments: subclass it anonymously, as new TypeRef<List<String>>() {}.
 */
public abstract class TypeRef<T> {
    private final Type type;

    protected TypeRef() {
        // Reads the argument of the generic superclass: new TypeRef<List<String>>() {} yields
        // List<String>.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    private TypeRef(Type type) {
        this.type = type;
    }

    public static <T> TypeRef<T> of(Class<T> type) {
        return new TypeRef<T>(type) {};
    }

    public Type type() {
        return type;
    }
}
