package branding;

import text.TemplateFormatter;

/**
 * Replaces brand names in texts of a rebranded app with the app's own name.
 */
public class BrandingUtils {

    public static String replaceBrandNames(String text, String[] brandNames) {
        if (text == null || brandNames == null) {
            return text;
        }
        String appName = TemplateFormatter.resolvePattern("${mobileTws}");
        for (String name : brandNames) {
            if (name != null && !name.isEmpty()) {
                text = text.replace(name, appName);
            }
        }
        return text;
    }
}
