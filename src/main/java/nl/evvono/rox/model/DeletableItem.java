/*
 * Records exposing a UUID and a type name, such as check-ins and expenses.
 */
package nl.evvono.rox.model;

public interface DeletableItem {
    String getUuid();

    String getName();
}
