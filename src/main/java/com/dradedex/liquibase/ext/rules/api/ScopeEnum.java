/*
 * Listed by a check's getScope; a check may name one or both kinds.
 */
package com.dradedex.liquibase.ext.rules.api;

/**
 * Where a check looks: at the changesets of a changelog, or at the objects of a database snapshot.
 */
public enum ScopeEnum {
    CHANGELOG,
    DATABASE
}
