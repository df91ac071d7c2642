/*
 * Plain static holders with no logic; every key stays null until the Application assigns it.
 */
package kr.co.sysavan.comico.ads;

/**
 * Ad keys set by the flavour's Application. adKey1 is the Adlib mediation key.
 */
public class AdConfig {
	public static String adKey1 = null;
	public static String adKey2 = null;
	public static String adKey3 = null;
	public static String adKey4 = null;
	public static String adKey5 = null;
	public static String adKey6 = null;
}
