/*
 * Holds the C2D_MESSAGE permission name, which is the application id followed by
 * .permission.C2D_MESSAGE.
 */
package kr.co.sysavan.comicomen.googlemarket;

public final class PermissionNames {

  public static final class MessagingPermissions {
    public static final String C2D_MESSAGE = "kr.co.sysavan.comicomen.googlemarket.permission.C2D_MESSAGE";
  }
}
