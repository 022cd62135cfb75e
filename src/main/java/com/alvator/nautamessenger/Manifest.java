/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to refer to.
 */
package com.alvator.nautamessenger;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE="com.alvator.nautamessenger.permission.C2D_MESSAGE";
  }
}
