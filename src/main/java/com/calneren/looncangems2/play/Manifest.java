/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.calneren.looncangems2.play;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calneren.looncangems2.play.permission.C2D_MESSAGE";
    }
}
