/*
 * Exposes one permission name constant as a fully qualified string.
 */
package com.prirador.claimaddictlib;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "bigtale.claimadiction.com.permission.C2D_MESSAGE";
    }
}
