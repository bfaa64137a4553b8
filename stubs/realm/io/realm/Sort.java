/*
 * Stand-in for Realm's sort order (stubs/realm, see README).
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
