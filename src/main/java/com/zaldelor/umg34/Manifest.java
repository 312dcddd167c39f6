/*
 * Exposes the C2D_MESSAGE permission name as a constant in a nested class.
 */
package com.zaldelor.umg34;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zaldelor.umg34.permission.C2D_MESSAGE";
    }
}
