/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package org.lanremex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.lanremex.permission.C2D_MESSAGE";
    }
}
