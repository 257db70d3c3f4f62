/*
 * Holds the app's custom permission names as string constants in a nested class, so code can refer
 * to each one by a field instead of retyping the full string.
 */
package com.dravirel.business;

public final class Manifest {
  public static final class permission {
    public static final String MESSAGE = "com.dravirel.business.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.dravirel.business.permission.MIPUSH_RECEIVE";
    public static final String PROCESS_PUSH_MSG = "com.dravirel.business.permission.PROCESS_PUSH_MSG";
    public static final String business = "getui.permission.GetuiService.com.dravirel.business";
    public static final String C2D_MESSAGE = "com.dravirel.business.permission.C2D_MESSAGE";
  }
}
