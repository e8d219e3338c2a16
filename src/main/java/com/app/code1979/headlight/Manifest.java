/*
 * Holds the C2D_MESSAGE permission name as a constant.
 */
package com.app.code1979.headlight;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.app.code1979.headlight.permission.C2D_MESSAGE";
    }
}
