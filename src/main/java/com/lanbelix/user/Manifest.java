/*
 * Declares permission name strings as constants, so code refers to them instead of retyping the
 * literals.
 */
package com.lanbelix.user;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";
        /**
         * Lives in this package's own namespace, unlike the platform permission above.
         */
        public static final java.lang.String JPUSH_MESSAGE = "com.lanbelix.user.permission.JPUSH_MESSAGE";
    }
}
