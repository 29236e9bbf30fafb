/*
 * Handle for a live subscription that can be queried for activity or cancelled.
 */
package org.torratro.substrate;

public interface Subscription {
    boolean isActive();

    void cancel();
}
