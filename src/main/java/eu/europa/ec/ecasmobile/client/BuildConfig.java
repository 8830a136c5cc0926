package eu.europa.ec.ecasmobile.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "eu.europa.ec.ecasmobile.client";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.0.18";

  // Fields from build type: debug
  public static final int HTTP_CONNECTION_TIMEOUT = 30000;
}
