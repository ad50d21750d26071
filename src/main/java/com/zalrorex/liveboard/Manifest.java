/*
 * Holds the app's custom message permission name as a string constant.
 */
package com.zalrorex.liveboard;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zalrorex.liveboard.permission.C2D_MESSAGE";
    }
}
