/*
 * Common contract for remote model objects identified by an integer id.
 */
package nl.evvono.rox.backend.model;

public interface RemoteEntity {

    int getId();

}
