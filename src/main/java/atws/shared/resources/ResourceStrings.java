package atws.shared.resources;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import atws.shared.app.AppHolder;
import text.TemplateFormatter;

/**
 * Reads the app's resources (strings, colours, dimensions, drawables) through the Application's Resources.
 */
public class ResourceStrings {

    public static Resources resources() {
        return AppHolder.instance().getApplication().getResources();
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    /**
     * Formats the text with the args; an arg that is a template pattern such as "${keyApp}" is resolved, whether
     * the text names the pattern itself or takes it through a format specifier.
     */
    public static String getString(int id, Object... args) {
        String text = getString(id);
        if (args == null || args.length == 0) {
            return text;
        }
        if (text.indexOf('%') >= 0) {
            text = String.format(text, args);
        }
        for (Object arg : args) {
            if (arg instanceof String && ((String) arg).startsWith("${")) {
                text = TemplateFormatter.replacePatterns(text, new String[]{(String) arg});
            }
        }
        return text;
    }

    public static int getColor(int id) {
        return ResourcesCompat.getColor(resources(), id, AppHolder.instance().getContext().getTheme());
    }

    public static float getDimension(int id) {
        return resources().getDimension(id);
    }

    public static int getDimensionPixelSize(int id) {
        return resources().getDimensionPixelSize(id);
    }

    /** The dimension in scaled pixels (sp), as text sizes take it. */
    public static float getScaledDimension(int id) {
        return resources().getDimension(id) / resources().getDisplayMetrics().scaledDensity;
    }

    public static Drawable getDrawable(int id) {
        return ResourcesCompat.getDrawable(resources(), id, AppHolder.instance().getContext().getTheme());
    }

    public static int getInteger(int id) {
        return resources().getInteger(id);
    }
}
