/*
 * Unchecked exception whose message names the key of the atom that was not found.
 */
package org.torratro.substrate.atom;

public class AtomNotFoundException extends RuntimeException {
    public AtomNotFoundException(String key) {
        super("Atom not found: " + key);
    }
}
