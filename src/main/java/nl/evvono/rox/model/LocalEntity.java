/*
 * Contract for local entities: an integer id, and assign, which copies from the paired remote
 * type.
 */
package nl.evvono.rox.model;

interface LocalEntity<RemoteType> {
    int getId();

    void assign(RemoteType remote);
}
