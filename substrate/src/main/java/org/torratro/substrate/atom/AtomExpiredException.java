/*
 * Unchecked exception whose message names the key of an expired or deleted atom.
 */
package org.torratro.substrate.atom;

public class AtomExpiredException extends RuntimeException {
    public AtomExpiredException(String key) {
        super("Atom has expired or been deleted: " + key);
    }
}
