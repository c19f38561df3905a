/*
 * Declares the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.torritro.torritro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.torritro.torritro.permission.C2D_MESSAGE";
    }
}
