/*
 * Returned by getExtension to tag who supplies a check; it has a single constant.
 */
package com.dradedex.liquibase.ext.rules.api;

/**
 * Who supplies a check. The checks of this project are all PROVIDED.
 */
public enum Extension {
    PROVIDED
}
