/*
 * Holds the custom maps-receive permission name as a constant in the nested permission class.
 */
package com.dorsafen.assassin;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.dorsafen.assassin.permission.MAPS_RECEIVE";
    }
}
