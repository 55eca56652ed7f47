/*
 * Build constants for this module: debug off, its application id, and the release build type.
 */
package app.bluetooth;

public final class AppConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elneria.pk_toothbrush_bluetooth";
  public static final String BUILD_TYPE = "release";
}
