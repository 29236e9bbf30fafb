/*
 * Immutable pair of a value and the token that accompanies it.
 */
package org.torratro.substrate.atom;

public record Snapshot<T>(T value, String token) {}
