/*
 * Constants naming three custom permissions scoped to the com.dravibex.iwopcrtg package, for
 * message and push delivery.
 */
package com.dravibex.iwop;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dravibex.iwopcrtg.permission.C2D_MESSAGE";
    public static final String MESSAGE = "com.dravibex.iwopcrtg.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.dravibex.iwopcrtg.permission.MIPUSH_RECEIVE";
  }
}
