/*
 * Stand-in for Realm's Sort (library stand-in, see README "Stand-ins").
 */
package io.realm;

public enum Sort {
    DESCENDING
}
