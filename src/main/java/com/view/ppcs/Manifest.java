/*
 * Holds the custom permission name string for receiving MiPush messages.
 */
package com.view.ppcs;

public final class Manifest {
  public static final class permission {
    /**
     * 小米推送权限
     */
    public static final String MIPUSH_RECEIVE = "com.view.ppcs.permission.MIPUSH_RECEIVE";
  }
}
