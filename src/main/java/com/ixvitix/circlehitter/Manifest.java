package com.ixvitix.circlehitter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name, prefixed with the application package.
         */
        public static final String C2D_MESSAGE="com.ixvitix.circlehitter.permission.C2D_MESSAGE";
    }
}
