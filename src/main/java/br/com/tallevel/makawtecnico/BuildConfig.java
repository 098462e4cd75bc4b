package br.com.tallevel.makawtecnico;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.tallevel.makawtecnico";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tallevel";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "4.0";
  public static final String DBPASSWORD = "dEsQKSHnp6YLX130UUGL7a==";
  public static final String DBUSERNAME = "vS0vQB0Ia/AYFw+XT68BMA==";
  public static final String HOST = "10.0.0.151";
  public static final String URL = "https://www.servidor.example";
}
