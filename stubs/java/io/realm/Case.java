/* Stand-in for Realm's io.realm.Case (see Realm.java): how a string condition treats letter case. */
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
