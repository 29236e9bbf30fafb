/*
 * Unchecked exception whose message names the key of the atom that already exists.
 */
package org.torratro.substrate.atom;

public class AtomAlreadyExistsException extends RuntimeException {
    public AtomAlreadyExistsException(String key) {
        super("Atom already exists: " + key);
    }
}
