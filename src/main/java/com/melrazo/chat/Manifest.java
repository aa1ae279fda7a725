/*
 * Holds one permission name constant, nested as Manifest.permission.C2D_MESSAGE.
 */
package com.melrazo.chat;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.melrazo.chat.permission.C2D_MESSAGE";
    }
}
