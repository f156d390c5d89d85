/*
 * Exposes the app's declared permission name as a compile-time string constant.
 */
package hu.bririlio.mozi24;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="hu.bririlio.mozi24.permission.C2D_MESSAGE";
  }
}
