/*
 * Reads demo and upsell settings from the MIDlet's application properties once, inside open, and
 * keeps them in static fields that the getters then return unchanged. Each lookup uses the base
 * key with the locale string appended.
 */
package Coral.Util;

import javax.microedition.midlet.MIDlet;

public class crlUpsellHandler {
    /**
     * Stays false until open runs, and after it unless the property is exactly "true"; the match
     * is case-sensitive.
     */
    private static boolean demo;
    /**
     * Null when the descriptor has no such property, since getAppProperty returns null for absent
     * keys.
     */
    private static String demoURL;
    private static boolean upsell;
    private static String upsellURL;
    private static String upsellName;
    private static boolean upsellLink;
    private static String upsellImage;
    private static MIDlet midlet;
    private static String localeString;

    /**
     * Must run before getFieldValue; until then midlet is null and any lookup throws. Fills the
     * fields from the descriptor: Coral-Demo and Coral-Upsell ("true" turns them on),
     * Coral-Demo-URL, Coral-Upsell-URL, Coral-Upsell-Name, Coral-Upsell-Link ("true") and
     * Coral-Upsell-Image.
     */
    public static void open(MIDlet midlet, String localeString) {
        crlUpsellHandler.midlet = midlet;
        crlUpsellHandler.localeString = localeString;
        demo = "true".equals(getFieldValue("Coral-Demo"));
        demoURL = getFieldValue("Coral-Demo-URL");
        upsell = "true".equals(getFieldValue("Coral-Upsell"));
        upsellURL = getFieldValue("Coral-Upsell-URL");
        upsellName = getFieldValue("Coral-Upsell-Name");
        upsellLink = "true".equals(getFieldValue("Coral-Upsell-Link"));
        upsellImage = getFieldValue("Coral-Upsell-Image");
    }

    private static String getFieldValue(String fieldStr) {
        // With localeString "-en", "Coral-Demo" is looked up as "Coral-Demo-en".
        return midlet.getAppProperty(fieldStr + localeString);
    }

    /**
     * Returns the value captured by the last open call.
     */
    public static boolean isDemo() {
        return demo;
    }

    public static boolean isUpsell() {
        return upsell;
    }

    public static String getDemoURL() {
        return demoURL;
    }

    public static String getUpsellURL() {
        return upsellURL;
    }

    public static String getUpsellImage() {
        return upsellImage;
    }

    public static String getUpsellName() {
        return upsellName;
    }

    public static boolean isUpsellLink() {
        return upsellLink;
    }
}
