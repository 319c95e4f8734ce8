/*
 * Holds two custom permission name strings, scoped to this package, as constants in a nested
 * permission class.
 */
package com.briravo.clarityn;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.briravo.clarityn.permission.C2D_MESSAGE";

    public static final String MAPS_RECEIVE = "com.briravo.clarityn.permission.MAPS_RECEIVE";
  }
}
