package config;

/**
 * Links shown on the welcome screen; empty in builds that have none.
 */
public class Links {
    public static String firstLinkUrl = "";
    public static String secondLinkUrl = "";
}
